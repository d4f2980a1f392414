/*
 * Runs numbered seasons whose state lives in the "season" meta entry as "number|start|end", so
 * servers on shared storage follow one season. start reads or creates that state and starts a
 * timer whose tick re-reads it on shared storage and calls finish once the end passes. finish
 * guards with the ending flag and a storage claim so only one server turns a season, reads the
 * ranking asynchronously, then conclude runs through Sched.global to archive the podium, pay
 * rewards, reset balances, store the next season and announce it. Rewards for offline winners are
 * kept as notes that notes(Player) shows at their next visit.
 */
package dev.ixdaren.flaretokens.feature;

import dev.ixdaren.flaretokens.FlareTokens;
import dev.ixdaren.flaretokens.config.Lang;
import dev.ixdaren.flaretokens.data.Storage;
import dev.ixdaren.flaretokens.util.Num;
import dev.ixdaren.flaretokens.util.Placeholders;
import dev.ixdaren.flaretokens.util.Sched;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * Seasons: numbered periods with an end time kept in the shared meta storage.
 * When a season ends the ranking is archived, the top places and participants
 * are rewarded, balances are optionally reset and the next season starts.
 */
public final class Seasons {

    private static final String STATE = "season";
    /**
     * Prefix for per-season keys: "season-" + n holds the archive and "season-end-" + n the end
     * claim.
     */
    private static final String ARCHIVE = "season-";

    private final FlareTokens plugin;

    private volatile int number;
    private volatile long start;
    private volatile long end;
    /**
     * Set once a season is loaded or created; key(), keepKeys(), timeLeft() and tick treat the
     * feature as off until then.
     */
    private volatile boolean ready;
    /**
     * True while this server is turning a season, so tick and a second finish call do not start
     * another turn.
     */
    private volatile boolean ending;

    private Sched.Task task;
    /** Timer runs; on shared storage the season is re-read on every third one. */
    private int polls;

    public Seasons(FlareTokens plugin) {
        this.plugin = plugin;
    }

    public boolean enabled() {
        return plugin.getConfig().getBoolean("seasons.enabled", false);
    }

    public int number() {
        return number;
    }

    /** End of the running season in millis. */
    public long endTime() {
        return end;
    }

    /** Start of the running season in millis, 0 before the first read. */
    public long startTime() {
        return start;
    }

    /** Label under which this season's data is kept apart, null while off. */
    public String key() {
        // Season 4 gives "s4", the same label finish and rewards pass to topEarned.
        return enabled() && ready ? "s" + number : null;
    }

    /** Labels of the seasons to keep: the running one and the ones before it,
     *  up to {@code seasons.keep-history} in total. */
    public Set<String> keepKeys() {
        Set<String> out = new HashSet<>();
        if (!ready) return out;
        // At least one label is always kept, the running season's.
        int keep = Math.max(1, plugin.getConfig().getInt("seasons.keep-history", 12));
        // Stops at season 1: number 5 with keep 12 gives s5 down to s1, number 20 with keep 3
        // gives s20, s19, s18.
        for (int i = 0; i < keep && number - i > 0; i++) out.add("s" + (number - i));
        return out;
    }

    public String name() {
        return name(number);
    }

    private String name(int n) {
        String t = plugin.getConfig().getString("seasons.name", "Season {number}");
        // With the default template, season 3 reads "Season 3".
        return t.replace("{number}", String.valueOf(n));
    }

    /** Time left in the running season, "-" when off. */
    public String timeLeft() {
        // Clamped at zero, but format turns zero into "1s", so a season past its end shows 1s
        // until it turns.
        return enabled() && ready
                ? Sales.format(Math.max(0, end - System.currentTimeMillis())) : "-";
    }

    /** Reads the running season, starts the first when none exists yet. */
    public void start() {
        // Stopping first keeps a reload from running two timers, and ready stays false until the
        // stored state is known.
        stop();
        ready = false;
        if (!enabled()) return;
        plugin.tokens().meta(STATE).thenAccept(v -> {
            // no stored season yet: start the first one
            if (v == null || v.isEmpty() || !parse(v)) beginFirst();
            else ready = true;
            // Scheduled only inside the callback, once number, start and end hold a loaded or
            // fresh season.
            task = Sched.timer(100, 100, this::tick);
            plugin.menus().renderAll();
        });
    }

    public void stop() {
        if (task != null) task.cancel();
        task = null;
    }

    // state: number|start|end

    private boolean parse(String v) {
        try {
            // Extra fields are ignored; missing or non-numeric ones throw and return false, as
            // does a number of 0 or below, which start answers by starting season 1.
            String[] f = v.split("\\|");
            number = Integer.parseInt(f[0]);
            start = Long.parseLong(f[1]);
            end = Long.parseLong(f[2]);
            return number > 0;
        } catch (Exception e) {
            return false;
        }
    }

    private void save() {
        // No state is written while Showcase.actorIn() is true.
        if (Showcase.actorIn()) return;
        plugin.tokens().meta(STATE, number + "|" + start + "|" + end);
    }

    private void beginFirst() {
        number = 1;
        // The first end follows the configured mode, counted from this start.
        start = firstStart();
        end = endFor(start);
        ready = true;
        save();
        plugin.getLogger().info("Seasons: " + name() + " started, it ends in " + timeLeft() + ".");
    }

    /** Start of the very first season. {@code seasons.start} holds a date in
     *  "2026-12-01" form, everything else counts from now. */
    private long firstStart() {
        String s = plugin.getConfig().getString("seasons.start", "");
        if (s != null && !s.trim().isEmpty()) {
            try {
                // Read in ISO year-month-day form and taken as midnight in the server's default
                // time zone.
                return LocalDate.parse(s.trim()).atStartOfDay(ZoneId.systemDefault())
                        .toInstant().toEpochMilli();
            } catch (Exception e) {
                plugin.getLogger().warning("seasons.start '" + s
                        + "' is not a date (example: 2026-12-01). Starting now.");
            }
        }
        return System.currentTimeMillis();
    }

    /** When the season running since {@code from} runs out. */
    private long endFor(long from) {
        // Unknown modes, including the default "length", use the fixed length below.
        String mode = plugin.getConfig().getString("seasons.mode", "length").toLowerCase(Locale.ROOT);
        ZoneId zone = ZoneId.systemDefault();
        LocalDateTime at = LocalDateTime.ofInstant(
                Instant.ofEpochMilli(from), zone);
        switch (mode) {
            // Day of week runs from 1 for Monday to 7 for Sunday, so adding 8 minus it reaches the
            // next Monday: 7 days from a Monday, 1 day from a Sunday.
            case "weekly":
                // ends at the start of the next Monday
                LocalDate monday = at.toLocalDate()
                        .plusDays(8 - at.getDayOfWeek().getValue());
                return monday.atStartOfDay(zone).toInstant().toEpochMilli();
            case "monthly":
                // Midnight on the first of the following month, whatever day the season began.
                return at.toLocalDate().withDayOfMonth(1).plusMonths(1)
                        .atStartOfDay(zone).toInstant().toEpochMilli();
            case "date":
                try {
                    // One day is added so the whole end date belongs to the season.
                    long t = LocalDate.parse(plugin.getConfig()
                                    .getString("seasons.end-date", "").trim()).plusDays(1)
                            .atStartOfDay(zone).toInstant().toEpochMilli();
                    // An end date not after the start, or one that fails to parse, falls through
                    // into default.
                    if (t > from) return t;
                } catch (Exception e) {
                    // falls back to seasons.length
                }
            default:
                return from + length(plugin.getConfig().getString("seasons.length", "30d"));
        }
    }

    /** Length like "30d", "4w", "12h", "90m". */
    static long length(String text) {
        // Unlike Sales.duration, 'm' means minutes and seconds are not read, so "90s" matches
        // nothing; a null text reads as "null" and matches nothing either.
        long total = 0;
        Matcher m = Pattern
                .compile("(\\d+)\\s*([wdhm])")
                .matcher(String.valueOf(text).toLowerCase(Locale.ROOT));
        while (m.find()) {
            long n = Long.parseLong(m.group(1));
            switch (m.group(2)) {
                // "4w" gives 4 × 7 × 86,400,000 = 2,419,200,000 ms, and "1d 12h" adds up to
                // 129,600,000.
                case "w" -> total += n * 7 * 86_400_000L;
                case "d" -> total += n * 86_400_000L;
                case "h" -> total += n * 3_600_000L;
                default -> total += n * 60_000L;
            }
        }
        return total > 0 ? total : 2_592_000_000L; // 30 days when the length reads nothing
    }

    /** Every five seconds: keeps the expiry on time and, on shared storage, picks up
     *  a season another server already turned. */
    private void tick() {
        if (!enabled() || !ready) return;
        // polls only advances on shared storage, so the re-read happens on every third run there.
        if (plugin.tokens().storage().shared() && ++polls % 3 == 0) {
            plugin.tokens().meta(STATE).thenAccept(v -> {
                if (v == null) return;
                int old = number;
                // The re-read may also move end; menus are redrawn only when the number changed.
                if (parse(v) && number != old) plugin.menus().renderAll();
            });
        }
        // Uses the current fields; a re-read still in flight applies on a later run.
        if (System.currentTimeMillis() >= end && !ending) finish(false);
    }

    /**
     * Ends the running season and starts the next. Only the server that wins
     * the claim for this season's end does it: the ranking is read after a
     * flush of the storage, then the season is archived, rewarded, the balances
     * reset and the next season started.
     */
    public void finish(boolean early) {
        if (Showcase.denyActor()) return;
        if (!enabled() || !ready || ending) return;
        // Set before the claim, so tick cannot start a second turn while the claim and ranking
        // reads are pending.
        ending = true;
        // Captured now, so a re-read that changes the fields mid-turn does not change which season
        // is archived.
        final int n = number;
        final long from = start;
        final String title = name(n);
        final boolean balance = "balance".equalsIgnoreCase(plugin.getConfig().getString("seasons.ranking", "earned"));
        final int size = Math.max(1, plugin.getConfig().getInt("seasons.top-size", 10));
        // The claim key is "season-end-" plus the number under a zero UUID; the flag is true only
        // for the server that took it first.
        plugin.tokens().claim(new UUID(0, 0), ARCHIVE + "end-" + n).thenAccept(first -> {
            if (!first) {
                ending = false; // another server beat us to it
                // The state is read again so later timer runs see the season the other server
                // stores.
                int old = number;
                plugin.tokens().meta(STATE).thenAccept(v -> {
                    if (v != null && parse(v) && number != old) plugin.menus().renderAll();
                });
                return;
            }
            Sched.async(() -> {
                List<Storage.Account> top = new ArrayList<>();
                try {
                    plugin.tokens().storage().flush();
                    // seasons.ranking "balance" ranks by current balance; any other value by
                    // tokens earned under this season's label.
                    top = balance ? plugin.tokens().storage().top(size)
                            : plugin.tokens().storage().topEarned("s" + n, size);
                } catch (Throwable e) {
                    // Errors from the flush or the ranking leave the list empty, and the season
                    // still turns with no winners.
                    plugin.getLogger().warning("Seasons: could not read the ranking: " + e.getMessage());
                }
                final List<Storage.Account> winners = top;
                Sched.global(() -> conclude(n, from, title, winners, early));
            });
        });
    }

    private void conclude(int n, long from, String title, List<Storage.Account> winners, boolean early) {
        long now = System.currentTimeMillis();
        // A '|' in the title becomes '/' and names lose ':' and ';', so the archive keeps its
        // fields and winner entries apart.
        StringBuilder sb = new StringBuilder(title.replace("|", "/"))
                .append('|').append(from).append('|').append(now).append('|');
        // Each winner is written as uuid:name:tokens, joined by ';' in ranking order.
        for (int i = 0; i < winners.size(); i++) {
            Storage.Account a = winners.get(i);
            if (i > 0) sb.append(';');
            sb.append(a.uuid).append(':').append(a.name == null ? "?"
                    : a.name.replace(":", "").replace(";", "")).append(':').append(a.tokens);
        }
        plugin.tokens().meta(ARCHIVE + n, sb.toString());

        // The reset runs for season n, and its rewards follow once the reset is done.
        applyReset(() -> Sched.global(() -> rewards(n, title, winners)));

        number = n + 1;
        start = now;
        // Counted from now rather than the old end, so a season finished early starts its
        // successor at once.
        end = endFor(now);
        save();
        // Cleared only after the new end is set, so tick sees the new end once the flag drops.
        ending = false;

        // Announced after the new season is set, so {next} and {time} describe it.
        if (plugin.getConfig().getBoolean("seasons.announce", true)) announceEnd(n, title, winners);
        plugin.tokens().refreshTop(true);
        plugin.menus().renderAll();
        plugin.getLogger().info("Seasons: " + title + " ended" + (early ? " early" : "") + ". " + name() + " started.");
    }

    /** The rewards by place and the participation rewards. */
    private void rewards(int n, String title, List<Storage.Account> winners) {
        // top rewards by place
        ConfigurationSection rewards =
                plugin.getConfig().getConfigurationSection("seasons.rewards");
        for (int i = 0; i < winners.size(); i++) {
            Storage.Account a = winners.get(i);
            if (a.uuid == null) continue;
            // Place 1 looks for section "1", place 2 for "2", and so on; a place with no own
            // section takes "default", and with neither it gets nothing.
            ConfigurationSection r =
                    rewards == null ? null : rewards.getConfigurationSection(String.valueOf(i + 1));
            if (r == null) r = rewards == null ? null : rewards.getConfigurationSection("default");
            if (r == null) continue;
            pay(a.uuid, a.name, i + 1, a.tokens, title, r);
        }
        // participation for everyone who earned enough and is not in the top list
        ConfigurationSection part =
                plugin.getConfig().getConfigurationSection("seasons.participation");
        // Participation is off unless it gives a positive token amount; min-earned defaults to 1.
        if (part != null && part.getLong("tokens", 0) > 0) {
            long need = part.getLong("min-earned", 1);
            long give = part.getLong("tokens", 0);
            // Holds the winner count only to skip the stream check when there were no winners.
            int skip = winners.size();
            Sched.async(() -> {
                try {
                    // Reads at most 5000 accounts by tokens earned in season n; winners are left
                    // out so they are not paid twice.
                    for (Storage.Account a : plugin.tokens().storage().topEarned("s" + n, 5000)) {
                        if (skip > 0 && winners.stream().anyMatch(w ->
                                w.uuid != null && w.uuid.equals(a.uuid))) continue;
                        // Accounts below min-earned or without a uuid are passed over.
                        if (a.tokens < need || a.uuid == null) continue;
                        plugin.tokens().give(a.uuid, a.name, give, "season " + n + " participation");
                    }
                } catch (Throwable e) {
                    plugin.getLogger().warning("Seasons: participation rewards failed: " + e.getMessage());
                }
            });
        }
    }

    /** One reward block; the message goes to an online winner right away, an offline one gets it stored. */
    private void pay(UUID id, String name, int place, long amount, String title,
                     ConfigurationSection r) {
        long tokens = r.getLong("tokens", 0);
        // Tokens are given only for a positive amount; {reward} shows that amount and {amount} the
        // player's ranking tokens.
        if (tokens > 0) plugin.tokens().give(id, name, tokens, "season reward #" + place);
        String[] pairs = {"{player}", name == null ? "" : name, "{place}", String.valueOf(place),
                "{amount}", Num.commas(amount), "{season}", title, "{reward}", Num.commas(tokens)};
        for (String cmd : r.getStringList("commands")) {
            String line = Placeholders.pairs(cmd, pairs).trim();
            // A leading slash is dropped and blank lines skipped before the command runs from the
            // console.
            if (line.startsWith("/")) line = line.substring(1);
            if (!line.isEmpty()) Bukkit.dispatchCommand(Bukkit.getConsoleSender(), line);
        }
        Player online = Bukkit.getPlayer(id);
        // The block's own message wins over the seasons.reward text.
        String msg = r.getString("message", plugin.lang().raw("seasons.reward"));
        // An online winner gets the season title and, when the message is non-empty, the chat
        // line; an offline one gets the filled message stored under "season-note-" plus the uuid
        // for notes to show later.
        if (online != null) Titles.show(online, "season", pairs);
        if (online != null && msg != null && !msg.isEmpty()) {
            Lang.chat(online, msg, pairs);
        } else if (online == null) {
            plugin.tokens().meta("season-note-" + id, Placeholders.pairs(msg, pairs));
        }
    }

    /** Balances after a season: {@code none} leaves them alone, {@code percent}
     *  keeps {@code seasons.keep-percent} of each balance, any other value sets
     *  every balance to {@code first-join-tokens}. {@code then} runs once that is done. */
    private void applyReset(Runnable then) {
        String reset = plugin.getConfig().getString("seasons.reset", "none").toLowerCase(Locale.ROOT);
        if (reset.equals("none")) {
            then.run();
            return;
        }
        // keep only matters for "percent" and is clamped to 0..100.
        int keep = reset.equals("percent")
                ? Math.max(0, Math.min(100, plugin.getConfig().getInt("seasons.keep-percent", 0))) : 0;
        long first = plugin.getConfig().getLong("first-join-tokens", 0);
        Sched.async(() -> {
            try {
                for (Storage.Account a : plugin.tokens().storage().all()) {
                    // Integer division rounds down: 1234 tokens kept at 25% become 308; every mode
                    // other than "percent" sets first-join-tokens.
                    long value = reset.equals("percent") ? a.tokens * keep / 100 : first;
                    // Accounts already at the target value are not written.
                    if (value != a.tokens) plugin.tokens().set(a.uuid, a.name, value, "season reset");
                }
            } catch (Throwable e) {
                plugin.getLogger().warning("Seasons: reset of the balances failed: " + e.getMessage());
            }
            then.run();
        });
    }

    private void announceEnd(int n, String title, List<Storage.Account> winners) {
        for (String line : plugin.lang().lines("seasons.ended",
                "{season}", title, "{next}", name(), "{time}", timeLeft()))
            Lang.broadcast(Placeholders.apply(line, null));
        // At most the top three are named, even with a larger top-size.
        int shown = Math.min(3, winners.size());
        for (int i = 0; i < shown; i++) {
            Storage.Account a = winners.get(i);
            for (String line : plugin.lang().lines("seasons.winner",
                    "{place}", String.valueOf(i + 1), "{player}", a.name == null ? "?" : a.name,
                    "{amount}", Num.commas(a.tokens)))
                Lang.broadcast(Placeholders.apply(line, null));
        }
    }

    // ---- archive

    /** Podium of one archived season: name|start|end|uuid:name:tokens;... */
    public CompletableFuture<String[]> archived(int n) {
        // The limit of 4 keeps the ';'-joined winner list whole in the last element; a season with
        // no archive gives null.
        return plugin.tokens().meta(ARCHIVE + n).thenApply(v ->
                v == null ? null : v.split("\\|", 4));
    }

    /** Shows a reward message stored for a winner who was offline, once. */
    public void notes(Player p) {
        String key = "season-note-" + p.getUniqueId();
        plugin.tokens().meta(key).thenAccept(v -> {
            if (v == null || v.isEmpty()) return;
            // Removed before it is shown, so it appears once even if the player joins again.
            plugin.tokens().meta(key, null);
            Lang.chat(p, v);
        });
    }
}
