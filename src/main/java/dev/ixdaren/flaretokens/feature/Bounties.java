/*
 * Bounties keeps an in-memory board of pots keyed by target UUID, where each pot is a list of
 * separate contributions, along with a remembered set of exempt players, and mirrors both to
 * bounties.yml through load() and save(). Placement checks the amount and cooldown, then resolves
 * the target asynchronously and checks the caps. It debits the placer through the token service
 * and checks the caps again under the lock before adding the net amount. A kill hands the whole
 * pot to the killer, while cancel and tick remove pots or old contributions and refund the
 * contributors who are known. The board and the exemption set are only touched while holding this
 * object's monitor, and busy and lastPlaced are concurrent collections used outside it.
 */
package dev.ixdaren.flaretokens.feature;

import dev.ixdaren.flaretokens.FlareTokens;
import dev.ixdaren.flaretokens.config.Lang;
import dev.ixdaren.flaretokens.data.Storage;
import dev.ixdaren.flaretokens.util.Num;
import dev.ixdaren.flaretokens.util.Placeholders;
import dev.ixdaren.flaretokens.util.Sched;
import dev.ixdaren.flaretokens.util.Text;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/** The bounty board: players post bounties on other players with their own tokens, and whoever kills the target collects the whole pot. All placements live in bounties.yml in the plugin's data folder. */
public final class Bounties {

    /** Permission to be unbountiable — checked against the live player, and remembered for when that player is offline. */
    public static final String EXEMPT = "flaretokens.bounty.exempt";

    /**
     * Milliseconds in 24 hours. tick multiplies it by bounty.expire-days, so 7 days puts the
     * cutoff 604,800,000 ms before now.
     */
    private static final long DAY = 86_400_000L;

    private final FlareTokens plugin;
    /** target uuid -> record, in insertion order. */
    private final Map<UUID, Target> targets = new LinkedHashMap<>();
    /** Remembered exemptions for when the player isn't around to be checked live. */
    private final Set<UUID> exempt = new HashSet<>();
    /** Players mid-placement: keeps a quick double-submit from charging the debit twice. */
    private final Set<UUID> busy = ConcurrentHashMap.newKeySet();
    /** Cooldown bookkeeping, kept separately so load() never wipes it. */
    private final Map<UUID, Long> lastPlaced = new ConcurrentHashMap<>();

    Bounties(final FlareTokens plugin) {
        this.plugin = plugin;
    }

    private File file() {
        return new File(plugin.getDataFolder(), "bounties.yml");
    }

    /**
     * Asks the plugin for its config on every call, so tax, caps, cooldown and expiry settings are
     * read fresh each time they are used.
     */
    private FileConfiguration cfg() {
        return plugin.getConfig();
    }

    private Lang lang() {
        return plugin.lang();
    }

    /**
     * Formats with thousands separators through Num.commas, and is used for every amount shown to
     * players.
     */
    private static String n(final long v) {
        return dev.ixdaren.flaretokens.util.Num.commas(v);
    }

    /** One contribution to a pot; by and byName are null when the contributor is unknown. */
    private static final class Entry {
        /**
         * Refunds in cancel and tick are only issued when this is non-null.
         */
        final UUID by;
        final String byName;
        /**
         * Holds the net amount that went into the pot after tax, so refunds from cancel and tick
         * return the net, not what was charged.
         */
        final long amount;
        /**
         * Epoch milliseconds of the placement, which tick compares against the expiry cutoff.
         */
        final long at;

        Entry(final UUID by, final String byName, final long amount, final long at) {
            this.by = by;
            this.byName = byName;
            this.amount = amount;
            this.at = at;
        }
    }

    /** The name is the target's last known name: it's what everything says while the target is offline. */
    private static final class Target {
        /**
         * Set to "?" when the file has no name, and seen() replaces it once the target is here.
         */
        String name;
        final List<Entry> entries = new ArrayList<>();

        /**
         * Sums the entries on every call with nothing cached, so it always reflects the current
         * list.
         */
        long total() {
            long t = 0;
            for (final Entry e : entries) t += e.amount;
            return t;
        }
    }

    // ------------------------------------------------------------------ persistence

    public synchronized void load() {
        // Clears both collections first so a reload replaces rather than merges. lastPlaced is
        // left alone, so cooldowns survive a reload.
        targets.clear();
        exempt.clear();
        final YamlConfiguration y = YamlConfiguration.loadConfiguration(file());
        final ConfigurationSection all = y.getConfigurationSection("bounties");
        final long now = System.currentTimeMillis();
        // Keys that don't parse as a UUID are skipped without a message.
        if (all != null) for (final String k : all.getKeys(false)) {
            final UUID id = uuid(k);
            if (id == null) continue;
            final Target t = new Target();
            t.name = all.getString(k + ".name", "?");
            final List<Map<?, ?>> list = all.getMapList(k + ".entries");
            // An absent or empty entries list falls back to the flat amount key, which save() also
            // writes.
            if (list.isEmpty()) {
                // A file without entries: the lump becomes one anonymous entry.
                final long amount = all.getLong(k + ".amount", 0);
                // Stamped with the load time, so expiry for such a lump counts from this load.
                if (amount > 0) t.entries.add(new Entry(null, null, amount, now));
            } else {
                // Take only readable entries.
                for (final Map<?, ?> m : list) {
                    // number() turns a missing or unreadable amount into 0, and the next check
                    // drops that along with negatives.
                    final long amount = number(m.get("amount"));
                    if (amount <= 0) continue;
                    final Object by = m.get("by");
                    final Object byName = m.get("by-name");
                    // An at of 0 or less, including one that is missing or unreadable, becomes the
                    // load time.
                    final long at = number(m.get("at"));
                    // A by that is not a valid UUID becomes null, which makes the entry anonymous
                    // and non-refundable.
                    t.entries.add(new Entry(by == null ? null : uuid(by.toString()),
                            byName == null ? null : byName.toString(), amount, at > 0 ? at : now));
                }
            }
            // A target whose entries were all dropped never reaches the board, so count() and
            // top() never see an empty pot.
            if (!t.entries.isEmpty()) targets.put(id, t);
        }
        // Exempt entries that fail to parse as UUIDs are ignored.
        for (final String s : y.getStringList("exempt")) {
            final UUID id = uuid(s);
            if (id != null) exempt.add(id);
        }
    }

    /** Numbers may come back as any Number or as text. */
    private static long number(final Object o) {
        // Fractional numbers are truncated by longValue, so 12.9 becomes 12.
        if (o instanceof Number) return ((Number) o).longValue();
        try {
            // Text such as "500" parses, while "1,000" or "5e2" throws and yields 0.
            return o == null ? 0 : Long.parseLong(o.toString());
        } catch (final NumberFormatException e) {
            return 0;
        }
    }

    private static UUID uuid(final String s) {
        try {
            // Returns null instead of throwing, so callers can skip bad keys.
            return UUID.fromString(s);
        } catch (final IllegalArgumentException e) {
            return null;
        }
    }

    private void save() {
        // When Showcase.actorIn() is true nothing is written. Changes made then are only persisted
        // by a later save, and a load() before that discards them.
        if (Showcase.actorIn()) return;
        // Builds a fresh document each time and overwrites the whole file, so only what is in
        // targets and exempt survives.
        final YamlConfiguration y = new YamlConfiguration();
        for (final Map.Entry<UUID, Target> e : targets.entrySet()) {
            final String base = "bounties." + e.getKey();
            y.set(base + ".name", e.getValue().name);
            // load() only reads this back when a target's entries list is empty.
            y.set(base + ".amount", e.getValue().total()); // a flat total a glance at the file can read
            final List<Map<String, Object>> list = new ArrayList<>();
            for (final Entry en : e.getValue().entries) {
                final Map<String, Object> m = new LinkedHashMap<>();
                if (en.by != null) { // unknown contributor: leave the keys out
                    m.put("by", en.by.toString());
                    m.put("by-name", en.byName);
                }
                m.put("amount", en.amount);
                m.put("at", en.at);
                list.add(m);
            }
            y.set(base + ".entries", list);
        }
        final List<String> ex = new ArrayList<>();
        for (final UUID id : exempt) ex.add(id.toString());
        y.set("exempt", ex);
        try {
            // Every caller holds the monitor while calling save(), so writes to the file never
            // overlap.
            y.save(file());
        } catch (final Exception ex2) {
            // Failures are only logged, and the in-memory board keeps the change.
            plugin.getLogger().warning("Could not save bounties.yml: " + ex2.getMessage());
        }
    }

    // ------------------------------------------------------------------ reads

    /** The pot on a player's head, 0 if none. */
    public synchronized long on(final UUID target) {
        final Target t = targets.get(target);
        return t == null ? 0 : t.total();
    }

    /** Entry n (1-based) of the pot leaderboard: { name, amount }, or null past the end. */
    public synchronized String[] top(final int place) {
        // Rebuilds and sorts the whole board on every call, and list() calls it up to ten times.
        final List<String[]> all = new ArrayList<>();
        for (final Target t : targets.values()) all.add(new String[]{t.name, String.valueOf(t.total())});
        // Sorts in descending order of pot. List.sort is stable, so pots of A 500, B 900 and C 500
        // order as B, A, C.
        all.sort((a, b) -> Long.compare(Long.parseLong(b[1]), Long.parseLong(a[1])));
        // Place 1 is the biggest pot, and 0, negatives or a place past the end give null.
        return place >= 1 && place <= all.size() ? all.get(place - 1) : null;
    }

    public synchronized int count() {
        return targets.size();
    }

    // ------------------------------------------------------------------ mutations

    /**
     * Remove a target's whole pot.
     * @param refund hand every contribution back to whoever paid it
     * @param by audit name of who did this
     * @return grand total removed, 0 if nothing was up
     */
    public long cancel(final UUID target, final boolean refund, final String by) {
        final Target t;
        synchronized (this) {
            // Removing and saving under the lock means a kill running at the same moment finds no
            // pot to pay out twice. Refunds run after the lock is released.
            t = targets.remove(target);
            if (t == null) return 0;
            save();
        }
        // Each entry is refunded on its own, so two 300 contributions by one player become two
        // gives of 300.
        if (refund) for (final Entry e : t.entries) {
            if (e.by != null) plugin.tokens().give(e.by, e.byName, e.amount, "refund: bounty on " + t.name + " removed by " + by);
        } // entries without a contributor have nobody to refund
        // The total includes anonymous entries, even though nobody was refunded for them.
        return t.total();
    }

    /**
     * The chat tag for a bounty target, already colour-mapped, "" when no pot sits there.
     * The tag carries the pot (shortened for readability) plus the exact figure for {amount_commas}.
     */
    public String tag(final UUID target) {
        final long pot = on(target);
        if (pot <= 0) return "";
        // Placeholders are substituted before Text.legacy maps colours: {amount} gets
        // Num.shortFormat and {amount_commas} gets the full figure.
        return Text.legacy(cfg().getString("bounty.tag", " &c\u2620 {amount}")
                .replace("{amount}", dev.ixdaren.flaretokens.util.Num.shortFormat(pot))
                .replace("{amount_commas}", n(pot)));
    }

    /** Bounty board: the ten biggest pots. */
    public void list(final CommandSender s) {
        final List<String[]> rows = new ArrayList<>();
        for (int i = 1; i <= 10; i++) {
            final String[] e = top(i);
            // Stops at the first null, so a board with fewer than ten pots lists what exists.
            if (e == null) break;
            rows.add(e);
        }
        if (rows.isEmpty()) { lang().send(s, "bounty.none"); return; }
        lang().send(s, "bounty.list-header");
        for (int i = 0; i < rows.size(); i++)
            lang().send(s, "bounty.list-line", "{place}", String.valueOf(i + 1),
                    "{target}", rows.get(i)[0], "{amount}", n(Long.parseLong(rows.get(i)[1])));
    }

    /** What one player's head is worth (async name resolution). */
    public void show(final CommandSender s, final String name) {
        // The reply is sent from the lookup's completion callback, not during this call.
        plugin.tokens().find(name).thenAccept(acc -> {
            if (acc == null) { lang().send(s, "general.player-not-found", "{target}", name); return; }
            lang().send(s, "bounty.on-player", "{target}", acc.name, "{amount}", n(on(acc.uuid)));
        });
    }

    // ------------------------------------------------------------------ placement

    /** The cut taken from a placement; the board receives the amount minus this. Floors, never rounds up. */
    private long tax(final long amount) {
        // The percentage is clamped to 0..100. At 5%, 999 gives 49.95, floored to a tax of 49 and
        // a net of 950. A setting of 150 acts as 100 and taxes the whole amount.
        final double pct = Math.max(0, Math.min(100, cfg().getDouble("bounty.tax-percent", 0)));
        return (long) Math.floor(amount * pct / 100.0);
    }

    /**
     * Post a bounty: validate, charge first, then add to the pot once the debit has landed.
     */
    public void place(final Player p, final String targetName, final String amountText) {
        final long amount = dev.ixdaren.flaretokens.util.Num.parse(amountText);
        // min is at least 1 whatever is configured, so zero or negative amounts never pass.
        final long min = Math.max(1, cfg().getLong("bounty.min-amount", 100));
        // A max of 0 or less means there is no upper limit.
        final long max = cfg().getLong("bounty.max-amount", 0);
        if (amount < min) { lang().send(p, "bounty.min", "{min}", n(min)); return; }
        if (max > 0 && amount > max) { lang().send(p, "bounty.max", "{max}", n(max)); return; }
        // Cooldown: refusal arrives before anyone is charged.
        final long cooldown = Math.max(0, cfg().getLong("bounty.cooldown-seconds", 0)) * 1000L;
        final Long last = lastPlaced.get(p.getUniqueId());
        final long now = System.currentTimeMillis();
        // With a 30 s cooldown and the last placement 10 s ago, last + 30000 > now, so the
        // remaining 20000 ms is shown through Sales.format.
        if (cooldown > 0 && last != null && last + cooldown > now) {
            lang().send(p, "bounty.cooldown", "{time}", Sales.format(last + cooldown - now));
            return;
        }
        // add returns false when this player already has a placement in flight, so a second submit
        // is refused. From here the claim must be released on every path.
        if (!busy.add(p.getUniqueId())) {
            lang().send(p, "bounty.busy");
            return;
        }
        plugin.tokens().find(targetName).thenCompose(found -> {
            // An unknown target yields a null pair, which the scheduled step reports as not found.
            if (found == null) return java.util.concurrent.CompletableFuture.completedFuture(new Object[]{null, null});
            // The server the target is on rides along; null when the target is offline.
            return plugin.network().where(found.uuid).thenApply(server -> new Object[]{found, server});
        }).thenAccept(r -> Sched.run(p, () -> {
            // The busy claim is released on every exit, unless the payment callback has taken it over.
            final Storage.Account acc = (Storage.Account) r[0];
            // Only null or a server name is used here. The server value decides only-online, while
            // the live Player decides exemption.
            final String server = (String) r[1];
            boolean handedOver = false;
            try {
                if (!p.isOnline()) return; // an async lookup crossed a quit
                if (acc == null) { lang().send(p, "general.player-not-found", "{target}", targetName); return; }
                if (acc.uuid.equals(p.getUniqueId())) { lang().send(p, "bounty.self"); return; }
                final String name = acc.name == null ? targetName : acc.name;
                // Null when the target is not on this server, and isExempt then falls back to the
                // remembered set.
                final Player online = Bukkit.getPlayer(acc.uuid);
                // Uses the network lookup, so a target on another server counts as online even
                // though online is null.
                if (server == null && cfg().getBoolean("bounty.only-online", false)) {
                    lang().send(p, "bounty.offline", "{target}", name);
                    return;
                }
                if (isExempt(acc.uuid, online)) { lang().send(p, "bounty.exempt", "{target}", name); return; }
                final long net = amount - tax(amount);
                // Both caps at once.
                final String refused = refuse(p, acc.uuid, net);
                if (refused != null) {
                    // The reply is split at the first pipe: "bounty.max-total|200" sends key
                    // "bounty.max-total" with {max} = "200".
                    lang().send(p, refused.substring(0, refused.indexOf('|')),
                            "{max}", refused.substring(refused.indexOf('|') + 1), "{target}", name);
                    return;
                }
                // The cooldown is stamped before the debit, so a repeat during the pending payment
                // is already blocked. The previous value is kept so it can be restored.
                final Long before = lastPlaced.put(p.getUniqueId(), System.currentTimeMillis());
                // From here the spend callback owns the busy release, so the finally block leaves
                // the claim in place.
                handedOver = true;
                // Charges the gross amount, tax included, while only net goes into the pot.
                plugin.tokens().spend(p, amount, "bounty on " + name, paid -> {
                    // Released first thing, so every path below, including the early returns,
                    // frees the claim.
                    busy.remove(p.getUniqueId());
                    if (!paid) {
                        if (before == null) lastPlaced.remove(p.getUniqueId());
                        else lastPlaced.put(p.getUniqueId(), before); // a failed payment must not start the cooldown
                        lang().send(p, "pay.not-enough", "{amount}", String.valueOf(amount), "{amount_commas}", n(amount));
                        return;
                    }
                    final String late;
                    long total;
                    // A new record is created only if the re-check passes, so a refused payment
                    // never leaves an empty target behind.
                    synchronized (this) {
                        // The caps predate this debit and other placements completed meanwhile: re-evaluate, or
                        // two concurrent orders could both land past the limit.
                        late = refuse(p, acc.uuid, net);
                        total = 0;
                        if (late == null) {
                            final Target t = targets.computeIfAbsent(acc.uuid, k -> new Target());
                            t.name = name; // refresh the display name
                            t.entries.add(new Entry(p.getUniqueId(), p.getName(), net, System.currentTimeMillis()));
                            // The pot total after this entry, shown as {total}.
                            total = t.total();
                            save();
                        }
                    }
                    if (late != null) {
                        // Over a cap that moved underneath: give the payment back in full, nothing entered the pot.
                        plugin.tokens().give(p.getUniqueId(), p.getName(), amount, "refund: bounty on " + name);
                        lang().send(p, late.substring(0, late.indexOf('|')),
                                "{max}", late.substring(late.indexOf('|') + 1), "{target}", name);
                        return;
                    }
                    final String line = lang().raw("bounty.placed");
                    final String[] pairs = {"{player}", p.getName(), "{target}", name, "{amount}", n(net), "{total}", n(total)};
                    // Announces to everyone by default, otherwise only the placer is told.
                    if (cfg().getBoolean("bounty.announce", true)) Lang.broadcast(Placeholders.apply(line, null, pairs));
                    else lang().send(p, "bounty.placed-you", pairs);
                });
            } finally {
                // Covers the early returns and any exception before the hand-over.
                if (!handedOver) busy.remove(p.getUniqueId());
            }
        })).whenComplete((v, ex) -> {
            // A failed lookup or a task that could not be scheduled never reaches the step above.
            if (ex != null) busy.remove(p.getUniqueId());
        });
    }

    /**
     * The pot caps. Returns null when the bounty fits, else a lang key and the value for {max},
     * joined by a pipe: "bounty.max-active|2".
     *
     * @param net what this bounty would add to the target's pot, tax already out.
     */
    private synchronized String refuse(final Player p, final UUID target, final long net) {
        // A max-total of 0 or less disables the pot cap.
        final long maxTotal = cfg().getLong("bounty.max-total", 0);
        final Target t = targets.get(target);
        final long now = t == null ? 0 : t.total();
        // With max-total 1000, a pot of 800 and net 300, 1100 > 1000, so it returns
        // "bounty.max-total|200", showing the room left.
        if (maxTotal > 0 && now + net > maxTotal)
            return "bounty.max-total|" + n(Math.max(0, maxTotal - now));
        final int maxActive = cfg().getInt("bounty.max-active", 0);
        if (maxActive > 0) {
            int mine = 0;
            boolean already = false;
            // Counts the targets on which this player has at least one entry, breaking after the
            // first match per target. already is set when the target in question is one of them.
            for (final Map.Entry<UUID, Target> e : targets.entrySet())
                for (final Entry en : e.getValue().entries) if (p.getUniqueId().equals(en.by)) {
                    mine++;
                    already |= e.getKey().equals(target);
                    break;
                }
            // Topping up an existing target is always allowed. With max-active 2 and entries on A
            // and B, another on A passes but one on C returns "bounty.max-active|2".
            if (!already && mine >= maxActive)
                return "bounty.max-active|" + maxActive;
        }
        return null;
    }

    /**
     * Unbountiable if exempt right now (live check when online) or when last seen (when offline).
     */
    private synchronized boolean isExempt(final UUID id, final Player online) {
        // Online players are checked live, and offline ones use the set that seen() last recorded.
        return online != null ? online.hasPermission(EXEMPT) : exempt.contains(id);
    }

    /** Record one player's exemption while they're here, and refresh their name on the board. */
    public void seen(final Player p) {
        // The permission is checked before taking the lock.
        final boolean ex = p.hasPermission(EXEMPT);
        synchronized (this) {
            // add and remove return whether the set changed, so an unchanged exemption causes no
            // write.
            boolean changed = ex ? exempt.add(p.getUniqueId()) : exempt.remove(p.getUniqueId());
            final Target t = targets.get(p.getUniqueId());
            if (t != null && !p.getName().equals(t.name)) { // "?" from a broken file heals here too
                t.name = p.getName();
                changed = true;
            }
            // Nothing is written when neither the exemption nor the name changed.
            if (changed) save();
        }
    }

    // ------------------------------------------------------------------ collection

    /** A kill just happened: if the victim had a bounty and the killer is legitimate, the killer collects. */
    public void killed(final Player dead, final Player killer) {
        // Suicides and deaths without a player killer pay nothing and leave the pot in place.
        if (killer == null || killer.equals(dead)) return; // no player killer, or a suicide
        // Nothing is paid out in the showcase.
        if (Showcase.in(killer) || Showcase.in(dead)) return;
        // Same-IP kills are not paid out.
        if (cfg().getBoolean("bounty.block-same-ip", true)
                && killer.getAddress() != null && dead.getAddress() != null
                && killer.getAddress().getAddress().equals(dead.getAddress().getAddress())) return;
        final long pot;
        synchronized (this) {
            // The pot is removed under the lock before paying, so a repeated event or a cancel
            // finds nothing left to pay.
            final Target t = targets.remove(dead.getUniqueId());
            if (t == null) return;
            pot = t.total();
            save();
        }
        // A zero pot, possible when the tax takes everything, is removed without a payout or
        // broadcast.
        if (pot <= 0) return;
        // The killer receives the whole pot, anonymous entries included.
        plugin.tokens().give(killer.getUniqueId(), killer.getName(), pot, "bounty on " + dead.getName());
        Lang.broadcast(Placeholders.apply(lang().raw("bounty.claimed"), null,
                "{player}", killer.getName(), "{target}", dead.getName(), "{amount}", n(pot)));
    }

    // ------------------------------------------------------------------ expiry

    /** Housekeeping: refund individual contributions older than bounty.expire-days. */
    public void tick() {
        final long days = cfg().getLong("bounty.expire-days", 0);
        // An expire-days of 0 or less turns expiry off.
        if (days <= 0) return;
        final long limit = System.currentTimeMillis() - days * DAY;
        // Collect expired entries under the lock, refund them in a second pass without it.
        final List<Object[]> back = new ArrayList<>();
        synchronized (this) {
            for (final Iterator<Map.Entry<UUID, Target>> it = targets.entrySet().iterator(); it.hasNext(); ) {
                final Target t = it.next().getValue();
                for (final Iterator<Entry> ei = t.entries.iterator(); ei.hasNext(); ) {
                    final Entry e = ei.next();
                    // Only entries strictly older than the cutoff expire.
                    if (e.at < limit) {
                        ei.remove();
                        // Anonymous entries are just dropped. The target name is captured now
                        // because the record may be removed a few lines later.
                        if (e.by != null) back.add(new Object[]{e, t.name});
                    }
                }
                // A pot emptied by expiry leaves the board, so count() and top() skip it.
                if (t.entries.isEmpty()) it.remove();
            }
            if (!back.isEmpty()) save();
        }
        for (final Object[] o : back) {
            final Entry e = (Entry) o[0];
            final String target = (String) o[1];
            // Refunds the stored net amount to each contributor, outside the lock.
            plugin.tokens().give(e.by, e.byName, e.amount, "bounty expired on " + target);
            final Player by = Bukkit.getPlayer(e.by);
            // The notice is only sent if the contributor is on this server.
            if (by != null) lang().send(by, "bounty.expired", "{target}", target, "{amount}", n(e.amount));
        }
    }
}
