/*
 * Rewrites YAML text so that it loads to the values of a new configuration while leaving comments
 * and unchanged lines untouched. patch parses the old text, then section walks the old and new
 * trees in step and asks YamlPatch to edit only the paths whose values differ. The working text is
 * held in a one-element array that every edit replaces. Blocks that are rebuilt are written by
 * emit in the file's own list indent, with Bukkit's serializer as a fallback. The result is parsed
 * again and compared leaf by leaf through the normalizing equal, and any mismatch or exception
 * gives null rather than partly edited text.
 */
package dev.ixdaren.flaretokens.config;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Rewrite a YAML file while keeping its comments and untouched lines.
 *
 * <p>The new values are patched into the existing text: changed scalars are
 * set in place, other changed keys have their block replaced. The patched
 * text is loaded again and must carry the same values as the new config,
 * otherwise no text is returned.
 */
public final class YamlKeeper {

    private YamlKeeper() {
        // static helpers only
    }

    /**
     * The patched text, or null when it cannot be patched or does not load
     * back to the same values as {@code now}.
     */
    public static String patch(final String oldText, final YamlConfiguration now) {
        try {
            // Only \n line endings reach YamlPatch, and the returned text always uses them, even
            // when the input used CRLF.
            final String old = oldText.replace("\r\n", "\n");
            final YamlConfiguration previous = new YamlConfiguration();
            previous.loadFromString(old);
            // The single-element array lets each recursive section call replace the text that
            // later keys are patched into.
            final String[] text = {old};
            // The list indent is measured once on the original text, so every list written during
            // this patch uses the same indent.
            if (!section(previous, now, "", text, listIndent(old))) {
                return null;
            }
            final YamlConfiguration check = new YamlConfiguration();
            check.loadFromString(text[0]);
            // Comparing every leaf also catches an edit that YamlPatch applied to the wrong place
            // or that disturbed a neighbouring key.
            return !sameLeaves(leaves(check), leaves(now)) ? null : text[0];
        } catch (final Throwable skip) {
            // Any failure, including old text that does not parse, yields null.
            return null;
        }
    }

    private static boolean section(final ConfigurationSection old, final ConfigurationSection now,
                                   final String base, final String[] text, final int listIndent) {
        // Keys from both sides are merged in a LinkedHashSet, so removed keys are still visited
        // and added ones follow the old order.
        final Set<String> keys = new LinkedHashSet<>();
        // An empty base means the root; deeper calls happen only when both sides hold a section at
        // base, but the null checks keep a one-sided path from failing.
        final ConfigurationSection left = base.isEmpty() ? old : old.getConfigurationSection(base);
        final ConfigurationSection right = base.isEmpty() ? now : now.getConfigurationSection(base);
        if (left != null) {
            keys.addAll(left.getKeys(false));
        }
        if (right != null) {
            keys.addAll(right.getKeys(false));
        }
        for (final String key : keys) {
            // A key containing '.' cannot be addressed as a dotted path without ambiguity, so the
            // whole patch is abandoned.
            if (key.contains(".")) {
                return false;
            }
            final String path = base.isEmpty() ? key : base + "." + key;
            // Lookups use the full path from the root, which is why the root configurations are
            // passed down unchanged and only base grows.
            final Object before = old.get(path);
            final Object after = now.get(path);
            // Recursing into sections that exist on both sides edits individual nested lines
            // instead of rewriting the whole section.
            if (before instanceof ConfigurationSection && after instanceof ConfigurationSection) {
                if (!section(old, now, path, text, listIndent)) {
                    return false;
                }
                continue;
            }
            // The comparison normalizes numbers, so a value that changed only from 1 to 1.0 leaves
            // its line untouched.
            if (before != null && after != null && equal(before, after)) {
                continue;
            }
            // A scalar replaced by another scalar is set in place, keeping the
            // line's comment; anything else has its whole block replaced, or
            // removed when the key is gone.
            String next = null;
            // A multiline string gives no single-line text, so that case falls through to
            // replacing the whole block.
            if (before != null && after != null && scalar(before) && scalar(after)) {
                final String value = scalarText(after);
                if (value != null) {
                    next = YamlPatch.setKeepComment(text[0], path, value);
                }
            }
            if (next == null) {
                // A null fragment asks YamlPatch to remove the key's block; this covers keys that
                // exist only in the old text.
                next = YamlPatch.replaceBlock(text[0], path, after == null ? null : fragment(key, after, listIndent));
            }
            if (next == null) {
                // One failed edit fails the whole walk, and the false result travels up through
                // every enclosing section call.
                return false;
            }
            text[0] = next;
        }
        return true;
    }

    private static boolean scalar(final Object value) {
        return value instanceof String || value instanceof Number || value instanceof Boolean;
    }

    /**
     * A scalar as written on a single line, or null when it is a multiline
     * string. Whole floating point numbers are written without a fraction.
     */
    private static String scalarText(final Object value) {
        if (value instanceof String) {
            final String text = (String) value;
            return text.contains("\n") ? null : YamlPatch.quote(text);
        }
        if (value instanceof Double || value instanceof Float) {
            final double n = ((Number) value).doubleValue();
            // Whole doubles are written as integers, so 5.0 becomes "5" and 2.5 stays "2.5". The
            // 1e15 bound keeps the long cast exact. NaN fails the first test and is written as
            // "NaN".
            if (n == Math.rint(n) && Math.abs(n) < 1e15) {
                return String.valueOf((long) n);
            }
        }
        return String.valueOf(value);
    }

    /**
     * The replacement block for a key, in block form using the file's own
     * list indent, or Bukkit's serializer output when that is not possible.
     * Trailing empty lines are dropped.
     */
    private static List<String> fragment(final String key, final Object value, final int listIndent) {
        final List<String> lines = new ArrayList<>();
        // emit fails only on a multiline string, and in that case the whole block is produced by
        // Bukkit's serializer, using Bukkit's own indent.
        if (!emit(key, plain(value), 0, listIndent, lines)) {
            lines.clear();
            final YamlConfiguration tmp = new YamlConfiguration();
            tmp.set(key, plain(value));
            for (final String line : tmp.saveToString().split("\n", -1)) {
                lines.add(line);
            }
        }
        // saveToString ends with a newline, so splitting with limit -1 leaves an empty last
        // element, which is dropped here.
        while (!lines.isEmpty() && lines.get(lines.size() - 1).isEmpty()) {
            lines.remove(lines.size() - 1);
        }
        return lines;
    }

    /**
     * Emit a key and value as block mappings, block sequences and single-line
     * scalars. Other values, and lists holding anything but scalars and
     * non-empty maps, are written through Bukkit's serializer. Returns false
     * when a value cannot be written this way.
     */
    private static boolean emit(final String key, final Object value, final int indent,
                                final int listIndent, final List<String> lines) {
        final String pad = YamlPatch.repeat(' ', indent);
        // Keys that would read back as booleans or null in YAML are quoted so they stay strings;
        // "on" is quoted while "max-level" stays plain.
        final String k = key.matches("[A-Za-z0-9_][A-Za-z0-9_.-]*")
                && !key.matches("(?i)y|n|yes|no|on|off|true|false|null|~") ? key : YamlPatch.quote(key);
        if (value instanceof Map) {
            final Map<?, ?> map = (Map<?, ?>) value;
            if (map.isEmpty()) {
                // An empty map is written in flow form so it reads back as an empty section rather
                // than as a missing value.
                lines.add(pad + k + ": {}");
                return true;
            }
            lines.add(pad + k + ":");
            for (final Map.Entry<?, ?> e : map.entrySet()) {
                if (!emit(String.valueOf(e.getKey()), e.getValue(), indent + 2, listIndent, lines)) {
                    return false;
                }
            }
            return true;
        }
        if (!(value instanceof List)) {
            if (!scalar(value)) {
                // Values such as serializable objects keep Bukkit's own representation.
                return bukkit(k, value, pad, lines);
            }
            final String one = scalarText(value);
            if (one == null) {
                // Returning false here makes fragment discard the partial lines and serialize the
                // whole block through Bukkit.
                return false;
            }
            lines.add(pad + k + ": " + one);
            return true;
        }
        final List<?> list = (List<?>) value;
        if (list.isEmpty()) {
            // An empty list is written as [] so it survives the reload as an empty list.
            lines.add(pad + k + ": []");
            return true;
        }
        boolean simple = true;
        for (final Object item : list) {
            // Nested lists and empty maps inside a list make the whole list go through Bukkit's
            // serializer.
            simple &= scalar(item) || item instanceof Map && !((Map<?, ?>) item).isEmpty();
        }
        if (!simple) {
            return bukkit(k, value, pad, lines);
        }
        lines.add(pad + k + ":");
        // Items are indented relative to the key as the file already does it.
        final String itemPad = YamlPatch.repeat(' ', indent + listIndent);
        for (final Object item : list) {
            if (item instanceof Map && !((Map<?, ?>) item).isEmpty()) {
                final List<String> sub = new ArrayList<>();
                for (final Map.Entry<?, ?> e : ((Map<?, ?>) item).entrySet()) {
                    // Map entries are first written two columns deeper than the dash so that, once
                    // the dash is inserted, the keys line up after "- ".
                    if (!emit(String.valueOf(e.getKey()), e.getValue(), indent + listIndent + 2,
                            listIndent, sub)) {
                        return false;
                    }
                }
                // With indent 0 and list indent 2, the first line "    name: a" loses its leading
                // 4 spaces and becomes "  - name: a"; the following lines keep their 4-space
                // indent.
                sub.set(0, itemPad + "- " + sub.get(0).substring(itemPad.length() + 2));
                lines.addAll(sub);
                continue;
            }
            final String one = scalarText(item);
            if (one == null) {
                return false;
            }
            lines.add(itemPad + "- " + one);
        }
        return true;
    }

    /**
     * The value is serialized under the placeholder key "k", and the first line swaps that key for
     * the real one while keeping everything from the colon onward. Nested lines keep Bukkit's
     * indent, shifted by pad, and empty lines are dropped.
     */
    private static boolean bukkit(final String key, final Object value, final String pad, final List<String> lines) {
        final YamlConfiguration tmp = new YamlConfiguration();
        tmp.set("k", value);
        final String[] out = tmp.saveToString().split("\n", -1);
        if (out.length == 0 || !out[0].startsWith("k:")) {
            return false;
        }
        lines.add(pad + key + out[0].substring(1));
        for (int i = 1; i < out.length; i++) {
            if (!out[i].isEmpty()) {
                lines.add(pad + out[i]);
            }
        }
        return true;
    }

    /**
     * The file's own sequence indent relative to the key it hangs from,
     * taken from the first list item found, or 2 when there is none.
     */
    private static int listIndent(final String content) {
        String prev = null;
        for (final String line : content.split("\n", -1)) {
            final String t = line.trim();
            if (t.isEmpty() || t.startsWith("#")) {
                continue;
            }
            // Only a "- " line that directly follows a line ending in ':' counts, with blank lines
            // and comments skipped. "items:" at column 0 followed by "  - a" gives 2, and "- a" at
            // column 0 gives 0.
            if (prev != null && t.startsWith("- ") && prev.trim().endsWith(":")) {
                // Math.max keeps the result at zero or above when the dash sits left of the key.
                return Math.max(0, YamlPatch.indent(line) - YamlPatch.indent(prev));
            }
            prev = line;
        }
        return 2;
    }

    /**
     * The same shape with every nested section made a plain map, so one
     * serializer can emit any of them.
     */
    private static Object plain(final Object value) {
        // Sections become LinkedHashMaps in key order, and lists and maps are walked too, so
        // sections nested inside them are also converted.
        if (value instanceof ConfigurationSection) {
            final Map<String, Object> out = new LinkedHashMap<>();
            final ConfigurationSection section = (ConfigurationSection) value;
            for (final String key : section.getKeys(false)) {
                out.put(key, plain(section.get(key)));
            }
            return out;
        }
        if (value instanceof List) {
            final List<Object> out = new ArrayList<>();
            for (final Object item : (List<?>) value) {
                out.add(plain(item));
            }
            return out;
        }
        if (!(value instanceof Map)) {
            return value;
        }
        final Map<Object, Object> out = new LinkedHashMap<>();
        for (final Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
            out.put(e.getKey(), plain(e.getValue()));
        }
        return out;
    }

    /**
     * The value is serialized under the placeholder key "v", and the text is used as a last-resort
     * comparison form.
     */
    private static String dump(final Object value) {
        final YamlConfiguration tmp = new YamlConfiguration();
        tmp.set("v", plain(value));
        return tmp.saveToString();
    }

    /**
     * A normalized copy for comparison: sections become plain maps and
     * numbers other than BigDecimal become doubles, whole ones rounded, so
     * {@code 1} and {@code 1.0} compare equal.
     */
    private static Object normalized(final Object value) {
        final Object v = plain(value);
        // Integer 3 and Long 3 both become the Double 3.0, and whole values of 1e15 or more stay
        // as raw doubles. BigDecimal is left unchanged, so it is compared through its own equals.
        if (v instanceof Number && !(v instanceof BigDecimal)) {
            final double d = ((Number) v).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 1e15 ? (double) (long) d : d;
        }
        if (v instanceof List) {
            final List<Object> out = new ArrayList<>();
            for (final Object item : (List<?>) v) {
                out.add(normalized(item));
            }
            return out;
        }
        if (!(v instanceof Map)) {
            return v;
        }
        final Map<Object, Object> out = new LinkedHashMap<>();
        for (final Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
            out.put(e.getKey(), normalized(e.getValue()));
        }
        return out;
    }

    /**
     * Only empty sections are kept: non-empty ones have no value of their own,
     * and their contents come back as their own paths.
     */
    private static Map<String, Object> leaves(final ConfigurationSection config) {
        // getValues(true) lists every nested path, so a change at any depth shows up here.
        final Map<String, Object> out = new HashMap<>();
        for (final Map.Entry<String, Object> e : config.getValues(true).entrySet()) {
            if (e.getValue() instanceof ConfigurationSection) {
                if (((ConfigurationSection) e.getValue()).getKeys(false).isEmpty()) {
                    // Empty sections are recorded as "{}" so that adding or emptying a section
                    // still changes the key set.
                    out.put(e.getKey(), "{}");
                }
                continue;
            }
            out.put(e.getKey(), e.getValue());
        }
        return out;
    }

    private static boolean sameLeaves(final Map<String, Object> a, final Map<String, Object> b) {
        // The key sets must match exactly, so a path that was added or removed fails even when
        // every shared value matches.
        if (!a.keySet().equals(b.keySet())) {
            return false;
        }
        for (final Map.Entry<String, Object> e : a.entrySet()) {
            if (!equal(e.getValue(), b.get(e.getKey()))) {
                return false;
            }
        }
        return true;
    }

    private static boolean equal(final Object a, final Object b) {
        final Object x = normalized(a);
        final Object y = normalized(b);
        // Two nulls are equal; a null against a value is not.
        if (x == null || y == null) {
            return x == y;
        }
        // Containers are compared element by element.
        if (x instanceof Map && y instanceof Map) {
            final Map<?, ?> mx = (Map<?, ?>) x;
            final Map<?, ?> my = (Map<?, ?>) y;
            if (mx.size() != my.size()) {
                return false;
            }
            for (final Map.Entry<?, ?> e : mx.entrySet()) {
                if (!my.containsKey(e.getKey()) || !equal(e.getValue(), my.get(e.getKey()))) {
                    return false;
                }
            }
            return true;
        }
        if (x instanceof List && y instanceof List) {
            final List<?> lx = (List<?>) x;
            final List<?> ly = (List<?>) y;
            if (lx.size() != ly.size()) {
                return false;
            }
            for (int i = 0; i < lx.size(); i++) {
                if (!equal(lx.get(i), ly.get(i))) {
                    return false;
                }
            }
            return true;
        }
        // After normalization, numbers are Doubles or BigDecimals and are compared with equals, so
        // the String "1" never equals the number 1.
        if (x instanceof Number && y instanceof Number || x instanceof String || x instanceof Boolean) {
            return x.equals(y);
        }
        // Other values: equals first, then their serialized forms, directly
        // and after reading them back once.
        try {
            if (x.equals(y)) {
                return true;
            }
        } catch (final Throwable ignored) {
            // fall through to dump comparison
        }
        try {
            final String dx = dump(x);
            final String dy = dump(y);
            // Serialized texts are compared directly and then after one load-and-dump round trip,
            // which gives the serializer a second chance to produce matching text.
            return dx.equals(dy) || dump(reread(dx)).equals(dump(reread(dy)));
        } catch (final Throwable ambiguous) {
            return false;
        }
    }

    /**
     * The text is parsed back and the value stored under the placeholder key "v" is returned.
     */
    private static Object reread(final String dumped) throws Exception {
        final YamlConfiguration tmp = new YamlConfiguration();
        tmp.loadFromString(dumped);
        return tmp.get("v");
    }
}
