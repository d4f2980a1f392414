/*
 * Enforces economy caps around token grants and pays: a balance ceiling, a daily earn limit, a
 * daily outbound pay limit, a staff alert, and once-a-day interest and wealth tax. Per-player day
 * counters live in memory and are reset in place when the calendar day changes. They are mirrored
 * to shared token metadata as "day:earned:paidOut" so other servers can merge them. The give path
 * calls allowed or preview to trim an amount, then given to count it, and paid counts outbound
 * pays; save, load and forget move the counters in and out with player sessions.
 */
package dev.ixdaren.flaretokens.feature;

import dev.ixdaren.flaretokens.FlareTokens;
import dev.ixdaren.flaretokens.util.Num;
import dev.ixdaren.flaretokens.util.Sched;

import java.time.LocalDate;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** Economy guardrails: a max balance ceiling plus daily earn and outbound pay limits (admin actions and bypass exempt). */
public final class Economy {
    private final FlareTokens plugin;
    private final Map<UUID, long[]> today = new ConcurrentHashMap<>(); // [day, earned, paidOut]
    /**
     * Players whose counters changed since the last save; save drains this set.
     */
    private final Map<UUID, Boolean> dirty = new ConcurrentHashMap<>();
    /**
     * Millis of each player's last limit warning, used by the one-minute throttle in warn.
     */
    private final Map<UUID, Long> warned = new ConcurrentHashMap<>();

    public Economy(FlareTokens plugin) {
        this.plugin = plugin;
    }

    private long cfg(String path) {
        // Missing or negative values become 0, which every caller treats as off.
        return Math.max(0, plugin.getConfig().getLong("economy." + path, 0));
    }

    /** The configured max balance, zero when unlimited. */
    public long maxBalance() { return cfg("max-balance"); }

    private static long day() {
        // Uses the server's local calendar day, so rollover happens at the server's midnight.
        return LocalDate.now().toEpochDay();
    }

    private long[] counters(UUID id) {
        long d = day();
        // The counters are reset in place rather than replaced, so an array a caller already holds
        // stays the one stored in the map.
        long[] c = today.computeIfAbsent(id, k -> new long[]{d, 0, 0});
        if (c[0] != d) { // midnight rollover: yesterday's totals don't count
            c[0] = d;
            c[1] = 0;
            c[2] = 0;
        }
        return c;
    }

    /** Merges the shared day counters once a player loads. */
    public void load(UUID id) {
        if (cfg("daily-earn-limit") <= 0 && cfg("daily-pay-limit") <= 0) return;
        plugin.tokens().meta("eco-day-" + id).whenComplete((v, error) -> {
            if (v == null || error != null) return; // missing or unreadable: keep the local counters
            String[] p = v.split(":");
            // Remote counters count only when they are for today. Each side keeps the larger of
            // the two values instead of adding them, so the same earnings are not counted twice.
            if (p.length == 3 && Num.parseInt(p[0], -1) == day()) {
                long[] c = counters(id);
                c[1] = Math.max(c[1], Num.parse(p[1]));
                c[2] = Math.max(c[2], Num.parse(p[2]));
            }
        });
    }

    /** Flushes dirty day counters (cross-server) without blocking the caller. */
    public void save(UUID only) {
        // With a player given, only that player is considered. Otherwise the loop walks a copy of
        // the dirty keys, so grants that mark players during the save do not disturb the
        // iteration.
        for (UUID id : only != null ? Collections.singleton(only) : new HashSet<>(dirty.keySet())) {
            // A player who is not dirty is skipped, so a save with no changes writes nothing.
            if (dirty.remove(id) == null) continue;
            long[] c = counters(id);
            plugin.tokens().meta("eco-day-" + id, c[0] + ":" + c[1] + ":" + c[2]);
        }
    }

    /** Drops a player's in-memory caps after the final day counters were flushed. */
    public void forget(UUID id) {
        // Saving first keeps the day's totals in shared metadata; the removals only drop the
        // in-memory entries.
        save(id);
        today.remove(id);
        warned.remove(id);
    }

    private static boolean bypass(UUID id, String what) {
        Player p = Bukkit.getPlayer(id);
        // Bypass is only seen for online players, so an offline id is always capped.
        return p != null && p.hasPermission("flaretokens.bypass." + what);
    }

    /** What an "earn" may grant after every active cap. */
    public long preview(Player p, long amount, String cause) {
        if (amount <= 0 || !plugin.tokens().isLoaded(p.getUniqueId())) return amount; // balance not loaded: no cap is checked
        // Runs the same checks as a real grant against the current balance but counts nothing. It
        // can still trigger a limit warning.
        return allowed(p.getUniqueId(), amount, plugin.tokens().balance(p.getUniqueId()), cause, true);
    }

    /** The most the max-balance cap still lets {@code current} hold (unlimited when the cap is off or bypassed). */
    public long room(UUID id, long current) {
        long max = maxBalance();
        // Example: max 5000 with current 4950 leaves 50.
        if (max <= 0 || bypass(id, "max-balance")) return Long.MAX_VALUE;
        return Math.max(0, max - current);
    }

    /** Counts an earning toward the daily total and alerts staff once it crosses the alert line. */
    public void given(UUID id, long amount, String cause, boolean earning) {
        long alert = cfg("alert-earned-per-day");
        // Nothing is counted for spends, for admin-type causes, or when neither the earn limit nor
        // the alert is configured.
        if (!earning || amount <= 0 || admin(cause) || (cfg("daily-earn-limit") <= 0 && alert <= 0)) return;
        long[] c = counters(id);
        long before = c[1];
        c[1] += amount;
        dirty.put(id, true);
        // The alert fires only on the grant that crosses the line. With alert 10000, going from
        // 9500 to 10500 alerts once; later grants already start above the line and stay quiet.
        if (alert > 0 && before <= alert && c[1] > alert) {
            Player p = Bukkit.getPlayer(id);
            String name = p != null ? p.getName() : id.toString();
            // The total is copied so the scheduled message reports the value at the moment of
            // crossing, not a later one.
            long now = c[1];
            Sched.global(() -> {
                for (Player staff : Bukkit.getOnlinePlayers()) {
                    if (staff.hasPermission("flaretokens.admin")) {
                        plugin.lang().send(staff, "economy.alert", "{player}", name, "{amount}", Num.commas(now), "{line}", Num.commas(alert));
                    }
                }
                plugin.getLogger().info(name + " earned " + now + " tokens today (over economy.alert-earned-per-day " + alert + ").");
            });
        }
    }

    /** Hook at the give path: returns the amount actually allowed and warns when trimmed. */
    public long allowed(UUID id, long amount, long current, String cause, boolean earning) {
        long ok = amount;
        // Admin causes and the earn-limit bypass skip only the daily limit; the max-balance check
        // below still applies to them.
        if (earning && !admin(cause) && cfg("daily-earn-limit") > 0 && !bypass(id, "earn-limit")) {
            long limit = cfg("daily-earn-limit");
            long[] c = counters(id);
            // Example: limit 1000 with 900 earned and an amount of 250 gives 100. When earnings
            // already exceed the limit, the result is floored at 0.
            ok = Math.max(0, Math.min(ok, limit - c[1]));
            if (ok < amount) warn(id, "economy.earn-limit", limit);
        }
        long max = maxBalance();
        // A negative current balance skips the ceiling. The earn trim runs first, so a 100 that
        // survived it becomes 50 when only 50 of room is left.
        if (earning && max > 0 && current >= 0 && !bypass(id, "max-balance")) {
            long room = Math.max(0, max - current);
            if (ok > room) {
                ok = room;
                warn(id, "economy.max-reached", max);
            }
        }
        return ok;
    }

    private static boolean admin(String cause) {
        if (cause == null) return false;
        String c = cause.toLowerCase(java.util.Locale.ROOT);
        // Causes are matched by prefix, ignoring case; these sources are exempt from the earn
        // limit and from counting toward it.
        return c.startsWith("command by") || c.startsWith("console") || c.startsWith("redeem")
                || c.startsWith("lottery") || c.startsWith("bounty") || c.startsWith("interest") || c.startsWith("undo");
    }

    /** Remaining outbound pay allowance for {@code id}. */
    public long payLeft(UUID id) {
        long limit = cfg("daily-pay-limit");
        if (limit <= 0 || bypass(id, "pay-limit")) return Long.MAX_VALUE;
        // Example: limit 500 with 320 paid out today leaves 180.
        return Math.max(0, limit - counters(id)[2]);
    }

    /** The configured daily outbound pay limit, zero when unlimited. */
    public long payLimit() { return cfg("daily-pay-limit"); }

    public void paid(UUID id, long amount) {
        // Pays are counted only while a limit is configured, so turning one on mid-day starts
        // counting from zero.
        if (cfg("daily-pay-limit") > 0) {
            counters(id)[2] += amount;
            dirty.put(id, true);
        }
    }

    private void warn(UUID id, String path, long value) {
        Player p = Bukkit.getPlayer(id);
        if (p == null) return;
        long now = System.currentTimeMillis();
        Long last = warned.get(id);
        if (last != null && now - last < 60000L) return; // burst rewards would spam one message per grant
        warned.put(id, now);
        // Both placeholders get the same value, so each message text can use whichever one it
        // names.
        Sched.next(p, () -> plugin.lang().send(p, path, "{max}", Num.commas(value), "{limit}", Num.commas(value)));
    }

    // —— passive income ————————————————————————————————————————————————————————

    /** Applies one calendar day of interest and wealth tax for {@code p}. */
    public void daily(Player p) {
        boolean interest = plugin.getConfig().getBoolean("economy.interest.enabled", false);
        boolean tax = plugin.getConfig().getBoolean("economy.wealth-tax.enabled", false);
        if (!interest && !tax) return;
        if (!plugin.tokens().isLoaded(p.getUniqueId())) return;
        UUID id = p.getUniqueId();
        long d = day();
        String key = "eco-interest-" + id;
        plugin.tokens().meta(key).whenComplete((v, error) -> {
            // The stored day is checked and rewritten before the grant is scheduled, so a second
            // call on the same day finds it already set. A read error skips the run for now.
            if (error != null || v != null && Num.parse(v) == d) return; // shared guard: once a day everywhere
            plugin.tokens().meta(key, String.valueOf(d));
            // apply runs through Sched.next for the player once the metadata read has completed.
            Sched.next(p, () -> apply(p, interest, tax));
        });
    }

    private void apply(Player p, boolean interest, boolean tax) {
        if (!p.isOnline()) return;
        UUID id = p.getUniqueId();
        long balance = plugin.tokens().balance(id);
        if (interest) { // positive interest, bounded per day
            double percent = plugin.getConfig().getDouble("economy.interest.percent", 1.0);
            long min = cfg("interest.min-balance"), most = cfg("interest.max");
            // min-balance is raised to at least 1, so an empty balance never earns.
            if (percent > 0 && balance >= Math.max(1, min)) {
                // The percent is capped at 100 and the result floored: balance 20000 at 1 percent
                // gives 200, and a max of 150 trims that to 150.
                long gain = (long) Math.floor(balance * Math.min(percent, 100) / 100.0);
                if (most > 0) gain = Math.min(gain, most);
                // Because interest is an admin cause, only the max-balance ceiling can trim it
                // here.
                gain = allowed(id, gain, balance, "interest", true); // never above the ceiling
                if (gain > 0) {
                    plugin.tokens().give(id, p.getName(), gain, "interest");
                    plugin.lang().send(p, "economy.interest", "{amount}", Num.commas(gain), "{percent}", trim(percent));
                    // The tax below is computed on the balance after interest.
                    balance += gain;
                }
            }
        }
        if (tax && !p.hasPermission("flaretokens.bypass.wealth-tax")) { // anti-hoarding, with a bypass permission
            double percent = plugin.getConfig().getDouble("economy.wealth-tax.percent", 1.0);
            long above = cfg("wealth-tax.above");
            if (percent > 0 && above > 0 && balance > above) {
                // Only the part above the threshold is taxed: with above 10000, a balance of 20150
                // at 1 percent cuts floor(101.5) = 101.
                long cut = (long) Math.floor((balance - above) * Math.min(percent, 100) / 100.0);
                if (cut > 0) {
                    plugin.tokens().take(id, p.getName(), cut, false, "wealth tax");
                    plugin.lang().send(p, "economy.wealth-tax", "{amount}", Num.commas(cut), "{percent}", trim(percent), "{above}", Num.commas(above));
                }
            }
        }
    }

    private static String trim(double d) {
        // Whole percents print without a decimal, so 1.0 shows as 1 and 1.5 stays 1.5.
        return d == Math.floor(d) ? String.valueOf((long) d) : String.valueOf(d);
    }
}
