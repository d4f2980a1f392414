/*
 * Computes a percent adjustment for an offer's price from up to three sources and applies it to a
 * base price: demand that rises with each purchase and decays over time, a seeded random swing
 * that changes once per interval, and weekday/time windows. parse turns an offer's config section
 * into a Rule, which change and price read each time a price is shown. Demand is the only mutable
 * state. bought stores the new level locally and writes it to shared token metadata, and load
 * pulls that metadata back so servers settle on the value with the newest timestamp.
 */
package dev.ixdaren.flaretokens.feature;

import dev.ixdaren.flaretokens.FlareTokens;

import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.ConfigurationSection;

/** Prices that move on their own: demand (buying pushes it up), a market that swings randomly, scheduled surges around events. */
public final class DynamicPrices {
    private final FlareTokens plugin;
    /** [percent, lastUpdate] per item, local for instant read and reloaded once for other servers buying too. */
    private final Map<String, double[]> demand = new ConcurrentHashMap<>();

    public DynamicPrices(FlareTokens plugin) {
        this.plugin = plugin;
    }

    /** The dynamic pricing settings of one offer. */
    public static final class Rule {
        boolean demand, random, schedule;
        /**
         * min and max bound 100 plus the net percent, so 50 and 200 allow anything from half price
         * to double price.
         */
        double min = 50, max = 200, step = 3, recover = 2, swing = 20;
        /**
         * Milliseconds: by default demand recovers per ten minutes and the random swing changes
         * hourly.
         */
        long recoverEvery = 600000L, changeEvery = 3600000L;
        final List<Window> windows = new ArrayList<>();
    }

    private static final class Window {
        Set<DayOfWeek> days = EnumSet.allOf(DayOfWeek.class);
        LocalTime from = LocalTime.MIN, to = LocalTime.MAX;
        double percent;
    }

    /** Parses the rule off an offer, or null when it's a fixed price. */
    public static Rule parse(ConfigurationSection s) {
        if (s == null || !s.getBoolean("enabled", true)) return null;
        Rule r = new Rule();
        List<String> modes = new ArrayList<>();
        // mode may be a single string or a list. When it is omitted it defaults to demand, and
        // unknown names fall through the switch without setting anything.
        if (s.isList("mode")) modes.addAll(s.getStringList("mode"));
        else modes.add(s.getString("mode", "demand"));
        for (String m : modes) {
            switch (m.trim().toLowerCase(java.util.Locale.ROOT)) {
                case "demand" -> r.demand = true;
                case "random", "market" -> r.random = true;
                case "schedule", "time" -> r.schedule = true;
                default -> {}
            }
        }
        // Listing windows turns scheduling on even when mode does not name it.
        if (s.isList("windows")) r.schedule = true;
        // With no mode active there is nothing to adjust, so the offer keeps a fixed price.
        if (!r.demand && !r.random && !r.schedule) return null;
        // Clamps keep every value usable: min is at least 1 percent, max is never below min,
        // recover-every is at least a second and change-every at least a minute. The last two keep
        // the divisions in demandNow and change away from zero.
        r.min = Math.max(1, s.getDouble("min", 50));
        r.max = Math.max(r.min, s.getDouble("max", 200));
        r.step = Math.max(0, s.getDouble("step", 3));
        r.recover = Math.max(0, s.getDouble("recover", 2));
        r.recoverEvery = Math.max(1000L, duration(s.getString("recover-every", "10m")));
        r.changeEvery = Math.max(60000L, duration(s.getString("change-every", "1h")));
        r.swing = Math.max(0, s.getDouble("swing", 20));
        for (java.util.Map<?, ?> m : s.getMapList("windows")) {
            Window w = new Window();
            Object days = m.get("days");
            if (days != null) {
                w.days = EnumSet.noneOf(DayOfWeek.class);
                // A YAML list stringifies as "[MON, TUE]", so the brackets are stripped and the
                // text is split on commas or spaces. Unrecognised names are dropped, which can
                // leave a window that matches no day.
                for (String d : String.valueOf(days).replace("[", "").replace("]", "").split("[,\\s]+")) {
                    DayOfWeek day = day(d);
                    if (day != null) w.days.add(day);
                }
            }
            w.from = time(m.get("from"), LocalTime.MIN);
            w.to = time(m.get("to"), LocalTime.MAX);
            Object pct = m.get("percent");
            try {
                // Accepts forms such as "+15%" or "-10"; anything unparsable makes the window add
                // nothing.
                w.percent = pct == null ? 0 : Double.parseDouble(String.valueOf(pct).replace("%", "").replace("+", "").trim());
            } catch (NumberFormatException e) { w.percent = 0; }
            r.windows.add(w);
        }
        return r;
    }

    private static DayOfWeek day(String d) {
        String x = d.trim().toLowerCase(java.util.Locale.ROOT);
        // Only the first three letters are matched, so "mon", "Mon" and "monday" all give MONDAY,
        // and shorter input gives null.
        if (x.length() < 3) return null;
        for (DayOfWeek w : DayOfWeek.values()) if (w.name().toLowerCase(java.util.Locale.ROOT).startsWith(x.substring(0, 3))) return w;
        return null;
    }

    private static LocalTime time(Object o, LocalTime def) {
        if (o == null) return def;
        // A four-character time such as "9:30" is zero-padded to "09:30" for LocalTime.parse; any
        // unparsable input falls back to the given default.
        try { return LocalTime.parse(String.valueOf(o).trim().length() == 4 ? "0" + String.valueOf(o).trim() : String.valueOf(o).trim()); }
        catch (Exception e) { return def; }
    }

    /** "10m"/"3600s"/"2h"/"1d" into milliseconds, default 10 minutes. */
    static long duration(String v) {
        if (v == null) return 600000L;
        String t = v.trim().toLowerCase(java.util.Locale.ROOT);
        long n;
        // The digits are pulled out and the last character picks the unit: "2h" gives 7200000,
        // "45" with no unit counts as seconds, and text with no digits returns the ten-minute
        // default.
        try { n = Long.parseLong(t.replaceAll("[^0-9]", "")); } catch (NumberFormatException e) { return 600000L; }
        if (t.endsWith("d")) return n * 86400000L;
        if (t.endsWith("h")) return n * 3600000L;
        if (t.endsWith("m")) return n * 60000L;
        return n * 1000L;
    }

    /** Net change in percent for now: positive costs more, negative costs less (summed then clamped). */
    public double change(String ref, Rule r) {
        double pct = 0;
        if (r.demand) pct += demandNow(ref, r);
        if (r.random) {
            long bucket = System.currentTimeMillis() / r.changeEvery;
            // The seed comes from the item and the time bucket, so every call in the same bucket,
            // on any server, draws the same value in [-1, 1). With swing 20, a draw of 0.75 gives
            // x = 0.5, which adds +10 percent.
            double x = new Random(ref.hashCode() * 31L + bucket * 7919L).nextDouble() * 2 - 1;
            pct += x * r.swing;
        }
        if (r.schedule) {
            LocalDateTime now = LocalDateTime.now();
            for (Window w : r.windows) {
                // Only today's weekday is checked, so the after-midnight part of a wrapping window
                // counts against the next day's set.
                if (!w.days.contains(now.getDayOfWeek())) continue;
                java.time.LocalTime t = now.toLocalTime();
                // When from is after to, the window wraps midnight: 22:00 to 02:00 matches 23:00
                // and 01:00 but not 12:00.
                boolean in = w.from.isAfter(w.to) ? (!t.isBefore(w.from) || !t.isAfter(w.to)) : (!t.isBefore(w.from) && !t.isAfter(w.to));
                if (in) pct += w.percent;
            }
        }
        // The sum is clamped on the full-price scale: with pct +130, min 50 and max 200, 230
        // becomes 200 and the method returns +100.
        double total = Math.max(r.min, Math.min(r.max, 100 + pct));
        return total - 100;
    }

    /** The effective price after the dynamic adjustment (never below 1). */
    public long price(String ref, Rule r, long base) {
        if (r == null || base <= 0) return base;
        // Base 40 at +100 gives 80. Base 3 at -50 gives 1.5, which rounds to 2, and the floor of 1
        // keeps any result above zero.
        return Math.max(1, Math.round(base * (100 + change(ref, r)) / 100.0));
    }

    /** Direction of change: "▲", "▼" or "▬". */
    public static String trend(double change) {
        // Changes between -1 and +1 percent show as flat.
        return change >= 1 ? "▲" : change <= -1 ? "▼" : "▬";
    }

    /** Human countdown to the next random change, empty for non-random items. */
    public String nextChange(Rule r) {
        if (r == null || !r.random) return "";
        // Buckets are aligned to multiples of changeEvery since the epoch, the same buckets change
        // uses, so this is the time left until the next seed.
        long left = r.changeEvery - System.currentTimeMillis() % r.changeEvery;
        return Sales.format(left);
    }

    private double demandNow(String ref, Rule r) {
        double[] d = demand.get(ref);
        if (d == null) return 0;
        // Recovery is linear: recover 2 per 600000 ms over 30 minutes removes 6, so a stored 9
        // reads as 3. A clock earlier than the stamp removes nothing, and demand never drops below
        // zero.
        double back = r.recover * Math.max(0, System.currentTimeMillis() - d[1]) / r.recoverEvery;
        return Math.max(0, d[0] - back);
    }

    /** A purchase of a demand item: nudge the price up and mirror it for other servers. */
    public void bought(String ref, Rule r) {
        if (r == null || !r.demand) return;
        // The rise is capped so that 100 plus demand never exceeds max; with max 200, stored
        // demand stops at 100. Decay is folded in first, so the new stamp restarts recovery from
        // the current level.
        double now = Math.min(r.max - 100, demandNow(ref, r) + r.step);
        long t = System.currentTimeMillis();
        demand.put(ref, new double[]{now, t});
        // Shared as "percent|millis", the same format load parses.
        plugin.tokens().meta("dyn-" + ref, now + "|" + t);
    }

    /** Pulls the newest shared demand value for one item (cross-server). */
    public void load(String ref, Rule r, Runnable done) {
        if (r == null || !r.demand) return;
        plugin.tokens().meta("dyn-" + ref).whenComplete((v, error) -> {
            if (error != null || v == null) return;
            try {
                String[] p = v.split("\\|");
                double pct = Double.parseDouble(p[0]);
                long t = Long.parseLong(p[1]);
                double[] old = demand.get(ref);
                // Only a newer timestamp replaces the local entry, so a stale shared value cannot
                // undo a local purchase.
                if (old == null || old[1] < t) demand.put(ref, new double[]{pct, t});
            } catch (RuntimeException ignored) { }
            // done runs only when a value came back, whether or not it parsed.
            if (done != null) done.run();
        });
    }
}
