/*
 * Edits YAML source text in place, so that comments and every line it does not target stay as they
 * were. Keys are found by their dotted path the way ConfigUpdater.commentBlocks maps them (plain or
 * quoted keys, block scalars skipped). A key's block is its own line and the lines after it that
 * are indented deeper, or are "- " items at its own indent; blank and comment lines count only
 * when more of the block follows. Texts use \n line ends. Callers parse the result again and
 * reject it on any unexpected change.
 */
package dev.ixdaren.flaretokens.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Static edits of YAML text that keep comments and the other lines. */
final class YamlPatch {

    /** The key pattern of ConfigUpdater: indent, then a plain or quoted key and its colon. */
    private static final Pattern KEY = Pattern.compile("^( *)([A-Za-z0-9_\\-]+|\"[^\"]*\"|'[^']*'):(?:\\s|$)");

    private YamlPatch() {
    }

    /** A double-quoted scalar on one line that reads back as exactly {@code s}. */
    static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else if (c == '\n') {
                b.append("\\n");
            } else if (c < ' ' || c >= 0x7f && c < 0xa0 || c == '\u2028' || c == '\u2029' || c >= '\ufffe') {
                b.append(String.format("\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.append('"').toString();
    }

    static String repeat(char c, int n) {
        return String.valueOf(c).repeat(Math.max(0, n));
    }

    /** The number of leading spaces. */
    static int indent(String line) {
        int i = 0;
        while (i < line.length() && line.charAt(i) == ' ') {
            i++;
        }
        return i;
    }

    /** Sets an existing key to the written {@code value}, replacing all of its old value; the text unchanged when the key is absent. */
    static String set(String text, String path, String value) {
        List<String> lines = lines(text);
        int at = find(lines, path);
        if (at < 0) {
            return text;
        }
        lines.set(at, head(lines.get(at)) + " " + value);
        lines.subList(at + 1, end(lines, at)).clear();
        return String.join("\n", lines);
    }

    /** Like set, keeping the line's comment; null when the old value is not a one-line scalar or the key is absent. */
    static String setKeepComment(String text, String path, String value) {
        List<String> lines = lines(text);
        int at = find(lines, path);
        if (at < 0 || end(lines, at) > at + 1) {
            return null;
        }
        String line = lines.get(at);
        int from = head(line).length();
        while (from < line.length() && line.charAt(from) == ' ') {
            from++;
        }
        int to = scalarEnd(line, from);
        if (to < 0) {
            return null;
        }
        lines.set(at, line.substring(0, from) + value + line.substring(to));
        return String.join("\n", lines);
    }

    /** Replaces the scalar value of an existing key, also a multi-line one; null when it is absent or not a scalar. */
    static String setScalar(String text, String key, String value) {
        List<String> lines = lines(text);
        int at = find(lines, key);
        if (at < 0) {
            return null;
        }
        String rest = lines.get(at).substring(head(lines.get(at)).length()).trim();
        if (rest.isEmpty() || "#[{&*!".indexOf(rest.charAt(0)) >= 0) {
            return null;
        }
        String kept = setKeepComment(text, key, value);
        return kept != null ? kept : set(text, key, value);
    }

    /**
     * Replaces the value of an existing key with a block list of quoted items, indented as its old
     * items were; an empty list is written as []. The text unchanged when the key is absent.
     */
    static String setList(String text, String path, List<String> values) {
        List<String> lines = lines(text);
        int at = find(lines, path);
        if (at < 0) {
            return text;
        }
        int end = end(lines, at), c = child(lines, at, end);
        String line = lines.get(at), rest = line.substring(head(line).length()).trim();
        boolean items = c >= 0 && lines.get(c).trim().startsWith("-");
        String pad = repeat(' ', items ? indent(lines.get(c)) : indent(line) + 2);
        List<String> block = new ArrayList<>();
        block.add(head(line) + (values.isEmpty() ? " []" : "") + (rest.startsWith("#") ? " " + rest : ""));
        for (String v : values) {
            block.add(pad + "- " + quote(v));
        }
        lines.subList(at, end).clear();
        lines.addAll(at, block);
        return String.join("\n", lines);
    }

    /**
     * Replaces the block of {@code path} with {@code fragment} (its first line the key at column 0,
     * deeper lines relative to it) at the key's indent, or adds it at the end of the parent section
     * when the key is absent. A null fragment removes the block. Null when the parent is missing or
     * not a section.
     */
    static String replaceBlock(String text, String path, List<String> fragment) {
        List<String> lines = lines(text);
        int at = find(lines, path), dot = path.lastIndexOf('.'), pos, ind;
        if (at >= 0) {
            pos = at;
            ind = indent(lines.get(at));
            lines.subList(at, end(lines, at)).clear();
        } else if (fragment == null) {
            return text;
        } else if (dot < 0) {
            pos = tail(lines);
            ind = 0;
        } else {
            int p = find(lines, path.substring(0, dot));
            if (p < 0) {
                return null;
            }
            String line = lines.get(p), rest = line.substring(head(line).length()).trim();
            if (rest.startsWith("{}")) { // an empty section written inline gets its first key
                rest = rest.substring(2).trim();
                lines.set(p, head(line) + (rest.isEmpty() ? "" : " " + rest));
            }
            if (!rest.isEmpty() && !rest.startsWith("#")) {
                return null;
            }
            pos = end(lines, p);
            int c = child(lines, p, pos);
            if (c >= 0 && lines.get(c).trim().startsWith("-")) {
                return null;
            }
            ind = c >= 0 ? indent(lines.get(c)) : indent(line) + 2;
        }
        if (fragment != null) {
            lines.addAll(pos, shift(fragment, ind));
        }
        return String.join("\n", lines);
    }

    /**
     * Copies the missing {@code key} with the comment block above it from {@code defaults} into
     * {@code text}, after the nearest earlier sibling the text has (else first in its parent),
     * and adds missing parent sections the same way. The text unchanged when it is not possible.
     */
    static String addMissing(String text, String defaults, String key) {
        List<String> lines = lines(text);
        if (find(lines, key) >= 0) {
            return text;
        }
        List<String> def = lines(defaults);
        return add(lines, def, ConfigUpdater.commentBlocks(def), key, true) ? String.join("\n", lines) : text;
    }

    private static boolean add(List<String> lines, List<String> def, Map<String, int[]> blocks, String key, boolean whole) {
        int[] b = blocks.get(key);
        int dot = key.lastIndexOf('.');
        String parent = dot < 0 ? "" : key.substring(0, dot);
        if (b == null || dot >= 0 && find(lines, parent) < 0 && !add(lines, def, blocks, parent, false)) {
            return false;
        }
        Map<String, int[]> have = ConfigUpdater.commentBlocks(lines);
        int pos = -1, ind = 0, near = -1;
        for (Map.Entry<String, int[]> e : blocks.entrySet()) {
            int kl = e.getValue()[1], d = e.getKey().lastIndexOf('.');
            int[] there = have.get(e.getKey());
            if (kl < b[1] && kl > near && there != null && (d < 0 ? "" : e.getKey().substring(0, d)).equals(parent)) {
                near = kl;
                pos = end(lines, there[1]);
                ind = indent(lines.get(there[1]));
            }
        }
        if (pos < 0 && dot < 0) {
            pos = tail(lines);
        } else if (pos < 0) {
            int p = have.get(parent)[1];
            pos = p + 1;
            int c = child(lines, p, end(lines, p));
            ind = c >= 0 ? indent(lines.get(c))
                    : indent(lines.get(p)) + indent(def.get(b[1])) - indent(def.get(blocks.get(parent)[1]));
        }
        List<String> copy = new ArrayList<>();
        for (String l : def.subList(b[0], whole ? end(def, b[1]) : b[1] + 1)) {
            copy.add(l.substring(Math.min(indent(def.get(b[1])), indent(l))));
        }
        lines.addAll(pos, shift(copy, ind));
        return true;
    }

    static List<String> lines(String text) {
        return new ArrayList<>(Arrays.asList(text.split("\n", -1)));
    }

    // the line of the key at this dotted path, or -1
    static int find(List<String> lines, String path) {
        int[] b = ConfigUpdater.commentBlocks(lines).get(path);
        return b == null ? -1 : b[1];
    }

    // the key line up to and including its colon
    private static String head(String line) {
        Matcher m = KEY.matcher(line);
        return m.find() ? line.substring(0, m.end(2) + 1) : line;
    }

    // end (exclusive) of the block of the key at line at
    private static int end(List<String> lines, int at) {
        int ind = indent(lines.get(at)), last = at;
        for (int i = at + 1; i < lines.size(); i++) {
            String l = lines.get(i), t = l.trim();
            if (t.isEmpty() || t.startsWith("#") && indent(l) <= ind) {
                continue;
            }
            if (indent(l) <= ind && !(indent(l) == ind && (t.startsWith("- ") || t.equals("-")))) {
                break;
            }
            last = i;
        }
        return last + 1;
    }

    // the first line below the key at line at, before end, that is no blank or comment line; -1 if none
    private static int child(List<String> lines, int at, int end) {
        for (int i = at + 1; i < end; i++) {
            String t = lines.get(i).trim();
            if (!t.isEmpty() && !t.startsWith("#")) {
                return i;
            }
        }
        return -1;
    }

    // where new root keys go: before the final empty line of a text that ends with a line break
    private static int tail(List<String> lines) {
        return lines.get(lines.size() - 1).isEmpty() ? lines.size() - 1 : lines.size();
    }

    // where a one-line scalar starting at from ends, or -1 when there is none
    private static int scalarEnd(String line, int from) {
        if (from >= line.length() || "|>[{&*!#".indexOf(line.charAt(from)) >= 0) {
            return -1;
        }
        char q = line.charAt(from);
        if (q == '"' || q == '\'') {
            for (int i = from + 1; i < line.length(); i++) {
                char c = line.charAt(i);
                if (q == '"' && c == '\\') {
                    i++;
                } else if (c == q && q == '\'' && i + 1 < line.length() && line.charAt(i + 1) == '\'') {
                    i++;
                } else if (c == q) {
                    return i + 1;
                }
            }
            return -1;
        }
        int hash = line.indexOf(" #", from), to = hash < 0 ? line.length() : hash;
        while (to > from && Character.isWhitespace(line.charAt(to - 1))) {
            to--;
        }
        return to;
    }

    // the lines moved right by ind columns, blank lines kept empty
    private static List<String> shift(List<String> fragment, int ind) {
        List<String> out = new ArrayList<>();
        for (String l : fragment) {
            out.add(l.trim().isEmpty() ? "" : repeat(' ', ind) + l);
        }
        return out;
    }
}
