/*
 * The daily login reward with streaks. Each player's state lives in the storage's meta store under
 * "daily-" + uuid as "date|streak", the date being the day of the last claim in the configured time
 * zone, so it holds for offline players and for every server on shared storage. load keeps a copy
 * for online players, which the placeholders read. claim pays the amount of the streak day from
 * daily.rewards with boosters applied, shows the daily title and runs that day's milestone from
 * daily.milestones (actions, broadcast, toast). A showcase player claims through the demo streak,
 * and nothing is stored for them.
 */
package dev.ixdaren.flaretokens.feature;

import dev.ixdaren.flaretokens.FlareTokens;
import dev.ixdaren.flaretokens.action.Actions;
import dev.ixdaren.flaretokens.config.Lang;
import dev.ixdaren.flaretokens.util.Num;
import dev.ixdaren.flaretokens.util.Placeholders;
import dev.ixdaren.flaretokens.util.Sched;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/** Daily reward: one claim per day, a streak that grows on consecutive days. */
public final class Daily {

    /** Prefix of the meta key; the full key is "daily-" + uuid. */
    private static final String KEY = "daily-";
    /** "UTC+2", "gmt-05:30": an offset from UTC, as the settings menu accepts it. */
    private static final Pattern OFFSET = Pattern.compile("(?i)(?:UTC|GMT)([+-])(\\d{1,2})(?::(\\d{2}))?");

    /** The day of the last claim (null when never claimed) and the streak that claim reached. */
    static final class State {
        final LocalDate last;
        final long streak;

        State(LocalDate last, long streak) {
            this.last = last;
            this.streak = streak;
        }
    }

    private static final State NONE = new State(null, 0);

    private final FlareTokens plugin;
    /** State of the online players, filled by load and claim, dropped by unload. */
    private final Map<UUID, State> players = new ConcurrentHashMap<>();
    /** The zone whose midnight starts a new day; set by reload. */
    private volatile ZoneId zone = ZoneId.systemDefault();

    public Daily(FlareTokens plugin) {
        this.plugin = plugin;
    }

    public boolean enabled() {
        return plugin.getConfig().getBoolean("daily.enabled", true);
    }

    /** Re-reads the time zone; switched off, the loaded state is dropped. */
    public void reload() {
        String tz = plugin.getConfig().getString("daily.timezone", "");
        try {
            zone = zone(tz);
        } catch (RuntimeException e) {
            zone = ZoneId.systemDefault();
            plugin.getLogger().warning("daily.timezone '" + tz + "' is not a time zone (examples: Europe/Berlin, UTC+2). Using the server's zone.");
        }
        // applyConfig loads the online players again only when daily goes from off to on.
        if (!enabled()) players.clear();
    }

    /** The configured zone: empty is the server's zone, else an offset like UTC+2 or a zone id. */
    static ZoneId zone(String text) {
        String t = text == null ? "" : text.trim();
        if (t.isEmpty()) return ZoneId.systemDefault();
        Matcher m = OFFSET.matcher(t);
        if (m.matches()) {
            int sign = m.group(1).equals("-") ? -1 : 1;
            int minutes = m.group(3) == null ? 0 : Integer.parseInt(m.group(3));
            return ZoneId.ofOffset("UTC", ZoneOffset.ofHoursMinutes(
                    sign * Integer.parseInt(m.group(2)), sign * minutes));
        }
        return ZoneId.of(t, ZoneId.SHORT_IDS);
    }

    /** On join: loads the state and may remind the player that the reward is ready. */
    public void load(Player p) {
        load(p, true);
    }

    /** notify is false for players already online at a reload, who get no reminder. */
    public void load(Player p, boolean notify) {
        if (!enabled()) return;
        UUID id = p.getUniqueId();
        plugin.tokens().meta(KEY + id).thenAccept(v -> {
            if (!p.isOnline()) return;
            // A claim made while the read was pending already holds the newer state.
            players.putIfAbsent(id, parse(v));
            if (!notify || !plugin.getConfig().getBoolean("daily.remind-on-join", false)) return;
            Sched.run(p, () -> {
                if (p.isOnline() && ready(id))
                    plugin.lang().send(p, "daily.reminder", "{label}", "tokens",
                            "{streak}", String.valueOf(streak(id)));
            });
        });
    }

    public void unload(UUID id) {
        players.remove(id);
    }

    /** Claims today's reward; refused when off or when already claimed today. */
    public void claim(Player p, String label) {
        if (!enabled()) {
            plugin.lang().send(p, "daily.not-enabled", "{label}", label);
            return;
        }
        UUID id = p.getUniqueId();
        // A showcase claim moves the demo streak on by a day each time and stores nothing.
        if (Showcase.in(p)) {
            pay(p, label, Showcase.demoNextDay(id));
            return;
        }
        State s = players.get(id);
        if (s != null) {
            claim(p, label, s);
            return;
        }
        // The join read has not arrived yet: the stored state is read first.
        plugin.tokens().meta(KEY + id).thenAccept(v -> Sched.run(p, () -> {
            if (p.isOnline()) claim(p, label, players.computeIfAbsent(id, k -> parse(v)));
        }));
    }

    private void claim(Player p, String label, State s) {
        LocalDate today = LocalDate.now(zone);
        long day = next(s, today);
        if (day < 0) {
            plugin.lang().send(p, "daily.already", "{label}", label, "{time}", untilTomorrow(),
                    "{streak}", String.valueOf(s.streak));
            Actions.sound(p, "sounds.error");
            return;
        }
        State now = new State(today, day);
        players.put(p.getUniqueId(), now);
        plugin.tokens().meta(KEY + p.getUniqueId(), now.last + "|" + now.streak);
        pay(p, label, day);
    }

    /** The streak day a claim today reaches, or -1 when today is already claimed. */
    static long next(State s, LocalDate today) {
        // A date after today (the zone was moved back) counts as claimed too.
        if (s.last != null && !s.last.isBefore(today)) return -1;
        // Claimed yesterday: the streak goes on; a missed day starts it over.
        return s.last != null && s.last.plusDays(1).equals(today) ? s.streak + 1 : 1;
    }

    /** The streak as it stands today: 0 once a day was missed. */
    static long current(State s, LocalDate today) {
        return s.last != null && !s.last.plusDays(1).isBefore(today) ? s.streak : 0;
    }

    /** Position in a reward list of the given size for a streak day, -1 for an empty list. */
    static int index(long day, int size, boolean repeatLast) {
        if (size == 0 || day < 1) return -1;
        // Past the end the last entry repeats, or the list starts over.
        if (day > size && repeatLast) return size - 1;
        return (int) ((day - 1) % size);
    }

    private long amount(long day) {
        List<String> rewards = plugin.getConfig().getStringList("daily.rewards");
        int i = index(day, rewards.size(), plugin.getConfig().getBoolean("daily.repeat-last", false));
        return i < 0 ? 0 : Math.max(0, Num.roll(rewards.get(i)));
    }

    private void pay(Player p, String label, long day) {
        long amount = amount(day);
        // Boosters apply after the zero check, as for playtime, so they never make a reward of
        // nothing.
        if (amount > 0) {
            amount = plugin.boosters().apply(p, "daily", amount);
            plugin.tokens().give(p.getUniqueId(), p.getName(), amount, "daily reward (day " + day + ")");
        }
        String[] pairs = {"{player}", p.getName(), "{amount}", String.valueOf(amount),
                "{amount_commas}", Num.commas(amount), "{day}", String.valueOf(day),
                "{streak}", String.valueOf(day), "{label}", label, "{time}", untilTomorrow()};
        plugin.lang().send(p, "daily.claimed", pairs);
        Titles.show(p, "daily", pairs);
        Actions.sound(p, "sounds.receive");
        milestone(p, day, pairs);
    }

    /** Runs the milestone set for this streak day, if any. */
    private void milestone(Player p, long day, String[] pairs) {
        ConfigurationSection all = plugin.getConfig().getConfigurationSection("daily.milestones");
        if (all == null) return;
        for (String key : all.getKeys(false)) {
            // The settings menu allows "07" for day 7, so keys are compared as numbers.
            try {
                if (Integer.parseInt(key.trim()) != day) continue;
            } catch (NumberFormatException e) {
                continue;
            }
            ConfigurationSection m = all.getConfigurationSection(key);
            if (m == null) return;
            Actions.run(p, m.getStringList("actions"), new Actions.Context("daily milestone " + day, null, pairs));
            // Broadcasts are never run for a showcase player.
            if (m.getBoolean("broadcast", false) && !Showcase.in(p)) {
                String text = plugin.lang().raw("daily.milestone-broadcast");
                if (!text.isEmpty()) Lang.broadcast(Placeholders.apply(text, null, pairs));
            }
            if (m.getBoolean("toast", false))
                plugin.visuals().toasts().daily(p, String.valueOf(day), m.getString("toast-text", ""));
            return;
        }
    }

    private String untilTomorrow() {
        ZonedDateTime now = ZonedDateTime.now(zone);
        return Sales.format(Duration.between(now, now.toLocalDate().plusDays(1).atStartOfDay(zone)).toMillis());
    }

    /** Stored as the claim date, a '|', then the streak; anything unreadable is a player who never claimed. */
    static State parse(String v) {
        if (v == null) return NONE;
        try {
            int bar = v.indexOf('|');
            return new State(LocalDate.parse(v.substring(0, bar)), Long.parseLong(v.substring(bar + 1)));
        } catch (RuntimeException e) {
            return NONE;
        }
    }

    /** The current streak; 0 for a player whose state is not loaded. */
    public long streak(UUID id) {
        if (Showcase.in(id)) return Showcase.demoStreak(id);
        State s = players.get(id);
        return s == null ? 0 : current(s, LocalDate.now(zone));
    }

    /** True when a claim would pay now; a player whose state is not loaded counts as ready. */
    public boolean ready(UUID id) {
        if (!enabled()) return false;
        if (Showcase.in(id)) return true;
        State s = players.get(id);
        return s == null || next(s, LocalDate.now(zone)) > 0;
    }

    /** Time until the next claim, "-" when off or ready now. */
    public String timeLeft(UUID id) {
        return !enabled() || ready(id) ? "-" : untilTomorrow();
    }

    /** The current streak read from storage, so it works for offline players too. */
    public CompletableFuture<Long> streakOf(UUID id) {
        if (Showcase.in(id)) return CompletableFuture.completedFuture(Showcase.demoStreak(id));
        return plugin.tokens().meta(KEY + id).thenApply(v -> current(parse(v), LocalDate.now(zone)));
    }

    /** Clears the stored state: the next claim pays day 1 at once. */
    public void reset(UUID id) {
        players.computeIfPresent(id, (k, v) -> NONE);
        plugin.tokens().meta(KEY + id, null);
    }
}
