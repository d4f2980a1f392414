/*
 * Edits values and blocks in YAML files in the plugin data folder. It reads the file as text, lets
 * YamlPatch produce the changed text, and writes it back only when that text differs. set and
 * setList change existing entries, and block replaces or removes a whole keyed block. put and
 * putList build on these and fall back to writing a new block. Every public entry point returns
 * false at once when Showcase.denyActor() is true; set and block also record changes through
 * AdminLog.
 */
package dev.ixdaren.flaretokens.config;

import dev.ixdaren.flaretokens.data.AdminLog;
import dev.ixdaren.flaretokens.feature.Showcase;
import dev.ixdaren.flaretokens.util.J8;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.plugin.Plugin;

/**
 * Changes options by writing through YamlPatch, so that comments and structure
 * of the user file are preserved.
 */
public final class ConfigWriter {

    private ConfigWriter() {}

    /**
     * Change an existing value and save (only replaces the lines concerning this option).
     * @param value String is quoted, otherwise written as number.
     * @return true on success or if the value was already set.
     */
    public static boolean set(Plugin plugin, String file, String path, Object value) {
        if (Showcase.denyActor()) {
            return false;
        }
        File f = new File(plugin.getDataFolder(), file);
        try {
            String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            // Strings go through YamlPatch.quote. Everything else, Booleans included, goes through
            // number, which falls back to String.valueOf for non-floating types.
            String written = value instanceof String ? YamlPatch.quote((String) value) : number(value);
            // A null from setKeepComment makes it fall back to YamlPatch.set on the same inputs.
            String changed = YamlPatch.setKeepComment(text, path, written);
            if (changed == null) {
                changed = YamlPatch.set(text, path, written);
            }
            // An unchanged text counts as success only if the key exists at this path: then it
            // already holds the written value. An absent key leaves the text unchanged too.
            if (changed.equals(text)) {
                return YamlPatch.find(YamlPatch.lines(text), path) >= 0;

            }
            J8.write(f.toPath(), changed, StandardCharsets.UTF_8);
            // The log gets the raw value, not the quoted form that was written.
            AdminLog.setting(file, path, String.valueOf(value));
            return true;
        } catch (Exception e) {
            plugin.getLogger().warning("Could not change " + path + " in " + file + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * A number for YAML: a whole Double or Float is written without fraction (49000.0 -> "49000").
     * Everything else, like 27.8, is written as it is.
     */
    static String number(Object value) {
        if ((value instanceof Double || value instanceof Float)) {
            double d = ((Number) value).doubleValue();
            // The 1e15 bound keeps the long cast exact, so 2.0E15 stays "2.0E15". NaN fails the
            // rint test and infinities fail the bound, so both are passed through as text.
            if (d == Math.rint(d) && Math.abs(d) < 1e15) {
                return String.valueOf((long) d);
            }
        }
        return String.valueOf(value);
    }

    /**
     * Writes the block at the path from the given lines, replacing an older version of it;
     * a null fragment removes it.
     */
    public static boolean block(Plugin plugin, String file, String path, List<String> fragment) {
        if (Showcase.denyActor()) {
            return false;
        }
        File f = new File(plugin.getDataFolder(), file);
        try {
            String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            // A null result means the block could not be placed; the file is not written.
            String changed = YamlPatch.replaceBlock(text, path, fragment);
            if (changed == null) {
                plugin.getLogger().warning("Could not write " + path + " in " + file
                        + ": its parent is missing or not a section.");
                return false;
            }
            // An identical result still returns true but neither writes nor logs.
            if (!changed.equals(text)) {
                // The log summary drops the fragment's first line, joins the rest with spaces and
                // removes list prefixes. Example: ["tags:", "  - a", "  - b"] logs "a b", and a
                // one-line fragment logs an empty summary.
                J8.write(f.toPath(), changed, StandardCharsets.UTF_8);
                // a short summary as the value: the fragment without its key line
                AdminLog.setting(file, path, fragment == null ? "(removed)"
                        : String.join(" ", fragment.subList(Math.min(1, fragment.size()), fragment.size()))
                                .replace("  - ", "").trim());
            }
            return true;
        } catch (Exception e) {
            plugin.getLogger().warning("Could not change " + path + " in " + file + ": " + e.getMessage());
            return false;
        }
    }

    /** Sets an existing value, otherwise writes it as a new key-value block. @return true on success. */
    public static boolean put(Plugin plugin, String file, String path, Object value) {
        if (Showcase.denyActor()) {
            return false;
        }
        // Tries updating an existing value first; only when set returns false is a new one-line
        // block written. Example: path a.b with 3 writes "b: 3" under a.
        if (set(plugin, file, path, value)) {
            return true;
        }
        String written = value instanceof String ? YamlPatch.quote((String) value) : number(value);
        return block(plugin, file, path,
                Collections.singletonList(path.substring(path.lastIndexOf('.') + 1) + ": " + written));
    }

    /** Write a list as a block sequence. @return true on success. */
    public static boolean putList(Plugin plugin, String file, String path, List<String> values) {
        if (Showcase.denyActor()) {
            return false;
        }
        List<String> b = new ArrayList<>();
        // An empty list is written inline as "key: []" so it reads back as an empty list rather
        // than null.
        b.add(path.substring(path.lastIndexOf('.') + 1) + ":" + (values.isEmpty() ? " []" : ""));
        for (String v : values) {
            // Each item is indented two spaces and always passed through quote.
            b.add("  - " + YamlPatch.quote(v));
        }
        return block(plugin, file, path, b);
    }

    /** Changes an existing list. @return true if the file was changed. */
    public static boolean setList(Plugin plugin, String file, String path, List<String> values) {
        if (Showcase.denyActor()) {
            return false;
        }
        File f = new File(plugin.getDataFolder(), file);
        try {
            String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            String changed = YamlPatch.setList(text, path, values);
            // Unlike set, an unchanged result returns false even if the list already held these
            // values.
            if (changed.equals(text)) {
                return false;
            }
            J8.write(f.toPath(), changed, StandardCharsets.UTF_8);
            return true;
        } catch (Exception e) {
            plugin.getLogger().warning("Could not change " + path + " in " + file + ": " + e.getMessage());
            return false;
        }
    }

}
