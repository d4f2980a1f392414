/*
 * Keeps the token multiplier that applies to each player. There is one global booster, shared
 * between servers through a meta key, and a list of personal boosters per player, held in memory
 * while they are online and stored under a per-player key. start runs a repeating task that
 * expires boosters, polls the global one from shared storage and redraws the bars, and stop
 * cancels it. Gains pass through multiplier and apply, which pick the higher of the global booster
 * and the player's best personal one. Personal changes go through edit, which either swaps the
 * in-memory list and writes storage, or chains storage read-modify-writes one after another per
 * player.
 */
package dev.ixdaren.flaretokens.feature;

import dev.ixdaren.flaretokens.FlareTokens;
import dev.ixdaren.flaretokens.config.Lang;
import dev.ixdaren.flaretokens.util.Placeholders;
import dev.ixdaren.flaretokens.util.Sched;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * The token booster. Multiplies incoming tokens for a window of time. Either everyone, or one
 * person.
 *
 * <p>The global booster lives in the meta table under one key, everyone reads it, and changes it
 * by writing to it. A personal booster lives under a key of the player, read when they join,
 * written whenever it changes.</p>
 */
public final class Boosters {

    /** <i>One booster</i>, its multiplier and when it stops. */
    public static final class Entry {

        /**
         * parse and parseGlobal keep only values above 0, and multiplier never applies less than
         * 1.
         */
        public final double multiplier;

        /** When it runs out, unix millis. */
        public final long until;

        /** When the window opened, unix millis, or 0 when it is not known */
        public final long start;

        /**
         * For entries without a known start, so progress reports a full bar.
         */
        Entry(double multiplier, long until) {
            this(multiplier, until, 0L);
        }

        Entry(double multiplier, long until, long start) {
            this.multiplier = multiplier;
            this.until = until;
            this.start = start;
        }

        /**
         * How much of it is left, from <code>1</code> to <code>0</code>. That is what a bossbar
         * wants, not seconds. Without a known start the bar just stays full.
         */
        public double progress(long now) {
            // Example: start 1000, until 5000, now 4000 gives (5000-4000)/(5000-1000) = 0.25. A
            // now past until gives a negative ratio that clamps to 0, and a now before start
            // clamps to 1.
            if (start <= 0 || until <= start) return 1.0;
            return Math.max(0.0, Math.min(1.0, (double) (until - now) / (until - start)));
        }

        /**
         * Strictly greater, so an entry whose until equals now already counts as expired.
         */
        boolean active(long now) {
            return until > now;
        }
    }

    /** Meta key for the global booster, the value is <code>id|multiplier|until</code>. */
    private static final String GLOBAL = "booster";

    /** Personal boosters live on the player under this prefix. */
    private static final String PERSONAL = "booster-";

    private final FlareTokens plugin;

    /** The global booster, written to the storage so it is one in the whole network. */
    private volatile Entry global;

    /**
     * The part of the stored value before the first '|'. read compares it to notice a new booster,
     * and expired uses it to avoid deleting a newer one from storage.
     */
    private volatile String globalId;

    /** Personal boosters on the players loaded here. An entry is removed on quit. */
    private final Map<UUID, List<Entry>> personal = new ConcurrentHashMap<>();

    /**
     * Kept so start can cancel an earlier timer and stop can cancel this one.
     */
    private Sched.Task task;

    /** Polls so far, the global booster is read back from the storage on every other one. */
    private int polls;

    /**
     * Whether this server has a bossbar at all. Without it the whole booster works as usual, it
     * just has no bar, rather than failing to load.
     */
    private static final boolean BAR_SUPPORT = classExists("org.bukkit.boss.BossBar");

	public Boosters(FlareTokens plugin) {
        this.plugin = plugin;
    }

    /** Start running. */
    public void start() {
        // Cancelling first means calling start twice still leaves only one timer running.
        if (task != null) task.cancel();
        // Loads the global booster without announcing it, so a booster already running when the
        // plugin starts is not broadcast again.
        read(false);
		// every two seconds. This is what lets a booster time out. Reading the global one from the
        // storage costs more, so that one only gets read every other poll
        task = Sched.timer(40L, 40L, () -> {
            final long now = System.currentTimeMillis();
            final Entry g = global;
            // Each server notices the end by its own clock. expired clears the booster here and
            // removes it from storage only if it is still the same one.
            if (g != null && !g.active(now)) {
                expired();
            }

            for (Map.Entry<UUID, List<Entry>> entry : personal.entrySet()) {
                final List<Entry> list = entry.getValue();
                // Recorded before pruning, so the ended message goes out only on the poll that
                // removed the last entry, not on every poll of a list already empty.
                final boolean had = !list.isEmpty();
                prune(list, now);
                if (had && list.isEmpty()) {
                    final Player p = Bukkit.getPlayer(entry.getKey());
                    if (p != null) plugin.lang().send(p, "booster.personal-ended");
                }
            }

            // a booster given out on another server would otherwise never show up here
            if (plugin.tokens().storage().shared() && ++polls % 2 == 0) read(true);

            // draw it while we are here anyway. A booster arriving on another server is only known
            // after the poll above
            if (BAR_SUPPORT) BoosterBars.update(plugin, this);
        });
    }

    /**
     * Stop running.
     */
    public void stop() {
        // Clearing the field lets start schedule afresh. The bars are removed too, since nothing
        // would update them any more.
        if (task != null) task.cancel();
        task = null;
        if (BAR_SUPPORT) BoosterBars.clear();
    }

    /**
     * Whether a class is available here, without failing when it is not.
     */
    private static boolean classExists(String name) {
        try {
            // Catching Throwable also covers linkage errors, so a server without the bossbar API
            // gets false instead of failing to load this class.
            Class.forName(name);
            return true;
        } catch (Throwable ignore) {
            return false;
        }
    }

    /**
     * Drop someone's bossbar when they have left.
     */
    public void unloadBar(UUID id) {
        if (BAR_SUPPORT) BoosterBars.remove(id);
    }

    /** Get the global booster off the storage. */
    private void read(boolean announce) {
        // The lookup completes later. Its callback compares the id before and after parsing to
        // decide whether anything is announced.
        plugin.tokens().meta(GLOBAL).thenAccept(value -> {
            // Remembered before parseGlobal resets the fields. A different id afterwards means a
            // new booster, not the same one read again.
            final String old = globalId;
            parseGlobal(value);
            if (!announce) return;

            if (globalId != null && !globalId.equals(old)) {
                // one has started since we last looked, another server, or us, it does not matter
                announce(global, length(globalId));
            } else if (globalId == null && old != null) {
                // ...and this is the one where it stops
                broadcast("booster.ended");
            }
        });
    }

    private void parseGlobal(String value) {
        // Both fields are reset first, so an empty, malformed, expired or non-positive value
        // leaves no global booster at all.
        global = null;
        globalId = null;
        if (value == null || value.isEmpty()) return;

        // Three fields are needed: the id, the multiplier and until. The start is until minus the
        // length Sales.lengthOf reads from the id, or 0 when that length is not positive, which
        // keeps the bar full.
        final String[] f = value.split("\\|");
        if (f.length < 3) return;
        try {
            final long until = Long.parseLong(f[2]);
            // the length is part of the id, so the start follows from it
            final long length = Sales.lengthOf(f[0]);
            final Entry e = new Entry(Double.parseDouble(f[1]), until, length > 0 ? until - length : 0L);
            // Only a booster that is still running is kept, so an outdated value left in storage
            // is ignored.
            if (e.active(System.currentTimeMillis()) && !(e.multiplier <= 0)) {
                global = e;
                globalId = f[0];
            }
        } catch (NumberFormatException ignore) {
        }
    }

    /**
     * Start the global booster that will give everyone on the network the multiplier.
     *
     * @param multiplier the like, <code>2</code>, or <code>1.5</code>
     * @param millis     how long it stays, from now
     * @return whether it was set. A running booster with a higher multiplier is not replaced
     */
    public boolean beginGlobal(double multiplier, long millis) {
        if (Showcase.denyActor()) return true;
        final Entry now = global();
        // An equal or lower running multiplier is replaced. Starting a 2 over a running 2 restarts
        // it with the new length, while a 1.5 over a 2 returns false.
        if (now != null && now.multiplier > multiplier) return false;

        final long until = System.currentTimeMillis() + millis;
        // The start is until minus millis, which is now, so the bar runs from full to empty over
        // exactly millis.
        global = new Entry(multiplier, until, until - millis);
        // the length goes into the id. This is what lets other servers know when a booster
        // started, with no timestamp written down
        globalId = UUID.randomUUID().toString().substring(0, 8) + '.' + millis;

        // Written as id|multiplier|until, the layout parseGlobal reads. globalId is already set,
        // so this server's next read(true) sees an unchanged id and does not announce the booster
        // twice.
        plugin.tokens().meta(GLOBAL, globalId + "|" + multiplier + "|" + until);
        announce(global, millis);
        plugin.discord().booster(format(multiplier), Sales.format(millis));
        return true;
    }

	/**
     * End the global booster, the one that goes out to everyone on the server.
     */
    public boolean endGlobal() {
        if (Showcase.denyActor()) return false;
		// With no known id there is nothing to end and nothing is written or broadcast.
		if (globalId == null) return false;

		global = null;
		globalId = null;
		// A null value clears the key. Other servers find it gone on their next polled read and
		// broadcast the end themselves.
		plugin.tokens().meta(GLOBAL, null);
		broadcast("booster.ended");
		return true;
	}

    private void expired() {
        // Captured before the reset, so the storage check below can match the exact booster that
        // ran out.
        final String old = globalId;
        global = null;
        globalId = null;
        broadcast("booster.ended");

        // clear it in the storage too, unless another booster has been written there since
        plugin.tokens().meta(GLOBAL).thenAccept(value -> {
            // Only a value that begins with this id and '|' is deleted. A booster written since
            // then has a different id and stays.
            if (value != null && value.startsWith(old + "|")) plugin.tokens().meta(GLOBAL, null);
        });
    }

    /**
     * Millis behind the id a booster got, in the <code>id.length</code> form it was written with.
     */
    private static long length(String id) {
        return Sales.lengthOf(id);
    }

    private void announce(Entry e, long millis) {
        final String text = plugin.lang().raw("booster.started");
        if (text == null || text.isEmpty() || e == null) return;
        // When the length is not positive, the time left until until is shown instead.
        Lang.broadcast(Placeholders.apply(text, null,
                "{multiplier}", format(e.multiplier),
                "{time}", millis > 0 ? Sales.format(millis) : Sales.format(e.until - System.currentTimeMillis())));
    }

    private void broadcast(String key) {
        final String text = plugin.lang().raw(key);
        if (text == null || text.isEmpty()) return;
        // Applied with no player, so only placeholders that need no player can resolve.
        Lang.broadcast(Placeholders.apply(text, null));
    }

    /**
     * Read someone's own boosters off the storage. Nothing is announced, what was given on another
     * server just keeps running here.
     */
    public void load(Player p) {
        final UUID id = p.getUniqueId();
        // The read completes later, so the player may have left or an edit may have stored a list
        // before this callback runs.
        plugin.tokens().meta(PERSONAL + id).thenAccept(value -> {
            if (Bukkit.getPlayer(id) == null) return;   // gone before the storage answered, keep nothing
            final List<Entry> list = parse(value);
            prune(list, System.currentTimeMillis());
            // putIfAbsent keeps a list that edit already stored for this player while the read was
            // out, so an older stored value cannot replace that change. The list is wrapped
            // because prune, best and edit lock on it.
            personal.putIfAbsent(id, Collections.synchronizedList(list));
        });
    }

    /**
     * Forget these once someone leaves, so they are not kept for every player who ever joined.
     */
    public void unload(UUID id) {
        // Drops both the boosters and the bar, so nothing is kept for a player who left.
        personal.remove(id);
        unloadBar(id);
    }

    /**
     * Parse a list of the form <code>multiplier|untilMillis[|startMillis];...</code>. Parts that
     * cannot be read are skipped.
     */
    static List<Entry> parse(String value) {
        // A mutable ArrayList is returned even when empty, which load relies on when it prunes the
        // list in place.
        final List<Entry> out = new ArrayList<>();
        if (value == null || value.isEmpty()) return out;
        for (String part : value.split(";")) {
			final String[] f = part.split("\\|");
			// Example: "2.0|90000;bad;1.5|80000|20000" gives two entries. The first is 2.0 until
			// 90000 with an unknown start, and the second is 1.5 until 80000 started at 20000.
			// "bad" has fewer than two fields and is skipped.
			if (f.length < 2) continue;
			try {
				final double multiplier = Double.parseDouble(f[0]);
				// The negated test also drops NaN, as well as zero and negatives.
				if (!(multiplier > 0)) continue;
				out.add(new Entry(multiplier, Long.parseLong(f[1]), f.length > 2 ? Long.parseLong(f[2]) : 0L));
			} catch (NumberFormatException ignore) {
			}
		}
        return out;
    }

    /**
     * Dump the list back out to the format of {@link #parse(String)}.
     */
    static String write(List<Entry> list) {
        final StringBuilder sb = new StringBuilder();
        for (Entry e : list) {
            if (sb.length() > 0) sb.append(';');
            // The double is appended with its Java string form, so 2 is written as "2.0", which
            // parse reads back.
            sb.append(e.multiplier).append('|').append(e.until);
            // the start is only written when it is known
            if (e.start > 0) sb.append('|').append(e.start);
        }
		return sb.toString();
    }

    /**
     * Drop anything that has expired, in place, under the list's lock.
     */
    private static void prune(List<Entry> list, long now) {
        // Collections.synchronizedList locks on the list itself, so this block shares the lock
        // that edit and best take.
        synchronized (list) {
            list.removeIf(e -> !e.active(now));
        }
    }

    /**
     * Add a booster to an existing list, dropping expired ones. A new one with the multiplier of
     * a running one extends the time of that one instead of being added next to it.
     */
    static List<Entry> add(List<Entry> list, double multiplier, long millis, long now) {
        // The input is never changed. A new list is returned, so edit can work on a copy and then
        // swap it in.
        final List<Entry> out = new ArrayList<>();
        boolean merged = false;
        for (Entry e : list) {
            if (!e.active(now)) continue;
            // Only the first running entry with an exactly equal multiplier is extended. Example
            // with now 3000: [2.0 until 5000] plus 2.0 for 1000 gives [2.0 until 6000, same
            // start]. Adding 3.0 instead appends 3.0 until 4000, started 3000.
            if (!merged && e.multiplier == multiplier) {
                // it keeps where it started, only the end moves
                out.add(new Entry(multiplier, e.until + millis, e.start));
                merged = true;
            } else {
                out.add(e);
            }
        }
        if (!merged) out.add(new Entry(multiplier, now + millis, now));
        return out;
    }

    /**
     * Hand someone an extra booster that applies to them only.
     */
    public void givePersonal(UUID id, double multiplier, long millis) {
        if (Showcase.denyActor()) return;
        // The callback runs after the new list has been stored and gets that list, and it only
        // messages a player who is online.
        edit(id, list -> add(list, multiplier, millis, System.currentTimeMillis()), list -> {
            final Player p = Bukkit.getPlayer(id);
            if (p == null) return;
            // best(), which is the one that will count for them, not just the one given now
            final long now = System.currentTimeMillis();
            final Entry best = best(list, now);
            plugin.lang().send(p, "booster.personal",
                    "{multiplier}", format(multiplier), "{time}", Sales.format(millis),
                    "{time_left}", Sales.format((best == null ? now + millis : best.until) - now));
        });
    }

    /**
     * Clear someone's booster, every one of them.
     */
    public void clearPersonal(UUID id) {
        if (Showcase.denyActor()) return;
        // An empty list makes edit delete the storage key rather than write an empty value.
        edit(id, list -> new ArrayList<>(), list -> {
        });
    }

    /**
     * Change someone's personal boosters. If the player is online we have the list on the heap, if
     * not it is read off the storage first.
     *
     * <p>Storage changes run one at a time per player, each waiting for the one before it, so one
     * change cannot overwrite another that was not yet written.</p>
     */
    private void edit(UUID id, Function<List<Entry>, List<Entry>> change, Consumer<List<Entry>> then) {
        final List<Entry> loaded = personal.get(id);
        // For an online player with a loaded list, the change applies at once on this thread and
        // the storage write is issued straight away.
        if (loaded != null && Bukkit.getPlayer(id) != null) {
            // the loaded list is changed on a copy taken under its lock
            final List<Entry> list;
            synchronized (loaded) {
                list = change.apply(new ArrayList<>(loaded));
            }
            // The list is replaced, not changed in place, so a reader holding the old list sees it
            // whole.
            personal.put(id, Collections.synchronizedList(list));
            // An empty result deletes the key.
            plugin.tokens().meta(PERSONAL + id, list.isEmpty() ? null : write(list));
            then.accept(list);
            return;
        }

        // not loaded here, read off the storage. The read has to wait for the one before it,
        // or this overwrites the change of that one with the storage that has not yet got it
        final CompletableFuture<Void> next = new CompletableFuture<>();
        // put swaps in this edit's future and returns the one before it in a single step, so each
        // edit waits on exactly one earlier edit. Example: for edits A then B on one player, B
        // waits on A's future, which completes in A's finally. The two-argument remove there drops
        // only A's own future, so B stays queued.
        final CompletableFuture<Void> previous = pending.put(id, next);
        (previous == null ? DONE : previous).whenComplete((x, y) ->
                plugin.tokens().meta(PERSONAL + id).whenComplete((value, error) -> {
                    try {
                        // On a failed read the change is not applied and nothing is written. The
                        // finally still releases the next edit.
                        if (error != null) {
                            plugin.getLogger().warning("Could not change the token boosters of " + id + ": " + error.getMessage());
                            return;
                        }

                        final List<Entry> list = change.apply(parse(value));
                        plugin.tokens().meta(PERSONAL + id, list.isEmpty() ? null : write(list));
                        // the storage read might come back after they have come online, so load()
                        // can have found nothing and been quite right. The list of boosters we just
                        // wrote is right too, so it goes onto the heap now
                        if (Bukkit.getPlayer(id) != null) personal.put(id, Collections.synchronizedList(list));
                        then.accept(list);
                    } finally {
                        // always, or the next change of this player waits for ever
                        pending.remove(id, next);
                        next.complete(null);
                    }
                }));
    }

    /** The change the next edit of one player waits behind. */
    private final Map<UUID, CompletableFuture<Void>> pending = new ConcurrentHashMap<>();
    /**
     * Already complete, so the first edit of a player with nothing pending starts at once.
     */
    private static final CompletableFuture<Void> DONE = CompletableFuture.completedFuture(null);

    private static Entry best(List<Entry> list, long now) {
        Entry best = null;
        // A player with no loaded list has no personal booster.
        if (list == null) return null;
        synchronized (list) {
            for (Entry e : list) {
                // Only a strictly higher multiplier takes over, so on a tie the first running
                // entry in the list wins.
                if (e.active(now) && (best == null || e.multiplier > best.multiplier)) best = e;
            }
        }
        return best;
    }

    /** What sources does this apply to? Lower-cased and trimmed, as written in the config. */
    private Set<String> appliesTo() {
        // Read on every call, so a config change applies without a restart. A missing or empty
        // list means no source is boosted.
        final List<String> l = plugin.getConfig().getStringList("booster.applies-to");
        final Set<String> out = new HashSet<>();
        for (String s : l) out.add(s.toLowerCase(Locale.ROOT).trim());
        return out;
    }

    /**
     * The booster to use for the given player, whichever is higher, if it gives the same then the
     * global one
     *
     * @return the active booster, or null when there isn't one
     */
    public Entry active(UUID id) {
        final long now = System.currentTimeMillis();
        Entry g = global;
        // An expired global booster is ignored here even before the poll clears it.
        if (g != null && !g.active(now)) g = null;
        final Entry p = id == null ? null : best(personal.get(id), now);
        if (g == null) return p;
        if (p == null) return g;
        // A tie goes to the global booster: personal 2 against global 2 returns the global Entry,
        // which is what BoosterBars' identity test uses to pick the global title.
        return p.multiplier > g.multiplier ? p : g;
    }

    /** The global booster, null when there isn't one. */
    public Entry global() {
        final Entry g = global;
        return g != null && g.active(System.currentTimeMillis()) ? g : null;
    }

    /** The booster of the player alone, null when there isn't one. */
    public Entry personal(UUID id) {
        return best(personal.get(id), System.currentTimeMillis());
    }

    /**
     * The multiplier to apply for this gain, <code>1</code> when there is nothing going on.
     *
     * @param p      who got them
     * @param source where the tokens came from
     */
    public double multiplier(Player p, String source) {
        if (!plugin.getConfig().getBoolean("booster.enabled", true)) return 1;
        // The match is exact. Only the config side is lowered and trimmed, so the source must
        // arrive already in that form.
        if (!appliesTo().contains(source)) return 1;
        final Entry e = active(p == null ? null : p.getUniqueId());
        // Never below 1, so a booster can never reduce a gain.
        return e == null ? 1 : Math.max(1, e.multiplier);
    }

    /**
     * The amount with the multiplier applied.
     *
     * @return the amount to pass.
     */
    public long apply(Player p, String source, long amount) {
        final double m = multiplier(p, source);
        // Example: 7 tokens at 1.5 is 10.5, which Math.round makes 11.
        return m <= 1 ? amount : Math.round(amount * m);
    }

    /**
     * <i>1.0</i> without the <i>.0</i> and <i>1.5</i> still with it.
     */
    public static String format(double value) {
        // Whole values print without decimals, so 2.0 gives "2". Infinity is excluded because it
        // equals its own floor.
        if (value == Math.floor(value) && !Double.isInfinite(value)) {
            return String.valueOf((long) value);
        }
        // Examples: 1.5 gives "1.50" then "1.5", and 1.999 gives "2.00", then "2.", then "2".
        String s = String.format(Locale.ROOT, "%.2f", value);
        while (s.endsWith("0")) s = s.substring(0, s.length() - 1);
        return s.endsWith(".") ? s.substring(0, s.length() - 1) : s;
    }

    /**
     * Parse <i>1.5x</i> or <i>2</i> into a usable multiplier, <i>-1</i> when it is none, not above
     * <i>1</i>, or above the given maximum.
     */
    public static double parseMultiplier(String text, double max) {
        if (text == null) return -1;
        String t = text.toLowerCase(Locale.ROOT).trim();
        // "1.5X" is lowered to "1.5x" and then stripped to "1.5".
        if (t.endsWith("x")) t = t.substring(0, t.length() - 1);
        try {
            final double m = Double.parseDouble(t);
            // NaN needs its own test because every comparison with NaN is false. Values of exactly
            // 1 or below are rejected. Example of the rounding: 1.234 becomes 123.4, then 123,
            // then 1.23.
            if (Double.isNaN(m) || m <= 1 || m > max) return -1;
            // two decimals, so floating point noise like 1.4999999999 does not end up in the file
            return Math.round(m * 100.0) / 100.0;
        } catch (NumberFormatException ignore) {
            return -1;
        }
    }
}
