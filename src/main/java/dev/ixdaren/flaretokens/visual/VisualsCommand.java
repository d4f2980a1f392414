/*
 * Handles the player and console subcommands that manage leaderboards, podiums, toasts and the
 * resource pack, with visuals.yml as the shared state. Each change builds the YAML lines for one
 * board and hands them to ConfigWriter. It then reloads the visuals config through v(), so the
 * next read sees the new block, and redraws that board. The leaderboard and podium handlers check
 * their arguments first and answer every rejected case with a language key. Only after that do
 * they write anything. The tool methods and the podium handler both end in writePodium, so a place
 * set by wand or by command is stored the same way.
 */
package dev.ixdaren.flaretokens.visual;

import dev.ixdaren.flaretokens.FlareTokens;
import dev.ixdaren.flaretokens.config.ConfigWriter;
import dev.ixdaren.flaretokens.feature.Showcase;
import dev.ixdaren.flaretokens.util.ItemSpec;
import dev.ixdaren.flaretokens.util.ItemTags;
import dev.ixdaren.flaretokens.util.Num;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Commands for the visuals: create, move and edit leaderboards and podiums,
 * send toasts, and write the resource pack. Boards are written into
 * visuals.yml block by block with ConfigWriter.
 */
public final class VisualsCommand {

    /** The ranking names the boards understand. */
    public static final List<String> RANKINGS =
            Arrays.asList("balance", "daily", "yesterday", "weekly", "last-week",
                    "monthly", "last-month", "yearly", "last-year", "alltime", "season");

    /**
     * Gives access to the language, the visuals and the token ranking that every handler works
     * through.
     */
    private final FlareTokens plugin;

    public VisualsCommand(FlareTokens plugin) { this.plugin = plugin; }

    /**
     * Fetched on every call rather than kept, so after reload() each handler sees the Visuals
     * state for the freshly loaded config.
     */
    private Visuals v() { return plugin.visuals(); }

    /**
     * The pairs alternate placeholder and value, for example "{id}", id, and are passed on
     * unchanged to the language send.
     */
    private void send(CommandSender s, String key, String... pairs) {
        plugin.lang().send(s, key, pairs);
    }

    /** Ids end up in config paths, so they are kept to letters, digits, dash and underscore, at most 32 long. */
    public static boolean validId(String id) {
        // The id becomes a YAML path segment, so dots and spaces are refused. "top_10" passes,
        // while "top.10" and a 33 character id fail, and a null id also fails.
        return id != null && id.matches("[A-Za-z0-9_-]{1,32}");
    }

    /* ---------- leaderboards ---------- */

    public void leaderboard(CommandSender s, String label, String[] args) {
        // With no subcommand the handler falls back to listing. args[0] is the command word
        // itself, so the action is args[1] and the id is args[2].
        String what = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "list";
        String id = args.length > 2 ? args[2] : null;
        // This section may be null when no board has ever been written, so every later use first
        // checks exists.
        ConfigurationSection boards = v().config().getConfigurationSection("leaderboards.boards");

        if (what.equals("list")) {
            List<String> ids = v().boards().ids("leaderboards");
            send(s, "visuals.board-list", "{kind}", plugin.lang().raw("gui.opt.leaderboards.name"),
                    "{list}", ids.isEmpty() ? "-" : String.join(", ", ids));
            // The list is still shown on servers below the version Need.DISPLAY wants, followed by
            // a warning naming that version.
            if (!Need.DISPLAY.ok())
                send(s, "visuals.board-old", "{version}", Need.DISPLAY.version());
            return;
        }
        // Every action other than list needs a valid id, so a missing args[2] lands here as a
        // usage message.
        if (!validId(id)) { send(s, "visuals.board-usage", "{label}", label); return; }
        boolean exists = boards != null && boards.isConfigurationSection(id);

        switch (what) {
            case "create": case "move": {
                // Create and move take the sender's position, so the console is refused before any
                // other check.
                if (!(s instanceof Player)) { send(s, "general.players-only"); return; }
                if (what.equals("create") && exists) { send(s, "visuals.board-exists", "{id}", id); return; }
                if (what.equals("move") && !exists) { send(s, "visuals.board-missing", "{id}", id); return; }
                Location at = ((Player) s).getLocation();
                // keep the current settings on a move, take the optional extras on a create
                if (what.equals("create") && args.length > 3
                        && !RANKINGS.contains(args[3].toLowerCase(Locale.ROOT))) {
                    send(s, "visuals.bad-ranking", "{input}", args[3], "{list}", String.join(", ", RANKINGS));
                    return;
                }
                if (what.equals("create") && args.length > 4 && !validSize(s, args[4])) return;
                // On a create the ranking comes from args[3], which was already checked against
                // RANKINGS just above. On a move the stored ranking is kept, falling back to
                // balance.
                String ranking = what.equals("create") && args.length > 3 ? args[3].toLowerCase(Locale.ROOT)
                        : (exists ? boards.getString(id + ".ranking", "balance") : "balance");
                // Num.parse only runs on args[4] after validSize has accepted it, so the cast to
                // int always sees a whole number from 1 to 100.
                int size = what.equals("create") && args.length > 4 ? (int) Num.parse(args[4])
                        : (exists ? boards.getInt(id + ".size", 10) : 10);
                // a create turns the feature on, a move keeps the board's own toggle
                if (what.equals("create")) switchOn(s, "leaderboards");
                // The board is anchored one block above the player's feet. On a move it keeps its
                // style and enabled flag, while a new board is always written as enabled.
                writeBoard(id, Boards.place(at.clone().add(0, 1, 0)), ranking, size,
                        exists ? boards.getString(id + ".style", "default") : "default",
                        !exists || boards.getBoolean(id + ".enabled", true));
                send(s, what.equals("create") ? "visuals.board-created" : "visuals.board-moved",
                        "{id}", id, "{ranking}", v().boards().rankingName(ranking));
                if (what.equals("create") && !Need.DISPLAY.ok())
                    send(s, "visuals.board-old", "{version}", Need.DISPLAY.version());
                return;
            }
            case "delete": case "remove": {
                if (!exists) { send(s, "visuals.board-missing", "{id}", id); return; }
                // A null line list is handed to ConfigWriter for the whole board path on delete.
                // Reloading right after lets Visuals drop the board at once.
                ConfigWriter.block(plugin, "visuals.yml", "leaderboards.boards." + id, null);
                reload();
                send(s, "visuals.board-deleted", "{id}", id);
                return;
            }
            case "columns": {
                // one to four columns, or auto
                if (!exists || args.length < 4) {
                    send(s, exists ? "visuals.board-usage" : "visuals.board-missing", "{id}", id, "{label}", label);
                    return;
                }
                String value = args[3].toLowerCase(Locale.ROOT);
                // Only "auto" or a single digit from 1 to 4 is accepted. For example "5", "0" and
                // "12" all get bad-columns.
                if (!value.matches("auto|[1-4]")) { send(s, "visuals.bad-columns", "{input}", args[3]); return; }
                // The number is stored as an Integer, so the YAML holds columns: 3 rather than a
                // quoted string.
                ConfigWriter.put(plugin, "visuals.yml", "leaderboards.boards." + id + ".columns",
                        value.equals("auto") ? "auto" : Integer.valueOf(value));
                reload();
                send(s, "visuals.board-changed", "{id}", id);
                return;
            }
            case "ranking": case "size": case "style": {
                if (!exists || args.length < 4) {
                    send(s, exists ? "visuals.board-usage" : "visuals.board-missing", "{id}", id, "{label}", label);
                    return;
                }
                String value = args[3].toLowerCase(Locale.ROOT);
                // All three settings are read first, and one of them is then replaced. This lets
                // writeBoard rewrite the full block without losing the other two.
                String ranking = boards.getString(id + ".ranking", "balance");
                int size = boards.getInt(id + ".size", 10);
                String style = boards.getString(id + ".style", "default");
                if (what.equals("ranking")) {
                    if (!RANKINGS.contains(value)) {
                        send(s, "visuals.bad-ranking", "{input}", args[3], "{list}", String.join(", ", RANKINGS));
                        return;
                    }
                    ranking = value;
                } else if (what.equals("size")) {
                    // validSize sends its own error message, so this branch only has to return.
                    if (!validSize(s, value)) return;
                    size = (int) Num.parse(value);
                } else {
                    ConfigurationSection styles = v().config().getConfigurationSection("leaderboards.styles");
                    // The style name is checked with its original case against the keys under
                    // leaderboards.styles. If that section is absent, the error lists only
                    // "default".
                    if (styles == null || !styles.isConfigurationSection(args[3])) {
                        send(s, "visuals.bad-style", "{input}", args[3], "{list}",
                                styles == null ? "default" : String.join(", ", styles.getKeys(false)));
                        return;
                    }
                    style = args[3];
                }
                // The stored location string is written back unchanged, so editing a setting never
                // moves the board.
                writeBoard(id, boards.getString(id + ".location", ""), ranking, size, style,
                        boards.getBoolean(id + ".enabled", true));
                send(s, "visuals.board-changed", "{id}", id);
                return;
            }
            default:
                send(s, "visuals.board-usage", "{label}", label);
        }
    }

    private boolean validSize(CommandSender s, String raw) {
        // At most four digits are parsed, so a huge input cannot overflow. Anything else becomes
        // -1. For example "250" parses but fails as over 100, and "12345" or "ten" become -1 and
        // fail.
        long n = raw.matches("\\d{1,4}") ? Long.parseLong(raw) : -1;
        if (n < 1 || n > 100) { send(s, "visuals.bad-size", "{input}", raw); return false; }
        return true;
    }

    /** One board block into visuals.yml, redrawn right away so the change shows on the spot. */
    public void writeBoard(String id, String location, String ranking, int size, String style, boolean enabled) {
        // The block is built as raw YAML lines, indented two spaces under the id key. ConfigWriter
        // places it at leaderboards.boards.id.
        List<String> b = new ArrayList<>();
        b.add(id + ":");
        b.add("  enabled: " + enabled);
        // The location string is wrapped in double quotes so it is written as a YAML string.
        b.add("  location: \"" + location + "\"");
        b.add("  ranking: " + ranking);
        b.add("  size: " + size);
        b.add("  style: " + style);
        // keep a chosen column count when the board is moved or changed
        b.add("  columns: " + v().config().getString("leaderboards.boards." + id + ".columns", "auto"));
        // The old columns value was read just above, before this write replaces the block, which
        // is what lets it carry over.
        ConfigWriter.block(plugin, "visuals.yml", "leaderboards.boards." + id, b);
        reload();
        // The config is reloaded before the ranking refresh and the redraw, so both work from the
        // block just written rather than the old one.
        plugin.tokens().refreshTop();
        v().boards().redraw(id);
    }

    /* ---------- podiums ---------- */

    public void podium(CommandSender s, String label, String[] args) {
        // Same argument layout as leaderboard: args[1] is the action and args[2] the podium id,
        // with list as the default.
        String what = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "list";
        String id = args.length > 2 ? args[2] : null;
        ConfigurationSection all = v().config().getConfigurationSection("podiums.boards");

        if (what.equals("list")) {
            List<String> ids = v().boards().ids("podiums");
            send(s, "visuals.board-list", "{kind}", plugin.lang().raw("gui.opt.podiums.name"),
                    "{list}", ids.isEmpty() ? "-" : String.join(", ", ids));
            if (!Need.MANNEQUIN.ok())
                send(s, "visuals.podium-old", "{version}", Need.MANNEQUIN.version());
            return;
        }
        if (!validId(id)) { send(s, "visuals.podium-usage", "{label}", label); return; }
        // Unlike the leaderboard handler, the podium's own section is kept in c, so later branches
        // read its keys relative to it.
        ConfigurationSection c = all == null ? null : all.getConfigurationSection(id);
        boolean exists = c != null;

        switch (what) {
            case "create": case "place": case "title": {
                if (!(s instanceof Player)) { send(s, "general.players-only"); return; }
                if (what.equals("create") && exists) { send(s, "visuals.board-exists", "{id}", id); return; }
                // Place and title edit a podium that already exists, so both need the id to be
                // present. Only create needs it absent.
                if (!what.equals("create") && !exists) { send(s, "visuals.board-missing", "{id}", id); return; }
                if (what.equals("create") && args.length > 3
                        && !RANKINGS.contains(args[3].toLowerCase(Locale.ROOT))) {
                    send(s, "visuals.bad-ranking", "{input}", args[3], "{list}", String.join(", ", RANKINGS));
                    return;
                }
                Location at = ((Player) s).getLocation();
                // A TreeMap keeps the places sorted by their string keys, so "10" sorts before "2"
                // when the places are written.
                Map<String, String> places = new TreeMap<>();
                // The ranking from args[3] is used only on a create. Because create requires a new
                // id, the exists branch below never overrides it.
                String ranking = what.equals("create") && args.length > 3
                        && RANKINGS.contains(args[3].toLowerCase(Locale.ROOT))
                        ? args[3].toLowerCase(Locale.ROOT) : "balance";
                String title = null;
                boolean enabled = true;
                // Place and title read the whole stored block into locals, so writePodium can
                // rewrite it with only one part changed.
                if (exists) { // a place or a title change keeps the rest of the block
                    ranking = c.getString("ranking", "balance");
                    enabled = c.getBoolean("enabled", true);
                    title = c.getString("title.location", null);
                    ConfigurationSection pl = c.getConfigurationSection("places");
                    if (pl != null) for (String k : pl.getKeys(false)) places.put(k, pl.getString(k));
                }
                if (what.equals("title")) {
                    // the title goes one block above the player, auto clears the stored location
                    title = args.length > 3 && args[3].equalsIgnoreCase("auto")
                            ? null : Boards.place(at.clone().add(0, 1, 0));
                } else {
                    // Create always sets place 1 where the player stands. Place reads the number
                    // from args[3], and anything that is not up to three digits becomes -1 and
                    // gets the usage message.
                    int n = what.equals("create") ? 1 // a fresh podium starts with the first place
                            : (args.length > 3 && args[3].matches("\\d{1,3}") ? Integer.parseInt(args[3]) : -1);
                    if (n < 1 || n > 100) { send(s, "visuals.podium-usage", "{label}", label); return; }
                    // centre of the block the player stands in
                    Location feet = at.getBlock().getLocation().add(0.5, 0, 0.5);
                    // For example a yaw of 100 gives 100 / 45 = 2.22, which rounds to 2, so the
                    // stored facing is 90.
                    feet.setYaw(Math.round(at.getYaw() / 45f) * 45f); // snap the facing to steps of 45 degrees
                    String spot = Boards.place(feet);
                    // This runs before the put, so a refused spot leaves both the map and the file
                    // untouched.
                    if (!freeSpot(s, places, n, feet)) return;
                    places.put(String.valueOf(n), spot);
                }
                if (what.equals("create")) switchOn(s, "podiums");
                writePodium(id, enabled, ranking, places, title);
                // On a title change, a null title can only come from the "auto" argument, so null
                // selects the auto message.
                boolean auto = what.equals("title") && title == null;
                send(s, what.equals("create") ? "visuals.podium-created"
                                : what.equals("title") ? (auto ? "visuals.podium-title-auto"
                                        : "visuals.podium-title")
                                        : "visuals.podium-placed",
                        "{id}", id, "{place}", args.length > 3 ? args[3] : "1", "{label}", label);
                if (what.equals("create") && !Need.MANNEQUIN.ok())
                    send(s, "visuals.podium-old", "{version}", Need.MANNEQUIN.version());
                return;
            }
            case "unplace": {
                // A missing or unparsable number gives -1 or less, and the check below turns that
                // into the usage reply.
                int n = args.length > 3 ? (int) Num.parse(args[3]) : -1;
                if (!exists || n < 1) {
                    send(s, exists ? "visuals.podium-usage" : "visuals.board-missing", "{id}", id, "{label}", label);
                    return;
                }
                Map<String, String> places = new TreeMap<>();
                ConfigurationSection pl = c.getConfigurationSection("places");
                // Places are stored under their number as a string key, so the check and the
                // filter below compare String.valueOf(n).
                if (pl == null || !pl.isSet(String.valueOf(n))) {
                    send(s, "visuals.no-place", "{id}", id, "{place}", String.valueOf(n));
                    return;
                }
                // The kept places are copied without the removed number, so the remaining numbers
                // are not shifted. For example removing 2 from 1, 2, 3 leaves 1 and 3.
                for (String k : pl.getKeys(false)) if (!k.equals(String.valueOf(n))) places.put(k, pl.getString(k));
                writePodium(id, c.getBoolean("enabled", true), c.getString("ranking", "balance"),
                        places, c.getString("title.location", null));
                send(s, "visuals.board-changed", "{id}", id);
                return;
            }
            case "tool":
                if (!(s instanceof Player)) { send(s, "general.players-only"); return; }
                tool((Player) s, id);
                return;
            case "ranking": // places stay, what it shows changes
                // One check covers the missing podium, a missing argument and an unknown ranking.
                // Only a missing podium gets its own message.
                if (!exists || args.length < 4 || !RANKINGS.contains(args[3].toLowerCase(Locale.ROOT))) {
                    send(s, exists ? "visuals.podium-usage" : "visuals.board-missing", "{id}", id, "{label}", label);
                    return;
                }
                Map<String, String> places = new TreeMap<>();
                ConfigurationSection pl = c.getConfigurationSection("places");
                if (pl != null) for (String k : pl.getKeys(false)) places.put(k, pl.getString(k));
                // Places, title location and the enabled flag are copied as they are, and only the
                // ranking is replaced in lowercase.
                writePodium(id, c.getBoolean("enabled", true), args[3].toLowerCase(Locale.ROOT),
                        places, c.getString("title.location", null));
                send(s, "visuals.board-changed", "{id}", id);
                return;
            case "delete": case "remove":
                if (!exists) { send(s, "visuals.board-missing", "{id}", id); return; }
                ConfigWriter.block(plugin, "visuals.yml", "podiums.boards." + id, null);
                reload();
                send(s, "visuals.board-deleted", "{id}", id);
                return;
            default:
                send(s, "visuals.podium-usage", "{label}", label);
        }
    }

    /** A block can hold only one place, so two mannequins are never on the same spot. */
    private boolean freeSpot(CommandSender s, Map<String, String> places, int n, Location feet) {
        // Places are compared by world and by block coordinates only. Two spots on the same block
        // with different facings therefore count as the same.
        for (Map.Entry<String, String> e : places.entrySet()) {
            Location o = Boards.place(e.getValue());
            // The entry with the same number is skipped, so a place can be moved onto the block it
            // already stands on. Stored locations that do not parse, or that lie in another world,
            // are skipped too.
            if (e.getKey().equals(String.valueOf(n)) || o == null || !o.getWorld().equals(feet.getWorld())) continue;
            if (o.getBlockX() == feet.getBlockX() && o.getBlockY() == feet.getBlockY() && o.getBlockZ() == feet.getBlockZ()) {
                send(s, "visuals.place-taken", "{place}", e.getKey());
                return false;
            }
        }
        return true;
    }

    /** Hands out a blaze rod tagged with this podium's id. */
    public void tool(Player p, String id) {
        // Showcase.deny decides whether this player may use the tool at all, and the tool is not
        // handed out when it refuses.
        if (Showcase.deny(p)) return;
        ItemStack wand = ItemSpec.simple("BLAZE_ROD",
                plugin.lang().raw("visuals.tool-name").replace("{id}", id),
                plugin.lang().lines("visuals.tool-lore"))
                .buildReal(x -> x.replace("{id}", id));
        ItemMeta m = wand.getItemMeta();
        // The podium id is stored on the item meta under the "podium-tool" tag. The meta is then
        // set back, because getItemMeta gives an object that has to be written back to the stack.
        ItemTags.set(m, "podium-tool", id); // marks it as a podium tool and says which board
        wand.setItemMeta(m);
        p.getInventory().addItem(wand);
        send(p, "visuals.tool-given", "{id}", id);
    }

    /** Places the next free number on top of the clicked block. */
    public void toolPlace(Player p, String id, Block clicked) {
        if (Showcase.deny(p)) return;
        ConfigurationSection c = v().config().getConfigurationSection("podiums.boards." + id);
        Map<String, String> places = new TreeMap<>();
        if (c != null && c.getConfigurationSection("places") != null)
            for (String k : c.getConfigurationSection("places").getKeys(false)) places.put(k, c.getString("places." + k));
        // Counts up from 1 to the first unused number. For example with places 1, 2 and 4 set, the
        // new place becomes 3.
        int n = 1;
        while (places.containsKey(String.valueOf(n))) n++;
        // The figure stands on top of the clicked block, one block up and centred on it.
        Location feet = clicked.getLocation().add(0.5, 1, 0.5);
        // Adding 180 turns the figure to face the player holding the wand. For example a player
        // yaw of -30 gives 150 / 45 = 3.33, which rounds to 3, so the facing is 135.
        feet.setYaw(Math.round((p.getLocation().getYaw() + 180f) / 45f) * 45f);
        if (!freeSpot(p, places, n, feet)) return;
        places.put(String.valueOf(n), Boards.place(feet));
        // A podium that has no block yet is created by its first click. The feature switch is
        // turned on only in that case.
        if (c == null) switchOn(p, "podiums");
        // With no existing block, the podium is written as enabled with the balance ranking and no
        // title.
        writePodium(id, c == null || c.getBoolean("enabled", true),
                c == null ? "balance" : c.getString("ranking", "balance"), places,
                c == null ? null : c.getString("title.location", null));
        send(p, "visuals.podium-placed", "{id}", id, "{place}", String.valueOf(n));
    }

    /** One podium block, title and style kept from the old block so a re-place, a re-build or clearing a place loses nothing. */
    public void writePodium(String id, boolean enabled, String ranking, Map<String, String> places, String titleLocation) {
        // Style and any title keys other than location are read from the old block before it is
        // replaced, so they survive a rewrite.
        List<String> b = new ArrayList<>();
        b.add(id + ":");
        b.add("  enabled: " + enabled);
        b.add("  ranking: " + ranking);
        ConfigurationSection old = v().config().getConfigurationSection("podiums.boards." + id);
        b.add("  style: " + (old == null ? "default" : old.getString("style", "default")));
        ConfigurationSection oldTitle = old == null ? null : old.getConfigurationSection("title");
        // A title section is written if a location is given or an old title existed. When the old
        // title held only a location and the new one is null, the section is written empty.
        if (titleLocation != null || oldTitle != null) {
            b.add("  title:");
            if (titleLocation != null) b.add("    location: \"" + titleLocation + "\"");
            if (oldTitle != null) {
                for (String k : oldTitle.getKeys(false)) {
                    if (k.equals("location")) continue; // written above, or cleared
                    // String values are quoted again with inner double quotes escaped. Numbers and
                    // booleans go through String.valueOf, so they stay unquoted.
                    Object val = oldTitle.get(k);
                    b.add("    " + k + ": " + (val instanceof String
                            ? "\"" + ((String) val).replace("\"", "\\\"") + "\"" : String.valueOf(val)));
                }
            }
        }
        b.add("  places:");
        // Both the place number and the location are quoted, so YAML reads the number key as a
        // string.
        for (Map.Entry<String, String> e : places.entrySet()) b.add("    \"" + e.getKey() + "\": \"" + e.getValue() + "\"");
        // As with boards, the podium is reloaded and the ranking refreshed before the podium is
        // redrawn.
        ConfigWriter.block(plugin, "visuals.yml", "podiums.boards." + id, b);
        reload();
        plugin.tokens().refreshTop();
        v().boards().redraw(id);
    }

    /* ---------- toasts ---------- */

    public void toast(CommandSender s, String label, String[] args) {
        // args: <player> [ICON] <text...>
        if (args.length < 3) { send(s, "visuals.toast-usage", "{label}", label); return; }
        // Only an exact name match counts. An offline or misspelled name gets the offline message.
        Player p = Bukkit.getPlayerExact(args[1]);
        if (p == null) { send(s, "general.player-offline", "{target}", args[1]); return; }
        if (!v().toasts().on()) { send(s, "visuals.toast-off"); return; }
        // Everything after the player name is joined with single spaces into the toast text.
        String text = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        String icon = v().config().getString("toasts.milestones.icon", "GOLD_INGOT");
        // an optional leading [MATERIAL] picks the icon
        if (text.startsWith("[") && text.indexOf(']') > 1) {
            // A closing bracket after at least one character is needed. For example "[DIAMOND]
            // Well done" gives the icon DIAMOND and the text "Well done", while "[]x" is left as
            // plain text.
            icon = text.substring(1, text.indexOf(']'));
            text = text.substring(text.indexOf(']') + 1).trim();
            // Material.matchMaterial checks the name the player typed, and an unknown material
            // stops the toast before anything is shown.
            if (Material.matchMaterial(icon) == null) {
                send(s, "visuals.bad-item", "{input}", icon);
                return;
            }
        }
        // The frame comes from toasts.milestones.frame, defaulting to goal, and is the same for
        // every command-sent toast.
        v().toasts().show(p, icon, text, v().config().getString("toasts.milestones.frame", "goal"));
        send(s, "visuals.toast-sent", "{player}", p.getName());
    }

    /* ---------- pack ---------- */

    public void pack(CommandSender s) {
        // The console may always write the pack. Players go through the same Showcase check as the
        // podium tool.
        if (s instanceof Player && Showcase.deny((Player) s)) return;
        File zip = v().writePack();
        // "?" remains as the shown hash if reading the zip or hashing it throws, because the catch
        // does nothing.
        String sha1 = "?";
        try {
            byte[] h = MessageDigest.getInstance("SHA-1")
                    .digest(Files.readAllBytes(zip.toPath()));
            StringBuilder b = new StringBuilder();
            // Each byte is written as two lowercase hex digits, so the 20 byte SHA-1 becomes a 40
            // character string.
            for (byte x : h) b.append(String.format("%02x", x));
            sha1 = b.toString();
        } catch (Exception ignored) {}
        // paths relative to the server root
        send(s, "visuals.pack-written", "{sha1}", sha1,
                "{zip}", "plugins/" + plugin.getDataFolder().getName() + "/" + zip.getName(),
                "{folder}", "plugins/" + plugin.getDataFolder().getName() + "/resourcepack/");
    }

    /** Turns the feature on in visuals.yml if it is still off, and says so. */
    private void switchOn(CommandSender s, String kind) {
        // Reading the flag first means the turned-on message is sent only on a real change from
        // off to on.
        if (v().config().getBoolean(kind + ".enabled", false)) return;
        ConfigWriter.put(plugin, "visuals.yml", kind + ".enabled", true);
        send(s, "visuals.turned-on", "{kind}", plugin.lang().raw("gui.opt." + kind + ".name"));
    }

    /**
     * Every write in this class is followed by this call, so Visuals never keeps serving an old
     * copy of visuals.yml.
     */
    private void reload() { v().load(); }
}
