/*
 * Converts chat markup (tags, hex forms and legacy codes) into styled output in three steps.
 * First, parse builds a tree of nodes using a stack of open nodes; each tag or code node carries a
 * Modifier. Next, walk applies those modifiers down the tree, producing a flat list of Spans, each
 * with a single Style, and spans merges adjacent runs that share a style. Finally, render turns
 * the spans into a § string, while bungee turns each span into a TextComponent. Gradients are
 * measured over a node's subtree when it is walked and advance one colour per code point.
 */
package dev.ixdaren.flaretokens.util;

import java.awt.Color;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

/**
 * The formatting layer for chat text.
 *
 * <h3>Input</h3>
 * <ul>
 *   <li>Tags: {@code <gradient:#hex:#hex>}, {@code <rainbow>},
 *       {@code <click:run_command:'/x'>}, {@code <hover:...>}, colour and decoration tags</li>
 *   <li>Hex: {@code &#rrggbb}, {@code {#rrggbb}} and {@code §x§R§R§G§G§B§B}</li>
 *   <li>Legacy: {@code &} and {@code §} codes</li>
 * </ul>
 *
 * <p>The forms interleave freely, and gradients distribute across all the characters
 * of the text they wrap.
 *
 * <h3>Output</h3>
 * <ul>
 *   <li>{@link #legacy(String)} produces a {@code §}-coded string</li>
 *   <li>{@link #component(String)} produces a Bungee {@link BaseComponent}, the one path
 *       that can carry the {@code hover} and {@code click} events legacy strings cannot</li>
 * </ul>
 */
public final class Text {

    /**
     * Mutable style state copied down the tree; the Boolean decorations are tri-state, where null
     * means unset and FALSE means explicitly turned off (for example by <!bold>), which overrides
     * an inherited TRUE.
     */
    static final class Style {
        Integer rgb;        // explicit colour, 0xRRGGBB
        char code;          // legacy code, 0 when none
        Boolean bold, italic, underlined, strike, obf;
        boolean smallcaps;
        String clickAction, clickValue, hover;
        Gradient gradient;  // active gradient, distributed across the characters it wraps

        /**
         * A shallow copy: the Gradient reference is shared, so every leaf under one gradient node
         * advances the same index, and the colours flow across interleaved child tags.
         */
        Style copy() {
            Style s = new Style();
            s.rgb = rgb;
            s.code = code;
            s.bold = bold;
            s.italic = italic;
            s.underlined = underlined;
            s.strike = strike;
            s.obf = obf;
            s.smallcaps = smallcaps;
            s.clickAction = clickAction;
            s.clickValue = clickValue;
            s.hover = hover;
            s.gradient = gradient;
            return s;
        }

        // equality on everything that affects output, used to coalesce adjacent spans

        boolean same(Style o) {
            // Leaves out smallcaps and gradient, because by the time spans are merged the small
            // caps are already applied to the text and each span's gradient is null; click and
            // hover are included, so linked text never merges into plain text.
            if (o == null) {
                return false;
            }
            return eq(rgb, o.rgb) && code == o.code && eq(bold, o.bold) && eq(italic, o.italic)
                && eq(underlined, o.underlined) && eq(strike, o.strike) && eq(obf, o.obf)
                && eq(clickAction, o.clickAction) && eq(clickValue, o.clickValue) && eq(hover, o.hover);
        }

        /**
         * Null-aware equality, so two unset Booleans or two absent click values compare equal.
         */
        private static boolean eq(Object a, Object b) {
            return a == null ? b == null : a.equals(b);
        }
    }

    // colour stops interpolated over a measured length, one colour per character

    private static class Gradient {

        /**
         * Colour stops as 0xRRGGBB; the rainbow subclass reads them directly.
         */
        final int[] colors;

        /**
         * Position of the next character; it is mutable, which is why each gradient node builds a
         * fresh Gradient during the walk instead of in tag.
         */
        int index;
        /**
         * Character count measured from the node's subtree, floored at 1 so the division in next
         * has a nonzero base.
         */
        final int length;

        Gradient(int[] colors, int length) {
            this.colors = colors;
            this.length = Math.max(1, length);
        }

        // colour for the next character; advances the index

        int next() {
            // Maps index i to t in [0,1] and then to a position between stops. For example, with 3
            // stops and length 5, i=2 gives t=0.5 and pos=1.0, so a=1 and the fraction is 0,
            // returning stop 1 exactly; i=4 gives pos=2, which takes the last-stop branch.
            int i = index++;
            if (colors.length == 1) {
                return colors[0];
            }
            double t = length <= 1 ? 0.0 : (double) i / (length - 1);
            if (t > 1.0) {
                t = 1.0; // content longer than measured still clamps to final colour
            }
            double pos = t * (colors.length - 1);
            int a = (int) Math.floor(pos);
            if (a >= colors.length - 1) {
                return colors[colors.length - 1];
            }
            return mix(colors[a], colors[a + 1], pos - a);
        }
    }

    /**
     * Linear interpolation for each channel with rounding. For example, mixing 0xFF0000 and
     * 0x0000FF at f=0.5 gives red round(127.5)=128 and blue 128, which is 0x800080.
     */
    private static int mix(int a, int b, double f) {
        int r = (int) Math.round(((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * f);
        int g = (int) Math.round(((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * f);
        int bl = (int) Math.round((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * f);
        return (r << 16) | (g << 8) | bl;
    }

    // named colours with their legacy codes, so <aqua> works as a tag

    private static final Map<String, int[]> NAMED = new HashMap<>(); // name -> { rgb, legacy code }

    /**
     * Each entry pairs an RGB value with its legacy code char, stored as an int; NAMED,
     * legacyColor and nearest all read this same table.
     */
    private static final int[][] PALETTE = { {0x000000, '0'}, {0x0000AA, '1'}, {0x00AA00, '2'}, {0x00AAAA, '3'},
        {0xAA0000, '4'}, {0xAA00AA, '5'}, {0xFFAA00, '6'}, {0xAAAAAA, '7'}, {0x555555, '8'}, {0x5555FF, '9'},
        {0x55FF55, 'a'}, {0x55FFFF, 'b'}, {0xFF5555, 'c'}, {0xFF55FF, 'd'}, {0xFFFF55, 'e'}, {0xFFFFFF, 'f'} };
    static {
        // Names line up with PALETTE by index, so the order of both arrays must stay matched.
        String[] names = { "black", "dark_blue", "dark_green", "dark_aqua", "dark_red", "dark_purple",
            "gold", "gray", "dark_gray", "blue", "green", "aqua", "red", "light_purple", "yellow", "white" };
        for (int i = 0; i < names.length; i++) {
            NAMED.put(names[i], PALETTE[i]);
        }
        // The grey spellings alias the same palette entries.
        NAMED.put("grey", PALETTE[7]);
        NAMED.put("dark_grey", PALETTE[8]);
    }

    private Text() {
    }

    /**
     * @return the input rendered to a {@code §}-coded string <br>
     * (empty when given {@code null})
     */
    public static String legacy(String input) {
        // A null or empty input yields no spans, so the result is an empty string; hex output
        // depends on Ver.hex().
        return render(spans(input), Ver.hex());
    }

    /**
     * Returns an empty string for a null or empty line instead of rendering.
     */
    public static String item(String input) {
        if (input == null || input.isEmpty()) {
            return "";
        }
        return legacy(input);
    }

    /**
     * The list itself must be non-null because its size is read first; null elements become empty
     * strings through item.
     */
    public static List<String> items(List<String> lines) {
        List<String> out = new ArrayList<>(lines.size());
        for (String l : lines) {
            out.add(item(l));
        }
        return out;
    }

    /** @return the input rendered with legacy colour codes only, no hex */
    public static String console(String input) {
        // Passing false to render forces every explicit RGB without a code to its nearest legacy
        // code.
        return render(spans(input), false);
    }

    /** Turns a {@code §}-coded string back into editable {@code &} codes, hex runs as {@code &#rrggbb}. */
    public static String toEditable(String legacy) {
        // Scans one char at a time; a full fourteen-char §x run (which needs i+13 inside the
        // string) collapses to &# plus the six digits found at odd offsets 3 to 13. Any other §
        // becomes & and other chars are copied.
        if (legacy == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < legacy.length(); i++) {
            char c = legacy.charAt(i);
            // §x§R§R§G§G§B§B run -> &#RRGGBB
            if (c == '§' && i + 13 < legacy.length() && (legacy.charAt(i + 1) == 'x' || legacy.charAt(i + 1) == 'X')
                && hexRun(legacy, i + 2)) {
                out.append('&').append('#');
                for (int k = 0; k < 6; k++) {
                    out.append(legacy.charAt(i + 3 + k * 2));
                }
                // Skips to the last char of the run; the loop increment then moves past it.
                i += 13;
            } else {
                out.append(c == '§' ? '&' : c);
            }
        }
        return out.toString();
    }

    // six § + hex digit pairs starting at from

    private static boolean hexRun(String s, int from) {
        // Checks positions from, from+2, and so on up to from+10 for a § followed by a hex digit,
        // with a bounds check on each pair.
        for (int k = 0; k < 6; k++) {
            int at = from + k * 2;
            if (at + 1 >= s.length() || s.charAt(at) != '§' || Character.digit(s.charAt(at + 1), 16) < 0) {
                return false;
            }
        }
        return true;
    }

    /** @return the input's text with all formatting stripped away */
    public static String plain(String input) {
        // Concatenates span text, so small caps and <newline> still show up in the result as
        // changed letters and a line break.
        StringBuilder sb = new StringBuilder();
        for (Span s : spans(input)) {
            sb.append(s.text);
        }
        return sb.toString();
    }

    /** @return a Bungee {@link BaseComponent} carrying full formatting */
    public static BaseComponent component(String input) {
        // An empty root whose extras are the spans; each child sets its colour and every
        // decoration explicitly, so nothing is inherited between siblings.
        TextComponent root = new TextComponent("");
        for (Span s : spans(input)) {
            root.addExtra(bungee(s));
        }
        return root;
    }

    /**
     * Case-insensitive linear search of the palette; returns null for the decoration codes, which
     * is how legacyCode tells colours apart from decorations.
     */
    private static int[] legacyColor(char c) {
        c = Character.toLowerCase(c);
        for (int[] p : PALETTE) {
            if (p[1] == c) {
                return p;
            }
        }
        return null;
    }

    /** @return the legacy colour code nearest to an RGB value. A lossy mapping! */
    // squared Euclidian distance in RGB space

    static char nearest(int rgb) {
        // Compares squared channel differences against every palette entry, and a strict less-than
        // keeps the earlier entry on ties. For example, 0xFF8800 is 34²=1156 from gold 0xFFAA00
        // and 51²+85²=9826 from red 0xFF5555, so the result is '6'.
        int r = (rgb >> 16) & 255;
        int g = (rgb >> 8) & 255;
        int b = rgb & 255;
        long best = Long.MAX_VALUE;
        char code = 'f';
        for (int[] p : PALETTE) {
            int pr = (p[0] >> 16) & 255;
            int pg = (p[0] >> 8) & 255;
            int pb = p[0] & 255;
            long d = (long) (r - pr) * (r - pr) + (long) (g - pg) * (g - pg) + (long) (b - pb) * (b - pb);

            // selecting nearest shade

            if (d < best) {
                best = d;
                code = (char) p[1];
            }
        }
        return code;
    }

    /**
     * Accepts a palette name, or six or three hex digits after optional & and # prefixes; anything
     * else returns null, and callers then treat the tag as literal or skip the stop.
     */
    private static Integer parseColor(String s) {
        if (s == null) {
            return null;
        }
        String v = s.trim().toLowerCase(Locale.ROOT);
        int[] named = NAMED.get(v);
        if (named != null) {
            return named[0];
        }
        if (v.startsWith("&") || v.startsWith("")) {
            v = v.substring(1);
        }
        if (v.startsWith("#")) {
            v = v.substring(1);
        }
        // Six-digit input is parsed directly as 0xRRGGBB.
        if (v.length() == 6) {
            try {
                return Integer.parseInt(v, 16);
            } catch (NumberFormatException ignore) {
            }
        }
        // For example, "f80" becomes 15*17=255, 8*17=136 and 0, giving 0xFF8800.
        if (v.length() == 3) {
            try {
                int r = Integer.parseInt(v.substring(0, 1), 16);
                int g = Integer.parseInt(v.substring(1, 2), 16);
                int b = Integer.parseInt(v.substring(2, 3), 16);

                // CSS shorthand: each digit doubled (x * 17)

                return r * 17 << 16 | g * 17 << 8 | b * 17;
            } catch (NumberFormatException ignore) {
            }
        }
        return null;
    }

    /**
     * True only when six hex digits fit and start at start; the bounds check comes first, so no
     * index runs past the string.
     */
    private static boolean hexAt(String s, int start) {
        if (start + 6 > s.length()) {
            return false;
        }
        for (int k = start; k < start + 6; k++) {
            if (Character.digit(s.charAt(k), 16) < 0) {
                return false;
            }
        }
        return true;
    }

    // parsing: input -> a tree -> flat list of styled spans

    /** A run of text with a single style. */

    static final class Span {

        /**
         * Unmodifiable text and style; merging builds a new Span instead of changing one.
         */
        final String text;
        final Style style;

        Span(String text, Style style) {
            this.text = text;
            this.style = style;
        }
    }

    /**
     * Receives the node as well as the style so a gradient can measure that node's subtree when it
     * is applied.
     */
    @FunctionalInterface
    private interface Modifier {
        void apply(Style style, Node node);
    }

    /**
     * A leaf has text and no children; an internal node has a name, used for matching closing
     * tags, and an optional modifier.
     */
    private static final class Node {

        String text;        // non null only on leaves
        String name;
        boolean legacy;     // opened by a legacy code (closed by the next colour code)
        Modifier mod;
        final List<Node> children = new ArrayList<>();
    }

    /**
     * Parses, walks from an empty Style, then merges neighbours whose styles satisfy Style.same,
     * skipping empty runs.
     */
    static List<Span> spans(String input) {
        List<Span> out = new ArrayList<>();
        if (input == null || input.isEmpty()) {
            return out;
        }
        Node root = parse(input);
        walk(root, new Style(), out);

        // coalesce adjacent spans with equal style

        List<Span> merged = new ArrayList<>(out.size());
        for (Span s : out) {
            if (s.text.isEmpty()) {
                continue;
            }
            // Only the last merged span is compared, so merging is limited to runs that are next
            // to each other.
            if (!merged.isEmpty() && merged.get(merged.size() - 1).style.same(s.style)) {
                Span last = merged.remove(merged.size() - 1);
                merged.add(new Span(last.text + s.text, last.style));
            } else {
                merged.add(s);
            }
        }
        return merged;
    }

    // parse input into a tree, with text as leaf content and open tags as internal nodes

    private static Node parse(String s) {
        // The stack always keeps the root at index 0; tags and codes push onto it and closers pop,
        // and pending literal text is flushed into the current top before any push or pop so it
        // stays in the outer node.
        Node root = new Node();
        List<Node> stack = new ArrayList<>();
        stack.add(root);
        StringBuilder text = new StringBuilder();
        int n = s.length();
        for (int i = 0; i < n; i++) {
            char c = s.charAt(i);
            // A backslash before < emits a literal < and skips the tag check.
            if (c == '\\' && i + 1 < n && s.charAt(i + 1) == '<') {
                text.append('<');
                i++;
            } else if (c == '{' && i + 8 < n && s.charAt(i + 1) == '#' && s.charAt(i + 8) == '}' && hexAt(s, i + 2)) {
                flush(text, stack);
                legacyHex(Integer.parseInt(s.substring(i + 2, i + 8), 16), stack);
                i += 8;

            } else {
                // A code prefix with no valid code after it falls through and is kept as literal
                // text.
                if ((c == '&' || c == '§') && i + 1 < n) {
                    char d = s.charAt(i + 1);
                    if (d == '#' && hexAt(s, i + 2)) {
                        flush(text, stack);
                        legacyHex(Integer.parseInt(s.substring(i + 2, i + 8), 16), stack);
                        // &#rrggbb is eight chars; adding 7 plus the loop increment consumes them.
                        i += 7;
                        continue;
                    }
                    // Expects six marker-digit pairs after the x, with each marker allowed to be &
                    // or §, covering fourteen chars in all.
                    if ((d == 'x' || d == 'X') && i + 13 < n) {
                        StringBuilder hex = new StringBuilder();
                        boolean ok = true;
                        for (int k = 0; k < 6; k++) {
                            int pos = i + 2 + k * 2;
                            char marker = s.charAt(pos);
                            char digit = s.charAt(pos + 1);
                            if (!((marker == '&' || marker == '§') && Character.digit(digit, 16) >= 0)) {
                                ok = false;
                                break;
                            }
                            hex.append(digit);
                        }
                        if (ok) {
                            flush(text, stack);
                            legacyHex(Integer.parseInt(hex.toString(), 16), stack);
                            i += 13;
                            continue;
                        }
                    }
                    char lc = Character.toLowerCase(d);
                    // Covers the sixteen colours plus k, l, m, n, o for decorations and r for
                    // reset.
                    if ("0123456789abcdefklmnor".indexOf(lc) >= 0) {
                        flush(text, stack);
                        legacyCode(lc, stack);
                        i++;
                        continue;
                    }
                }
                if (c == '<') {
                    // When no closing > is found, or tag rejects the contents, the < is appended
                    // as ordinary text.
                    int end = tagEnd(s, i);
                    if (end > i) {
                        String inner = s.substring(i + 1, end);
                        if (tag(inner, text, stack)) {
                            i = end;
                            continue;
                        }
                    }
                }
                text.append(c);
            }
        }
        // Trailing text goes into whatever node is still open; unclosed tags simply end at the end
        // of the input.
        flush(text, stack);
        return root;
    }

    /**
     * An empty builder adds no node, so leaves never have empty text.
     */
    private static void flush(StringBuilder text, List<Node> stack) {
        if (text.length() != 0) {
            Node t = new Node();
            t.text = text.toString();
            stack.get(stack.size() - 1).children.add(t);
            text.setLength(0);
        }
    }

    /**
     * Adds the node as a child of the current top, then makes it the new top so that following
     * content nests inside it.
     */
    private static void push(List<Node> stack, String name, boolean legacy, Modifier mod) {
        Node node = new Node();
        node.name = name;
        node.legacy = legacy;
        node.mod = mod;
        stack.get(stack.size() - 1).children.add(node);
        stack.add(node);
    }

    // a colour code closes every open legacy node, so the new colour replaces the old
    // and legacy decorations end with it

    private static void closeLegacy(List<Node> stack) {
        // Pops only a contiguous run of legacy nodes; a tag node stops it. For example, in
        // &c<bold>&a the &a nests inside bold, which stays inside &c.
        while (stack.size() > 1 && stack.get(stack.size() - 1).legacy) {
            stack.remove(stack.size() - 1);
        }
    }

    // hex colour code: replaces the open legacy colour

    private static void legacyHex(int rgb, List<Node> stack) {
        // The code is cleared, so render writes a hex run rather than a legacy code for this
        // colour.
        closeLegacy(stack);
        push(stack, "#", true, (st, node) -> {
            st.rgb = rgb;
            st.code = 0;
            st.gradient = null;
        });
    }

    // & and § codes: a colour closes the open legacy nodes, then applies its own

    private static void legacyCode(char c, List<Node> stack) {
        // &r pops every open node, including tag nodes, back to the root.
        if (c == 'r') {
            while (stack.size() > 1) {
                stack.remove(stack.size() - 1);
            }
            return;
        }
        final int[] color = legacyColor(c);
        if (color != null) {
            closeLegacy(stack);
            push(stack, "&" + c, true, (st, node) -> {
                st.rgb = color[0];
                st.code = (char) color[1];
                st.gradient = null;
            });
        } else { // decoration
            String deco = c == 'l' ? "bold" : c == 'o' ? "italic" : c == 'n' ? "underlined"
                : c == 'm' ? "strikethrough" : "obfuscated";
            push(stack, "&" + c, true, decoration(deco, true));
        }
    }

    // finds the tag's >, honoring quotes; -1 when there is none

    private static int tagEnd(String s, int i) {
        // Skips > characters inside single or double quotes; a bare < before any > gives -1, so in
        // "<a <b>" only the second < can start a tag.
        char quote = 0;
        for (int k = i + 1; k < s.length(); k++) {
            char c = s.charAt(k);
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == '<') {
                return -1;
            } else if (c == '>') {
                return k;
            }
        }
        return -1;
    }

    // the arguments inside a tag, split on :; quotes protect : and are dropped

    private static List<String> args(String inner) {
        // Always returns at least one element, and an empty argument is kept. For example,
        // click:run_command:'/x' gives ["click", "run_command", "/x"].
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        char quote = 0;
        for (int k = 0; k < inner.length(); k++) {
            char c = inner.charAt(k);
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                } else {
                    cur.append(c);
                }
            } else if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == ':') {
                out.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        out.add(cur.toString());
        return out;
    }

    /**
     * Rejoins arguments from the given index with :, restoring any colons that were split unquoted
     * out of a click or hover value.
     */
    private static String rest(List<String> a, int from) {
        StringBuilder sb = new StringBuilder();
        for (int k = from; k < a.size(); k++) {
            if (k > from) {
                sb.append(':');
            }
            sb.append(a.get(k));
        }
        return sb.toString();
    }

    // applies a tag; returns false when this turned out not being one,
    // so the text remains literal

    private static boolean tag(String inner, StringBuilder text, List<Node> stack) {
        // Returning true means the tag was consumed, even when it has no effect, such as a closer
        // with nothing to match.
        if (inner.isEmpty()) {
            return false;
        }
        // Any :args on a closing tag are ignored, and aliases are normalized so that </b> closes
        // <bold>.
        if (inner.charAt(0) == '/') {
            String closing = inner.substring(1);
            int colon = closing.indexOf(':');
            if (colon >= 0) {
                closing = closing.substring(0, colon);
            }
            String name = normalize(closing.trim().toLowerCase(Locale.ROOT));
            if (name.isEmpty()) {
                // A bare </> pops the innermost open node, except that the root is never popped.
                if (stack.size() <= 1) {
                    return true;    // stray </>, swallow
                }
                flush(text, stack);
                stack.remove(stack.size() - 1);
                return true;
            }
            if (!known(name)) {
                return false;
            }
            flush(text, stack);
            // Searches from the top down for the nearest node with the same name and pops it
            // together with everything above it; an unmatched known name pops nothing.
            for (int k = stack.size() - 1; k >= 1; k--) {
                if (name.equals(stack.get(k).name)) {
                    while (stack.size() > k) {
                        stack.remove(stack.size() - 1);
                    }
                    break;
                }
            }
            return true;
        }

        List<String> a = args(inner);
        String raw = a.get(0).trim().toLowerCase(Locale.ROOT);
        // A leading ! turns decoration tags into explicit off switches.
        boolean negate = raw.startsWith("!");
        if (negate) {
            raw = raw.substring(1);
        }
        String name = normalize(raw);

        // colour short hand for gradients: <gradient:red-aqua>

        if (name.equals("gradient") && a.size() == 2 && a.get(1).contains("-")) {
            List<String> fixed = new ArrayList<>();
            fixed.add("gradient");
            for (String part : a.get(1).split("-")) {
                fixed.add(part);
            }
            a = fixed;
        }
        switch (name) {
            case "bold", "italic", "underlined", "strikethrough", "obfuscated" -> {
                // The value is off for <!bold> or <bold:false>, and on for any other or missing
                // argument.
                boolean value = !negate && (a.size() <= 1 || !a.get(1).equalsIgnoreCase("false"));
                flush(text, stack);
                push(stack, name, false, decoration(name, value));
                return true;
            }
            case "reset" -> {
                flush(text, stack);
                while (stack.size() > 1) {
                    stack.remove(stack.size() - 1);
                }
                return true;
            }
            case "newline" -> {
                // Appended to the pending text rather than pushed as a node, so it joins the
                // surrounding leaf.
                text.append('\n');
                return true;
            }
            case "color" -> {
                // A missing or unparseable colour returns false, so the tag stays literal text.
                Integer rgb = a.size() > 1 ? parseColor(a.get(1)) : null;
                if (rgb == null) {
                    return false;
                }
                flush(text, stack);
                pushColor(stack, "color", rgb, a.size() > 1 ? a.get(1) : "");
                return true;
            }
            case "gradient" -> {
                // colour stops from the remaining args; length is measured when applied
                List<Integer> cols = new ArrayList<>();
                for (int idx = 1; idx < a.size(); idx++) {
                    Integer c = parseColor(a.get(idx));
                    if (c != null) {
                        cols.add(c);
                    }
                }
                // With no parseable stops, it falls back to a white-to-black gradient.
                if (cols.isEmpty()) {
                    cols.add(0xFFFFFF);
                    cols.add(0x000000);
                }
                final int[] arr = new int[cols.size()];
                for (int j = 0; j < arr.length; j++) {
                    arr[j] = cols.get(j);
                }
                flush(text, stack);
                push(stack, "gradient", false, (st, node) -> {
                    st.rgb = null;
                    st.code = 0;
                    // The length is measured at walk time from this node's subtree, so it counts
                    // every code point nested inside, including text under child tags.
                    st.gradient = new Gradient(arr, length(node));
                });
                return true;
            }
            case "rainbow" -> {
                flush(text, stack);
                push(stack, "rainbow", false, (st, node) -> {
                    // Uses one hue per character, spaced evenly around the colour wheel without
                    // repeating the starting hue.
                    int len = Math.max(1, length(node));
                    int[] rb = new int[len];
                    for (int i = 0; i < len; i++) {
                        rb[i] = Color.HSBtoRGB((float) i / len, 1.0f, 1.0f) & 0xFFFFFF;
                    }
                    st.rgb = null;
                    st.code = 0;
                    st.gradient = new Gradient(rb, len) {
                        @Override
                        int next() {
                            // Reads the precomputed hue for each index, holding at the last one if
                            // more characters arrive than were measured.
                            return colors[Math.min(index++, colors.length - 1)];
                        }
                    };
                });
                return true;
            }
            case "click" -> {
                // Needs at least an action and a value; the action is lower-cased and later mapped
                // by clickAction.
                if (a.size() < 3) {
                    return false;
                }
                final String action = a.get(1).toLowerCase(Locale.ROOT);
                final String cv = rest(a, 2);
                flush(text, stack);
                push(stack, "click", false, (st, node) -> {
                    st.clickAction = action;
                    st.clickValue = cv;
                });
                return true;
            }
            case "hover" -> {
                // The argument after hover is required but not used; the shown text is everything
                // from the third argument onward.
                if (a.size() < 3) {
                    return false;
                }
                final String hv = rest(a, 2);
                flush(text, stack);
                push(stack, "hover", false, (st, node) -> st.hover = hv);
                return true;
            }
            case "sc", "smallcaps" -> {
                flush(text, stack);
                push(stack, name, false, (st, node) -> st.smallcaps = true);
                return true;
            }
            case "font", "insertion" -> {
                // accepted, but without effect on the output
                flush(text, stack);
                // The empty modifier still gives a named node, so the matching closing tag works.
                push(stack, name, false, (st, node) -> {
                });
                return true;
            }
            default -> {
                // bare colour tags: <#rrggbb> or a colour name
                Integer named = parseColor(raw);
                if (named != null && (raw.startsWith("#") || NAMED.containsKey(raw))) {
                    flush(text, stack);
                    pushColor(stack, raw, named, raw);
                    return true;
                }
                return false;
            }
        }
    }

    // pushes a colour; named colours keep their legacy code

    private static void pushColor(List<Node> stack, String name, final int rgb, String rawName) {
        // Only a palette name keeps its legacy code; <#ff5555> gets code 0 and renders as hex even
        // though red has the same RGB.
        int[] named = NAMED.get(rawName.trim().toLowerCase(Locale.ROOT));
        final char code = named != null ? (char) named[1] : 0;
        push(stack, name, false, (st, node) -> {
            st.rgb = rgb;
            st.code = code;
            st.gradient = null;
        });
    }

    /**
     * Maps aliases to canonical names, which both the opening switch and closing-tag matching rely
     * on.
     */
    private static String normalize(String name) {
        return switch (name) {
            case "b" -> "bold";
            case "i", "em" -> "italic";
            case "u", "underline" -> "underlined";
            case "st", "strike" -> "strikethrough";
            case "obf" -> "obfuscated";
            case "br" -> "newline";
            case "c", "colour" -> "color";
            default -> name;
        };
    }

    /**
     * Consulted only for closing tags; an unknown closer is left as literal text.
     */
    private static boolean known(String name) {
        switch (name) {
            case "bold", "italic", "underlined", "strikethrough", "obfuscated",
                "color", "gradient", "rainbow", "click", "hover", "font", "insertion", "sc", "smallcaps":
                return true;
            default:
                return NAMED.containsKey(name) || name.startsWith("#") && parseColor(name) != null;
        }
    }

    private static Modifier decoration(String name, boolean value) {
        final Boolean v = value;
        return switch (name) {
            case "bold" -> (s, n) -> s.bold = v;
            case "italic" -> (s, n) -> s.italic = v;
            case "underlined" -> (s, n) -> s.underlined = v;
            case "strikethrough" -> (s, n) -> s.strike = v;
            default -> (s, n) -> s.obf = v;
        };
    }

    // code points in a subtree - gradients distribute over characters, not chars

    private static int length(Node n) {
        // Counts code points, so a surrogate pair counts as one character, consistent with how
        // walk advances a gradient.
        if (n.text != null) {
            return n.text.codePointCount(0, n.text.length());
        }
        int sum = 0;
        for (Node c : n.children) {
            sum += length(c);
        }
        return sum;
    }

    /**
     * Internal nodes without a modifier pass the parent style through unchanged; nodes with one
     * apply it to a copy, so the parent's style for later siblings is untouched.
     */
    private static void walk(Node node, Style inherited, List<Span> out) {
        if (node.text != null) {
            String content = inherited.smallcaps ? smallCaps(node.text) : node.text;
            // Only a plain Gradient takes this single-span path; the rainbow subclass still
            // colours each character, and render then maps each one to its nearest legacy code.
            if (inherited.gradient != null && !Ver.hex() && inherited.gradient.getClass() == Gradient.class) {
                // without hex support a plain gradient renders in its first colour
                Style s = inherited.copy();
                s.gradient = null;
                s.rgb = inherited.gradient.colors[0];
                s.code = 0;
                out.add(new Span(content, s));
            } else if (inherited.gradient != null) {
                Gradient g = inherited.gradient;
                // Emits one span per code point, and spans may merge neighbours that end up with
                // the same colour.
                for (int k = 0; k < content.length(); ) {
                    int cp = content.codePointAt(k);
                    final int len = Character.charCount(cp);
                    Style s = inherited.copy();
                    s.gradient = null;
                    s.rgb = g.next();
                    s.code = 0;
                    out.add(new Span(content.substring(k, k + len), s));
                    k += len;
                }
            } else {
                Style s = inherited.copy();
                s.gradient = null;
                out.add(new Span(content, s));
            }
        } else {
            Style style = inherited;
            if (node.mod != null) {
                style = inherited.copy();
                node.mod.apply(style, node);
            }
            for (Node c : node.children) {
                walk(c, style, out);
            }
        }
    }

    // whether <sc> maps letters to small capitals

    private static volatile boolean smallCapsOn = true;

    /** Sets the small-caps mode; {@code auto} turns it on from 1.13. */
    public static void setSmallCaps(String mode) {
        // Null means auto; auto is enabled only when Ver.atLeast(13) is true.
        String m = mode == null ? "auto" : mode.trim().toLowerCase(Locale.ROOT);
        smallCapsOn = m.equals("true") || m.equals("") || m.equals("yes")
            || m.equals("auto") && Ver.atLeast(13);
    }

    // letter remapping for <sc>; upper-cases instead when small caps are off

    static String smallCaps(String text) {
        // Works on chars: with small caps on, both cases of an ASCII letter index SMALL_CAPS by
        // offset from a; with it off, lowercase ASCII and chars at or above 128 are upper-cased,
        // and everything else is copied.
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= 'a' && c <= 'z') {
                sb.append(smallCapsOn ? SMALL_CAPS.charAt(c - 'a') : Character.toUpperCase(c));
            } else if (c >= 'A' && c <= 'Z') {
                sb.append(smallCapsOn ? SMALL_CAPS.charAt(c - 'A') : c);
            } else {
                sb.append(!smallCapsOn && c >= 128 ? Character.toUpperCase(c) : c);
            }
        }
        return sb.toString();
    }

    /**
     * Holds one replacement per ASCII letter, in alphabet order, indexed by c minus 'a' or 'A'.
     */
    private static final String SMALL_CAPS = "ᴀʙᴄᴅᴇꜰɢʜɪᴊᴋʟᴍɴᴏᴘǫʀꜱᴛᴜᴠᴡxʏᴢ";

    // rendering: styled spans to a legacy string, emitting codes only when something changes

    private static String render(List<Span> spans, boolean hex) {
        // Writes codes only when the visible look changes from the previous span. Each time it
        // does, it writes the colour first (or §r if the colour is gone), then every active
        // decoration in the order k, l, m, n, o.
        StringBuilder sb = new StringBuilder();
        Style prev = null;
        for (Span sp : spans) {
            Style s = sp.style;
            if (prev == null || !sameLook(prev, s)) {
                if (s.rgb != null) {
                    // A kept legacy code takes priority over hex, so named colours stay as single
                    // codes.
                    if (s.code != 0) {
                        sb.append('§').append(s.code);
                    } else if (hex) {
                        final String h = String.format("%06x", s.rgb);
                        sb.append("§x");
                        for (int k = 0; k < 6; k++) {
                            sb.append('§').append(h.charAt(k));
                        }
                    } else {
                        sb.append('§').append(nearest(s.rgb));
                    }
                } else if (prev != null) {
                    sb.append("§r");
                }
                if (Boolean.TRUE.equals(s.obf)) {
                    sb.append("§k");
                }
                if (Boolean.TRUE.equals(s.bold)) {
                    sb.append("§l");
                }
                if (Boolean.TRUE.equals(s.strike)) {
                    sb.append("§m");
                }
                if (Boolean.TRUE.equals(s.underlined)) {
                    sb.append("§n");
                }
                if (Boolean.TRUE.equals(s.italic)) {
                    sb.append("§o");
                }
            }
            sb.append(sp.text);
            prev = s;
        }
        return sb.toString();
    }

    /**
     * Compares only what a § string can show, ignoring click and hover and treating null
     * decorations the same as FALSE.
     */
    private static boolean sameLook(Style a, Style b) {
        return (a.rgb == null ? b.rgb == null : a.rgb.equals(b.rgb)) && a.code == b.code
            && Boolean.TRUE.equals(a.bold) == Boolean.TRUE.equals(b.bold)
            && Boolean.TRUE.equals(a.italic) == Boolean.TRUE.equals(b.italic)
            && Boolean.TRUE.equals(a.underlined) == Boolean.TRUE.equals(b.underlined)
            && Boolean.TRUE.equals(a.strike) == Boolean.TRUE.equals(b.strike)
            && Boolean.TRUE.equals(a.obf) == Boolean.TRUE.equals(b.obf);
    }

    // bungee component building, the structured path for what legacy strings cannot carry

    private static ChatColor chatColor(Style s) {
        // A kept legacy code maps directly. Otherwise, when Ver.hex() is true,
        // ChatColor.of(String) is looked up by reflection once and cached. If the lookup or the
        // call fails in any way, or hex is off, the nearest legacy code is used.
        if (s.code != 0) {
            return ChatColor.getByChar(s.code);
        }
        if (Ver.hex()) {
            if (!hexChecked) {
                hexChecked = true;
                try {
                    hexColor = ChatColor.class.getMethod("of", String.class);
                } catch (Throwable ignore) {
                }
            }
            if (hexColor != null) {
                try {
                    return (ChatColor) hexColor.invoke(null, String.format("#%06x", s.rgb));
                } catch (Throwable ignore) {
                }
            }
        }
        return ChatColor.getByChar(nearest(s.rgb));
    }

    /**
     * Holds the cached reflective handle, which stays null when the lookup fails.
     */
    private static Method hexColor;
    private static boolean hexChecked;

    /**
     * Sets every decoration to true or false explicitly and uses white when there is no colour, so
     * each child is independent of the root. Hover text is passed back through component, so tags
     * inside it are parsed too.
     */
    private static BaseComponent bungee(Span sp) {
        Style s = sp.style;
        TextComponent c = new TextComponent(sp.text);
        if (s.rgb != null) {
            c.setColor(chatColor(s));
        } else {
            c.setColor(ChatColor.WHITE);
        }
        c.setBold(Boolean.TRUE.equals(s.bold));
        c.setItalic(Boolean.TRUE.equals(s.italic));
        c.setUnderlined(Boolean.TRUE.equals(s.underlined));
        c.setStrikethrough(Boolean.TRUE.equals(s.strike));
        c.setObfuscated(Boolean.TRUE.equals(s.obf));
        if (s.clickAction != null) {
            ClickEvent.Action action = clickAction(s.clickAction);
            // An unrecognised click action gives null, and the event is dropped.
            if (action != null) {
                c.setClickEvent(new ClickEvent(action, s.clickValue));
            }
        }
        if (s.hover != null) {
            c.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                new BaseComponent[]{component(s.hover)}));
        }
        return c;
    }

    /**
     * Converts the lower-case tag actions to enum constant names; any other name returns null. A
     * constant missing at run time falls back to SUGGEST_COMMAND instead of failing.
     */
    private static ClickEvent.Action clickAction(String a) {
        final String name;
        switch (a) {
            case "run_command" -> name = "RUN_COMMAND";
            case "suggest_command" -> name = "SUGGEST_COMMAND";
            case "open_url" -> name = "OPEN_URL";
            case "copy_to_clipboard" -> name = "COPY_TO_CLIPBOARD";
            case "change_page" -> name = "CHANGE_PAGE";
            default -> {
                return null;
            }
        }
        try {
            return ClickEvent.Action.valueOf(name);
        } catch (IllegalArgumentException e) { // action missing from this Bungee version
            return ClickEvent.Action.SUGGEST_COMMAND;
        }
    }

}
