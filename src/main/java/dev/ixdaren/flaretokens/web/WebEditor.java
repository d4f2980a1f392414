/*
 * Round-trips the plugin's menu and shop YAML files through a remote editor session, driven by the
 * "/tokens web" subcommands. Opening gathers the files and some metadata into a bundle, hands it
 * to TMDWeb and records a hash of every file sent. Applying fetches the edited set by code, checks
 * each file, flags files changed on disk since the open and moves clashing skin glyphs, then parks
 * the result as a Pending draft. Confirming backs up and writes the draft and any pack pictures;
 * undoing restores the last backup. Disk and network work runs through Sched.async, while menu
 * reloads and pack rebuilds run through Sched.global.
 */
package dev.ixdaren.flaretokens.web;

import dev.ixdaren.flaretokens.FlareTokens;
import dev.ixdaren.flaretokens.config.ConfigWriter;
import dev.ixdaren.flaretokens.data.AdminLog;
import dev.ixdaren.flaretokens.menu.MenuDef;
import dev.ixdaren.flaretokens.menu.SkinGate;
import dev.ixdaren.flaretokens.util.Sched;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * The browser-based menu editor. With it on, an admin types "/tokens web", the plugin asks the editor
 * service for a link and prints it; the admin opens it, edits the menus, and gets a short code.
 * "/tokens web apply &lt;code&gt;" then fetches the new files, checks them, shows what changed, and only
 * writes them after a second confirmation, keeping a dated backup of every file it replaces.
 * "/tokens web undo" puts the last backup back.
 */
public final class WebEditor {

    /** What the plugin accepts: menu files as deep as "menus/shopname.yml" or "shops/x/page.yml". */
    private static final Pattern PATH = Pattern.compile("^(menus|shops)(/[a-z0-9_-]{1,40}){1,2}\\.yml$");
    /**
     * Size cap of 256 KiB. When reading from disk it is compared with the file length in bytes;
     * for uploaded text, check compares it with the character count.
     */
    private static final int MAX_FILE = 256 * 1024;
    /**
     * One limit for menus and shops together, because collect fills a single shared map for both
     * folders.
     */
    private static final int MAX_FILES = 100;
    /**
     * Milliseconds between two opens by the same owner.
     */
    private static final long COOLDOWN = 30_000;
    /**
     * How many "menus-web-" backup folders trim leaves in place.
     */
    private static final int KEEP_BACKUPS = 10;

    private final FlareTokens plugin;
    /**
     * Client for the editor service; open, changes, session and close all key its sessions by
     * owner name.
     */
    private final TMDWeb web;
    /** Drafts waiting for the admin's second confirmation, keyed by the admin's name. */
    private final Map<String, Pending> pending = new ConcurrentHashMap<>();
    /** The last backup folder per admin, for "undo". */
    private final Map<String, File> lastBackup = new ConcurrentHashMap<>();
    /** When each admin last opened a session, for the cooldown. */
    private final Map<String, Long> lastOpen = new ConcurrentHashMap<>();
    /** The menu files this admin's session opened, so a later upload can spot menus changed meanwhile. */
    private final Map<String, Map<String, String>> based = new ConcurrentHashMap<>();

    /**
     * Only stores references; nothing is contacted until the first open.
     */
    public WebEditor(FlareTokens plugin) {
        this.plugin = plugin;
        this.web = new TMDWeb("flaretokens", "menucraft", plugin.getDescription().getVersion());
    }

    /** Names for tab completion. */
    public static List<String> words() {
        // These same words are treated as reserved in handle, so a menu file carrying one of these
        // names cannot be opened by name.
        return Arrays.asList("apply", "try", "confirm", "cancel", "undo", "close");
    }

    /** Closes all editor sessions. */
    public void shutdown() {
        web.closeAll();
    }

    private static String owner(CommandSender s) {
        // Every non-player sender shares the single key "console", so all console senders share
        // one draft, cooldown, baseline and backup.
        return s instanceof Player ? s.getName() : "console";
    }

    private void say(CommandSender to, String key, String... pairs) {
        // Language keys are looked up under the "web." prefix; pairs alternate placeholder and
        // value, e.g. "{label}", label.
        plugin.lang().send(to, "web." + key, pairs);
    }

    /** A file name or id is printed back in chat text; strip anything chat would reinterpret. */
    private static String clean(String s) {
        // Removes only single quotes and angle brackets; null becomes an empty string, so callers
        // can pass getMessage() results directly.
        return s == null ? "" : s.replace("'", "").replace("<", "").replace(">", "");
    }

    public void handle(CommandSender sender, String label, String[] args) {
        // Either the web permission or the general admin permission is enough.
        if (!(sender.hasPermission("flaretokens.admin.web") || sender.hasPermission("flaretokens.admin"))) {
            plugin.lang().send(sender, "general.no-permission");
            return;
        }
        // A config without the key counts as enabled.
        if (!plugin.getConfig().getBoolean("web-editor.enabled", true)) {
            say(sender, "disabled");
            return;
        }
        String who = owner(sender);
        // The subcommand is the second argument, lowercased with Locale.ROOT so the server locale
        // cannot change how letters map; with no second argument it is empty.
        String sub = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "";
        // "/tokens web <menu>" opens the editor at that menu
        if (!sub.isEmpty() && Arrays.asList("apply", "confirm", "cancel", "undo", "close", "try")
                .contains(sub) == false && menuFile(sub) != null) {
            // Reached only when the word is not a reserved subcommand and menuFile finds a
            // matching file, so "/tokens web shop" opens the editor at menus/shop.yml.
            open(sender, who, label, sub);
            return;
        }
        switch (sub) {
            // A bare "/tokens web" opens the editor with no starting menu.
            case "" -> {
                open(sender, who, label);
                return;
            }
            case "apply" -> {
                if (args.length < 3) { say(sender, "usage-apply", "{label}", label); return; }
                // The code is the third argument; force is set only when a fourth argument equals
                // "force" ignoring case, e.g. "/tokens web apply AB12 force".
                apply(sender, who, label, args[2], args.length > 3 && args[3].equalsIgnoreCase("force"));
                return;
            }
            case "try" -> {
                tryOut(sender, who);
                return;
            }
            case "confirm" -> { confirm(sender, who); return; }
            case "cancel" -> {
                // Any running preview is ended before the draft is dropped, so the player is not
                // left looking at an unconfirmed menu.
                if (sender instanceof Player pl) SkinGate.endPreview(pl);
                if (pending.remove(who) == null) say(sender, "nothing-pending");
                else say(sender, "cancelled");
                return;
            }
            case "undo" -> { undo(sender, who); return; }
            case "close" -> {
                // Closing abandons the session, so the baseline for spotting concurrent edits goes too.
                Sched.async(() -> {
                    // Runs off the main thread because closing contacts the service; the reply is
                    // also sent from that thread.
                    boolean had = web.close(who);
                    based.remove(who);
                    log(who, "close", "", "");
                    say(sender, had ? "closed" : "nothing-close");
                });
                return;
            }
            default -> {
                // Any other word that is not a known menu lands here.
                say(sender, "usage", "{label}", label);
                return;
            }
        }
    }

    /** The file with this name under menus/ or shops/, relative to the plugin folder, or null if there is none. */
    private String menuFile(String id) {
        // The id uses the same character set as a PATH segment, so a returned path always passes
        // PATH; when both folders hold the name, menus/ wins.
        if (!id.matches("[a-z0-9_-]{1,40}")) return null;
        File root = plugin.getDataFolder();
        if (new File(root, "menus/" + id + ".yml").isFile()) return "menus/" + id + ".yml";
        if (new File(root, "shops/" + id + ".yml").isFile()) return "shops/" + id + ".yml";
        return null;
    }

    private void open(CommandSender sender, String who, String label) {
        open(sender, who, label, null);
    }

    private void open(CommandSender sender, String who, String label, String menu) {
        // Example: the last open was 12.5 s ago, so 17 500 ms remain; (17 500 + 999) / 1000 = 18,
        // which means the wait is rounded up to whole seconds.
        long now = System.currentTimeMillis();
        Long last = lastOpen.get(who);
        if (last != null && now - last < COOLDOWN) {
            say(sender, "cooldown", "{time}", String.valueOf((COOLDOWN - (now - last) + 999) / 1000));
            return;
        }
        // The timestamp is stored before the async request, so an open that later fails still
        // starts the cooldown.
        lastOpen.put(who, now);
        // The link lifetime is clamped to 5..1440 minutes, with 120 as the default; a configured
        // 2000 becomes 1440 and 1 becomes 5.
        int minutes = Math.max(5, Math.min(1440, plugin.getConfig().getInt("web-editor.link-minutes", 120)));
        say(sender, "opening");
        Sched.async(() -> {
            try {
                Map<String, Object> bundle = bundle();
                // The "meta" map comes from bundle, where it is a LinkedHashMap, so the cast and
                // put succeed; "open" names the menu the editor starts on.
                if (menu != null && bundle.get("meta") instanceof Map<?, ?> m)
                    ((Map<String, Object>) m).put("open", menu);
                // The bundle is built and sent inside this async task, so file reads and the
                // network call stay off the main thread.
                TMDWeb.Session s = web.open(who, bundle, minutes);
                // Remember what was on disk, to spot files changed elsewhere before the upload comes back.
                Map<String, String> seen = new HashMap<>();
                // The baseline is a hash of each path's text exactly as sent; apply compares
                // today's disk text against it to spot edits made elsewhere.
                for (Map.Entry<?, ?> e : ((Map<?, ?>) bundle.get("menus")).entrySet())
                    seen.put(String.valueOf(e.getKey()), hash(String.valueOf(e.getValue())));
                based.put(who, seen);
                log(who, "open", s.id, ((Map<?, ?>) bundle.get("menus")).size() + " files");
                // Whole hours print as hours, e.g. 120 gives "2 h", while 90 gives "90 min".
                String time = minutes % 60 == 0 ? (minutes / 60) + " h" : minutes + " min";
                // Players and the console get different message keys for the same link and
                // lifetime.
                if (sender instanceof Player) say(sender, "link", "{link}", s.link, "{time}", time);
                else say(sender, "link-console", "{link}", s.link, "{time}", time);
            } catch (TMDWeb.WebException e) {
                fail(sender, e);
            } catch (Throwable t) {
                // Any other failure is reported with its message passed through clean.
                say(sender, "failed", "{error}", clean(String.valueOf(t.getMessage())));
            }
        });
    }

    private void fail(CommandSender sender, TMDWeb.WebException e) {
        // Only these statuses get their own message; every other status falls through to the
        // generic network error.
        switch (e.status) {
            case 400, 503 -> say(sender, "error-refused");
            case 413 -> say(sender, "error-large");
            case 429 -> say(sender, "error-busy");
            default -> say(sender, "error-network");
        }
    }

    /**
     * Gather everything the editor needs to know about: all menu and shop files, each menu's element
     * ids, the plugin's actions, and the placeholders it understands.
     */
    private Map<String, Object> bundle() throws IOException {
        // The result is built from ordered maps, so the editor receives files in the name order
        // collect produced.
        File root = plugin.getDataFolder();
        Map<String, String> menus = new LinkedHashMap<>();
        // Menus are read before shops, so when MAX_FILES is reached, shop files are the ones cut
        // off first.
        collect(root, "menus", menus);
        collect(root, "shops", menus);
        // Each menu's element ids, per menu file.
        Map<String, Object> buttons = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : menus.entrySet()) {
            // Element lists are built only for files under menus/; shop files are sent as text
            // without one.
            if (!e.getKey().startsWith("menus/")) continue;
            YamlConfiguration y = new YamlConfiguration();
            // A menu that does not parse is still sent as text but gets no element list.
            try { y.loadFromString(e.getValue()); } catch (Exception ex) { continue; }
            ConfigurationSection el = y.getConfigurationSection("elements");
            if (el == null) continue;
            List<Object> list = new ArrayList<>();
            for (String id : el.getKeys(false)) {
                // Element ids outside this character set are left out of the list but stay in the
                // file text.
                if (!id.matches("[A-Za-z0-9_-]{1,40}")) continue;
                Map<String, Object> b = new LinkedHashMap<>();
                b.put("id", id);
                // Hyphens become spaces in the display name, e.g. "next-page" becomes "next page".
                b.put("name", id.replace('-', ' '));
                b.put("placeholders", Arrays.asList("{player}", "{tokens}", "{tokens_formatted}", "{tokens_commas}"));
                b.put("required", true);
                b.put("list", false);
                list.add(b);
            }
            buttons.put(e.getKey(), list);
        }
        // The plugin's name, command and colours for the editor page.
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("name", "FlareTokens");
        meta.put("command", "/tokens");
        meta.put("color", "#8E2DE2");
        meta.put("color2", "#C471F5");
        // The server version, sent only when it looks like a plain version number.
        String server = String.valueOf(Bukkit.getBukkitVersion()).split("-")[0];
        if (server.matches("[0-9.]{1,12}")) meta.put("server", server);
        // Language code from the config, "en" when unset.
        String namesLang = String.valueOf(plugin.getConfig().getString("language", "en"));
        // What the plugin's menu actions understand, for the menu links form.
        List<Object> actions = new ArrayList<>();
        // The arg string names the action's arguments separated by spaces; an empty string means
        // the action takes none.
        actions.add(action("booster", "multiplier time", "A token booster for the player"));
        actions.add(action("next-page", "", "Next page of the menu"));
        actions.add(action("previous-page", "", "Previous page of the menu"));
        actions.add(action("page", "number", "Go to a page"));

        // The "menus" entry maps relative path to file text; it is the part open hashes and the
        // part apply later expects back.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("version", plugin.getDescription().getVersion());
        out.put("lang", namesLang);
        out.put("meta", meta);
        out.put("menus", menus);
        out.put("buttons", buttons);
        out.put("actions", actions);
        out.put("placeholders", Arrays.asList("{player}", "{tokens}", "{tokens_formatted}", "{tokens_commas}",
                "{daily_streak}", "{daily_status}", "{price}", "{limit}", "{stock}"));
        return out;
    }

    /**
     * Builds one action entry; the insertion order id, arg, help is kept in the output.
     */
    private static Map<String, Object> action(String id, String arg, String help) {
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("id", id);
        a.put("arg", arg);
        a.put("help", help);
        return a;
    }

    /** Read the menu files from a folder, in name order. */
    private void collect(File root, String folder, Map<String, String> out) throws IOException {
        File dir = new File(root, folder);
        // listFiles returns null for a missing or unreadable folder, which simply contributes no
        // files.
        File[] files = dir.listFiles();
        if (files == null) return;
        // Sorting fixes the name order, which also decides which files survive the MAX_FILES
        // cut-off.
        Arrays.sort(files);
        for (File f : files) {
            // The limit is checked before every entry, so a recursive call stops too once the
            // shared map is full.
            if (out.size() >= MAX_FILES) return;
            String rel = folder + "/" + f.getName();
            if (f.isDirectory()) {
                // One level of sub-folders is read; go no deeper.
                if (folder.chars().filter(c -> c == '/').count() >= 1) continue;
                collect(root, rel, out);
                continue;
            }
            // Names that fail PATH, such as uppercase letters or other extensions, and files over
            // MAX_FILE are skipped silently, so the editor only ever sees files that apply would
            // accept by name.
            if (!PATH.matcher(rel).matches() || f.length() > MAX_FILE) continue;
            // Read as UTF-8 to match how write later stores them.
            out.put(rel, new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        }
    }

    /** SHA-1 is fine here: this is change-detection between our own files, not a security check. */
    private static String hash(String text) {
        // The digest is taken over the UTF-8 bytes of the text, the same encoding used to read and
        // write the files.
        try {
            byte[] d = MessageDigest.getInstance("SHA-1")
                    .digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder b = new StringBuilder();
            // Twenty digest bytes become 40 lowercase hex characters.
            for (byte x : d) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            // If SHA-1 is unavailable, the decimal String.hashCode stands in; results are only
            // ever compared with other results of this method.
            return String.valueOf(text.hashCode());
        }
    }

    /** The skin glyph a menu uses (skin.glyph), or null. */
    private static Character glyphOf(String text) {
        try {
            YamlConfiguration y = new YamlConfiguration();
            y.loadFromString(text);
            String g = y.getString("skin.glyph", "");
            return g.length() == 1 && g.charAt(0) >= '\uE000' && g.charAt(0) <= '\uF6FF'
                    ? g.charAt(0) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** First glyph of the 200 reserved for menu skins. */
    private static final char GLYPH_FIRST = '\uE900';
    private static final int GLYPH_COUNT = 200;
    /** The skin.glyph line of a menu, to rewrite it without touching anything else. */
    private static final Pattern GLYPH_LINE = Pattern.compile("(?m)^(\\s*glyph:\\s*).*$");

    /** A menu text wears a glyph when a line after the first is an indented "glyph:" with a value
     *  on that line that is not an empty quoted one; (?s) lets .* span lines. */
    public static boolean drawn(String text) {
        return text != null && text.matches("(?s).*\\n[ \\t]*glyph:[ \\t]*(?!\"\"|'')\\S.*");
    }

    /**
     * Two menus holding one glyph would show the same skin. A saved menu whose glyph is already taken,
     * by a file on disk or by an earlier file of the same set, moves to the first free glyph of the
     * reserved range; the names of the moved files come back for the message.
     */
    private List<String> fixGlyphs(File root, Map<String, String> files) {
        // Maps each glyph in use to the first path found holding it, starting with files on disk
        // that the draft does not replace.
        Map<Character, String> taken = new HashMap<>();
        for (String folder : new String[]{"menus", "shops"}) {
            Map<String, String> disk = new LinkedHashMap<>();
            try { collect(root, folder, disk); } catch (IOException ignored) { }
            for (Map.Entry<String, String> e : disk.entrySet()) {
                if (files.containsKey(e.getKey())) continue; // the incoming set replaces this file
                Character g = glyphOf(e.getValue());
                // putIfAbsent keeps the first disk file in name order as the owner of a glyph.
                if (g != null) taken.putIfAbsent(g, e.getKey());
            }
        }
        List<String> moved = new ArrayList<>();
        // Draft files are visited in download order; the first one holding a glyph keeps it and
        // later holders are moved, and this order also fills taken.
        for (Map.Entry<String, String> ex : files.entrySet()) {
            Character g = glyphOf(ex.getValue());
            if (g == null) continue;
            if (!taken.containsKey(g)) { taken.put(g, ex.getKey()); continue; }
            char free = 0;
            for (int i = 0; i < GLYPH_COUNT && free == 0; i++)
                if (!taken.containsKey((char) (GLYPH_FIRST + i))) free = (char) (GLYPH_FIRST + i);
            // When the whole reserved range is taken, the file keeps its clashing glyph and is not
            // listed as moved.
            if (free == 0) continue;
            String text = GLYPH_LINE.matcher(ex.getValue()).replaceFirst(
                    "$1\"\\\\u" + String.format("%04X", (int) free) + "\"");
            // Re-parsing confirms that skin.glyph now reads as the free glyph; if the first
            // "glyph:" line belonged to something else, the edit is discarded.
            if (free != (glyphOf(text) == null ? 0 : glyphOf(text))) continue; // the line could not be rewritten
            // setValue changes the caller's map in place, so the rewritten text is what the
            // Pending draft will write.
            ex.setValue(text);
            taken.put(free, ex.getKey());
            moved.add(ex.getKey());
        }
        return moved;
    }

    private void apply(CommandSender sender, String who, String label, String code, boolean force) {
        // Applying needs the session this owner opened earlier; without one the admin is told to
        // open a new one.
        if (web.session(who) == null) { say(sender, "no-session", "{label}", label); return; }
        say(sender, "fetching");
        Sched.async(() -> {
            Map<String, Object> changes;
            try {
                // The downloaded set is read from the service inside the async task.
                changes = web.changes(who, code);
            } catch (TMDWeb.WebException e) {
                // A 404 means the code was not recognised, and -1 is reported as a lost session;
                // every other status goes through fail.
                if (e.status == 404) say(sender, "bad-code");
                else if (e.status == -1) say(sender, "no-session", "{label}", label);
                else fail(sender, e);
                return;
            } catch (Throwable t) {
                say(sender, "failed", "{error}", clean(String.valueOf(t.getMessage())));
                return;
            }
            Object m = changes.get("menus");
            // Packaged pictures come with the same code; they are checked here and kept with the
            // draft, and only written if the admin confirms.
            int tooBig[] = new int[1];
            // Pictures are decoded before the menus are looked at; tooBig is a one-slot counter
            // that pictures fills in.
            Map<String, byte[]> pictures = pictures(changes.get("pack"), tooBig);
            // A download without a menus map is still usable when it carries pictures; an empty
            // map stands in for the menus.
            if (!(m instanceof Map<?, ?>)) {
                if (pictures.isEmpty()) { say(sender, "nothing-good"); return; }
                m = new LinkedHashMap<String, Object>();
            }
            if (((Map<?, ?>) m).isEmpty() && pictures.isEmpty()) { say(sender, "nothing-good"); return; }

            Pending p = new Pending();
            p.pack.putAll(pictures);
            List<String[]> lines = new ArrayList<>();
            File root = plugin.getDataFolder();
            // The baseline recorded by open; it is empty when this owner has no recorded open.
            Map<String, String> was = based.getOrDefault(who, Collections.emptyMap());
            int conflicts = 0;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) m).entrySet()) {
                String path = String.valueOf(e.getKey());
                // A value that is not a string becomes null, which check reports as
                // "@web-not-text".
                String text = e.getValue() instanceof String ? (String) e.getValue() : null;
                // A file that fails the checks is reported, not silently dropped.
                String problem = check(root, path, text);
                if (problem != null) { lines.add(new String[]{"change-bad", path, problem}); continue; }
                File f = new File(root, path);
                String old = null;
                try { old = f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null; }
                catch (IOException ignored) { }
                // Compared after a YAML round trip, so an upload differing only in comments or
                // layout is not counted as a change.
                if (old != null && same(old, text)) continue; // no real change
                // If the file changed on disk since the session opened, replacing it would undo that
                // edit; only "force" overrides this.
                String then = was.get(path);
                String now = old == null ? null : hash(old);
                // A path in the baseline conflicts when its disk hash differs, including when the
                // file was deleted. A path missing from the baseline conflicts only when it now
                // exists on disk and the baseline is not empty. A brand-new file absent on both
                // sides never conflicts.
                if (then == null ? now != null && !was.isEmpty() : !then.equals(now)) {
                    if (!force) {
                        lines.add(new String[]{"change-conflict", path, ""});
                        conflicts++;
                        continue;
                    }
                }
                // Only files that passed check, really differ and did not conflict (or were
                // forced) enter the draft.
                p.files.put(path, text);
                lines.add(new String[]{old == null ? "change-new" : "change-changed", path, ""});
            }
            // Two menus must not wear the same glyph: duplicates in the draft are moved to free ones.
            for (String path : fixGlyphs(root, p.files))
                lines.add(new String[]{"change-glyph", path, ""});
            // All accepted pictures form one line, carrying their count.
            if (!p.pack.isEmpty()) lines.add(new String[]{"change-pictures", String.valueOf(p.pack.size()), ""});
            if (tooBig[0] > 0) lines.add(new String[]{"change-pictures-too-big", String.valueOf(tooBig[0]), ""});
            // Every file was identical and no pictures came: nothing to report.
            if (lines.isEmpty()) { say(sender, "changes-same"); return; }
            // Moved glyphs and skipped pictures do not count as changes.
            int fileLines = 0;
            for (String[] l : lines) if (!"change-glyph".equals(l[0])
                    && !"change-pictures-too-big".equals(l[0])) fileLines++;
            say(sender, "changes-header", "{count}", String.valueOf(fileLines));
            for (String[] l : lines)
                say(sender, l[0], "{file}", clean(l[1]), "{reason}", clean(plugin.lang().reason(l[2])));
            if (conflicts > 0)
                say(sender, "conflicts", "{count}", String.valueOf(conflicts), "{label}", label, "{code}", clean(code));
            // Nothing is written before the admin confirms; with nothing valid left there is nothing to confirm.
            if (p.files.isEmpty() && p.pack.isEmpty()) { say(sender, "nothing-good"); return; }
            // Replaces any earlier draft of this owner; the ten-minute confirm window starts when
            // this Pending was created.
            pending.put(who, p);
            log(who, "apply-check", web.session(who) == null ? "" : web.session(who).id,
                    String.join(",", p.files.keySet()));
            // Pictures count as a single item, e.g. 3 files plus any pictures give 4.
            say(sender, "confirm", "{count}", String.valueOf(p.files.size() + (p.pack.isEmpty() ? 0 : 1)),
                    "{label}", "tokens");
            // A player can try the draft out before confirming it.
            if (sender instanceof Player && previewable(p) != null)
                say(sender, "try-hint", "{label}", "tokens");
        });
    }

    /** Are two menu texts the same once saved again? Comments and formatting do not count. */
    private static boolean same(String a, String b) {
        // Both texts are parsed and dumped again, so "a: 1 # note" and "a:   1" compare equal; if
        // either fails to parse, the raw texts are compared exactly.
        try {
            YamlConfiguration x = new YamlConfiguration(), y = new YamlConfiguration();
            x.loadFromString(a); y.loadFromString(b);
            return x.saveToString().equals(y.saveToString());
        } catch (Exception e) {
            return a.equals(b);
        }
    }

    /**
     * Checks an uploaded menu file: an allowed name, a size limit, valid YAML, 1 to 6 rows, no button
     * of the current menu removed, slots inside the menu and no negative numbers. A problem comes
     * back as "@key" or "@key|detail", so the chat can print it in the player's own language.
     */
    private String check(File root, String path, String text) {
        // Checks run in this order, and the first failure is the one returned.
        if (text == null) return "@web-not-text";
        if (!PATH.matcher(path).matches() || path.contains("..")) return "@web-name";
        // This compares characters, while collect compares file bytes, against the same MAX_FILE.
        if (text.length() > MAX_FILE) return "@web-too-large";
        YamlConfiguration y = new YamlConfiguration();
        try { y.loadFromString(text); } catch (Exception e) { return "@web-bad-yaml"; }
        // A file without "rows" counts as 3 rows.
        int rows = y.getInt("rows", 3);
        if (rows < 1 || rows > 6) return "@web-rows";
        // Every element the current menu has must still be there.
        File old = new File(root, path);
        // Only existing files under menus/ are compared with the disk version; new files and shop
        // files skip this rule. A missing element is reported like "@web-button-missing|back".
        if (path.startsWith("menus/") && old.isFile()) {
            YamlConfiguration o = YamlConfiguration.loadConfiguration(old);
            ConfigurationSection el = o.getConfigurationSection("elements");
            if (el != null) for (String id : el.getKeys(false))
                if (!y.isConfigurationSection("elements." + id)) return "@web-button-missing|" + id;
        }
        // Slots and numbers are checked in both the "elements" and "items" sections.
        for (String sect : new String[]{"elements", "items"}) {
            ConfigurationSection s = y.getConfigurationSection(sect);
            if (s == null) continue;
            for (String idx : s.getKeys(false)) {
                ConfigurationSection it = s.getConfigurationSection(idx);
                if (it == null) continue;
                // Example: with 3 rows there are 27 slots, so any parsed slot of 27 or more, or
                // below 0, is refused.
                for (int slot : MenuDef.parseSlots(it.get("slots"), rows * 9))
                    if (slot < 0 || slot >= rows * 9) return "@web-slot-out";
                // Missing keys default to 0 and pass; only explicitly negative values fail.
                if (it.getInt("price", 0) < 0 || it.getInt("bulk", 0) < 0
                        || it.getInt("limit", 0) < 0 || it.getInt("stock", 0) < 0) return "@web-negative";
            }
        }
        return null;
    }

    private void confirm(CommandSender sender, String who) {
        Pending p = pending.get(who);
        // Whatever happens to the files, the preview is over.
        if (sender instanceof Player pl) SkinGate.endPreview(pl);
        // A draft expires ten minutes after apply created it; an expired draft is dropped and
        // treated as absent.
        if (p == null || System.currentTimeMillis() - p.at > 10 * 60_000) {
            pending.remove(who);
            say(sender, "nothing-pending");
            return;
        }
        // The draft is removed before the async work starts, so a second confirm cannot write it
        // twice.
        pending.remove(who);
        Sched.async(() -> {
            File root = plugin.getDataFolder();
            // Back up every file we are about to replace, then write the new text atomically.
            File backup = new File(root, "backups/menus-web-"
                    + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()));
            // Backed-up files keep their relative path under a folder stamped to the second, e.g.
            // backups/menus-web-<stamp>/menus/shop.yml, which is the layout undo restores from.
            try {
                // Files that did not exist before, so "undo" can delete them.
                List<String> created = new ArrayList<>();
                for (String path : p.files.keySet()) {
                    File cur = new File(root, path);
                    if (cur.isFile()) copy(cur, new File(backup, path));
                    else created.add(path);
                }
                // The backup folder is created even when every drafted file is new, so undo still
                // finds a folder to work with.
                if (!backup.exists() && !backup.mkdirs()) throw new IOException("cannot create the backup folder");
                Files.write(new File(backup, "files-new.txt").toPath(), created, StandardCharsets.UTF_8);
                // Set before anything is written, so undo can reach a partly written apply; it
                // overwrites the previous entry, so undo reaches back just one apply.
                lastBackup.put(who, backup);
                Map<String, String> seen = based.get(who);
                for (Map.Entry<String, String> e : p.files.entrySet()) {
                    write(new File(root, e.getKey()), e.getValue());
                    // The written text becomes the session's baseline for this path.
                    if (seen != null) seen.put(e.getKey(), hash(e.getValue()));
                }
                // Pictures go into the menus folder beside the pack, which keeps its own list of them
                // in ".pictures". The old list, the newly added pictures and every replaced or removed
                // picture are backed up, so "undo" can take the upload back.
                File core = menusFolder();
                if (!p.pack.isEmpty() && core != null) {
                    File list = new File(core, ".pictures");
                    // "#none" records that no list existed, so undo deletes the list rather than
                    // leaving an empty one.
                    List<String> before = list.isFile()
                            ? Files.readAllLines(list.toPath(), StandardCharsets.UTF_8)
                            : new ArrayList<>(Collections.singletonList("#none"));
                    Files.write(new File(backup, "pack-list.txt").toPath(), before, StandardCharsets.UTF_8);

                    // Pictures that did not exist before, so "undo" can delete them.
                    List<String> added = new ArrayList<>();
                    // Pictures missing on disk are listed in pack-new.txt, so undo knows to delete
                    // them rather than restore them.
                    for (String key : p.pack.keySet())
                        if (!new File(core, key).isFile()) added.add(key);
                    Files.write(new File(backup, "pack-new.txt").toPath(), added, StandardCharsets.UTF_8);
                    // Pictures of the old list that the upload no longer has are backed up and removed.
                    if (list.isFile()) for (String old : Files.readAllLines(list.toPath(), StandardCharsets.UTF_8)) {
                        if (p.pack.containsKey(old) || old.contains("..")) continue;
                        File gone = new File(core, old);
                        if (gone.isFile()) { copy(gone, new File(backup, "pack/" + old)); gone.delete(); }
                    }
                    // Pictures about to be overwritten are copied to the backup before any new
                    // picture is written.
                    for (Map.Entry<String, byte[]> e : p.pack.entrySet()) {
                        File cur = new File(core, e.getKey());
                        if (cur.isFile()) copy(cur, new File(backup, "pack/" + e.getKey()));
                    }
                    for (Map.Entry<String, byte[]> e : p.pack.entrySet()) {
                        File to = new File(core, e.getKey());
                        // Picture keys may contain folders, so the parent folders are created
                        // first.
                        to.getParentFile().mkdirs();
                        Files.write(to.toPath(), e.getValue());
                    }
                    // The list is written last, after all pictures are in place.
                    Files.write(list.toPath(), new ArrayList<>(p.pack.keySet()), StandardCharsets.UTF_8);
                }
                // Trimming runs after each successful apply.
                trim(new File(root, "backups"));
            } catch (Throwable t) {
                // On failure, the error is logged and reported and no reload happens; once the
                // backup folder exists, lastBackup already points at it.
                log(who, "apply-failed", "", clean(String.valueOf(t.getMessage())));
                say(sender, "failed", "{error}", clean(String.valueOf(t.getMessage())));
                return;
            }
            // The session is looked up again just for the log line; it may be gone by now.
            TMDWeb.Session s = web.session(who);
            log(who, "apply", s == null ? "" : s.id, String.join(",", p.files.keySet()));
            boolean pictures = !p.pack.isEmpty();
            // Without a pack folder the pictures were not written; the menus were, and the admin is told.
            boolean noCore = pictures && menusFolder() == null;
            // Back on the main thread: reload the menus and update what is open.
            Sched.global(() -> {
                // Reloading, admin logging and pack rebuilds happen on the main thread via
                // Sched.global.
                reload();
                AdminLog.log(sender, "web-apply", String.join(", ", p.files.keySet()), p.files.size(), backup.getName());
                say(sender, "applied", "{count}", String.valueOf(p.files.size()), "{backup}", clean(backup.getName()));
                // May switch menu skins on if the written files use a glyph.
                skinsOn(sender, p.files);
                if (pictures && !noCore) {
                    // The pack is rebuilt only when pictures were actually written to the pictures
                    // folder.
                    SkinGate.rebuildPack();
                    say(sender, "pictures-sent");
                } else if (noCore) say(sender, "pictures-no-core");
            });
        });
    }

    private void undo(CommandSender sender, String who) {
        // Removing the entry makes each backup undoable only once per owner.
        File backup = lastBackup.remove(who);
        if (backup == null || !backup.isDirectory()) {
            say(sender, "nothing-undo");
            return;
        }
        Sched.async(() -> {
            File root = plugin.getDataFolder();
            List<String> done = new ArrayList<>();
            try {
                // Each of the two backed-up trees is copied back into the plugin folder; restore
                // records every restored path in done.
                for (String folder : new String[]{"menus", "shops"})
                    restore(new File(backup, folder), root, folder, done);
                // The menu and shop files that apply created are deleted, under the same name rule.
                File made = new File(backup, "files-new.txt");
                if (made.isFile()) for (String path : Files.readAllLines(made.toPath(), StandardCharsets.UTF_8))
                    if (PATH.matcher(path).matches()) new File(root, path).delete();
                // Take back the pictures of that apply too: first delete those it added
                // ("pack-new.txt"), then restore the old list and the backed-up pictures.
                File core = menusFolder();
                File pics = new File(backup, "pack");
                boolean packChanged = false;
                File added = new File(backup, "pack-new.txt");
                // Only keys matching PICTURE and free of ".." are deleted, the same rule pictures
                // applied when they were accepted.
                if (core != null && added.isFile()) for (String key : Files.readAllLines(added.toPath(), StandardCharsets.UTF_8)) {
                    // Only paths an apply may have written.
                    if (!PICTURE.matcher(key).matches() || key.contains("..")) continue;
                    File f = new File(core, key);
                    if (f.isFile() && f.delete()) packChanged = true;
                }
                File oldList = new File(backup, "pack-list.txt");
                if (core != null && oldList.isFile()) {
                    List<String> lines = Files.readAllLines(oldList.toPath(), StandardCharsets.UTF_8);
                    File list = new File(core, ".pictures");
                    // "#none" means there was no list before, so it must not remain behind as one.
                    if (lines.size() == 1 && "#none".equals(lines.get(0))) list.delete();
                    else Files.write(list.toPath(), lines, StandardCharsets.UTF_8);
                    packChanged = true;
                }
                // With no backed-up pictures to copy back, rebuild the pack now.
                if (packChanged && !pics.isDirectory()) Sched.global(SkinGate::rebuildPack);
                // Backed-up pictures are copied back to their paths relative to the pictures
                // folder, replacing any current file.
                if (core != null && pics.isDirectory()) {
                    Path base = pics.toPath();
                    try (Stream<Path> walk = Files.walk(base)) {
                        for (Path f : walk.filter(Files::isRegularFile).toList()) {
                            File to = new File(core, base.relativize(f).toString());
                            to.getParentFile().mkdirs();
                            Files.copy(f, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                    // The pack is rebuilt after the copies, so it includes the restored pictures.
                    Sched.global(SkinGate::rebuildPack);
                }
            } catch (Throwable t) {
                say(sender, "failed", "{error}", clean(String.valueOf(t.getMessage())));
                return;
            }
            // The log line lists the restored menu and shop paths.
            log(who, "undo", "", String.join(",", done));
            Sched.global(() -> {
                reload();
                AdminLog.log(sender, "web-undo", "", 0, "");
                say(sender, "undone");
            });
        });
    }

    /** Copy a backup tree back into place, validating names exactly as when we read them. */
    private void restore(File from, File root, String rel, List<String> done) throws IOException {
        // A missing folder in the backup (for example no shops backed up) gives null and is
        // skipped.
        File[] files = from.listFiles();
        if (files == null) return;
        for (File f : files) {
            String r = rel + "/" + f.getName();
            if (f.isDirectory()) restore(f, root, r, done);
            else if (PATH.matcher(r).matches()) {
                // Restored through write, so each file is replaced via a temporary file just like
                // an apply.
                write(new File(root, r), new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
                done.add(r);
            }
        }
    }

    /** Reloads only the menus. */
    private void reload() {
        try {
            // Open menus are closed before definitions reload, so no player keeps a menu built
            // from old files; any failure is only logged.
            plugin.menus().closeAll();
            plugin.menus().load();
        } catch (Throwable t) {
            plugin.getLogger().warning("Menus not reloaded after the web editor: " + t.getMessage());
        }
    }

    private static void copy(File from, File to) throws IOException {
        File parent = to.getParentFile();
        // Creates the destination's parent folders; the copy replaces an existing file.
        if (!parent.exists() && !parent.mkdirs()) throw new IOException("cannot create " + parent.getName());
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Write to a temporary file in the same folder, then move it over the original atomically. */
    private static void write(File target, String text) throws IOException {
        File parent = target.getParentFile();
        if (!parent.exists() && !parent.mkdirs()) throw new IOException("cannot create " + parent.getName());
        // The temporary file sits in the target's own folder, so the move is a rename within one
        // file system.
        File tmp = new File(parent, target.getName() + ".web-tmp");
        Files.write(tmp.toPath(), text.getBytes(StandardCharsets.UTF_8));
        try {
            // An atomic move is tried first; if the file system refuses it, a plain replacing move
            // is used.
            Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Keep the newest backups, delete the rest. */
    private void trim(File dir) {
        // Names carry a fixed-width yyyyMMdd-HHmmss stamp, so name order is age order. Example:
        // with 12 backups the first 2 are deleted.
        File[] all = dir.listFiles((d, n) -> n.startsWith("menus-web-"));
        if (all == null || all.length <= KEEP_BACKUPS) return;
        Arrays.sort(all);
        for (int i = 0; i < all.length - KEEP_BACKUPS; i++) deleteTree(all[i]);
    }

    private static void deleteTree(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        // A file or folder that cannot be deleted now is scheduled for deletion when the JVM
        // exits.
        if (!f.delete()) f.deleteOnExit();
    }

    /** One line per event in logs/web-editor.log. Best effort: a log write must never stop the work. */
    private synchronized void log(String who, String what, String session, String files) {
        try {
            File f = new File(plugin.getDataFolder(), "logs/web-editor.log");
            File parent = f.getParentFile();
            if (!parent.exists() && !parent.mkdirs()) return;
            String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())
                    + " " + who + " " + what
                    + (session.isEmpty() ? "" : " session=" + session)
                    + (files.isEmpty() ? "" : " " + files) + "\n";
            Files.write(f.toPath(), line.getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ignored) { }
    }

    /** The drafted menu to try out: the first one with a glyph, else the first one at all; history
     *  and confirm menus are left out. Null if there is none. */
    private String previewable(Pending p) {
        // Paths ending in history.yml or confirm.yml are never chosen.
        String any = null;
        for (Map.Entry<String, String> e : p.files.entrySet()) {
            String path = e.getKey();
            if (path.endsWith("history.yml") || path.endsWith("confirm.yml")) continue;
            // drawn needs "glyph:" after a line break, so a glyph key on the very first line is not
            // detected.
            if (drawn(e.getValue())) return path;
            if (any == null) any = path;
        }
        return any;
    }

    /** "/tokens web try": send the drafted pictures to this player alone and open the drafted menu
     *  for them, without writing anything. */
    private void tryOut(CommandSender sender, String who) {
        // Only players can preview a draft; the console gets its own message.
        if (!(sender instanceof Player pl)) { say(sender, "try-player"); return; }
        Pending p = pending.get(who);
        String path = p == null ? null : previewable(p);
        if (path == null) { say(sender, "nothing-pending"); return; }
        String text = p.files.get(path);
        // Without pictures the drafted menu opens straight away on the player's scheduler.
        if (p.pack.isEmpty()) {
            Sched.run(pl, () -> openTry(pl, path, text));
            return;
        }
        say(sender, "try-sending");
        // Send the preview pack first; the menu opens after a delay so the pack can arrive,
        // or right away if the pack could not be sent.
        Sched.async(() -> {
            // previewPack returns null on success, or a reason key that is then shown in the
            // player's language.
            String why = SkinGate.previewPack(pl, p.pack);
            if (why != null) say(sender, "try-no-pack", "{reason}", clean(plugin.lang().reason(why)));
            // After a sent pack the menu opens with the longer delay so the pack can arrive; after
            // a failure it opens almost at once.
            Sched.later(pl, why == null ? 60L : 1L, () -> openTry(pl, path, text));
        });
    }

    private void openTry(Player pl, String path, String text) {
        // The player may have left during the delay.
        if (!pl.isOnline()) return;
        // The drafted text is opened as a preview; nothing on disk changes.
        if (plugin.menus().openPreview(pl, path, text))
            say(pl, "trying", "{label}", "tokens");
        else
            say(pl, "try-failed");
    }

    /** What an apply may install in the pack besides the menus themselves: exactly these. */
    private static final Pattern PICTURE = Pattern.compile(
            "assets/flare/[a-z0-9_./-]{1,120}\\.(png|json|mcmeta)"
            + "|assets/minecraft/(font/default\\.json|models/item/firework_star\\.json|items/firework_star\\.json|lang/[a-z_]{2,8}\\.json)");
    /** Limits for all pictures of one upload, and for each single picture. */
    private static final int MAX_PACK = 16 * 1024 * 1024;
    /**
     * Example: with 1 MiB pictures, 16 fit the 16 MiB total and the 17th is counted as too big; a
     * single picture over 2 MiB is always refused.
     */
    private static final int MAX_PICTURE = 2 * 1024 * 1024;

    /**
     * Turn the "pack" part of a download into files, whatever that part looks like: a bad entry is
     * dropped rather than allowed to cost the whole apply, which also carries the menus.
     */
    private static Map<String, byte[]> pictures(Object raw, int[] tooBig) {
        Map<String, byte[]> out = new LinkedHashMap<>();
        // A missing or non-map pack part yields no pictures.
        if (!(raw instanceof Map<?, ?> m)) return out;
        long total = 0;
        for (Map.Entry<?, ?> e : m.entrySet()) {
            String path = String.valueOf(e.getKey());
            // Bad paths, ".." and non-string values are dropped without counting as too big.
            if (!PICTURE.matcher(path).matches() || path.contains("..") || !(e.getValue() instanceof String s))
                continue;
            try {
                // Invalid Base64 throws IllegalArgumentException and the entry is dropped
                // silently.
                byte[] data = Base64.getDecoder().decode(s);
                // A refused picture adds nothing to the running total, so smaller pictures after
                // it can still fit.
                if (data.length > MAX_PICTURE || total + data.length > MAX_PACK) { tooBig[0]++; continue; }
                total += data.length;
                out.put(path, data);
            } catch (IllegalArgumentException ignored) { }
        }
        return out;
    }

    /** The folder for applied pictures, right next to the pack folder and not inside it, or null
     *  without a pack folder. */
    private static File menusFolder() {
        // Example: a pack folder named "pack" gives a sibling folder "pack-menus", which is
        // created on every call if missing.
        File pack = SkinGate.packFolder();
        if (pack == null) return null;
        File dir = new File(pack.getParentFile(), pack.getName() + "-menus");
        dir.mkdirs();
        return dir;
    }

    /** A glyph in what was just saved turns menu skins on in the config, if they are off. */
    private void skinsOn(CommandSender sender, Map<String, String> files) {
        // Nothing changes when skins are already on in the config.
        if (plugin.getConfig().getBoolean("menu-skins.enabled", false)) return;
        boolean any = false;
        for (String text : files.values())
            if (drawn(text)) { any = true; break; }
        // The config is reapplied and skins configured only when ConfigWriter.set reports success.
        if (any && ConfigWriter.set(plugin, "config.yml", "menu-skins.enabled", true)) {
            plugin.applyConfig();
            SkinGate.configure();
            say(sender, "skins-turned-on");
        }
    }

    /** A drafted change waiting for "/tokens web confirm": files for the plugin's own folders, and
     *  pictures for the pack. */
    private static final class Pending {
        /**
         * Both maps keep insertion order: files in download order, keyed by relative path; pack
         * pictures keyed by their pack path.
         */
        final Map<String, String> files = new LinkedHashMap<>();
        final Map<String, byte[]> pack = new LinkedHashMap<>();
        /**
         * Creation time, checked by confirm against its ten-minute window.
         */
        final long at = System.currentTimeMillis();
    }
}
