/*
 * Keeps one timed percentage discount, optionally limited to a single shop, and applies it to
 * product prices. begin and end write the sale as "id|percent|until|scope" into the "sale" meta
 * entry and set the local fields. read and parse turn that entry back into fields, so every server
 * works from the same stored string. start runs a repeating timer that closes an expired sale
 * through expired and, on shared storage, re-reads the entry to announce sales begun or ended
 * elsewhere. price, percent and timeLeft call active() each time, so a sale stops counting the
 * moment its end passes, even before the timer runs.
 */
package dev.ixdaren.flaretokens.feature;

import dev.ixdaren.flaretokens.FlareTokens;
import dev.ixdaren.flaretokens.config.Lang;
import dev.ixdaren.flaretokens.menu.MenuItem;
import dev.ixdaren.flaretokens.util.Placeholders;
import dev.ixdaren.flaretokens.util.Sched;

import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sales events: a percentage off for a while. The running sale is kept in the
 * shared "sale" meta entry, so on shared storage the other servers pick it up
 * on their next poll. The timer runs every two seconds and ends an expired
 * sale on time.
 */
public final class Sales {

    private final FlareTokens plugin;

    /** Current sale, 0 when none. */
    private volatile int percent;
    /**
     * Epoch millis at which the sale ends; active() compares the clock against it.
     */
    private volatile long until;
    /** '*' for every shop, else a shop section, lowercase. */
    private volatile String scope = "*";
    /**
     * Eight characters of a random UUID plus "." and the length; null means no sale, and read and
     * expired compare it to tell one sale from the next.
     */
    private volatile String id;
    /** Length of the sale in milliseconds, read from its id. */
    private volatile long length;

    private Sched.Task task;

    /** Timer runs; on shared storage the sale is re-read on every second one. */
    private int polls;

    public Sales(FlareTokens plugin) {
        this.plugin = plugin;
    }

    /** Reads the running sale and keeps the expiry on time. */
    public void start() {
        // Cancelling first means a second start() call never leaves two timers running.
        if (task != null) task.cancel();
        // Loads the stored sale without announcing it, since it began before this start.
        read(false);
        // The expiry check comes first, so an ended sale is closed even on shared storage; polls
        // only advances when storage is shared, giving a re-read on every second run there.
        task = Sched.timer(40L, 40L, () -> {
            if (id != null && System.currentTimeMillis() >= until) {
                expired();
            } else if (plugin.tokens().storage().shared() && ++polls % 2 == 0) {
                read(true);
            }
        });
    }

    public void stop() {
        if (task != null) task.cancel();
        task = null;
    }

    private void read(boolean announce) {
        plugin.tokens().meta("sale").thenAccept(v -> {
            // Taken inside the callback, so the comparison is against the state just before this
            // parse.
            String oldId = id;
            parse(v);
            if (announce) {
                // A new or different id means a sale began elsewhere; a cleared id where one
                // existed means it ended elsewhere.
                if (id != null && !id.equals(oldId)) {
                    announce("sale.started");
                    plugin.menus().renderAll();
                } else if (id == null && oldId != null) {
                    Lang.broadcast(Placeholders.apply(plugin.lang().raw("sale.ended"), null));
                    plugin.menus().renderAll();
                }
            }
        });
    }

    private void parse(String v) {
        if (v == null || v.isEmpty()) {
            id = null;
            percent = 0;
            return;
        }
        // The limit of 4 keeps any further '|' inside the scope field. Fewer than three fields
        // throw on f[2] and land in the catch, which reads as no sale.
        String[] f = v.split("\\|", 4);
        try {
            long u = Long.parseLong(f[2]);
            // A stored sale whose end has passed counts as none, so a server starting after expiry
            // does not revive it.
            if (u <= System.currentTimeMillis()) {
                id = null;
                percent = 0;
                return;
            }
            id = f[0];
            length = lengthOf(f[0]);
            // Clamped to 0..100 on read, while begin itself clamps to 1..100.
            percent = Math.max(0, Math.min(100, Integer.parseInt(f[1])));
            until = u;
            scope = f.length > 3 && !f[3].isEmpty() ? f[3] : "*";
        } catch (Exception e) {
            id = null;
            percent = 0;
        }
    }

    /** Starts a sale. {@code shop} a shop section name, "*" or null for every shop. */
    public void begin(int pct, long millis, String shop) {
        if (Showcase.denyActor()) return;
        // the id carries the length, so servers that read the sale later
        // still know it and can report the full duration
        length = Math.max(0, millis);
        // A 30 minute sale gives length 1800000 and an id of eight random characters followed by
        // ".1800000"; the random part has no dot, so lengthOf finds the length after the last one.
        id = UUID.randomUUID().toString().substring(0, 8) + "." + length;
        // A requested 0 still becomes 1, and 150 becomes 100.
        percent = Math.max(1, Math.min(100, pct));
        until = System.currentTimeMillis() + millis;
        scope = shop == null || shop.isEmpty() ? "*" : shop.toLowerCase(Locale.ROOT);
        // Written in the field order parse reads: id, percent, end millis, scope.
        plugin.tokens().meta("sale", id + "|" + percent + "|" + until + "|" + scope);
        announce("sale.started");
        plugin.discord().sale(percent, format(length), scope);
        plugin.menus().renderAll();
    }

    /** Ends the running sale. */
    public void end(boolean announce) {
        if (Showcase.denyActor()) return;
        // Ending with no sale running does nothing, not even the broadcast.
        if (id == null) return;
        id = null;
        percent = 0;
        plugin.tokens().meta("sale", null);
        if (announce) Lang.broadcast(Placeholders.apply(plugin.lang().raw("sale.ended"), null));
        plugin.menus().renderAll();
    }

    private void expired() {
        String old = id;
        // Clearing the fields first stops the timer from firing this again on its next run.
        id = null;
        percent = 0;
        Lang.broadcast(Placeholders.apply(plugin.lang().raw("sale.ended"), null));
        plugin.menus().renderAll();
        // only clear it if this sale is still the one stored
        plugin.tokens().meta("sale").thenAccept(v -> {
            // Matching on the old id plus '|' leaves alone a different sale stored since by
            // another server; a null entry is already cleared.
            if (v != null && v.startsWith(old + "|"))
                plugin.tokens().meta("sale", null);
        });
    }

    private void announce(String key) {
        String text = plugin.lang().raw(key);
        // A missing or empty message key silences the announcement.
        if (text == null || text.isEmpty()) return;
        // {time} prefers the full length carried by the id and falls back to the time still left;
        // a "*" scope shows the sale.every-shop text.
        Lang.broadcast(Placeholders.apply(text, null,
                "{percent}", String.valueOf(percent),
                "{time}", length > 0 ? format(length) : timeLeft(),
                "{shop}", scope.equals("*") ? plugin.lang().raw("sale.every-shop") : scope));
    }

    /** Length a sale id carries ({@link #begin} appends ".ms") so other
     *  servers can still report the duration. 0 when the id never had one. */
    static long lengthOf(String id) {
        // Only the digits after the last dot count: an id ending in ".1800000" gives 1800000, an
        // id with no dot gives 0.
        int dot = id == null ? -1 : id.lastIndexOf('.');
        if (dot < 0) return 0;
        try {
            return Math.max(0, Long.parseLong(id.substring(dot + 1)));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean active() {
        // Checks the clock as well as the id, so a sale past its end is inactive before the timer
        // clears it.
        return id != null && System.currentTimeMillis() < until;
    }

    /** Discount in percent for {@code shop}, 0 when no sale applies there. */
    public int percent(String shop) {
        if (!active()) return 0;
        // Compares ignoring case, so a shop name in any case matches the lowercase scope begin
        // stores.
        if (scope.equals("*") || scope.equalsIgnoreCase(shop)) return percent;
        return 0;
    }

    /** Price after the running sale, the base price when none applies. */
    public long price(String shop, MenuItem.Product p) {
        if (p == null) return 0;
        // Products with a dynamic setting take their base from plugin.prices(), passing the fixed
        // price along; others use the fixed price.
        long base = p.dynamic() == null
                ? p.price()
                : plugin.prices().price(p.ref(), p.dynamic(), p.price());
        // Products not marked for sale keep their base price during any sale.
        if (!p.sale()) return base;
        int pct = percent(shop);
        if (pct <= 0) return base;
        // The discount is rounded to the nearest token: base 250 at 20% gives 250 - 50 = 200, base
        // 99 at 15% gives 99 - round(14.85) = 84.
        return Math.max(0, base - Math.round(base * pct / 100.0));
    }

    public String scope() {
        return scope;
    }

    public int percentNow() {
        return active() ? percent : 0;
    }

    /** Time left on the sale, "-" when none is running. */
    public String timeLeft() {
        return active() ? format(until - System.currentTimeMillis()) : "-";
    }

    /** Formats a duration in milliseconds. Rounded up to the second, never "0s".
     *  Under ten minutes it reads like "9m 30s", beyond that in whole minutes,
     *  hours and days ("6d 14h", "2h 5m", "37m"). */
    public static String format(long ms) {
        // Adding 999 before dividing rounds up, and the outer max makes zero or negative input
        // read as 1s; 1500 ms gives 2s.
        long s = Math.max(1, (Math.max(0, ms) + 999) / 1000);
        // 58 and 59 seconds skip this and read as "1m" in the branch below.
        if (s < 58) return s + "s";
        if (s < 600) {
            // under ten minutes the seconds are worth the reading
            long m = s / 60, rest = s % 60;
            // 58 seconds and more round up to the next minute
            if (rest >= 58) return (m + 1) + "m";
            return rest == 0 ? m + "m" : m + "m " + rest + "s";
        }
        // rounded up to whole minutes
        long mins = (s + 59) / 60;
        long d = mins / 1440;
        long h = mins % 1440 / 60;
        long m = mins % 60;
        // Only the two largest units show: 9480 minutes is 6 days with 840 minutes left, so "6d
        // 14h"; 125 minutes gives "2h 5m".
        if (d > 0) return h > 0 ? d + "d " + h + "h" : d + "d";
        if (h > 0) return m > 0 ? h + "h " + m + "m" : h + "h";
        return m + "m";
    }

    /** Reads "30m", "1h", "2d", "1d 12h" or "90s" as milliseconds, -1 when nothing. */
    public static long duration(String text) {
        if (text == null) return -1;
        // Lowercasing lets "1D" or "2H" count; numbers without a unit letter are skipped by the
        // pattern.
        Matcher m = Pattern
                .compile("(\\d+)\\s*([dhms])").matcher(text.toLowerCase(Locale.ROOT));
        long total = 0;
        boolean any = false;
        // every pair adds up, like length() for seasons, so "1d 12h" is 36 hours
        while (m.find()) {
            any = true;
            long n = Long.parseLong(m.group(1));
            // Any letter other than d, h or m is 's', the only one the pattern leaves.
            switch (m.group(2)) {
                case "d" -> total += n * 86_400_000L;
                case "h" -> total += n * 3_600_000L;
                case "m" -> total += n * 60_000L;
                default -> total += n * 1000L;
            }
        }
        // Text with no pairs, or only zero values such as "0m", gives -1.
        return any && total > 0 ? total : -1;
    }
}
