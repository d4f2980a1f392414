/*
 * Checks whether a YAML file loads through Bukkit's YamlConfiguration and, for a broken file,
 * keeps a timestamped sibling copy whose name ends in ".broken-" and a stamp. problem reduces a
 * parse error to the first line of its message and prefixes the line number when the message gives
 * one. backup does not itself check that the file is broken, and it reuses any earlier copy with
 * identical bytes so repeated failures on the same content add no new files.
 */
package dev.ixdaren.flaretokens.config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Checks whether a YAML file parses, and keeps a copy of a broken one.
 */
public final class SafeYaml {

    private SafeYaml() {
        // static helpers only
    }

    /**
     * The reason a file does not parse, or null when it is absent or parses.
     * For a parse error only the first line of the message is returned,
     * prefixed with the line number when the message names one.
     */
    public static String problem(final File file) {
        // A missing path and a directory both give null, the same answer as a file that parses.
        if (file == null || !file.isFile()) {
            return null;
        }
        try {
            new YamlConfiguration().load(file);
            return null;
        } catch (final InvalidConfigurationException ex) {
            // Syntax and structure errors come through here; other failures, such as read errors,
            // return their raw message, and String.valueOf turns a null message into the text
            // "null".
            return where(ex.getMessage());
        } catch (final Exception ex) {
            return String.valueOf(ex.getMessage());
        }
    }

    /**
     * Copy the broken file beside itself. Returns the copy, which is an
     * existing broken copy whose bytes match when one exists, so the same
     * broken content is not copied again. Returns null when copying fails.
     */
    public static File backup(final File file, final Logger log) {
        try {
            // The stamp has one-second resolution, so two different broken contents copied within
            // the same second share a name, and REPLACE_EXISTING lets the later one overwrite the
            // earlier.
            final String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
            final File copy = new File(file.getParentFile(), file.getName() + ".broken-" + stamp);
            // A path with no parent directory makes getParentFile return null; the resulting
            // exception is caught below, logged, and gives null.
            final File[] others = file.getParentFile().listFiles(
                    (dir, name) -> name.startsWith(file.getName() + ".broken-"));
            if (others != null) {
                for (final File other : others) {
                    // Lengths are compared first, so both files are read in full only when their
                    // sizes already match.
                    if (other.length() == file.length()
                            && Arrays.equals(Files.readAllBytes(other.toPath()),
                                    Files.readAllBytes(file.toPath()))) {
                        return other;
                    }
                }
            }
            Files.copy(file.toPath(), copy.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            return copy;
        } catch (final Exception ex) {
            log.warning("Could not save a copy of " + file.getName() + ": " + ex.getMessage());
            return null;
        }
    }

    private static String where(final String message) {
        if (message == null) {
            return "?";
        }
        // Carriage returns are removed so the first line does not end in a stray \r.
        final String text = message.replace("\r", "");
        final int nl = text.indexOf('\n');
        final String first = nl < 0 ? text : text.substring(0, nl);
        final Matcher m = Pattern.compile("line (\\d+)").matcher(text);
        return m.find() ? "line " + m.group(1) + ": " + first : first;
    }
}
