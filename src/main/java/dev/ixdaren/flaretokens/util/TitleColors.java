/*
 * Picks a hex colour code for a material name by searching its text for the tokens in an ordered
 * table, then builds coloured titles that fade into a lighter tone derived from that colour.
 * Settings keys turn into panel glyphs in three ways: an exact-key map, a shared mark for a few
 * section prefixes, or a scan of the words in the key. symbolColor reuses the material colour and
 * otherwise picks a fixed accent from the row key's hash. peekAt finds the last labelled value in
 * lore, and layout reflows lore into bulleted parts. Both split value lines with the same pattern,
 * so the line and part indices from peekAt can be passed to layout to leave that part out. All
 * tables are static and filled once when the class loads.
 */
package dev.ixdaren.flaretokens.util;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.UnaryOperator;

/**
 * Colours for titles picked from their material name, glyphs for settings rows, and the
 * layout of labelled lore lines.
 */
public final class TitleColors {

    /** Fallback for unknown materials. */
    public static final String DEFAULT = "&#C9A7FF";

    /**
     * Material-token → title colour (first match wins). The lighter gradient end is derived
     * separately in {@link #lighter(String)}.
     */
    private static final String[][] WORDS = {
            {"NETHER_STAR", "&#E9E4FF"}, {"BOOKSHELF", "&#E0A96D"}, {"EXPERIENCE", "&#B8F05A"},
            {"ENDER_PEARL", "&#4FD1C5"}, {"ENDER_EYE", "&#4FD1C5"}, {"ENDER_CHEST", "&#4FD1C5"},
            {"REDSTONE", "&#FF6B6B"}, {"TNT", "&#FF6B6B"}, {"BARRIER", "&#FF6B6B"}, {"LAVA", "&#FF8A4C"},
            {"GOLD", "&#FFD166"}, {"CLOCK", "&#FFD166"}, {"SUNFLOWER", "&#FFD166"}, {"BELL", "&#FFD166"},
            {"HONEY", "&#FFD166"},
            {"EMERALD", "&#5EE08E"}, {"SLIME", "&#8BE36B"}, {"LIME", "&#8BE36B"}, {"GREEN", "&#5EE08E"},
            {"OAK_SAPLING", "&#8BE36B"}, {"FERN", "&#8BE36B"}, {"GRASS", "&#8BE36B"},
            {"DIAMOND", "&#6FE3F2"}, {"PRISMARINE", "&#6FE3F2"}, {"CYAN", "&#6FE3F2"}, {"LIGHT_BLUE", "&#7CC4FF"},
            {"HEART_OF_THE_SEA", "&#6FE3F2"}, {"BEACON", "&#6FE3F2"},
            {"LAPIS", "&#6F9BFF"}, {"BLUE", "&#6F9BFF"}, {"WATER", "&#6F9BFF"},
            {"AMETHYST", "&#C9A7FF"}, {"PURPLE", "&#C9A7FF"}, {"MAGENTA", "&#E08BFF"}, {"ENCHANT", "&#C9A7FF"},
            {"SHULKER", "&#C9A7FF"}, {"DRAGON", "&#C9A7FF"}, {"END_", "&#E9E4FF"},
            {"PINK", "&#FF8FC7"},
            {"RED", "&#FF6B6B"}, {"ORANGE", "&#FFA552"}, {"BLAZE", "&#FFA552"}, {"FIRE", "&#FFA552"},
            {"MAGMA", "&#FFA552"}, {"PUMPKIN", "&#FFA552"}, {"YELLOW", "&#FFE066"},
            {"COMPARATOR", "&#FF7A7A"}, {"REPEATER", "&#FF7A7A"},
            {"PAINTING", "&#FFB86B"}, {"PAPER", "&#F7DFA0"}, {"BOOK", "&#F7DFA0"},
            {"MAP", "&#7FE0C2"}, {"NAME_TAG", "&#FF9ECF"},
            {"FEATHER", "&#DDEBFF"}, {"QUARTZ", "&#DDEBFF"}, {"WHITE", "&#DDEBFF"}, {"SNOW", "&#BFE3FF"},
            {"BONE", "&#F7DFA0"}, {"STRING", "&#DDEBFF"}, {"HEAD", "&#8FD3FF"}, {"SKULL", "&#8FD3FF"},
            {"ARROW", "&#DDEBFF"},
            // wood & browns
            {"CHEST", "&#E0A96D"}, {"BARREL", "&#E0A96D"}, {"OAK", "&#E0A96D"}, {"SPRUCE", "&#E0A96D"},
            {"BIRCH", "&#E0A96D"}, {"SIGN", "&#E0A96D"}, {"CRAFTING", "&#E0A96D"}, {"JUKEBOX", "&#E0A96D"},
            {"NOTE_BLOCK", "&#E0A96D"}, {"BOOKSHELF", "&#E0A96D"}, {"DOOR", "&#E0A96D"},
            {"LEATHER", "&#D19A6B"}, {"BROWN", "&#D19A6B"}, {"BUNDLE", "&#D19A6B"},
            // iron & stone
            {"IRON", "&#D6DAE0"}, {"HOPPER", "&#BFC5CE"}, {"ANVIL", "&#BFC5CE"}, {"STONE", "&#BFC5CE"},
            {"COBBLE", "&#BFC5CE"}, {"MINECART", "&#BFC5CE"}, {"SHEARS", "&#D6DAE0"}, {"COMPASS", "&#D6DAE0"},
            // grays
            {"LIGHT_GRAY", "&#BFC5CE"}, {"GRAY", "&#A7ADB7"},
            // darks
            {"BLACK", "&#A7ADB7"}, {"OBSIDIAN", "&#B38CFF"}, {"COAL", "&#A7ADB7"}, {"WITHER", "&#A7ADB7"},
    };

    // ---------------------------------------------------------------- the panel painter
    // A glyph shown next to every settings button, looked up by the row's key.

    private static final Map<String, String> SYMBOLS = new HashMap<>();
    static {
        // Key and glyph pairs that are copied into SYMBOLS below.
        String[][] all = {
                // top-level rows
                {"pay", "\u21c4"}, {"pay-offline", "\u263d"}, {"cheques", "\u2709"}, {"pay-min", "\u25bc"},
                {"pay-cooldown", "\u231b"}, {"first-join", "\u263a"}, {"shop", "\u2302"}, {"main-shop", "\u2691"},
                {"confirm-above", "\u2714"}, {"sale", "\u2604"}, {"menus", "\u2630"}, {"web", "\u270e"},
                {"menu-skins", "\u25c6"}, {"pack.toggle", "\u25c6"}, {"pack.core", "\u26a1"},
                {"pack.state", "\u21d2"}, {"pack.you", "\u25ce"}, {"pack.menus", "\u2630"},
                {"pack.guide", "\u270e"}, {"quests", "\u2694"}, {"seasons", "\u2600"},
                {"titles", "\u2763"}, {"drops", "\u2620"}, {"extras", "\u2697"},
                {"access", "\u26e8"}, {"top", "\u25b2"}, {"history", "\u231a"},
                {"look-aliases", "\u2318"}, {"look-currency", "\u25cf"}, {"look-currency-one", "\u25cb"},
                {"look-prefix", "\u25b6"}, {"look-title", "\u25c7"}, {"language", "\u2690"},
                {"sounds", "\u266b"}, {"sound", "\u266a"}, {"requests", "\u23ea"},
                {"max-balance", "\u23f9"}, {"earn-limit", "\u23f8"}, {"pay-limit", "\u23fa"},
                {"interest", "\u2666"}, {"wealth-tax", "\u2660"}, {"bounty", "\u263b"},
                {"lottery", "\u2685"}, {"economy-today", "\u2211"}, {"update-check", "\u23f3"},
                {"look-import", "\u25c0"}, {"look-migrate", "\u2194"}, {"look-reset", "\u274c"},
                // option rows
                {"opt.interest", "\u2666"}, {"opt.wealth-tax", "\u2660"}, {"opt.format", "\u2248"},
                {"opt.pay", "\u21c4"}, {"opt.cheques", "\u2709"}, {"opt.requests", "\u23ea"},
                {"opt.exchange", "\u2194"}, {"opt.signs", "\u2302"}, {"opt.shop-more", "\u2318"},
                {"opt.daily", "\u2600"}, {"opt.playtime", "\u231b"}, {"opt.votes", "\u2714"},
                {"opt.boosters", "\u26a1"}, {"opt.titles", "\u2763"}, {"opt.seasons", "\u263d"},
                {"opt.season-rewards", "\u2605"}, {"opt.bounty", "\u263b"}, {"opt.lottery", "\u2685"},
                {"opt.codes", "\u270e"}, {"opt.top", "\u25b2"}, {"opt.history", "\u231a"},
                {"opt.toasts", "\u23cf"}, {"opt.tooltips", "\u25d8"}, {"opt.tip-style", "\u25d8"},
                {"opt.dialogs", "\u25a1"}, {"opt.dialog-pay", "\u21c4"}, {"opt.dialog-buy", "\u2302"},
                {"opt.dialog-undo", "\u23ee"}, {"opt.leaderboards", "\u2211"}, {"opt.podiums", "\u2605"},
                {"opt.lb-board", "\u2211"}, {"opt.pd-board", "\u2605"}, {"opt.lbs-look", "\u25c6"},
                {"opt.lbs-text", "\u270e"}, {"opt.lbs-color", "\u2665"}, {"opt.pds-look", "\u25c6"},
                {"opt.pds-text", "\u270e"}, {"opt.auto-install", "\u25bc"}, {"opt.storage", "\u25ce"},
                {"opt.network", "\u21d4"}, {"opt.discord", "\u266a"}, {"opt.on", "\u25cf"},
                {"opt.daily-milestones", "\u2605"}, {"opt.toast-daily", "\u2600"}, {"opt.dm-day", "\u2605"},
                {"opt.dm-toast", "\u23cf"}, {"opt.dm-actions", "\u2318"}, {"opt.stats", "\u2265"},
                {"opt.alert-earned", "\u26a0"}, {"opt.pack-files", "\u25d8"},
                // row actions
                {"opt.toast-test", "\u25b6"}, {"opt.dialog-try", "\u25b6"}, {"opt.tip-try", "\u25b6"},
                {"opt.lottery-draw", "\u2685"}, {"opt.board-move", "\u21d2"}, {"opt.board-tp", "\u21d2"},
                {"opt.board-delete", "\u2718"}, {"opt.tip-delete", "\u2718"}, {"opt.lb-new", "\u2606"},
                {"opt.pd-new", "\u2606"}, {"opt.tip-new", "\u2606"}, {"opt.pd-place", "\u25bc"},
                {"opt.pd-title-here", "\u25b2"}, {"opt.pd-title-auto", "\u25b3"}, {"opt.top-open", "\u25b6"},
                {"opt.mysql-password", "\u26e8"}, {"opt.discord-webhook", "\u26e8"},
        };
        // Map.put overwrites, so if a key were listed twice the later glyph would win.
        for (String[] e : all) SYMBOLS.put(e[0], e[1]);
    }
    /** Bright accents for symbols whose material colour is too dull to read. */
    private static final String[] BRIGHT = {"&#FFC83D", "&#7FE0C2", "&#8FD3FF", "&#FF9ECF", "&#B388FF", "&#FFB86B", "&#5EE08E", "&#FF7A7A", "&#E07BFF", "&#6FD6FF"};

    /** Row-label token → glyph (checked from the last word back). */
    private static final String[][] WORDS_SYMBOLS = {
            {"delete", "\u2718"}, {"tp", "\u21d2"}, {"move", "\u21d2"}, {"try", "\u25b6"},
            {"test", "\u25b6"}, {"open", "\u25b6"}, {"new", "\u2606"},
            {"password", "\u26e8"}, {"webhook", "\u26e8"}, {"ip", "\u26e8"},
            {"color", "\u25cf"}, {"colour", "\u25cf"}, {"background", "\u25cf"}, {"bg-", "\u25cf"},
            {"border", "\u25c7"}, {"corner", "\u25c7"}, {"inner", "\u25c7"}, {"separator", "\u25c7"},
            {"opacity", "\u25ce"}, {"through", "\u25ce"}, {"shadow", "\u25ce"},
            {"min", "\u25bc"}, {"max", "\u25b2"}, {"above", "\u25b2"}, {"limit", "\u25b2"}, {"top", "\u25b2"}, {"bold", "\u25b2"},
            {"percent", "%"}, {"tax", "%"}, {"cut", "%"}, {"keep", "%"},
            {"cooldown", "\u231b"}, {"expire", "\u231b"}, {"every", "\u231b"}, {"refresh", "\u231b"},
            {"sync", "\u231b"}, {"days", "\u231b"}, {"fade", "\u231b"}, {"stay", "\u231b"},
            {"length", "\u231b"}, {"minutes", "\u231b"}, {"afk", "\u231b"},
            {"times", "\u231a"}, {"start", "\u23f5"}, {"end", "\u23f9"}, {"timezone", "\u231a"},
            {"header", "\u270e"}, {"footer", "\u270e"}, {"title", "\u270e"}, {"name", "\u270e"},
            {"label", "\u270e"}, {"text", "\u270e"}, {"line", "\u270e"}, {"body", "\u270e"},
            {"rank", "\u270e"}, {"empty", "\u25cb"}, {"yes", "\u2714"}, {"no", "\u2718"}, {"escape", "\u2718"},
            {"size", "\u2194"}, {"width", "\u2194"}, {"scale", "\u2194"}, {"height", "\u21d4"},
            {"padding", "\u2194"}, {"gap", "\u2194"}, {"range", "\u2194"}, {"step", "\u2194"},
            {"icon", "\u25d8"}, {"item", "\u25d8"}, {"hand", "\u25d8"}, {"armor", "\u25d8"},
            {"statue", "\u25d8"}, {"style", "\u25d8"}, {"frame", "\u25d8"}, {"layout", "\u25d8"},
            {"billboard", "\u25d8"},
            {"broadcast", "\u2604"}, {"announce", "\u2604"}, {"notify", "\u2604"}, {"remind", "\u2604"},
            {"alert", "\u26a0"},
            {"players", "\u263a"}, {"player", "\u263a"}, {"offline", "\u263d"},
            {"tickets", "\u2685"}, {"price", "\u21c4"}, {"buy", "\u21c4"}, {"sell", "\u21c4"},
            {"reward", "\u2605"}, {"participation", "\u2605"}, {"tokens", "\u25cf"},
            {"amount", "\u25cf"}, {"pot", "\u25cf"}, {"xp", "\u2606"},
            {"history", "\u231a"}, {"season", "\u263d"}, {"daily", "\u2600"}, {"quest", "\u2694"},
            {"vote", "\u2714"}, {"playtime", "\u231b"},
            {"commands", "\u2318"}, {"command", "\u2318"}, {"toolbar", "\u2702"},
            {"editor", "\u270e"}, {"web", "\u270e"}, {"logs", "\u270e"},
            {"install", "\u25bc"}, {"papi", "\u25bc"}, {"vault", "\u25bc"},
            {"mysql", "\u25ce"}, {"storage", "\u25ce"}, {"table", "\u25ce"},
            {"flags", "\u2318"}, {"server", "\u21d4"}, {"network", "\u21d4"}, {"discord", "\u266a"},
            {"sale", "\u2604"}, {"booster", "\u26a1"}, {"bar", "\u25d8"}, {"glow", "\u2606"},
            {"repeat", "\u21c4"}, {"mode", "\u25d8"}, {"reset", "\u2718"}, {"ranking", "\u25b2"},
            {"applies", "\u26a1"}, {"thousands", "\u2248"}, {"symbol", "\u25c6"}, {"position", "\u21d4"},
            {"suffixes", "\u2248"}, {"caps", "\u270e"}, {"milestones", "\u2605"},
    };

    /** Prefix of a labelled value line. */
    private static final String VALUE = "&#9A95B0<sc>";
    /** Prefix of a hint line. */
    private static final String HINT = "&#7D7893[";
    /** Bullet put in front of each labelled value part. */
    private static final String BULLET = "&#5F5A70 \u25aa ";

    /** The panel glyph for a settings row, or {@code null} when the key is not a settings key. */
    public static String symbol(String key) {
        // A null key or one outside the settings namespace gives null; otherwise the prefix is
        // stripped, so "gui.settings.pay" is looked up as "pay".
        if (key == null || !key.startsWith("gui.settings.")) return null;
        key = key.substring("gui.settings.".length());
        String s = SYMBOLS.get(key);
        // Dynamic buttons share their section's mark.
        if (s == null && key.startsWith("menu-skins")) s = SYMBOLS.get("menu-skins");
        // Every pack.core* key without its own entry shares the pack.core glyph.
        if (s == null && key.startsWith("pack.core")) s = SYMBOLS.get("pack.core");
        // byWords never returns null, so every "opt." key gets a glyph, e.g. "opt.lb-bg-color"
        // reaches "color" first. Other unknown keys still return null.
        if (s == null && key.startsWith("opt.")) s = byWords(key.substring(4));
        return s;
    }

    /** The colour a symbol should appear in: its material hue when it is saturated enough to read,
     *  otherwise a bright accent chosen by the row key (same row, same colour). */
    public static String symbolColor(String material, String key) {
        // Every value from of() is "&#" plus six hex digits, so substring(2) leaves a parseable
        // RGB value.
        String base = of(material);
        try {
            int rgb = Integer.parseInt(base.substring(2), 16);
            float[] hsb = java.awt.Color.RGBtoHSB((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255, null);
            // Returns the material colour only if its HSB saturation is at least 0.25. For
            // "&#FF6B6B", max 255 and min 107 give about 0.58, so it is kept. For "&#BFC5CE",
            // (206-191)/206 is about 0.07, so an accent is used.
            if (hsb[1] >= 0.25f) return base;
        } catch (RuntimeException ignored) {}
        // String hashCode depends only on the characters, so the same row key always picks the
        // same one of the ten accents.
        int h = key == null ? 0 : Math.abs(key.hashCode());
        return BRIGHT[h % BRIGHT.length];
    }

    /**
     * Walks the hyphen-separated words from last to first and, for each word, tries the table in
     * order, returning on the first hit. A trailing "-" is stripped before the equality test, so
     * "bg-" matches the word "bg". Entries of four or more letters also match as prefixes, so
     * "colors" hits "color", but "tp" or "no" must match the whole word. Example: "lbs-text" gives
     * the "text" glyph, and "board-delete" the "delete" glyph.
     */
    private static String byWords(String key) {
        String[] parts = key.split("-");
        for (int i = parts.length - 1; i >= 0; i--)
            for (String[] e : WORDS_SYMBOLS)
                if (parts[i].equals(e[0].endsWith("-") ? e[0].substring(0, e[0].length() - 1) : e[0])
                        || (e[0].length() >= 4 && parts[i].startsWith(e[0])))
                    return e[1];
        return "\u25c6"; // generic mark when no word matches
    }

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private TitleColors() {}

    /** The title colour for a material name. */
    public static String of(String material) {
        // A null material gives the default colour.
        if (material == null) return DEFAULT;
        // Upper-casing with Locale.ROOT lets the upper-case table tokens match any input case,
        // without locale-specific case rules.
        String m = material.toUpperCase(Locale.ROOT);
        // Head and texture specs all share one fixed colour, whatever follows the prefix.
        if (m.startsWith("HEAD:") || m.startsWith("BASE64:") || m.startsWith("TEXTURE:")) return "&#8FD3FF";
        int colon = m.indexOf(':');
        // Other colon forms keep only the text before the first colon, so "DIAMOND_SWORD:5"
        // becomes "DIAMOND_SWORD". The minecraft: namespace is left for the next line.
        if (colon >= 0 && !m.startsWith("MINECRAFT:")) m = m.substring(0, colon);
        // "minecraft:gold_ingot" becomes "GOLD_INGOT".
        if (m.startsWith("MINECRAFT:")) m = m.substring(10);
        // This is a substring test in table order, so longer tokens listed first win.
        // "REDSTONE_TORCH" hits REDSTONE before RED, "LIGHT_BLUE_WOOL" hits LIGHT_BLUE before
        // BLUE, and "OAK_SAPLING" hits its own entry before OAK.
        for (String[] w : WORDS) if (m.contains(w[0])) return w[1];
        return DEFAULT;
    }

    /**
     * Colour a title: its {@code {color}} / {@code {color!}} placeholder is replaced with the
     * material's colour (the {@code !} variant is bold). Plain text after the placeholder gets a
     * gradient to a lighter tone; text with its own formatting is kept as written. A non-null
     * {@code per} is appended after a dot separator.
     */
    public static String title(String shown, String material, String per) {
        // shown must contain "{color}" or "{color!}"; otherwise indexOf gives -1 and substring
        // throws. If both appear, only the bold form is replaced.
        boolean bold = shown.contains("{color!}");
        String token = bold ? "{color!}" : "{color}";
        int at = shown.indexOf(token);
        String before = shown.substring(0, at);
        String rest = shown.substring(at + token.length());
        String base = of(material);
        // hex is the bare six digits used in the gradient tag and passed to lighter().
        String hex = base.substring(2);
        String light = lighter(hex);
        StringBuilder b = new StringBuilder(before);
        b.append(base);
        // The gradient is used only when the remaining text has no '&' and no '<'. For example,
        // "Rank {color}Gold" with "GOLD_INGOT" becomes "Rank
        // &#FFD166<gradient:#FFD166:#FF9E40>Gold</gradient>", roughly, using lighter's result.
        // Bold wraps the text in bold tags instead of using "&l".
        if (rest.indexOf('&') < 0 && rest.indexOf('<') < 0) {
            // Plain text: gradient from the body colour to its lighter tone.
            b.append("<gradient:#").append(hex).append(":#").append(light).append('>');
            b.append(bold ? "<bold>" + rest + "</bold>" : rest).append("</gradient>");
        } else {
            // Text with legacy codes or tags keeps its own formatting.
            b.append(bold ? "&l" : "").append(rest);
        }
        // per goes outside the gradient, after a dimmed middle-dot separator.
        if (per != null) b.append(" &#5F5A70\u00b7 ").append(per);
        return b.toString();
    }

    // ------------------------------------------------ labelled values

    /**
     * The value of the last labelled part found in the lore (the text after {@code </sc>}),
     * or {@code null} when there is none. {@code resolve}, when given, is applied to each line first.
     */
    public static String peek(List<String> lore, UnaryOperator<String> resolve) {
        // Same search as peekAt with the default limit; only the value is returned.
        Object[] at = peekAt(lore, resolve);
        return at == null ? null : (String) at[0];
    }

    public static Object[] peekAt(List<String> lore, UnaryOperator<String> resolve) {
        // The default limit is 18 visible characters.
        return peekAt(lore, resolve, 18);
    }

    /** Like {@link #peek}, but returns {value, line index, part index}; values longer than {@code max} are skipped. */
    public static Object[] peekAt(List<String> lore, UnaryOperator<String> resolve, int max) {
        // A null lore list means no value.
        if (lore == null) return null;
        // Overwritten on every accepted line, so the last matching line wins.
        Object[] found = null;
        for (int i = 0; i < lore.size(); i++) {
            String line = lore.get(i);
            // The prefix test runs on the raw line, before resolve is applied.
            if (line == null || !line.startsWith(VALUE)) continue;
            // Parts are joined by " &#7D7893· "; the lookahead keeps each part's label.
            String r = resolve == null ? line : resolve.apply(line);
            // The lookahead splits only where the dot separator is followed by another labelled
            // part, so a dot inside a value does not start a new part.
            String[] parts = r.split(" &#7D7893\u00b7 (?=" + VALUE + ")");
            int p = parts.length - 1; // only the last part is read
            String last = parts[p];
            int clear = last.indexOf("</sc>");
            if (clear < 0) continue; // the last part is not {label} {value}
            // 5 is the length of "</sc>", so v is everything after the closing small-caps tag.
            String v = last.substring(clear + 5).trim();
            // Skip values that are empty, "-", or only formatting codes.
            String plain = v.replaceAll("<[^>]*>|&#[0-9a-fA-F]{6}|&[0-9a-fk-orA-FK-OR]", "").trim();
            if (plain.isEmpty() || plain.equals("-")) continue;
            // max counts only visible characters, so formatting codes never push a value over the
            // limit.
            if (plain.length() > max) continue;
            if (v.contains("\n")) continue;
            // Values without their own colour get a light default.
            String out = (v.startsWith("&") || v.startsWith("<")) ? v : ("&#F4F1FF" + v);
            // p is always the last part's index, which matches the part numbering that layout uses
            // for skipping.
            found = new Object[]{out, i, p};
        }
        return found;
    }

    // ------------------------------------------------------------ line layout

    /**
     * Lay out lore lines: each part of a labelled value line gets its own bullet line, and a
     * blank line separates lines of different kinds. Leading-blank padding is added at the top;
     * trailing blanks are removed.
     */
    public static List<String> layout(List<String> lore) {
        // -1 never equals a real index, so nothing is skipped.
        return layout(lore, -1, -1);
    }

    /** Like {@link #layout(List)}, but the part {@code skipPart} of line {@code skipLine} is left out. */
    public static List<String> layout(List<String> lore, int skipLine, int skipPart) {
        List<String> out = new ArrayList<>();
        // Null or empty input gives an empty list with no leading padding.
        if (lore == null || lore.isEmpty()) return out;
        // Kind of the previous non-blank line written; -1 until the first one.
        int last = -1;
        // Leading blank padding. If every input line is blank, the trailing trim later removes it
        // as well.
        out.add("");
        for (int li = 0; li < lore.size(); li++) {
            String line = lore.get(li);
            // A blank input line becomes one blank only after some content and only if the output
            // does not already end with a blank, so runs of blanks collapse.
            if (line == null || line.trim().isEmpty()) {
                // Keep at most one blank between kinds.
                if (last >= 0 && !out.get(out.size() - 1).isEmpty()) out.add("");
                continue;
            }
            // Kinds: 0 = other text, 1 = labelled value line, 2 = hint line.
            int kind = line.startsWith(VALUE) ? 1
                    : (line.startsWith(HINT) ? 2 : 0);
            List<String> parts = new ArrayList<>();
            if (kind == 1) {
                // Uses the same split as peekAt, so pi lines up with the part index peekAt
                // returns.
                for (int pi = 0, n = line.split(" &#7D7893\u00b7 (?=" + VALUE + ")").length; pi < n; pi++)
                    if (li != skipLine || pi != skipPart) parts.add(line.split(" &#7D7893\u00b7 (?=" + VALUE + ")")[pi]);
                // Dropping the whole line also leaves last unchanged, so no separator is added for
                // it.
                if (parts.isEmpty()) continue; // the only part was skipped
            }
            // A change of kind adds one blank. For example, a value line followed by a hint gives
            // its bullets, then "", then the hint.
            if (last >= 0 && kind != last && !out.get(out.size() - 1).isEmpty()) out.add("");
            if (kind == 1) {
                // Each part keeps its own VALUE prefix after the bullet.
                for (String part : parts) out.add(BULLET + part);
            } else {
                out.add(line);
            }
            last = kind;
        }
        while (!out.isEmpty() && out.get(out.size() - 1).isEmpty()) out.remove(out.size() - 1);
        // Trailing blanks are gone, while the leading padding line stays whenever some content was
        // written.
        return out;
    }

    /**
     * Expects six hex digits. A colour with saturation below 0.20 is returned unchanged. Otherwise
     * the hue moves back 0.035 of a turn, saturation rises by 0.15 up to 1, and brightness is set
     * to 1. For example, FFD166 (hue about 0.117, saturation 0.6) becomes roughly FF9E40.
     */
    private static String lighter(String hex) {
        try {
            int rgb = Integer.parseInt(hex, 16);
            float[] hsb = java.awt.Color.RGBtoHSB((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255, null);
            if (hsb[1] < 0.20f) return hex; // near-neutrals keep their own tone
            float h = (hsb[0] + 0.965f) % 1f; // shift the hue slightly back
            float s = Math.min(1f, hsb[1] + 0.15f);
            // HSBtoRGB sets the alpha byte, so masking keeps only the 24 RGB bits.
            int out = java.awt.Color.HSBtoRGB(h, s, 1f) & 0xFFFFFF;
            // %06X gives six upper-case digits with leading zeros.
            return String.format("%06X", out);
        } catch (NumberFormatException e) {
            // Text that does not parse as hex gives white.
            return "FFFFFF";
        }
    }
}
