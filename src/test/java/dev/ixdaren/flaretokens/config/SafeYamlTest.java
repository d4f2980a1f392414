/*
 * Checks SafeYaml against files in a temporary folder. problem returns null for valid YAML and for
 * a file that does not exist, and a message starting with "line " for an unclosed flow list.
 * backup writes a byte-for-byte copy named with the "config.yml.broken-" prefix, and a second
 * backup of the unchanged file returns the same copy instead of making another.
 */
package dev.ixdaren.flaretokens.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Logger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SafeYamlTest {
    @Test
    void findsABrokenFileAndBacksItUpOnce(@TempDir Path dir) throws Exception {
        File good = dir.resolve("good.yml").toFile();
        Files.writeString(good.toPath(), "a: 1\nb:\n  c: two\n");
        assertNull(SafeYaml.problem(good));
        assertNull(SafeYaml.problem(dir.resolve("missing.yml").toFile()));

        File bad = dir.resolve("config.yml").toFile();
        Files.writeString(bad.toPath(), "a: 1\nb: [unclosed\nc: 3\n");
        String problem = SafeYaml.problem(bad);
        assertTrue(problem != null && problem.startsWith("line "), problem);

        File copy = SafeYaml.backup(bad, Logger.getAnonymousLogger());
        assertTrue(copy.getName().startsWith("config.yml.broken-"));
        assertArrayEquals(Files.readAllBytes(bad.toPath()), Files.readAllBytes(copy.toPath()));
        assertEquals(copy, SafeYaml.backup(bad, Logger.getAnonymousLogger()));
    }
}
