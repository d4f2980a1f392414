/*
 * Runs a trial "showcase" mode for the plugin: once the mode is unlocked, the console can put
 * online players into sessions that carry a private demo balance, a streak counter and a temporary
 * admin permission. Unlocking sends an operator's password together with this server's id to a
 * remote endpoint. The returned token is checked as an Ed25519 signature over that id and saved to
 * data/showcase.key, and load() checks it again on every start. Sessions live in one map that the
 * static helpers read from any thread through the single instance. Those helpers let the rest of
 * the plugin ask whether a player or the current ACTOR is in a showcase, refuse actions, and read
 * or change the demo balance.
 */
package dev.ixdaren.flaretokens.feature;

import dev.ixdaren.flaretokens.FlareTokens;
import dev.ixdaren.flaretokens.action.Actions;
import dev.ixdaren.flaretokens.util.Compat;
import dev.ixdaren.flaretokens.util.Ed25519;
import dev.ixdaren.flaretokens.util.Num;
import dev.ixdaren.flaretokens.util.Sched;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.permissions.PermissionAttachment;

// Showcase mode: a trial session for a player with a fake demo balance instead of real money.
//
// The mode is unlocked per server by a token signed with the Ed25519 public key below over
// this server's own id, so one key only ever works on one server.
public final class Showcase implements Listener {

    /**
     * Goes into both the signed message checked by valid() and the request body sent by ask(), so
     * a token only verifies for this plugin id.
     */
    private static final String PLUGIN_ID = "flaretokens";
    /**
     * Base64 text decoded in valid() on every check; a value starting with "@" makes every check
     * fail before any decoding.
     */
    private static final String PUBLIC_KEY = "yERPiKsfSncc28L0eu1t7BEAxrfYVtussQQ2R45fUJk=";

    /**
     * Endpoint that ask() posts the unlock request to.
     */
    private static final String API = "https://showcase-api.example/sc/v1/unlock";
    /**
     * Starting balance of every new Session; each session starts from this value again.
     */
    private static final long DEMO_BALANCE = 25_000L;

    /**
     * Both are 10 * 60 000 ms = 600 000 ms: failures older than the window are dropped, and five
     * failures inside it lock unlocking for the wait time.
     */
    private static final long FAIL_WINDOW = 10 * 60_000L;
    private static final long FAIL_WAIT = 10 * 60_000L;

    /**
     * Sub-commands are matched by exact string, so an entry only works in the exact spelling and
     * case written here.
     */
    private static final Set<String> ALLOWED = new HashSet<>(Arrays.asList(
            "help", "?",
            "balance", "bal", "money",
            "daily", "reward",
            "shop", "shops", "open", "menu", "gui",
            "top", "baltop",
            "settings",
            "admin",
            "history", "log", "transactions",
            "booster", "boosters", "boost",
            "season", "seasons",
            "quests", "quest", "missions",
            "version", "ver", "about",
            "skin", "skins"
    ));

    /**
     * Matched against the menu object's simple class name in closedMenu(), not its full name.
     */
    private static final Set<String> CLOSED_MENUS = new HashSet<>(Arrays.asList(
            "LayoutListMenu", "DrawnMenusMenu", "ImportMenu", "PaletteMenu", "ProductMenu"
    ));

    /**
     * Set only by as() while its runnable runs and restored afterwards; actorIs, actorIn and
     * denyActor read it to learn who caused the current call.
     */
    private static final ThreadLocal<Player> ACTOR = new ThreadLocal<>();

    /**
     * Set by the constructor and read by every static helper; volatile so threads other than the
     * one that built it see the assignment.
     */
    private static volatile Showcase instance;

    private final FlareTokens plugin;
    /**
     * Concurrent map because the static helpers read it from any thread while start, end and
     * endAll change it on scheduler threads.
     */
    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();
    /**
     * Last notice time per player, shared by deny() and skippedNotice(), so a notice from one
     * holds back the other as well; end() removes the entry.
     */
    private final Map<UUID, Long> lastNotice = new ConcurrentHashMap<>();
    /**
     * Failure timestamps, oldest first; only touched inside the synchronized waiting() and
     * failed().
     */
    private final Deque<Long> fails = new ArrayDeque<>();
    private volatile boolean unlocked;
    private volatile long unlockedAt;
    private volatile long waitUntil;
    /**
     * True while an unlock request is in flight; unlock() drops new requests until the
     * global-scheduler callback clears it.
     */
    private volatile boolean asking;
    /**
     * Set by load(); unlock() and the status reply read it, so load() has to run before either.
     */
    private String serverId;

    /**
     * Changes to balance and streak lock on the Session object itself; perms stays null when the
     * attachment could not be added.
     */
    private static final class Session {
        long balance = DEMO_BALANCE;
        long streak;
        PermissionAttachment perms;
    }

    /**
     * Each construction replaces the static instance, so the static helpers always work on the
     * newest object.
     */
    public Showcase(FlareTokens plugin) {
        this.plugin = plugin;
        instance = this;
    }

    /**
     * Runs mkdirs on every call and ignores the result; a failure only shows up later as a failed
     * read or write.
     */
    private File dataDir() {
        File d = new File(plugin.getDataFolder(), "data");
        //noinspection ResultOfMethodCallIgnored
        d.mkdirs();
        return d;
    }

    // ---------------------------------------------------------------- unlock state

    public void load() {
        // Order matters: the server id must be known before the key file's server field can be
        // compared with it.
        removeOldConfigKey();
        serverId = readServerId();

        File key = new File(dataDir(), "showcase.key");
        unlocked = false;
        if (key.isFile()) {
            try {
                String text = new String(Files.readAllBytes(key.toPath()), StandardCharsets.UTF_8);
                String server = field(text, "server");
                String token = field(text, "token");
                // Accepted only when the saved server field equals this server's id and the
                // signature verifies over that id; a key copied from another server fails the
                // comparison.
                if (serverId.equals(server) && token != null && valid(serverId, token)) {
                    unlocked = true;
                    String at = field(text, "unlocked");
                    // A missing "unlocked" line leaves unlockedAt at 0, which the status reply
                    // shows as "-".
                    unlockedAt = at == null ? 0L : Num.parse(at);
                }
            } catch (Exception ignored) {
                unlocked = false; //  broken or tampered key file, treat as not unlocked
            }
        }
        if (unlocked) {
            plugin.getLogger().info("Showcase mode is ON (unlocked for this server).");
        }
    }

    private String readServerId() {
        // Reuses the id stored in data/server-id when it parses as a UUID; otherwise a fresh
        // random UUID is written, which also makes any existing showcase.key stop matching.
        File f = new File(dataDir(), "server-id");
        try {
            if (f.isFile()) {
                String s = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)
                        .trim().toLowerCase(Locale.ROOT);
                UUID.fromString(s); //  make sure it's a real uuid, anything else falls through and gets replaced
                return s;
            }
        } catch (Exception ignored) {
        }
        String id = UUID.randomUUID().toString();
        try {
            // If this write fails, the random id is used for this run only and the next start
            // creates a different one.
            Files.write(f.toPath(), (id + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            plugin.getLogger().warning("Could not save data/server-id: " + e.getMessage());
        }
        return id;
    }

    // the old showcase-mode config.yml option no longer does anything, so it is replaced by a
    // note in existing configs.
    private void removeOldConfigKey() {
        File f = new File(plugin.getDataFolder(), "config.yml");
        try {
            if (!f.isFile()) {
                return;
            }
            String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            // (?m) makes ^ and $ match at each line, so every line that starts with
            // "showcase-mode:" is replaced, while indented lines are left alone.
            String changed = text.replaceAll("(?m)^showcase-mode\\s*:.*$",
                    "# showcase-mode was removed: the showcase mode can only be unlocked by Example Studio.");
            // Writing only on a change means later starts, which find nothing to replace, leave
            // config.yml untouched.
            if (!changed.equals(text)) {
                Files.write(f.toPath(), changed.getBytes(StandardCharsets.UTF_8));
                plugin.getLogger().info("config.yml: the old showcase-mode option was removed (it has no effect).");
            }
        } catch (Exception ignored) {
        }
    }

    private static String field(String text, String name) {
        // Returns the trimmed value of the first line that begins with "name=", or null; the name
        // goes into the regex as is, so callers pass plain words.
        Matcher m = Pattern.compile("(?m)^" + name + "=(.*)$").matcher(text);
        return m.find() ? m.group(1).trim() : null;
    }

    private static boolean valid(String server, String token) {
        if (PUBLIC_KEY.startsWith("@")) {
            return false;  //  no key filled in, nothing can be unlocked
        }
        try {
            // The signed message is "flare-showcase:v1:" + PLUGIN_ID + ":" + server; invalid
            // Base64 in the key or token throws IllegalArgumentException, which becomes false.
            return Ed25519.verify(
                    Base64.getDecoder().decode(PUBLIC_KEY),
                    "flare-showcase:v1:" + PLUGIN_ID + ":" + server,
                    Base64.getDecoder().decode(token));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public boolean unlocked() {
        // Read by other threads without locking; it is volatile, so they see the latest
        // assignment.
        return unlocked;
    }

    // ---------------------------------------------------------------- showcase command

    public void command(CommandSender sender, String label, String[] args) {
        // Anything that is not a Player, such as the console, counts as console here.
        boolean console = !(sender instanceof Player);
        // The sub-command comes from args[1]; with too few arguments it is the empty string, which
        // reaches the default branch.
        String what = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "";

        switch (what) {
            case "unlock":
                if (!console && !sender.isOp()) {
                    send(sender, "showcase.op-only");
                    return;
                }
                if (!console && args.length > 2) {
                    // players must not type the password in the command; it is asked for in chat instead
                    send(sender, "showcase.no-password-in-command", "{label}", label);
                    return;
                }
                // The console passes the password as the remaining arguments, so at least args[2]
                // must exist.
                if (console && args.length < 3) {
                    send(sender, "showcase.usage", "{label}", label);
                    return;
                }
                if (console) {
                    // For args [x, unlock, my, pass] the password becomes "my pass", with single
                    // spaces restored.
                    unlock(sender, joinFrom(args, 2));
                } else {
                    Player p = (Player) sender;
                    // The player types the password into chat, and the callback passes it to
                    // unlock() with the same player as sender.
                    plugin.chatInput().ask(p, "showcase.ask-password", "", text -> unlock(p, text), null);
                }
                return;

            case "lock":
                if (!console && !sender.isOp()) {
                    send(sender, "showcase.op-only");
                    return;
                }
                lock(sender);
                return;

            case "status":
                if (!console && !sender.isOp()) {
                    send(sender, "showcase.op-only");
                    return;
                }
                // The time uses the JVM's default time zone; the session count includes every
                // entry still in the map.
                send(sender, "showcase.status",
                        "{state}", plugin.lang().raw(unlocked ? "showcase.state-on" : "showcase.state-off"),
                        "{server}", serverId,
                        "{when}", unlockedAt > 0
                                ? new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(unlockedAt))
                                : "-",
                        "{sessions}", String.valueOf(sessions.size()));
                return;

            case "start":
            case "end": {
                // start and end accept console senders only, and only while unlocked.
                if (!console) {
                    send(sender, "showcase.console-only");
                    return;
                }
                if (!unlocked) {
                    send(sender, "showcase.inactive");
                    return;
                }
                if (args.length < 3) {
                    send(sender, "showcase.usage", "{label}", label);
                    return;
                }
                Player target = Bukkit.getPlayerExact(args[2]);
                if (target == null) {
                    send(sender, "showcase.not-online", "{player}", args[2]);
                    return;
                }
                if (what.equals("start")) {
                    // Checked here for a quick reply and again in start(), because the scheduled
                    // task runs later and the player may have joined a session by then.
                    if (sessions.containsKey(target.getUniqueId())) {
                        send(sender, "showcase.already", "{player}", target.getName());
                        return;
                    }
                    //  the start runs on the target player's scheduler
                    Sched.run(target, () -> {
                        if (start(target)) {
                            send(sender, "showcase.started", "{player}", target.getName());
                        }
                    });
                } else {
                    if (!sessions.containsKey(target.getUniqueId())) {
                        send(sender, "showcase.not-in", "{player}", target.getName());
                        return;
                    }
                    // The "ended" reply goes out right away, before the scheduled end() has run on
                    // the player's scheduler.
                    Sched.run(target, () -> end(target, true));
                    send(sender, "showcase.ended", "{player}", target.getName());
                }
                return;
            }

            default:
                //  unknown sub-command: non-op players get the normal unknown-command reply,
                //  ops and the console get the usage line.
                if (!console && !sender.isOp()) {
                    plugin.lang().send(sender, "general.unknown-command", "{label}", label);
                } else {
                    send(sender, "showcase.usage", "{label}", label);
                }
        }
    }

    private static String joinFrom(String[] args, int from) {
        // Joins args[from..] with single spaces; when from is past the end the result is the empty
        // string.
        StringBuilder b = new StringBuilder();
        for (int i = from; i < args.length; i++) {
            if (i > from) {
                b.append(' ');
            }
            b.append(args[i]);
        }
        return b.toString();
    }

    private void send(CommandSender to, String key, String... pairs) {
        // dont bother when the player already left
        if (to instanceof Player && !((Player) to).isOnline()) {
            return;
        }
        plugin.lang().send(to, key, pairs);
    }

    // ---------------------------------------------------------------- unlocking

    private synchronized boolean waiting() {
        // Returns true during a lock; otherwise it prunes failures older than FAIL_WINDOW, which
        // is the only place old entries get removed.
        long now = System.currentTimeMillis();
        if (now < waitUntil) {
            return true;
        }
        while (!fails.isEmpty() && now - fails.peekFirst() > FAIL_WINDOW) {
            fails.pollFirst();
        }
        return false;
    }

    private synchronized void failed() {
        // The fifth failure inside the window starts the wait and clears the list: failures at
        // minutes 0 to 4 block unlocking until minute 14.
        long now = System.currentTimeMillis();
        fails.addLast(now);
        if (fails.size() >= 5) {
            waitUntil = now + FAIL_WAIT;
            fails.clear();
        }
    }

    private void unlock(CommandSender sender, String password) {
        if (waiting()) {
            // Rounds the remaining time up to whole minutes: 61 s gives (61 000 + 59 999) / 60 000
            // = 2, and 30 s gives 1; max keeps at least 1.
            long min = Math.max(1, (waitUntil - System.currentTimeMillis() + 59_999L) / 60_000L);
            send(sender, "showcase.wait", "{minutes}", String.valueOf(min));
            return;
        }
        // Checked after the lock test, so a second request during a running one gets no reply at
        // all.
        if (asking) {
            return;
        }
        asking = true;
        send(sender, "showcase.checking");

        // Captured once so the request, the signature check and the saved key all use the same id
        // even if serverId changes meanwhile.
        final String server = serverId;
        Sched.async(() -> {
            String token = null;
            boolean reached = true;
            try {
                token = ask(server, password);
            } catch (Exception e) {
                reached = false;
            }
            // A token counts only if it verifies against the captured server id; a null token from
            // ask() is treated as a wrong password.
            boolean ok = token != null && valid(server, token);
            boolean wasReached = reached;
            String got = token;
            //  the answer is handled on the global scheduler; send() skips a player who already left.
            Sched.global(() -> {
                // Cleared before any branch returns, so every outcome allows the next request.
                asking = false;
                // A network error or unexpected status does not call failed(), so only wrong
                // answers count toward the lock.
                if (!wasReached) {
                    send(sender, "showcase.no-connection");
                    return;
                }
                if (!ok) {
                    failed();
                    send(sender, "showcase.not-unlocked");
                    return;
                }
                long now = System.currentTimeMillis();
                try {
                    // Lines in the key=value form that field() reads in load(); the leading "#"
                    // line has no key, so field() never matches it.
                    Files.write(new File(dataDir(), "showcase.key").toPath(),
                            ("# FlareTokens showcase key for this server only (it does not work anywhere else).\n"
                                    + "server=" + server + "\n"
                                    + "token=" + got + "\n"
                                    + "unlocked=" + now + "\n").getBytes(StandardCharsets.UTF_8));
                } catch (Exception e) {
                    plugin.getLogger().warning("Could not save data/showcase.key: " + e.getMessage());
                }
                // The mode turns on even when saving failed, in which case it lasts only until the
                // next load().
                unlocked = true;
                unlockedAt = now;
                plugin.getLogger().info("Showcase mode is ON (unlocked for this server).");
                send(sender, "showcase.unlocked");
            });
        });
    }

    private static String ask(String server, String password) throws Exception {
        // Returns the token, or null for a refused password (HTTP 400 or 429, a reply without
        // "ok":true, or no token found); network errors and other status codes throw.
        HttpURLConnection c = (HttpURLConnection) new URL(API).openConnection();
        c.setRequestMethod("POST");
        c.setConnectTimeout(8_000);
        c.setReadTimeout(10_000);
        c.setDoOutput(true);
        // Redirects are not followed, so a 3xx reply is a non-200 code and throws.
        c.setInstanceFollowRedirects(false);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("User-Agent", "FlareTokens-Showcase");
        // The JSON is built by hand; only the password needs escaping, since the server value is a
        // UUID string and PLUGIN_ID a constant.
        byte[] body = ("{\"plugin\":\"" + PLUGIN_ID
                + "\",\"server\":\"" + server
                + "\",\"password\":\"" + json(password) + "\"}").getBytes(StandardCharsets.UTF_8);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        int code = c.getResponseCode();
        if (code == 429 || code == 400) {
            return null;
        }
        if (code != 200) {
            throw new IllegalStateException("HTTP " + code);
        }
        String text;
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[2048];
            int n;
            // Stops at end of stream or once the buffer holds at least 8192 bytes, so at most 8191
            // + 2048 = 10 239 bytes are kept.
            while ((n = in.read(b)) > 0 && buf.size() < 8192) {
                buf.write(b, 0, n);
            }
            text = new String(buf.toByteArray(), StandardCharsets.UTF_8);
        }
        // Only spaces are stripped, so "ok" : true matches but a newline or tab between the parts
        // does not.
        if (!text.replace(" ", "").contains("\"ok\":true")) {
            return null;
        }
        // Takes the first "token" value made of 40 to 200 Base64 characters; anything else gives
        // null.
        Matcher m = Pattern.compile("\"token\"\\s*:\\s*\"([A-Za-z0-9+/=]{40,200})\"").matcher(text);
        return m.find() ? m.group(1) : null;
    }

    private static String json(String s) {
        StringBuilder b = new StringBuilder();
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') {
                b.append('\\').append(ch);
            } else if (ch < 0x20) {
                b.append(String.format("\\u%04x", (int) ch));
            } else {
                b.append(ch);
            }
        }
        return b.toString();
    }

    // ---------------------------------------------------------------- locking / sessions

    private void lock(CommandSender sender) {
        // Cleared first so start() refuses new sessions while endAll() runs.
        unlocked = false;
        try {
            // The finally block removes the key file even if ending the sessions throws.
            endAll();
        } finally {
            // delete the key (or empty it) so the mode stays off the next time the server starts
            File key = new File(dataDir(), "showcase.key");
            // If deleting fails the file is emptied instead; an empty file has no server line, so
            // load() leaves the mode off.
            if (key.exists() && !key.delete()) {
                try {
                    Files.write(key.toPath(), new byte[0]);
                } catch (Exception e) {
                    plugin.getLogger().warning("Could not delete data/showcase.key: delete it by hand.");
                }
            }
        }
        unlockedAt = 0L;
        send(sender, "showcase.locked");
    }

    private boolean start(Player p) {
        // Re-checked here because the scheduled call may run after a lock, a quit or another
        // start.
        if (unlocked && p.isOnline() && !sessions.containsKey(p.getUniqueId())) {
            Session s = new Session();
            try {
                // grant the admin permission through an attachment instead of op
                s.perms = p.addAttachment(plugin);
                s.perms.setPermission("flaretokens.admin", true);
                p.recalculatePermissions();
            } catch (Throwable ignored) {
                s.perms = null;
            }
            // The session is stored only after the permission is set up, so in() turns true once
            // the attachment exists.
            sessions.put(p.getUniqueId(), s);
            plugin.lang().send(p, "showcase.welcome",
                    "{balance}", Num.commas(s.balance),
                    "{label}", "tokens");
            return true;
        }
        return false;
    }

    private void end(Player p, boolean tell) {
        // Removing the session first makes in() false at once; a second call for the same player
        // only clears lastNotice and returns.
        Session s = sessions.remove(p.getUniqueId());
        lastNotice.remove(p.getUniqueId());
        if (s == null) {
            return;
        }
        //  each cleanup step is tried on its own, so one failing does not skip the others.
        try {
            // Drops any pending chat prompt, such as an unanswered password request, for this
            // player.
            plugin.chatInput().forget(p.getUniqueId());
        } catch (Throwable ignored) {
        }
        if (s.perms != null) {
            try {
                p.removeAttachment(s.perms);
                p.recalculatePermissions();
            } catch (Throwable ignored) {
            }
        }
        if (p.isOnline()) {
            //  close this plugin's menu right here; if that fails on this thread, schedule it
            //  on the player's own scheduler instead.
            Runnable close = () -> {
                InventoryHolder h = Compat.topHolder(p);
                // Closes the inventory only when its holder class lives in this plugin's package,
                // so other plugins' menus stay open.
                if (h != null && h.getClass().getName().startsWith("dev.ixdaren.flaretokens.")) {
                    p.closeInventory();
                }
            };
            try {
                close.run();
            } catch (Throwable notHere) {
                Sched.run(p, close);
            }
            if (tell) {
                plugin.lang().send(p, "showcase.bye");
            }
        }
    }

    // end every active showcase session
    public void endAll() {
        // Removing keys while iterating is allowed here because a ConcurrentHashMap key set
        // iterates without throwing on changes.
        for (UUID id : sessions.keySet()) {
            Player p = Bukkit.getPlayer(id);
            if (p != null) {
                // keep going if one player fails, it must not abort the whole loop
                try {
                    end(p, false);
                } catch (Throwable t) {
                    sessions.remove(id);
                    plugin.getLogger().warning("Showcase session of " + p.getName() + " ended with an error: " + t);
                }
            } else {
                // An offline player's session is removed without cleanup, since there is no Player
                // to detach from.
                sessions.remove(id);
            }
        }
    }

    /**
     * MONITOR priority runs this after the other quit handlers; no goodbye is sent to a leaving
     * player.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent e) {
        end(e.getPlayer(), false);
    }

    // ---------------------------------------------------------------- the rules, as statics for the hot paths

    // these return early when there is no instance or no session at all.

    public static boolean in(UUID id) {
        Showcase s = instance;
        // The isEmpty test ends the check early on the common path where nobody is in a showcase.
        return s != null && id != null && !s.sessions.isEmpty() && s.sessions.containsKey(id);
    }

    public static boolean in(Player p) {
        return p != null && in(p.getUniqueId());
    }

    public static void as(Player p, Runnable r) {
        // Players outside a showcase run r with no actor set; otherwise the previous actor is
        // restored afterwards, so in as(A, () -> as(B, r)) the actor is A again once B's part
        // ends.
        if (!in(p)) {
            r.run();
            return;
        }
        Player before = ACTOR.get();
        ACTOR.set(p);
        try {
            r.run();
        } finally {
            if (before == null) {
                ACTOR.remove();
            } else {
                ACTOR.set(before);
            }
        }
    }

    // run r as p, but only if p is in a showcase. otherwise r is returned unchanged.
    public static Runnable wrap(Player p, Runnable r) {
        // The choice is made when wrapping; if p leaves the showcase before the runnable runs,
        // as() checks again and runs it without an actor.
        return in(p) ? () -> as(p, r) : r;
    }

    public static boolean actorIs(UUID id) {
        // True only when the actor is this player and is still in a session.
        Player a = ACTOR.get();
        return a != null && id != null && a.getUniqueId().equals(id) && in(a);
    }

    public static boolean actorIn() {
        // False when no actor is set or the actor's session has already ended.
        Player a = ACTOR.get();
        return a != null && in(a);
    }

    public static boolean denyActor() {
        // With no actor set this refuses nothing and sends nothing.
        Player a = ACTOR.get();
        return a != null && deny(a);
    }

    /**
     * Returns true for every player in a showcase but throttles the notice: calls at 0, 500 and
     * 900 ms send notices at 0 and 900 ms.
     */
    public static boolean deny(Player p) {
        if (!in(p)) {
            return false;
        }
        Showcase s = instance;
        long now = System.currentTimeMillis();
        Long last = s.lastNotice.get(p.getUniqueId());
        if (last == null || now - last > 800L) {  //  at most one notice per 0.8s
            s.lastNotice.put(p.getUniqueId(), now);
            s.plugin.lang().send(p, "showcase.disabled");
            Actions.sound(p, "sounds.error");
        }
        return true;
    }

    // a showcase actor acting on a player who is not in a showcase gets refused.
    public static boolean blockOther(UUID target) {
        // Refuses only when a showcase actor is set and the target is outside any showcase; the
        // notice is sent to the actor.
        return actorIn() && !in(target) && denyActor();
    }

    // ---------------------------------------------------------------- a command is allowed ONLY when listed here (whitelist)

    public static boolean allowed(String sub) {
        // Case-sensitive lookup in ALLOWED.
        return ALLOWED.contains(sub);
    }

    // menus a showcase player may not open
    public static boolean closedMenu(Object menu, Player viewer) {
        // deny() runs only for listed menus, so a listed menu is refused, with a notice, only for
        // viewers in a showcase.
        return menu != null && CLOSED_MENUS.contains(menu.getClass().getSimpleName()) && deny(viewer);
    }

    // reward action types that are never run for a showcase player
    public static boolean skipped(String type) {
        // && binds tighter than ||, so the last test means a type starting with "message(" that
        // also contains "broadcast".
        return type.startsWith("money_") || type.startsWith("console") || type.startsWith("player")
                || type.equals("command") || type.equals("sudo")
                || type.equals("chat") || type.equals("broadcast")
                || type.equals("booster") || type.equals("switch_server") || type.equals("server")
                || type.equals("connect") || type.startsWith("message(") && type.contains("broadcast");
    }

    public static void skippedNotice(Player p) {
        // Uses a 3 s throttle against the same timestamp map that deny() uses with 0.8 s.
        Showcase s = instance;
        if (s == null || !in(p)) {
            return;
        }
        long now = System.currentTimeMillis();
        Long last = s.lastNotice.get(p.getUniqueId());
        if (last == null || now - last > 3_000L) {
            s.lastNotice.put(p.getUniqueId(), now);
            s.plugin.lang().send(p, "showcase.actions-skipped");
        }
    }

    // ---------------------------------------------------------------- demo balance, returned when a showcase player checks theirs

    public static Long demo(UUID id) {
        // Returns null when no session exists, which lets callers fall back to the real balance.
        Showcase s = instance;
        if (s == null || s.sessions.isEmpty()) {
            return null;
        }
        Session x = s.sessions.get(id);
        return x == null ? null : x.balance;
    }

    // give the demo balance. returns the new total, or -2 when this player isnt in a showcase
    public static long demoGive(UUID id, long amount) {
        // A zero or negative amount adds nothing; an overflow stops at Long.MAX_VALUE, so
        // MAX_VALUE - 10 plus 20 gives MAX_VALUE; the toast is shown only when the total grew.
        Session x = instance.sessions.get(id);
        if (x == null) {
            return -2L;
        }
        long before, after;
        synchronized (x) {
            before = x.balance;
            x.balance = amount > 0 && Long.MAX_VALUE - x.balance < amount
                    ? Long.MAX_VALUE : x.balance + Math.max(0L, amount);
            after = x.balance;
        }
        Player online = Bukkit.getPlayer(id);
        FlareTokens plugin = instance.plugin;
        if (online != null && plugin.visuals() != null && after > before) {
            plugin.visuals().toasts().balance(online, before, after);
        }
        return after;
    }

    // spend from the demo balance. returns the new total, -1 when onlyIfEnough and the balance
    // is too low, or -2 when not in a showcase
    public static long demoTake(UUID id, long amount, boolean onlyIfEnough) {
        // A negative amount takes nothing; without onlyIfEnough the result stops at 0, so taking
        // 30 000 from 25 000 leaves 0.
        Session x = instance.sessions.get(id);
        if (x == null) {
            return -2L;
        }
        synchronized (x) {
            if (onlyIfEnough && x.balance < amount) {
                return -1L;
            }
            x.balance = Math.max(0L, x.balance - Math.max(0L, amount));
            return x.balance;
        }
    }

    // set the demo balance. returns the new total, or -2 when not in a showcase
    public static long demoSet(UUID id, long value) {
        // Negative values are stored as 0.
        Session x = instance.sessions.get(id);
        if (x == null) {
            return -2L;
        }
        synchronized (x) {
            x.balance = Math.max(0L, value);
            return x.balance;
        }
    }

    public static long demoStreak(UUID id) {
        // Reads the streak without locking the session; returns 0 when there is no instance or no
        // session.
        Session x = instance == null ? null : instance.sessions.get(id);
        return x == null ? 0L : x.streak;
    }

    public static long demoNextDay(UUID id) {
        // Increments under the session lock and returns the new value, so the first call in a
        // session returns 1; the streak is lost when the session ends.
        Session x = instance.sessions.get(id);
        if (x == null) {
            return 0L;
        }
        synchronized (x) {
            return ++x.streak;
        }
    }
}
