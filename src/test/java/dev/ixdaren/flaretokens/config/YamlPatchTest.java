/*
 * Checks the YamlPatch text edits on a small YAML document. Each edit must rewrite only the
 * targeted entry and leave comments, key order and other keys exactly as they were. When an edit
 * cannot apply, it either returns null or returns the same string instance.
 */
package dev.ixdaren.flaretokens.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

/** The rules every settings, editor and language write rests on: only the targeted entry changes. */
class YamlPatchTest {

    /**
     * The sample has a header comment, a comment above a key, a trailing comment, a block list, a
     * nested map and a later top-level key, so every edit has neighbours that must come through
     * unchanged.
     */
    private static final String TEXT = "# head\nshop:\n  # the name\n  name: \"Shop\" # kept\n  lore:\n    - a\n    - b\n"
            + "  items:\n    x: 1\nother: 2\n";

    @Test
    void changesOnlyTheTargetedEntry() {
        assertEquals(TEXT.replace("\"Shop\" # kept", "\"New\" # kept"),
                YamlPatch.setKeepComment(TEXT, "shop.name", YamlPatch.quote("New")));
        // setKeepComment gives null for a key whose value is a block list, while set on the same
        // key replaces the whole list with the scalar.
        assertNull(YamlPatch.setKeepComment(TEXT, "shop.lore", "1"));
        assertEquals(TEXT.replace("lore:\n    - a\n    - b", "lore: 5"), YamlPatch.set(TEXT, "shop.lore", "5"));
        // An absent key returns the very same instance, so a caller can detect "nothing changed"
        // by reference.
        assertSame(TEXT, YamlPatch.set(TEXT, "shop.none", "5"));
        // setList writes each element double-quoted at the list's existing indentation.
        assertEquals(TEXT.replace("- a\n    - b", "- \"c\""), YamlPatch.setList(TEXT, "shop.lore", List.of("c")));
    }

    @Test
    void replacesAddsAndRemovesBlocks() {
        assertEquals(TEXT.replace("  items:\n    x: 1\n", ""), YamlPatch.replaceBlock(TEXT, "shop.items", null));
        // A missing child goes after the parent's last child at child indentation (four spaces),
        // and its nested lines are indented two spaces further.
        assertEquals(TEXT.replace("x: 1\n", "x: 1\n    y:\n      z: 2\n"),
                YamlPatch.replaceBlock(TEXT, "shop.items.y", List.of("y:", "  z: 2")));
        // Null when the parent key does not exist, or, on the next line, when the parent is a
        // scalar.
        assertNull(YamlPatch.replaceBlock(TEXT, "none.y", List.of("y: 1")));
        assertNull(YamlPatch.replaceBlock(TEXT, "other.y", List.of("y: 1")));
    }

    @Test
    void addsAMissingKeyWithItsCommentAndParent() {
        String defaults = "shop:\n  name: x\nsec:\n  # inner\n  deep: true\nother: 2\n";
        // The key comes with its comment and its missing parent from the defaults, placed where
        // the defaults have it, ahead of other.
        assertEquals(TEXT.replace("other: 2", "sec:\n  # inner\n  deep: true\nother: 2"),
                YamlPatch.addMissing(TEXT, defaults, "sec.deep"));
    }

    @Test
    void quotedTextReadsBackUnchanged() {
        // Colon-space, hash, both quote kinds, backslash, tab and a non-ASCII sign all have to
        // survive a SnakeYAML load.
        String s = "on: #1 'a' \"b\" \\ \n\t§";
        assertEquals(Map.of("k", s), new Yaml().load("k: " + YamlPatch.quote(s)));
    }
}
