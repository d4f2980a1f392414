/*
 * Spawns and keeps in step the world entities for configured leaderboards and podiums. refresh
 * reads the visuals config and calls board or podium for each enabled id. Each of those schedules
 * its work at the location through Sched.at, where ranking data is rendered to strings and
 * reconciled against a Drawn record kept per id in boards or podiums. A Drawn holds the spawned
 * entities and a shape fingerprint: when the fingerprint changes everything is respawned,
 * otherwise only changed texts are pushed to the existing entities. Text Displays are used when
 * Need.DISPLAY allows them, invisible armor stands otherwise, and clean removes marked leftovers
 * that no Drawn tracks.
 */
package dev.ixdaren.flaretokens.visual;

import dev.ixdaren.flaretokens.FlareTokens;
import dev.ixdaren.flaretokens.data.Storage;
import dev.ixdaren.flaretokens.modern.Holo;
import dev.ixdaren.flaretokens.modern.Statue;
import dev.ixdaren.flaretokens.util.Currency;
import dev.ixdaren.flaretokens.util.Num;
import dev.ixdaren.flaretokens.util.Sched;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Leaderboards (ranked lists of the economy) and Podiums (one statue per
 * rank, with a label showing that place's player).
 */
public final class Boards {
    /** Scoreboard tag put on every visual entity this module spawns. */
    static final String TAG = "flaretokens_visual";
    /** Invisible suffix on the names of spawned stands, so leftovers can be recognised. */
    static final String MARK = "\u00a73\u00a73\u00a77\u00a7r";
    private final FlareTokens plugin;
    private final Visuals visuals;
    /**
     * Drawn state per leaderboard id; an entry is created inside the scheduled draw task and
     * dropped by refresh, redraw or removeAll, which also remove its entities.
     */
    private final Map<String, Drawn> boards = new ConcurrentHashMap<>();
    /**
     * Same bookkeeping for podium ids; an id may appear in both maps, which is why redraw clears
     * both.
     */
    private final Map<String, Drawn> podiums = new ConcurrentHashMap<>();

    /**
     * visuals supplies the module config and the placeholder/colour text formatting used by every
     * label.
     */
    Boards(FlareTokens plugin, Visuals visuals) {
        this.plugin = plugin;
        this.visuals = visuals;
    }

    /** Places are written as "world, x, y, z, yaw". */
    public static String place(Location l) {
        // Coordinates are rounded to two decimals and yaw to a whole number, giving e.g. "world,
        // 10.46, 64.0, -3.5, 90", which place(String) parses back.
        return l.getWorld().getName() + ", " + round(l.getX()) + ", " + round(l.getY())
                + ", " + round(l.getZ()) + ", " + Math.round(l.getYaw());
    }

    private static String round(double v) {
        // Scales, rounds and scales back: 10.456 becomes 1045.6, rounds to 1046, then 10.46; a
        // whole value prints as "64.0".
        return String.valueOf(Math.round(v * 100d) / 100d);
    }

    public static Location place(String s) {
        if (s == null) return null;
        // Splits on a comma or semicolon with optional spaces around it, or on plain whitespace,
        // so "world, 1, 2, 3, 90" and "world 1 2 3" both yield world followed by numbers.
        String[] p = s.split("\\s*[,;]\\s*|\\s+");
        // World plus x, y, z are required; yaw is optional and defaults to 0, and pitch is always
        // 0.
        if (p.length < 4) return null;
        // An unknown or unloaded world yields null, so callers skip that board or place.
        World w = Bukkit.getWorld(p[0].trim());
        if (w == null) return null;
        try {
            float yaw = p.length > 4 ? Float.parseFloat(p[4]) : 0f;
            return new Location(w, Double.parseDouble(p[1]), Double.parseDouble(p[2]),
                    Double.parseDouble(p[3]), yaw, 0f);
        } catch (NumberFormatException e) {
            // Any non-numeric coordinate or yaw makes the whole place invalid rather than partly
            // parsed.
            return null;
        }
    }

    /** A ranking's entries by kind: "balance" or one of the plugin's other leaderboards. */
    List<Storage.Account> ranking(String kind) {
        // A null kind means the balance ranking; lower-casing makes the config value
        // case-insensitive.
        String k = kind == null ? "balance" : kind.toLowerCase(Locale.ROOT);
        List<Storage.Account> list = k.equals("balance") ? plugin.tokens().top() : plugin.tokens().top(k);
        // Never returns null, so callers can compare indexes against size() without a null check.
        return list == null ? Collections.emptyList() : list;
    }

    /** The ranking's human name, for labels/headers, straight from the language file. */
    String rankingName(String kind) {
        // Looks up "visuals.ranking.<kind>" with the same null and lower-case handling as ranking.
        return plugin.lang().raw("visuals.ranking."
                + (kind == null ? "balance" : kind.toLowerCase(Locale.ROOT)));
    }

    // ---- setup / teardown ---------------------------------------------------

    /** Sync module state with the config: spawn wanted boards/podiums, remove the rest. */
    void refresh() {
        // Leaderboards first, then podiums; both follow the same pattern of drawing what is
        // enabled and removing what is not.
        ConfigurationSection lb = visuals.config().getConfigurationSection("leaderboards.boards");
        boolean lbOn = visuals.config().getBoolean("leaderboards.enabled", false);
        Set<String> seen = new HashSet<>();
        // Nothing is drawn unless the section exists and the module switch is on; each board's own
        // enabled flag defaults to true.
        if (lb != null && lbOn) for (String id : lb.getKeys(false)) {
            ConfigurationSection c = lb.getConfigurationSection(id);
            if (c == null || !c.getBoolean("enabled", true)) continue;
            // seen collects the ids drawn this pass so anything else tracked can be torn down
            // below.
            seen.add(id);
            board(id, c);
        }
        // Iterates a copy of the keys because entries are removed during the loop; disabled or
        // deleted ids lose their entities here.
        for (String id : new ArrayList<>(boards.keySet())) if (!seen.contains(id)) {
            Drawn d = boards.remove(id); onPlace(d, d::remove);
        }

        ConfigurationSection pd = visuals.config().getConfigurationSection("podiums.boards");
        boolean pdOn = visuals.config().getBoolean("podiums.enabled", false);
        // seen is reused for the podium pass, so it must be cleared first or leaderboard ids would
        // shield podiums with the same id.
        seen.clear();
        if (pd != null && pdOn) for (String id : pd.getKeys(false)) {
            ConfigurationSection c = pd.getConfigurationSection(id);
            if (c == null || !c.getBoolean("enabled", true)) continue;
            seen.add(id);
            podium(id, c);
        }
        for (String id : new ArrayList<>(podiums.keySet())) if (!seen.contains(id)) {
            Drawn d = podiums.remove(id); onPlace(d, d::remove);
        }
    }

    /** Run the task at one of the board's entities on Folia or off the main thread; otherwise run it now. */
    private void onPlace(Drawn d, Runnable r) {
        // Picks any tracked entity, first from parts, then statues, then labels, only to learn
        // which region the removal must run in.
        Entity any = null;
        for (Entity e : d.parts) { any = e; break; }
        if (any == null && !d.statues.isEmpty()) any = d.statues.values().iterator().next();
        if (any == null && !d.labels.isEmpty()) any = d.labels.values().iterator().next();
        // When no entity is tracked the task runs in place, which for an empty Drawn only clears
        // its maps.
        if (any != null && (Sched.FOLIA || !Bukkit.isPrimaryThread())) Sched.at(any.getLocation(), r);
        else r.run();
    }

    /** Whether any configured leaderboard/podium place lies in that chunk. */
    boolean hasPlaceIn(Chunk chunk) {
        // Matches every configured place regardless of enabled flags: board location, title
        // location and each numbered podium place.
        String world = chunk.getWorld().getName();
        for (String kind : new String[]{"leaderboards", "podiums"}) {
            ConfigurationSection all = visuals.config().getConfigurationSection(kind + ".boards");
            if (all == null) continue;
            for (String id : all.getKeys(false)) {
                List<String> places = new ArrayList<>();
                places.add(all.getString(id + ".location", ""));
                places.add(all.getString(id + ".title.location", ""));
                ConfigurationSection p = all.getConfigurationSection(id + ".places");
                if (p != null) for (String k : p.getKeys(false)) places.add(p.getString(k, ""));
                for (String raw : places) {
                    // The world-name prefix check is a cheap filter before parsing; an empty
                    // string never matches a real world name.
                    if (raw == null || !raw.startsWith(world)) continue;
                    Location l = place(raw);
                    // Block to chunk coordinates by arithmetic shift, which floors: block x 37 is
                    // chunk 2, block x -1 is chunk -1.
                    if (l != null && (l.getBlockX() >> 4) == chunk.getX() && (l.getBlockZ() >> 4) == chunk.getZ()) return true;
                }
            }
        }
        return false;
    }

    /**
     * Removal is scheduled per Drawn while the maps are cleared at once; each task captured its
     * own Drawn, so clearing does not cancel it.
     */
    void removeAll() {
        for (Drawn d : boards.values()) onPlace(d, d::remove);
        for (Drawn d : podiums.values()) onPlace(d, d::remove);
        boards.clear();
        podiums.clear();
    }

    /** Respawn one id's boards to match the current config. */
    public void redraw(String id) {
        // Removing from both maps covers an id used by a leaderboard and a podium alike; the
        // delayed refresh then recreates whatever is still configured.
        Drawn d = boards.remove(id);
        if (d != null) onPlace(d, d::remove);
        Drawn p = podiums.remove(id);
        if (p != null) onPlace(p, p::remove);
        // Draw again shortly after, from the current config.
        Sched.globalLater(2L, this::refresh);
    }

    /**
     * Checks the chunk without loading it, so drawing never forces a chunk load; a skipped board
     * is retried on a later refresh.
     */
    private static boolean loaded(Location l) {
        return l != null && l.getWorld() != null
                && l.getWorld().isChunkLoaded(l.getBlockX() >> 4, l.getBlockZ() >> 4);
    }

    // ---- Leaderboards -------------------------------------------------------

    private ConfigurationSection style(String kind, String name) {
        // Falls back from the named style to "default", and finally to an empty section whose
        // getters all return the built-in defaults.
        ConfigurationSection styles = visuals.config().getConfigurationSection(kind + ".styles");
        // With no styles section at all, an empty default is created in the in-memory config so
        // later lookups find it.
        if (styles == null) return visuals.config().createSection(kind + ".styles.default");
        ConfigurationSection s = styles.getConfigurationSection(name == null ? "default" : name);
        if (s == null) s = styles.getConfigurationSection("default");
        return s == null ? styles.createSection("default") : s;
    }

    @SuppressWarnings("deprecation")
    private void board(String id, ConfigurationSection c) {
        // An unparseable location means no Drawn entry is made and nothing is spawned for this id.
        Location at = place(c.getString("location", ""));
        if (at == null) return;
        Sched.at(at, () -> {
            // The entry is registered before the loaded check, so the id is tracked for removal
            // even while its chunk is unloaded.
            Drawn d = boards.computeIfAbsent(id, k -> new Drawn());
            if (!loaded(at)) return;

            ConfigurationSection st = style("leaderboards", c.getString("style", "default"));
            String kind = c.getString("ranking", "balance");
            // Row count is clamped to 1..100, default 10, independent of how many accounts exist.
            int size = Math.max(1, Math.min(100, c.getInt("size", 10)));
            List<Storage.Account> top = ranking(kind);
            // Alternating placeholder/value pairs shared by the header, footer and every row.
            String[] pairs = {"{ranking}", rankingName(kind), "{size}", String.valueOf(size),
                    "{refresh}", refreshText(), "{board}", id};

            List<String> header = lines(st.getStringList("header"), pairs);
            List<String> footer = lines(st.getStringList("footer"), pairs);

            // Every row comes from the same style template; places without a player render as empty.
            List<String[]> rows = new ArrayList<>();
            // Always exactly size rows; seats past the end of the ranking get a null account and
            // render as empty, keeping board height fixed.
            for (int i = 0; i < size; i++) {
                Storage.Account acct = i < top.size() ? top.get(i) : null;
                rows.add(row(st, i, acct, pairs));
            }
            // Anything other than "lines" counts as the columns layout.
            boolean columns = !"lines".equalsIgnoreCase(st.getString("layout", "columns"));

            if (Need.DISPLAY.ok()) {
                String g = c.getString("columns", "auto");
                int groups;
                // Automatic grouping by size: 10 rows give 1 group, 25 give 2, 50 give 3.
                if (g.equalsIgnoreCase("auto")) groups = size <= 15 ? 1 : size <= 40 ? 2 : 3;
                else groups = (int) Math.max(1, Num.parse(g));
                drawDisplays(d, at, st, header, footer, rows, columns, groups);
            } else drawStands(d, at, st, header, footer, rows);
        });
    }

    /** Refresh interval in the language file's words, e.g. "30 seconds" or "2 minutes". */
    String refreshText() {
        // Both intervals are floored (5 and 10 seconds) and the larger is shown: 30 and 60 give
        // 60, rendered as "1" minutes; 90 is not a multiple of 60 and stays as "90" seconds.
        long s = Math.max(5, visuals.config().getLong("leaderboards.refresh-seconds", 30));
        long top = Math.max(10, plugin.getConfig().getLong("top.refresh-seconds", 60));
        long every = Math.max(s, top);
        return every % 60 == 0 ? plugin.lang().raw("visuals.minutes").replace("{n}", String.valueOf(every / 60))
                : plugin.lang().raw("visuals.seconds").replace("{n}", String.valueOf(every));
    }

    private List<String> lines(List<String> raw, String[] pairs) {
        List<String> out = new ArrayList<>();
        // Each template line is formatted with no player context, only the given pairs.
        for (String l : raw) out.add(visuals.text(l, null, pairs));
        return out;
    }

    /** Per-position color: index i uses list[i] if present, else the fallback. */
    private static String color(List<String> list, String other, int i) {
        // Position i uses list[i] when the list is long enough: with two rank colours, index 2
        // takes the fallback.
        return i < list.size() ? list.get(i) : other;
    }

    /**
     * Render one row from the style template. Returns {rank, name, amount, full-line},
     * each a full chat-formatted string carrying its own colors.
     */
    private String[] row(ConfigurationSection st, int i, Storage.Account acct, String[] base) {
        int place = i + 1;
        // Colours come per position from the style lists, then pass through hex so bare #RRGGBB
        // values become colour codes.
        String rc = hex(color(st.getStringList("rank-colors"), st.getString("other-rank-color", "#A898C0"), i));
        String nc = hex(color(st.getStringList("name-colors"), st.getString("other-name-color", "#FFFFFF"), i));
        // Places up to bold-top (default 3) get the bold code before their rank text.
        boolean bold = place <= st.getInt("bold-top", 3);

        // Empty seats show no amount; "short" uses Num.shortFormat, anything else comma grouping.
        String amount = acct == null ? "" : "short".equalsIgnoreCase(st.getString("amount-format", "full"))
                ? Num.shortFormat(acct.tokens) : Num.commas(acct.tokens);
        // An account without a name shows "?", while a vacant seat shows nothing.
        String name = acct == null ? "" : acct.name == null ? "?" : acct.name;
        // Row-specific pairs are appended after the shared base pairs.
        String[] pairs = concat(base, "{rank}", String.valueOf(place),
                "{name}", name, "{amount}", amount,
                "{rank_color}", rc, "{name_color}", nc, "{currency}", currency(acct));

        String rank = visuals.text(rc + (bold ? "&l" : "") + st.getString("rank", "#{rank}"), null, pairs);
        // A vacant seat puts the "empty" template in the name column, an empty amount (join turns
        // it into a space) and a fixed "#{rank}" prefix in the full line.
        if (acct == null) {
            String empty = visuals.text(st.getString("empty", "&8—"), null, pairs);
            String line = visuals.text(rc + (bold ? "&l" : "") + "#{rank} &r"
                    + st.getString("empty", "&8—"), null, pairs);
            return new String[]{rank, empty, "", line};
        }
        String nameText = visuals.text(nc + st.getString("name", "{name}"), null, pairs);
        String amountText = visuals.text(st.getString("amount", "&#FFC83D{amount} &#D9B8FF{currency}"), null, pairs);
        String line = visuals.text(st.getString("line-format",
                "{rank_color}&l#{rank} &r{name_color}{name}  &#FFC83D{amount} &#D9B8FF{currency}"), null, pairs);
        // Order is rank, name, amount, full line; drawDisplays, join and drawStands read these by
        // index.
        return new String[]{rank, nameText, amountText, line};
    }

    private static String currency(Storage.Account acct) {
        // Singular only for exactly 1 token; a vacant seat uses the plural.
        boolean one = acct != null && acct.tokens == 1;
        String w = one ? Currency.singular() : Currency.plural();
        // A blank configured word falls back to "token" or "tokens".
        return w == null || w.trim().isEmpty() ? (one ? "token" : "tokens") : w;
    }

    /** A bare #RRGGBB becomes the &#RRGGBB color code; anything else passes through trimmed. */
    private static String hex(String c) {
        // A null colour becomes white; "#A1B2C3" becomes "&#A1B2C3"; "&c" or a colour name passes
        // through unchanged.
        if (c == null) return "&f";
        String t = c.trim();
        if (t.matches("#[0-9A-Fa-f]{6}")) return "&" + t;
        return t;
    }

    private static String[] concat(String[] a, String... b) {
        // Returns a new array with a's pairs followed by b's, leaving both inputs untouched.
        String[] out = new String[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    // Font advance widths in px of the printable ASCII glyphs, starting at ' '.
    // Text is not monospaced, so aligning a ranking list needs each glyph's
    // width rather than a character count; anything outside the table counts as 7.
    private static final String WIDTHS =
            "42466662444626266666666666225656766666666466666666666666666464663666665662653666666646666664247";
    /** Advance width in font px of a string (§ codes skipped, §l +1). */
    static int width(String legacy) {
        // Sums per-glyph widths: a § and its following code char add nothing, bold adds 1 px per
        // non-space glyph until a reset or colour code.
        int w = 0;
        boolean bold = false;
        for (int i = 0; i < legacy.length(); i++) {
            char ch = legacy.charAt(i);
            // A § at the very end has no code after it, so it falls through and is counted as an
            // ordinary glyph of width 7.
            if (ch == '§' && i + 1 < legacy.length()) {
                char code = Character.toLowerCase(legacy.charAt(++i));
                if (code == 'l') bold = true;
                else if (code == 'r' || "0123456789abcdefx".indexOf(code) >= 0) bold = false;
                continue;
            }
            // Table entries are digit characters, so subtracting '0' gives the width; chars
            // outside the table count as 7.
            int cw = ch >= 32 && ch < 32 + WIDTHS.length() ? WIDTHS.charAt(ch - 32) - '0' : 7;
            w += cw + (bold && ch != ' ' ? 1 : 0);
        }
        return w;
    }

    /**
     * Text Displays: one display for the board background, header, separators
     * and footer. In columns layout, each group of rows gets three more displays
     * side by side (rank and name left-aligned, amount right-aligned); in lines
     * layout the colored full lines go into the main display. Every group
     * reserves the same number of seats, so a shorter group stays aligned.
     */
    private void drawDisplays(Drawn d, Location at, ConfigurationSection st, List<String> header,
                              List<String> footer, List<String[]> rows, boolean columns, int groupsWanted) {
        // Size of one font px in blocks at this scale.
        float scale = (float) st.getDouble("scale", 1.4);
        // At the default scale of 1.4 one font px is 0.035 blocks; every offset below converts px
        // to blocks with this factor.
        float px = 0.025f * scale;
        // The divider is a struck-through line spanning the board width.
        String sepColor = st.getString("separator", "#B46CFF");
        // A blank separator colour disables both divider lines.
        boolean sep = sepColor != null && !sepColor.trim().isEmpty();

        int bg = argb(st.getString("background", "#220B3D"), st.getInt("background-opacity", 100));
        String borderColor = st.getString("border", "#D9A02A");
        // No border colour means no frame; otherwise border-size is clamped to 1..8 px.
        int border = borderColor == null || borderColor.trim().isEmpty()
                ? 0 : Math.max(1, Math.min(8, st.getInt("border-size", 3)));
        boolean shadow = st.getBoolean("shadow", true);
        boolean through = st.getBoolean("see-through", false);
        String billboard = st.getString("billboard", "fixed");
        float range = (float) st.getDouble("view-range", 1.0);

        // Paddings and gaps are floored at 0 so negative config values cannot shrink the board.
        int pad = Math.max(0, st.getInt("padding", 8));
        int gap1 = Math.max(0, st.getInt("gap-name", 7));
        int gap2 = Math.max(0, st.getInt("gap-amount", 14));

        // Column widths in font px across all rows.
        int rw = 0, nw = 0, aw = 0, lw = 0;
        // Column widths are the widest cell over all rows, so every group shares the same column
        // positions.
        for (String[] r : rows) {
            rw = Math.max(rw, width(r[0]));
            nw = Math.max(nw, width(r[1]));
            aw = Math.max(aw, width(r[2]));
            lw = Math.max(lw, width(r[3]));  // colored line, for the lines layout
        }
        // Columns use 1..4 groups and never more groups than rows; lines layout always has one.
        int groups = columns ? Math.max(1, Math.min(4, Math.min(groupsWanted, rows.size()))) : 1;
        // Ceiling division: 25 rows in 2 groups reserve 13 seats each, and the second group fills
        // only 12.
        int perGroup = (rows.size() + groups - 1) / groups; // every group reserves this many seats
        int groupW = rw + gap1 + nw + gap2 + aw;
        int groupGap = Math.max(0, st.getInt("gap-groups", 24));
        // Columns width: padding, each group, the gaps between groups, padding; e.g. 8 + 2×100 +
        // 24 + 8 = 240 px.
        int wpx = columns ? pad + groups * groupW + (groups - 1) * groupGap + pad
                : lw + 2 * pad; // lines layout must fit the widest colored row
        // A long header or footer line can widen the board beyond the rows.
        for (String h : header) wpx = Math.max(wpx, width(h) + 2 * pad);
        for (String f : footer) wpx = Math.max(wpx, width(f) + 2 * pad);

        // A separator line: struck-through spaces in the separator color.
        String sepLine = sep ? "§r" + hexCode(argb(sepColor, 100)) + "§m"
                + repeat(' ', Math.max(1, wpx / 4)) + "§r" : null;
        // Each line starts with §r so formatting left over from the previous line does not carry
        // into it.
        List<String> body = new ArrayList<>();
        for (String h : header) body.add("§r" + h);
        if (sep) body.add(sepLine);
        if (columns) {
            // Reserve the row seats; the column displays draw the actual rows on top of them.
            for (int i = 0; i < perGroup; i++) body.add("§r ");
        } else {
            for (String[] r : rows) body.add("§r" + r[3]);   // lines layout: colored lines
        }
        if (sep) body.add(sepLine);
        for (String f : footer) body.add("§r" + f);

        // Pad the first line with spaces so the background reaches the full board width.
        int w = 0;
        for (String line : body) w = Math.max(w, width(line));
        // Only the first line is padded, with k spaces on each side so it stays centred; (x + 7) /
        // 8 rounds up, e.g. 80 px short gives 10 spaces.
        if (w < wpx && !body.isEmpty()) {
            int k = (wpx - width(body.get(0)) + 7) / 8;
            String sp = repeat(' ', Math.max(0, k));
            body.set(0, sp + body.get(0) + "§r" + sp);
        }
        int lines = body.size();
        String main = String.join("\n", body);

        // ---- reconcile ----
        String shape = wpx + "|" + lines + "|" + columns + "|" + groups + "|" + rw + "|" + nw + "|" + aw
                + "|" + st.getValues(true).hashCode() + "|" + place(at);
        List<String> texts = new ArrayList<>();
        texts.add(main);
        // texts holds the main text, then for each group its rank, name and amount columns; parts
        // is filled in the same order so indexes match.
        List<List<String[]>> parts = new ArrayList<>();
        if (columns) for (int g = 0; g < groups; g++) {
            // Both bounds are clamped to the row count, so the last group may be shorter than
            // perGroup.
            List<String[]> part = rows.subList(Math.min(rows.size(), g * perGroup),
                    Math.min(rows.size(), (g + 1) * perGroup));
            parts.add(part);
            texts.add(join(part, 0)); texts.add(join(part, 1)); texts.add(join(part, 2));
        }
        // Respawns when any entity is gone, the shape changed, or the part count no longer equals
        // the texts plus the optional border.
        if (!d.alive() || !shape.equals(d.shape) || d.parts.size() != texts.size() + (border > 0 ? 1 : 0)) {
            d.remove();
            d.shape = shape;
            d.texts = texts;
            // The main display carries the background colour and is centred on the board location.
            d.parts.add(Holo.spawn(at, main, bg, shadow, through, "center", billboard,
                    scale, 1, 1, 0, 0, 0, range, TAG));
            if (columns) {
                // Column displays sit over the reserved seats, one seat per rank.
                float rowsY = (footer.size() + (sep ? 1 : 0)) * 10f * px; // footer + separator block height
                float z = 0.02f; // a hair in front of the board
                for (int g = 0; g < groups; g++) {
                    // Left edge of group g in px from the board centre, e.g. wpx 240 and pad 8
                    // give -112 for the first group.
                    float left = -wpx / 2f + pad + g * (groupW + groupGap);
                    // A shorter group is raised by its missing seats so its first row lines up
                    // with the first row of full groups.
                    float y = rowsY + (perGroup - parts.get(g).size()) * 10f * px;
                    // Each column display is offset to its centre: rank at left + rw/2, name after
                    // gap1, amount ending at the group's right edge.
                    d.parts.add(Holo.spawn(at, texts.get(1 + g * 3), 0, shadow, through, "left", billboard,
                            scale, 1, 1, (left + rw / 2f) * px, y, z, range, TAG));
                    d.parts.add(Holo.spawn(at, texts.get(2 + g * 3), 0, shadow, through, "left", billboard,
                            scale, 1, 1, (left + rw + gap1 + nw / 2f) * px, y, z, range, TAG));
                    d.parts.add(Holo.spawn(at, texts.get(3 + g * 3), 0, shadow, through, "right", billboard,
                            scale, 1, 1, (left + groupW - aw / 2f) * px, y, z, range, TAG));
                }
            }
            if (border > 0) {
                // Frame behind the board: the same text, drawn invisibly in the
                // border color and stretched by border-size on each side.
                int bc = argb(borderColor, 100);
                String hx = hexCode(bc);
                // Removes §x hex sequences and single colour codes, keeps resets, and puts the
                // border colour after each reset.
                String invisible = main.replaceAll("§x(§[0-9a-fA-F]){6}|§[0-9a-fA-F]", "").replace("§r", "§r" + hx).replace("§R", "§r" + hx);
                int boxW = 0;
                for (String line : body) boxW = Math.max(boxW, width(line));
                float hpx = lines * 10; // interline is 10px for Text Displays
                // Stretch factors add border px on each side: a 198 px wide box with border 3
                // scales by 206/200 = 1.03.
                float fx = (boxW + 2 + 2f * border) / (boxW + 2);
                float fy = (hpx + 1f + 2f * border) / (hpx + 1f);
                // Spawned last, lowered by the border and set 0.02 behind the board, while the
                // columns sit 0.02 in front.
                d.parts.add(Holo.spawn(at, "§r" + hx + invisible, bc, false, through, "center", billboard,
                        scale, fx, fy, 0, -border * px, -0.02f, range, TAG));
            }
            return;
        }
        // Reconcile path: only changed texts are pushed, using the matching index in parts.
        for (int i = 0; i < texts.size(); i++) if (!texts.get(i).equals(d.texts.get(i)))
            Holo.text(d.parts.get(i), texts.get(i));
        d.texts = texts;
    }

    /**
     * Joins one column of a row list with newlines; an empty cell becomes a space so the line
     * still occupies its seat.
     */
    private static String join(List<String[]> rows, int col) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < rows.size(); i++) {
            if (i > 0) b.append('\n');
            String v = rows.get(i)[col];
            b.append(v.isEmpty() ? " " : v);
        }
        return b.toString();
    }

    /** A legacy hex color code usable inside any string: §x§r§r§g§g§b§b. */
    private static String hexCode(int argb) {
        // Drops alpha and spells each hex digit with its own §: 0xFF220B3D becomes §x§2§2§0§b§3§d.
        String h = String.format("%06x", argb & 0xFFFFFF);
        StringBuilder b = new StringBuilder("§x");
        for (char c : h.toCharArray()) b.append('§').append(c);
        return b.toString();
    }

    private static String repeat(char c, int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(c);
        return b.toString();
    }

    /** "#RRGGBB" + opacity 0..100 → 32-bit ARGB. */
    static int argb(String hex, int opacity) {
        // Opacity is clamped to 0..100 and scaled to 0..255, so 100 gives 255 and 0 gives 0.
        int a = Math.round(Math.max(0, Math.min(100, opacity)) * 2.55f);
        // An 8-digit value is an ARGB already; its own alpha wins.
        String h = hex == null ? "" : hex.trim().replace("&", "").replace("#", "");
        if (h.length() == 8) try {
            // Parsing as long then casting keeps a high alpha byte such as 80 from overflowing int
            // parsing.
            return (int) Long.parseLong(h, 16);
        } catch (NumberFormatException ignored) {}
        // Otherwise the opacity alpha is combined with the RGB from Tooltips.rgb, which gets the
        // untouched input and 0x220B3D as fallback.
        return (a << 24) | Tooltips.rgb(hex, 0x220B3D);
    }

    // Armor-stand fallback: one invisible marker stand per line, stacked top to bottom.
    private void drawStands(Drawn d, Location at, ConfigurationSection st, List<String> header,
                            List<String> footer, List<String[]> rows) {
        // The stand fallback has no columns: header, each row's full line, then footer.
        List<String> body = new ArrayList<>(header);
        for (String[] r : rows) body.add(r[3]);
        body.addAll(footer);

        // Only the line count and location decide a respawn; other changes rename existing stands.
        String shape = body.size() + "|" + place(at);
        if (!d.alive() || !shape.equals(d.shape)) {
            d.remove();
            d.shape = shape;
            d.texts = body;
            double step = 0.27;
            for (int i = 0; i < body.size(); i++) {
                // Line i sits (n - 1 - i) × 0.27 blocks above the location, so the first line is
                // on top and the last at the base.
                Location l = at.clone().add(0, (body.size() - 1 - i) * step, 0);
                d.parts.add(stand(l, body.get(i)));
            }
            return;
        }
        for (int i = 0; i < body.size(); i++) if (!body.get(i).equals(d.texts.get(i)))
            name(d.parts.get(i), body.get(i));
        d.texts = body;
    }

    static void name(Entity e, String name) {
        // A blank name becomes a space, and MARK is always appended so clean can recognise the
        // stand.
        String n = (name == null || name.isEmpty() ? " " : name) + MARK;
        // Setting the name only when it differs avoids needless entity updates on every refresh.
        if (!n.equals(e.getCustomName())) e.setCustomName(n);
    }

    static ArmorStand stand(Location l, String name) {
        // An invisible small marker stand without gravity or base plate serves as a floating
        // nameplate.
        ArmorStand armor = l.getWorld().spawn(l, ArmorStand.class);
        armor.setVisible(false);
        armor.setGravity(false);
        armor.setMarker(true);
        armor.setSmall(true);
        armor.setBasePlate(false);
        armor.setCustomName((name == null || name.isEmpty() ? " " : name) + MARK);
        // The name shows only when its text without colours is non-blank, so spacer lines keep
        // their slot but display nothing.
        armor.setCustomNameVisible(name != null && !ChatColor.stripColor(name).trim().isEmpty());
        tag(armor);
        return armor;
    }

    static void tag(Entity e) {
        // Non-persistent entities are not saved with the chunk; each call is guarded so a server
        // lacking the method still spawns the entity.
        try { e.setPersistent(false); } catch (Throwable ignored) {}
        try { e.addScoreboardTag(TAG); } catch (Throwable ignored) {}
    }

    // ---- Podiums ------------------------------------------------------------

    private void podium(String id, ConfigurationSection c) {
        // Place keys are rank numbers; non-numeric keys, ranks outside 1..100 and bad locations
        // are skipped.
        ConfigurationSection places = c.getConfigurationSection("places");
        if (places == null) return;
        Map<Integer, Location> where = new HashMap<>();
        for (String k : places.getKeys(false)) {
            try {
                int n = Integer.parseInt(k.trim());
                Location l = place(places.getString(k));
                if (n >= 1 && n <= 100 && l != null) where.put(n, l);
            } catch (NumberFormatException ignored) {}
        }
        if (where.isEmpty()) return;

        // Whichever place the HashMap yields first decides where the task is scheduled.
        Location first = where.values().iterator().next();
        Sched.at(first, () -> {
            Drawn d = podiums.computeIfAbsent(id, key -> new Drawn());
            if (!loaded(first)) return;

            ConfigurationSection st = style("podiums", c.getString("style", "default"));
            String kind = c.getString("ranking", "balance");
            List<Storage.Account> top = ranking(kind);
            String[] base = {"{ranking}", rankingName(kind), "{board}", id};

            // Statue engine: mannequin when available and not turned off, armor stand otherwise.
            String statue = st.getString("statue", "auto").toLowerCase(Locale.ROOT);
            // "armor-stand" forces stands; any other value uses mannequins when Need.MANNEQUIN
            // allows them.
            boolean mannequin = !statue.equals("armor-stand") && Need.MANNEQUIN.ok();
            boolean displays = Need.DISPLAY.ok();

            // Any change to the style or the podium's config rebuilds everything.
            String shape = st.getValues(true).hashCode() + "|" + c.getValues(true).hashCode();
            if (!shape.equals(d.shape)) { d.remove(); d.shape = shape; }

            // --- Title ---
            String title = c.getString("title.text", st.getString("title.text", ""));
            Location titleAt = place(c.getString("title.location", ""));
            // Without an explicit title location the title floats above place 1, by default 3.6
            // blocks.
            if (titleAt == null && where.containsKey(1))
                titleAt = where.get(1).clone().add(0, c.getDouble("title.height", st.getDouble("title.height", 3.6)), 0);
            String titleText = titleAt == null || title == null || title.trim().isEmpty() ? null
                    : visuals.text(title, null, base);
            // The title, when present, is always parts[0] and its current text is texts[0].
            Entity oldTitle = d.parts.isEmpty() ? null : d.parts.get(0);
            if (titleText == null) {
                if (oldTitle != null) { oldTitle.remove(); d.parts.clear(); }
            } else if (oldTitle != null && oldTitle.isValid()) {
                // An existing title is only touched when its text changed.
                if (d.texts.isEmpty() || !titleText.equals(d.texts.get(0))) {
                    if (displays) Holo.text(oldTitle, titleText); else name(oldTitle, titleText);
                    d.texts = new ArrayList<>(Collections.singletonList(titleText));
                }
            } else {
                // A missing or invalid title is respawned; parts is cleared first so the title
                // lands at index 0.
                d.parts.clear();
                float scale = (float) c.getDouble("title.scale", st.getDouble("title.scale", 1.8));
                d.parts.add(displays
                        ? Holo.spawn(titleAt, titleText, 0, true, false, "center", "vertical",
                                scale, 1, 1, 0, 0, 0, 1f, TAG)
                        : stand(titleAt, titleText));
                d.texts = new ArrayList<>(Collections.singletonList(titleText));
            }

            // --- Statues ---
            for (Map.Entry<Integer, Location> e : where.entrySet()) {
                int place = e.getKey();
                Location at = e.getValue();
                // Places in unloaded chunks are skipped and keep whatever they had.
                if (!loaded(at)) continue;
                // Place n reads ranking index n - 1; places beyond the ranking get a null account.
                Storage.Account acct = place - 1 < top.size() ? top.get(place - 1) : null;
                statue(d, st, place, at, acct, mannequin, displays, base);
            }
        });
    }

    private void statue(Drawn d, ConfigurationSection st, int place, Location at, Storage.Account acct,
                        boolean mannequin, boolean displays, String[] base) {
        // Vacant places are hidden unless empty-place is "steve".
        boolean hideEmpty = !"steve".equalsIgnoreCase(st.getString("empty-place", "hide"));
        // Placeholders: the rank's own color, the player, the amount.
        String rc = hex(color(st.getStringList("rank-colors"), st.getString("other-rank-color", "#A898C0"), place - 1));
        String[] pairs = concat(base, "{rank}", String.valueOf(place),
                "{rank_color}", rc, "{name}", acct == null ? "" : acct.name == null ? "?" : acct.name,
                "{amount}", acct == null ? "" : Num.commas(acct.tokens),
                "{currency}", currency(acct));
        // Vacant places use empty-label, occupied places label.lines.
        List<String> lines = acct == null ? st.getStringList("empty-label") : st.getStringList("label.lines");

        // The label's lines (one hologram, or one stand each for the fallback).
        List<String> shown = new ArrayList<>();
        for (String l : lines) shown.add(visuals.text(l, null, pairs));
        String label = String.join("\n", shown);
        // Identity of the occupant as uuid|name, empty when vacant; a statue's skin or head is
        // only changed when this differs from the stored value.
        String who = acct == null ? "" : acct.uuid + "|" + acct.name;

        // Keep, update or remove the statue for this place.
        Entity s = d.statues.get(place);
        boolean wantStatue = acct != null || !hideEmpty;
        if (!wantStatue) {
            if (s != null) { s.remove(); d.statues.remove(place); }
        } else if (s != null && s.isValid()) {
            if (!who.equals(d.who.get(place))) {
                if (mannequin) Statue.profile(s, acct == null ? null : acct.uuid,
                        acct == null ? null : acct.name, Need.paperMannequin());
                else if (s instanceof ArmorStand) ((ArmorStand) s).setHelmet(head(acct));
            }
        } else {
            // The hand item comes from hand-items by place; a blank or unknown material gives no
            // item.
            ItemStack hand = item(color(st.getStringList("hand-items"), "", place - 1));
            Entity made = mannequin
                    ? Statue.spawn(at, acct == null ? null : acct.uuid,
                            acct == null ? null : acct.name, hand, TAG, Need.paperMannequin())
                    : armorStatue(st, place, at, acct, hand);
            d.statues.put(place, made);
        }
        // Recorded even when the statue is removed, so a later spawn compares against the current
        // occupant.
        d.who.put(place, who);

        // --- Label hologram ---
        Entity l = d.labels.get(place);
        // A blank label removes any existing label and ends the update for this place.
        if (label.trim().isEmpty()) {
            if (l != null) { l.remove(); d.labels.remove(place); }
            List<Entity> old = d.lines.remove(place);
            if (old != null) for (Entity e : old) e.remove();
            return;
        }
        // Labels float label.height above the statue, 2.1 blocks by default.
        Location la = at.clone().add(0, st.getDouble("label.height", 2.1), 0);
        if (l != null && l.isValid()) {
            if (displays) Holo.text(l, label);
            else oldLabel(d, place, la, shown);
        } else {
            if (displays) {
                // Label background defaults to 70% opacity.
                int bg = argb(st.getString("label.background", "#220B3D"), st.getInt("label.background-opacity", 70));
                l = Holo.spawn(la, label, bg, st.getBoolean("label.shadow", true), false, "center", "vertical",
                        (float) st.getDouble("label.scale", 1.15), 1, 1, 0, 0, 0, 1f, TAG);
            } else l = oldLabel(d, place, la, shown);
            d.labels.put(place, l);
        }
    }

    /** Stand fallback: one invisible nameplate per label line, stacked top to bottom. */
    private Entity oldLabel(Drawn d, int place, Location la, List<String> shown) {
        // Existing line stands are reused only when their count matches and every one is still
        // valid; otherwise all are respawned.
        List<Entity> now = d.lines.get(place);
        boolean ok = now != null && now.size() == shown.size();
        if (ok) for (Entity e : now) ok &= e.isValid();
        if (!ok) {
            if (now != null) for (Entity e : now) e.remove();
            now = new ArrayList<>();
            for (int i = 0; i < shown.size(); i++)
                now.add(stand(la.clone().add(0, (shown.size() - 1 - i) * 0.27, 0), shown.get(i)));
            d.lines.put(place, now);
        } else for (int i = 0; i < shown.size(); i++) name(now.get(i), shown.get(i));
        // The first stand is returned as the place's representative in labels; the full set stays
        // in lines.
        return now.isEmpty() ? stand(la, " ") : now.get(0);
    }

    private static ItemStack item(String material) {
        if (material == null || material.trim().isEmpty()) return null;
        // matchMaterial resolves the trimmed name; an unknown name yields null, which callers
        // treat as no item.
        Material m = Material.matchMaterial(material.trim());
        return m == null ? null : new ItemStack(m);
    }

    private Entity armorStatue(ConfigurationSection st, int place, Location at, Storage.Account acct, ItemStack hand) {
        // Unlike the nameplate stands, the statue is a visible full-size stand with arms, facing
        // the place's yaw.
        ArmorStand s = at.getWorld().spawn(at, ArmorStand.class);
        s.setGravity(false);
        s.setBasePlate(false);
        s.setArms(true);
        // Guarded so a server API without these methods still gets a usable statue.
        try { s.setInvulnerable(true); s.setRotation(at.getYaw(), 0f); } catch (Throwable ignored) {}
        tag(s);
        s.setHelmet(head(acct));
        // Only the hidden marker as its name, so leftovers are recognised by clean().
        s.setCustomName(MARK);
        s.setCustomNameVisible(false);
        // Leather armour is added only when armor-colors has a value for this place; Tooltips.rgb
        // falls back to 0xFFC83D.
        String c = color(st.getStringList("armor-stand.armor-colors"), "", place - 1);
        if (c != null && !c.trim().isEmpty()) {
            int rgb = Tooltips.rgb(c, 0xFFC83D);
            s.setChestplate(leather("LEATHER_CHESTPLATE", rgb));
            s.setLeggings(leather("LEATHER_LEGGINGS", rgb));
            s.setBoots(leather("LEATHER_BOOTS", rgb));
        }
        if (hand != null) s.setItemInHand(hand);
        return s;
    }

    private static ItemStack leather(String material, int rgb) {
        ItemStack stack = new ItemStack(Material.valueOf(material));
        ItemMeta m = stack.getItemMeta();
        // The colour is applied only when the meta is leather armour meta; otherwise the plain
        // item is returned.
        if (m instanceof LeatherArmorMeta) {
            ((LeatherArmorMeta) m).setColor(Color.fromRGB(rgb));
            stack.setItemMeta(m);
        }
        return stack;
    }

    @SuppressWarnings("deprecation")
    private static ItemStack head(Storage.Account acct) {
        // Uses PLAYER_HEAD where it exists, otherwise SKULL_ITEM with damage 3, the player-skull
        // variant.
        Material m = Material.matchMaterial("PLAYER_HEAD");
        ItemStack stack = m != null ? new ItemStack(m) : new ItemStack(Material.valueOf("SKULL_ITEM"), 1, (short) 3);
        if (acct != null && stack.getItemMeta() instanceof SkullMeta) {
            SkullMeta sm = (SkullMeta) stack.getItemMeta();
            try {
                // Skin by player UUID first; if that call fails, the name-based owner setter is
                // used instead.
                sm.setOwningPlayer(Bukkit.getOfflinePlayer(acct.uuid));
            } catch (Throwable e) {
                sm.setOwner(acct.name);
            }
            stack.setItemMeta(sm);
        }
        return stack;
    }

    // ---- Shared -------------------------------------------------------------

    /** Per-board bookkeeping so updates reconcile in place. */
    private static final class Drawn {
        /**
         * For a board, parts is indexed like texts with the border last; for a podium, parts holds
         * at most the title.
         */
        final List<Entity> parts = new ArrayList<>(); // board: its displays/stands; podium: [title?]
        final Map<Integer, Entity> labels = new HashMap<>();   // podium label holograms
        final Map<Integer, Entity> statues = new HashMap<>();  // podium statues
        final Map<Integer, String> who = new HashMap<>();      // uuid|name currently shown
        final Map<Integer, List<Entity>> lines = new HashMap<>(); // armor-stand fallback labels
        String shape = "";
        List<String> texts = new ArrayList<>();

        boolean alive() {
            // Any null or invalid part means not alive; an entirely empty record also counts as
            // not alive, which triggers a fresh spawn.
            for (Entity e : parts) if (e == null || !e.isValid()) return false;
            return !parts.isEmpty() || !statues.isEmpty() || !labels.isEmpty();
        }

        /**
         * Removes every tracked entity and resets all state, including shape, so the next draw
         * respawns from scratch.
         */
        void remove() {
            for (Entity e : parts) if (e != null) e.remove();
            for (Entity e : labels.values()) e.remove();
            for (Entity e : statues.values()) e.remove();
            for (List<Entity> l : lines.values()) for (Entity e : l) e.remove();
            lines.clear();
            parts.clear();
            labels.clear();
            statues.clear();
            who.clear();
            texts.clear();
            shape = "";
        }
    }

    /** Remove this module's visual entities in a chunk that are no longer tracked. */
    void clean(Chunk chunk) {
        // An entity counts as this module's if it is an armor stand named with MARK or carries
        // TAG; those no Drawn tracks are removed.
        for (Entity e : chunk.getEntities()) {
            boolean mine = e instanceof ArmorStand && e.getCustomName() != null
                    && e.getCustomName().endsWith(MARK);
            try {
                // Guarded so a server API without scoreboard tags still checks the name marker.
                mine |= e.getScoreboardTags().contains(TAG);
            } catch (Throwable ignored) {}
            if (mine && !ours(e)) e.remove();
        }
    }

    /** Whether an entity is currently tracked by this module's live visuals. */
    private boolean ours(Entity e) {
        // Linear scan of every tracked record; boards track entities only in parts.
        for (Drawn d : boards.values()) if (d.parts.contains(e)) return true;
        for (Drawn d : podiums.values()) {
            if (d.parts.contains(e) || d.statues.containsValue(e) || d.labels.containsValue(e)) return true;
            for (List<Entity> l : d.lines.values()) if (l.contains(e)) return true;
        }
        return false;
    }

    /** The ids currently configured for a section. */
    public List<String> ids(String kind) {
        ConfigurationSection s = visuals.config().getConfigurationSection(kind + ".boards");
        // Returns a new list, so callers may modify it without touching the config.
        return s == null ? new ArrayList<>() : new ArrayList<>(s.getKeys(false));
    }

    /** Always null. */
    static UUID none() { return null; }
}
