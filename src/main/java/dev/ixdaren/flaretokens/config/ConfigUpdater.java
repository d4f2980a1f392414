/*
 * Keeps a user YAML config in step with the defaults shipped in the jar without altering any of
 * the user's values. resource loads a jar default as text. addMissing inserts absent keys through
 * YamlPatch. refreshComments maps each key path to the comment block above it in the user file,
 * the old default and the new default, and swaps in the new wording only where the user's block
 * still matches the old one. Both writers parse the text before and after patching, refuse to
 * write on any value difference, and replace the file through a .tmp sibling and a move.
 */
package dev.ixdaren.flaretokens.config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Updates a user config: adds missing options and refreshes comments that changed between the old and
 * the new jar default. Values in the user file are never changed; a result that would change one is not written.
 */
public final class ConfigUpdater {

    private ConfigUpdater() {}

    /** Reads a resource as a string (line end unified). null if it is not in the jar. */
    public static String resource(JavaPlugin plugin, String path) {
        // try-with-resources closes the stream. A missing resource and a read error both yield
        // null, so callers cannot tell them apart.
        try (InputStream in = plugin.getResource(path)) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            // Decoding as UTF-8 and collapsing CRLF to LF makes later line splitting and
            // comparisons independent of platform line endings.
            return new String(out.toByteArray(), StandardCharsets.UTF_8).replace("\r\n", "\n");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Add the missing options to the user file, from the default of the current jar.
     *
     * Safety: after everything, re-parse the changed file and check that every given key is set and every
     * existing key still has the same value as before. If anything differs, it writes NOTHING
     * instead of a wrong config.
     *
     * @return true if there was a change and it is safely saved.
     */
    public static boolean addMissing(File file, String defaults, List<String> keys, Logger log) {
        try {
            // CRLF is normalised here too, so a file with Windows line endings is rewritten with
            // LF when it is patched.
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("\r\n", "\n");
            String patched = text;
            // Each key is patched into the result of the previous one, so keys are inserted in
            // list order.
            for (String key : keys) {
                patched = YamlPatch.addMissing(patched, defaults, key);
            }

            // a clean check of the result
            YamlConfiguration check = new YamlConfiguration();
            // loadFromString throws on invalid YAML; the catch then returns false and the file is
            // left untouched.
            check.loadFromString(patched);
            YamlConfiguration before = new YamlConfiguration();
            before.loadFromString(text);
            for (String key : keys) {
                // The fresh configuration has no defaults attached, so isSet only sees keys
                // actually present in the patched text.
                if (!check.isSet(key)) {
                    return false;
                }
            }
            // Only leaf values are compared, and sections are skipped because their leaves are
            // checked one by one. Keys present only in the patched text are allowed here, since
            // they are the additions.
            for (String key : before.getKeys(true)) {
                if (before.isConfigurationSection(key)) {
                    continue;
                }
                Object a = before.get(key);
                Object b = check.get(key);
                if (a == null ? b != null : !a.equals(b)) {
                    return false; // a value changed → do nothing
                }
            }
            if (patched.equals(text)) {
                return false;
            }
            // The patched text goes to a sibling .tmp file first and is then moved over the
            // original, so a failed write leaves the old config in place.
            File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
            Files.write(tmp.toPath(), patched.getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Exception e) {
            // Failures surface only as a FINE log line and a false return.
            if (log != null) {
                log.fine("Could not add the new options to " + file.getName() + ": " + e.getMessage());
            }
            return false;
        }
    }

    private static final Pattern KEY = Pattern.compile("^( *)([A-Za-z0-9_\\-]+|\"[^\"]*\"|'[^']*'):(?:\\s|$)");

    // Comments in the user file stay as they were written, so a changed comment in a newer default never
    // reaches it. Where the user's comment block above a key equals the old default's block and the new
    // default has a different one, the user's block is replaced with the new wording. Edited comments stay.

    /** Dot-separated key paths mapped to {first line of the comment block above the key, key line}. */
    static Map<String, int[]> commentBlocks(List<String> lines) {
        Map<String, int[]> out = new HashMap<>();
        List<Object[]> stack = new ArrayList<>(); // [0]=indent, [1]=key
        // while we are in a block scalar (key: |), the content does not count as comment / key
        // until a line with indentation <= of the key.
        int blockIndent = -1;
        for (int i = 0; i < lines.size(); i++) {
            String l = lines.get(i);
            String t = l.trim();
            if (blockIndent >= 0) {
                // Indentation counts leading spaces only; tabs are not counted.
                int ind = l.length() - l.replaceAll("^ +", "").length();
                if (t.isEmpty() || ind > blockIndent) {
                    continue; // block scalar content — no comment and not a key
                }
                blockIndent = -1; // the block is over, parse the line normally
            }
            int indent = l.length() - l.replaceAll("^ +", "").length();
            // Blank lines, comments and list items never start a key, so keys inside sequence
            // entries get no path.
            if (t.isEmpty() || t.startsWith("#") || t.startsWith("-")) {
                continue;
            }
            Matcher m = KEY.matcher(l);
            if (!m.find()) {
                continue;
            }
            // Pops every open key at the same or deeper indent, leaving only ancestors. Example:
            // after a: at 0 and b: at 2, a line c: at indent 2 pops b and yields path a.c.
            while (!stack.isEmpty() && (int) stack.get(stack.size() - 1)[0] >= indent) {
                stack.remove(stack.size() - 1);
            }
            // Surrounding quotes are stripped, so "x" and x produce the same path segment.
            String name = m.group(2).replaceAll("^[\"']|[\"']$", "");
            StringBuilder path = new StringBuilder();
            for (Object[] o : stack) {
                path.append(o[1]).append('.');
            }
            path.append(name);
            stack.add(new Object[]{indent, name});
            // Walks up over directly adjacent # lines only, so a blank line ends the block. When
            // no comment touches the key, start equals i.
            int start = i;
            while (start > 0 && lines.get(start - 1).trim().startsWith("#")) {
                start--;
            }
            // A repeated path overwrites the earlier entry, so the last occurrence wins.
            out.put(path.toString(), new int[]{start, i});
            // if the key starts a block scalar (key: | or key: >, maybe with a chomping
            // modifier), its content must be skipped so no comments are taken from inside
            String rest = l.substring(m.end()).trim();
            if (rest.startsWith("|") || rest.startsWith(">")) {
                blockIndent = indent;
            }
        }
        return out;
    }

    /**
     * Covers b[0] up to but not including b[1], that is, only the comment lines. Trailing
     * whitespace is stripped so differences at line end do not block a match.
     */
    private static List<String> slice(List<String> lines, int[] b) {
        List<String> out = new ArrayList<>();
        for (int i = b[0]; i < b[1]; i++) {
            out.add(lines.get(i).replaceAll("\\s+$", ""));
        }
        return out;
    }

    private static int indentOf(String l) {
        return l.length() - l.replaceAll("^ +", "").length();
    }

    /**
     * Replaces the user comment blocks with the new ones if they equal the old default and
     * differ from the new one. Replacements run from bottom to top so the indices stay valid. After
     * that a safety check that the keys / values remain identical.
     *
     * @return the number of updated comment blocks (0 = nothing was changed).
     */
    public static int refreshComments(File file, String oldDefaults, String newDefaults, Logger log) {
        // Without both default texts there is nothing to compare, so the file is never touched.
        if (oldDefaults == null || newDefaults == null) {
            return 0;
        }
        try {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("\r\n", "\n");
            // Limit -1 keeps trailing empty strings, so a final newline survives the join. cur is
            // a mutable copy because lines are removed and inserted in place.
            List<String> cur = new ArrayList<>(Arrays.asList(text.split("\n", -1)));
            List<String> old = Arrays.asList(oldDefaults.split("\n", -1));
            List<String> neu = Arrays.asList(newDefaults.split("\n", -1));

            Map<String, int[]> cb = commentBlocks(cur);
            Map<String, int[]> ob = commentBlocks(old);
            Map<String, int[]> nb = commentBlocks(neu);

            List<Object[]> todo = new ArrayList<>();// [0]=cur bounds, [1]=new block
            for (Map.Entry<String, int[]> e : cb.entrySet()) {
                int[] c = e.getValue();
                int[] o = ob.get(e.getKey());
                int[] n = nb.get(e.getKey());
                // Keys absent from either default are skipped. So is any block starting at the
                // first line of any of the three texts, which leaves a top-of-file header alone.
                if (o == null || n == null || c[0] == 0 || o[0] == 0 || n[0] == 0) {
                    continue;
                }
                // same indentation (same level: top-level vs. `  # comment` inside a block), otherwise this pairing is false
                if (indentOf(cur.get(c[1])) != indentOf(neu.get(n[1]))
                        || indentOf(old.get(o[1])) != indentOf(neu.get(n[1]))) {
                    continue;
                }
                List<String> cs = slice(cur, c);
                List<String> os = slice(old, o);
                List<String> ns = slice(neu, n);
                // A block is replaced only when the user still has the old wording and that
                // wording changed. A key with no comment in both the user file and the old default
                // gives two empty slices, so a comment added in the new default gets inserted.
                if (cs.equals(os) && !os.equals(ns)) {
                    todo.add(new Object[]{c, ns});
                }
            }
            if (todo.isEmpty()) {
                return 0;
            }

            // bottom to top, so that the earlier indices stay valid
            todo.sort((a, b) -> Integer.compare(((int[]) b[0])[0], ((int[]) a[0])[0]));
            for (Object[] t : todo) {
                int[] c = (int[]) t[0];
                List<String> ns = (List<String>) t[1];
                for (int i = c[1] - 1; i >= c[0]; i--) {
                    cur.remove(i);
                }
                cur.addAll(c[0], ns);
            }

            // Joined with LF only, so CRLF endings from the original are not restored.
            String patched = String.join("\n", cur);
            // check: keys and values identical, only comments have changed
            org.bukkit.configuration.file.YamlConfiguration before = new org.bukkit.configuration.file.YamlConfiguration();
            before.loadFromString(text);
            org.bukkit.configuration.file.YamlConfiguration after = new org.bukkit.configuration.file.YamlConfiguration();
            after.loadFromString(patched);
            for (String k : before.getKeys(true)) {
                if (before.isConfigurationSection(k)) {
                    continue;
                }
                Object a = before.get(k);
                Object b = after.get(k);
                if (a == null ? b != null : !a.equals(b)) {
                    return 0; // unexpected change — do nothing, it stays as it was
                }
            }
            // Equal key counts also catch a key that appeared in the patched text, which the value
            // loop over the old keys cannot see.
            if (after.getKeys(true).size() != before.getKeys(true).size()) {
                return 0;
            }

            File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
            Files.write(tmp.toPath(), patched.getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return todo.size();
        } catch (Exception e) {
            if (log != null) {
                log.fine("Could not update the comments of " + file.getName() + ": " + e.getMessage());
            }
            return 0;
        }
    }
}
