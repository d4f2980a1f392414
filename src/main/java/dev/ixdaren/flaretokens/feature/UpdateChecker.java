/*
 * Looks up the newest release tag through the GitHub API on an async thread, keeps the answer with
 * a timestamp, and reports whether it is higher than the running plugin version. Every caller goes
 * through check(), which answers from the cache when it is recent enough. Otherwise it queues the
 * callback and starts a request only if none is already in flight. The result is stored and all
 * queued callbacks run together on the global scheduler. checkAtStartup and onJoin differ only in
 * who is told, and newer() does the version comparison.
 */
package dev.ixdaren.flaretokens.feature;

import dev.ixdaren.flaretokens.FlareTokens;
import dev.ixdaren.flaretokens.util.Sched;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Asks the GitHub releases feed whether there is a newer version, asynchronously, and
 * remembers the answer for a few hours. Staff with {@code flaretokens.admin} get a
 * message on join when an update is waiting.
 */
public final class UpdateChecker implements Listener {

    /** The GitHub repository releases are published under. */
    public static final String REPO = "example-studio/FlareTokens";

    /** Where players are sent to get the new version. */
    public static final String PAGE = "https://github.com/" + REPO + "/releases/latest";

    /**
     * JSON endpoint for the latest release; fetch reads only its tag_name field.
     */
    private static final String API = "https://api.github.com/repos/" + REPO + "/releases/latest";

    /** Re-check at most this often, except where {@link #check} asks for a fresh answer. */
    private static final long CACHE_MS = TimeUnit.HOURS.toMillis(6);

    /** A short wait before trying again after a failed check or when a fresh answer is asked for. */
    private static final long SHORT_MS = TimeUnit.MINUTES.toMillis(10);

    /** The version number inside GitHub's reply. */
    private static final Pattern TAG = Pattern.compile("\"tag_name\"\\s*:\\s*\"([^\"]+)\"");

    private final FlareTokens plugin;

    /**
     * Last successfully fetched version, null until the first success; a failed check leaves it
     * unchanged and only sets failed.
     */
    private volatile String latest;
    /**
     * When the last check finished, whether it succeeded or failed; 0 means never, which always
     * forces a request.
     */
    private volatile long checkedAt;
    /** True when the last check failed, so we try again a lot sooner. */
    private volatile boolean failed;

    // One check at a time; callers that ask meanwhile wait for the answer already coming.
    private boolean running;
    /**
     * Guarded together with running by synchronized (waiting); filled by check and emptied when a
     * result arrives.
     */
    private final List<Consumer<State>> waiting = new ArrayList<>();

    // The startup message goes to the console only once.
    private boolean announced;

    public UpdateChecker(FlareTokens plugin) {
        this.plugin = plugin;
    }

    /** Is the check switched on at all? */
    public boolean enabled() {
        return plugin.getConfig().getBoolean("update-check", true);
    }

    public String current() {
        return plugin.getDescription().getVersion();
    }

    public String latest() {
        return latest;
    }

    /**
     * Only an AVAILABLE result is logged, and announced keeps it to a single console line.
     */
    public void checkAtStartup() {
        if (!enabled()) return;
        check(false, state -> {
            if (state == State.AVAILABLE && !announced) {
                announced = true;
                plugin.getLogger().info("A new version is available: " + latest + " (you have "
                        + current() + "). Download: " + PAGE);
            }
        });
    }

    /** The outcome of one check against the releases page. */
    public enum State { LATEST, AVAILABLE, FAILED, OFF }

    /**
     * Gets the result and hands it to {@code callback}: right away when a cached answer is
     * still good, otherwise on the global scheduler once the request is done. A failed
     * check is remembered for a much shorter time than a real answer.
     */
    public void check(boolean fresh, Consumer<State> callback) {
        if (!enabled()) {
            callback.accept(State.OFF);
            return;
        }
        // A failed check is trusted for only 10 minutes: a call 11 minutes after a failure fetches
        // again instead of waiting out the 6-hour cache.
        long maxAge = (fresh || failed) ? SHORT_MS : CACHE_MS;
        if (checkedAt > 0 && System.currentTimeMillis() - checkedAt < maxAge) {
            callback.accept(state());
            return;
        }
        // Only the first caller to get here starts a request; later callers just add their
        // callback and return.
        synchronized (waiting) {
            waiting.add(callback);
            if (running) return;
            running = true;
        }
        Sched.async(() -> {
            // Stays null on an exception, a non-200 reply, a missing tag or a rejected tag, and
            // each of these counts as a failed check.
            String found = null;
            try {
                found = fetch();
            } catch (Throwable ignored) {
                // no internet, GitHub down, rate limited, these are normal, stay quiet
            }
            String result = found;
            // If the plugin was disabled while the request ran, nothing is scheduled and the
            // queued callbacks are not called.
            if (plugin.isEnabled()) Sched.globalNext(() -> {
                if (result != null) {
                    latest = result;
                    failed = false;
                } else {
                    failed = true;
                }
                // Set on failure too, so a failure is cached for the short window rather than
                // retried on every call.
                checkedAt = System.currentTimeMillis();
                List<Consumer<State>> list;
                synchronized (waiting) {
                    // The queue is copied and cleared under the lock. Callbacks then run on the
                    // copy, so one that calls check again fills a new queue rather than the list
                    // being iterated.
                    list = new ArrayList<>(waiting);
                    waiting.clear();
                    running = false;
                }
                // Computed once, so every waiting caller sees the same result.
                State s = state();
                for (Consumer<State> c : list) {
                    try {
                        c.accept(s);
                    } catch (Throwable error) {
                        plugin.getLogger().warning("Update check: " + error.getMessage());
                    }
                }
            });
        });
    }

    private State state() {
        // Failure wins: after a failed check, an earlier known newer version still reports FAILED
        // until a check succeeds.
        if (failed || latest == null) return State.FAILED;
        return newer(latest, current()) ? State.AVAILABLE : State.LATEST;
    }

    // ---- one friendly nudge when staff join ----

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        if (!enabled() || !p.hasPermission("flaretokens.admin")) return;
        // Let them settle in first: wait 60 ticks before checking.
        Sched.globalLater(60L, () -> {
            if (!p.isOnline()) return;
            check(false, state -> {
                // Checked again because the answer can arrive well after the delayed task started.
                if (state == State.AVAILABLE && p.isOnline()) {
                    plugin.lang().send(p, "update.available",
                            "{latest}", latest, "{url}", PAGE);
                }
            });
        });
    }

    // ---- the request itself: plain JDK networking ----

    private String fetch() throws Exception {
        // -Dflaretokens.update.url points the check at another server (a local one in tests)
        HttpURLConnection con = (HttpURLConnection) new URL(System.getProperty("flaretokens.update.url", API)).openConnection();
        // Each timeout is 5 seconds, which bounds how long the async thread can be held.
        con.setConnectTimeout(5000);
        con.setReadTimeout(5000);
        con.setRequestProperty("Accept", "application/vnd.github+json");
        con.setRequestProperty("User-Agent", "ExampleStudio/FlareTokens/" + current());
        try {
            if (con.getResponseCode() != 200) return null;
            try (InputStream in = con.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0 && out.size() < 512 * 1024) out.write(buf, 0, n);
                // A regex search instead of a JSON parser; the first tag_name match in the text is
                // used.
                Matcher m = TAG.matcher(new String(out.toByteArray(), StandardCharsets.UTF_8));
                if (!m.find()) return null;
                String tag = m.group(1).trim();
                // A tag such as "v2.3.1" becomes "2.3.1".
                if (tag.startsWith("v") || tag.startsWith("V")) tag = tag.substring(1);
                // Keep it a plain version number, never display GitHub's junk.
                return tag.matches("[0-9][0-9A-Za-z.+-]{0,39}") ? tag : null;
            }
        } finally {
            con.disconnect();
        }
    }

    // ---- version comparison ----

    /** True when {@code a} is a higher version than {@code b}; numbers compared segment by segment. */
    public static boolean newer(String a, String b) {
        // Example: "1.10" against "1.9" gives [1,10] and [1,9], and 10 > 9 returns true. "1.2"
        // against "1.2.0" pads the missing segment with 0, so they are equal and the result is
        // false.
        int[] x = numbers(a);
        int[] y = numbers(b);
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? x[i] : 0;
            int q = i < y.length ? y[i] : 0;
            if (p != q) return p > q;
        }
        return false;
    }

    private static int[] numbers(String v) {
        // A null version becomes "", which splits to one empty part and so to [0].
        String s = v == null ? "" : v;
        // Anything after '-' and then after '+' is dropped: "2.0.1-beta+7" compares as "2.0.1", so
        // a pre-release equals its release.
        int cut = s.indexOf('-');
        if (cut >= 0) s = s.substring(0, cut);
        cut = s.indexOf('+');
        if (cut >= 0) s = s.substring(0, cut);
        String[] parts = s.split("\\.");
        int[] out = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // Keeps only the leading digits of a segment: "3rc1" becomes 3, and a segment starting
            // with a non-digit becomes 0. A number too large for int also falls back to 0.
            String d = parts[i].replaceAll("\\D.*$", "");
            try { out[i] = d.isEmpty() ? 0 : Integer.parseInt(d); }
            catch (NumberFormatException ex) { out[i] = 0; }
        }
        return out;
    }
}
