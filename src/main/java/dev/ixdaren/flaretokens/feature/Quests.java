/*
 * Daily, weekly, monthly and one-time quests read from quests.yml. Progress arrives through event
 * (earn, spend, buy, vote, from any thread and for offline players) and from this listener's own
 * kill handler. Each player's progress lives in the meta entry "quests-" + uuid as entries
 * "id|period|progress|status" joined by ';'; an entry from an earlier period of its cycle counts
 * as zero, so a cycle resets when its period turns. rotation.<cycle> caps how many quests of a
 * cycle are active per period, a pick seeded by cycle and period. A finished quest pays at once
 * (claim: auto) or waits for claim (claim: click).
 */
package dev.ixdaren.flaretokens.feature;

import dev.ixdaren.flaretokens.FlareTokens;
import dev.ixdaren.flaretokens.config.Lang;
import dev.ixdaren.flaretokens.data.Periods;
import dev.ixdaren.flaretokens.util.Num;
import dev.ixdaren.flaretokens.util.Placeholders;
import dev.ixdaren.flaretokens.util.Sched;

import java.io.File;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;

/** Quests with progress per player and period, kept in the shared meta storage. */
public final class Quests implements Listener {

    /** What a quest counts: kills come from this listener, the rest from event(). */
    public static final List<String> TYPES =
            Collections.unmodifiableList(Arrays.asList("kill", "earn", "spend", "buy", "vote"));
    /** How often a quest resets; "never" is a one-time quest. */
    public static final List<String> CYCLES =
            Collections.unmodifiableList(Arrays.asList("daily", "weekly", "monthly", "never"));

    private static final String KEY = "quests-";
    private static final int WORKING = 0, DONE = 1, PAID = 2;

    /** One quest from quests.yml. */
    public static final class Quest {
        public String id;
        public String name;
        public List<String> description;
        public String icon;
        public String type;
        /** Upper-case entity types (or other targets) without a "minecraft:" prefix; empty = any. */
        public List<String> targets;
        public long amount;
        public String cycle;
        public long tokens;
        public List<String> commands;
        public String message;
        public boolean claimByClick;
        public List<String> worlds;
        public String permission;
    }

    /** A quest as one player sees it now. */
    public static final class View {
        public final Quest quest;
        public final long progress;
        public final boolean done;
        public final boolean claimed;

        View(Quest quest, long progress, boolean done, boolean claimed) {
            this.quest = quest;
            this.progress = progress;
            this.done = done;
            this.claimed = claimed;
        }
    }

    /** Progress of one quest in one period. */
    private static final class Entry {
        String period;
        long progress;
        int status;
    }

    /** A player's entries, guarded by its own monitor. */
    private static final class State {
        final Map<String, Entry> entries = new LinkedHashMap<>();
    }

    private final FlareTokens plugin;
    private volatile boolean on;
    /** Enabled quests in file order, replaced whole on load. */
    private volatile Map<String, Quest> quests = new LinkedHashMap<>();
    private volatile Map<String, Integer> rotation = new LinkedHashMap<>();
    /** Loaded or loading states: online players, and offline ones while an event is applied. */
    private final Map<UUID, CompletableFuture<State>> states = new ConcurrentHashMap<>();
    /** Players whose progress changed since the last save. */
    private final Set<UUID> dirty = ConcurrentHashMap.newKeySet();
    private List<Quest> active = Collections.emptyList();
    private String activeStamp;
    private Sched.Task task;

    public Quests(FlareTokens plugin) {
        this.plugin = plugin;
    }

    public boolean enabled() {
        return on;
    }

    /** (Re)reads quests.yml, saving the bundled one when missing, and restarts the save timer. */
    public void load() {
        stop();
        File f = new File(plugin.getDataFolder(), "quests.yml");
        if (!f.exists()) plugin.saveResource("quests.yml", false);
        YamlConfiguration y = YamlConfiguration.loadConfiguration(f);
        Map<String, Integer> caps = new LinkedHashMap<>();
        for (String c : CYCLES) caps.put(c, Math.max(0, y.getInt("rotation." + c, 0)));
        Map<String, Quest> read = new LinkedHashMap<>();
        ConfigurationSection all = y.getConfigurationSection("quests");
        if (all != null) {
            for (String key : all.getKeys(false)) {
                ConfigurationSection s = all.getConfigurationSection(key);
                if (s == null || !s.getBoolean("enabled", true)) continue;
                Quest q = read(key.toLowerCase(Locale.ROOT), s);
                if (!TYPES.contains(q.type)) {
                    plugin.getLogger().warning("quests.yml: quest " + key + " has the unknown type '"
                            + q.type + "' (types: " + String.join(", ", TYPES) + "); it is skipped.");
                    continue;
                }
                read.put(q.id, q);
            }
        }
        synchronized (this) {
            quests = read;
            rotation = caps;
            activeStamp = null;
        }
        on = y.getBoolean("enabled", false);
        if (!on) return;
        for (Player p : Bukkit.getOnlinePlayers()) state(p.getUniqueId());
        task = Sched.timer(200, 200, this::saveAll);
    }

    private static Quest read(String id, ConfigurationSection s) {
        Quest q = new Quest();
        q.id = id;
        q.name = s.getString("name", id);
        q.description = s.getStringList("description");
        q.icon = s.getString("icon", "PAPER");
        q.type = s.getString("type", "kill").toLowerCase(Locale.ROOT);
        q.targets = new ArrayList<>();
        for (String t : s.getStringList("targets")) q.targets.add(target(t));
        // The single "target" key of older files, which the settings menu replaces by targets.
        if (q.targets.isEmpty() && s.isString("target")) q.targets.add(target(s.getString("target")));
        q.amount = Math.max(1, s.getLong("amount", 1));
        String cycle = s.getString("cycle", "daily").toLowerCase(Locale.ROOT);
        q.cycle = CYCLES.contains(cycle) ? cycle : "daily";
        q.tokens = Math.max(0, s.getLong("rewards.tokens", 0));
        q.commands = s.getStringList("rewards.commands");
        q.message = s.getString("rewards.message", "");
        q.claimByClick = "click".equalsIgnoreCase(s.getString("claim", "auto"));
        q.worlds = s.getStringList("worlds");
        q.permission = s.getString("permission", "").trim();
        return q;
    }

    /** "minecraft:zombie" and "zombie" both read as ZOMBIE. */
    private static String target(String t) {
        String u = t.trim().toUpperCase(Locale.ROOT);
        return u.startsWith("MINECRAFT:") ? u.substring(10) : u;
    }

    /** Cancels the save timer and writes every changed player. */
    public void stop() {
        if (task != null) task.cancel();
        task = null;
        saveAll();
    }

    public void join(Player p) {
        if (on) state(p.getUniqueId());
    }

    public void quit(UUID id) {
        CompletableFuture<State> f = states.remove(id);
        State s = f == null ? null : f.getNow(null);
        if (s != null && dirty.remove(id)) save(id, s);
    }

    public Quest get(String id) {
        return id == null ? null : quests.get(id.toLowerCase(Locale.ROOT));
    }

    // ---- periods and rotation

    /** The period a cycle is in now: "d2026-05-12", "w2026-19", "m2026-05", or "all" for never. */
    static String period(String cycle) {
        String k = Periods.key(cycle);
        return k == null ? "all" : k;
    }

    /** Time until the cycle resets, "" for a cycle that never does. */
    public String timeLeft(String cycle) {
        LocalDate today = LocalDate.now();
        LocalDate next;
        switch (cycle == null ? "" : cycle) {
            case "daily" -> next = today.plusDays(1);
            // The next Monday, 7 days ahead on a Monday.
            case "weekly" -> next = today.plusDays(8 - today.getDayOfWeek().getValue());
            case "monthly" -> next = today.withDayOfMonth(1).plusMonths(1);
            default -> {
                return "";
            }
        }
        long at = next.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        return Sales.format(at - System.currentTimeMillis());
    }

    /**
     * The quests running this period, in file order. A cycle with a rotation cap below its number
     * of quests keeps that many, shuffled with a seed of cycle and period so every server and
     * restart picks the same ones.
     */
    synchronized List<Quest> active() {
        String stamp = period("daily") + period("weekly") + period("monthly");
        if (stamp.equals(activeStamp)) return active;
        Set<Quest> keep = new HashSet<>();
        for (String cycle : CYCLES) {
            List<Quest> pool = new ArrayList<>();
            for (Quest q : quests.values()) if (q.cycle.equals(cycle)) pool.add(q);
            int cap = rotation.getOrDefault(cycle, 0);
            if (cap > 0 && cap < pool.size()) {
                Collections.shuffle(pool, new Random(("quests|" + cycle + "|" + period(cycle)).hashCode()));
                pool = pool.subList(0, cap);
            }
            keep.addAll(pool);
        }
        List<Quest> out = new ArrayList<>();
        for (Quest q : quests.values()) if (keep.contains(q)) out.add(q);
        active = out;
        activeStamp = stamp;
        return out;
    }

    // ---- player state

    /** The player's state, read from storage once; completes with null when the read fails. */
    private CompletableFuture<State> state(UUID id) {
        CompletableFuture<State> f = states.get(id);
        if (f != null) return f;
        CompletableFuture<State> made = new CompletableFuture<>();
        f = states.putIfAbsent(id, made);
        if (f != null) return f;
        plugin.tokens().meta(KEY + id).whenComplete((v, error) -> {
            if (error != null) {
                // Nothing is written for a state that could not be read, so no progress is lost.
                states.remove(id, made);
                plugin.getLogger().warning("Quests: could not read the progress of " + id + ": " + error.getMessage());
                made.complete(null);
            } else {
                made.complete(parse(v));
            }
        });
        return made;
    }

    private static State parse(String v) {
        State s = new State();
        if (v == null || v.isEmpty()) return s;
        for (String part : v.split(";")) {
            String[] f = part.split("\\|");
            if (f.length != 4) continue;
            try {
                Entry e = new Entry();
                e.period = f[1];
                e.progress = Long.parseLong(f[2]);
                e.status = Integer.parseInt(f[3]);
                s.entries.put(f[0], e);
            } catch (NumberFormatException ignored) {
                // an unreadable entry starts over
            }
        }
        return s;
    }

    /** The entry of this period, or null when the quest has no progress in it yet. */
    private static Entry current(State s, Quest q) {
        Entry e = s.entries.get(q.id);
        return e != null && e.period.equals(period(q.cycle)) ? e : null;
    }

    /** Writes the entries of the running periods; entries of past periods or gone quests drop out. */
    private void save(UUID id, State s) {
        StringBuilder sb = new StringBuilder();
        synchronized (s) {
            for (Map.Entry<String, Entry> me : s.entries.entrySet()) {
                Quest q = quests.get(me.getKey());
                Entry e = me.getValue();
                if (q == null || !e.period.equals(period(q.cycle))) continue;
                if (sb.length() > 0) sb.append(';');
                sb.append(me.getKey()).append('|').append(e.period).append('|')
                        .append(e.progress).append('|').append(e.status);
            }
        }
        plugin.tokens().meta(KEY + id, sb.length() == 0 ? null : sb.toString());
    }

    private void saveAll() {
        for (UUID id : new ArrayList<>(dirty)) {
            CompletableFuture<State> f = states.get(id);
            State s = f == null ? null : f.getNow(null);
            if (dirty.remove(id) && s != null) save(id, s);
        }
    }

    // ---- progress

    /**
     * Progress from the rest of the plugin, from any thread and for offline players. An offline
     * player's state is read, changed and written at once, then let go.
     */
    public void event(UUID id, String type, String target, long amount) {
        if (!on || id == null || amount <= 0 || Showcase.in(id)) return;
        boolean wanted = false;
        for (Quest q : active()) wanted |= q.type.equals(type);
        if (!wanted) return;
        Player online = Bukkit.getPlayer(id);
        String world = online == null ? null : online.getWorld().getName();
        CompletableFuture<State> f = state(id);
        f.thenAccept(s -> {
            if (s == null) return;
            count(id, online, world, s, type, target, amount);
            if (Bukkit.getPlayer(id) == null) {
                if (dirty.remove(id)) save(id, s);
                states.remove(id, f);
            }
        });
    }

    /** Kills by a player count for kill quests whose targets name the entity type. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDeath(EntityDeathEvent e) {
        if (!on) return;
        Player killer = e.getEntity().getKiller();
        if (killer == null || Showcase.in(killer)) return;
        String world = killer.getWorld().getName();
        String target = e.getEntity().getType().name();
        state(killer.getUniqueId()).thenAccept(s -> {
            if (s != null) count(killer.getUniqueId(), killer, world, s, "kill", target, 1);
        });
    }

    /**
     * Adds the amount to every running quest of the type that the target, world and permission
     * allow. A quest with worlds or a permission only counts while the player is online. Quests
     * that reach their amount are paid (auto) or marked ready (click).
     */
    private void count(UUID id, Player online, String world, State s, String type, String target, long amount) {
        List<Quest> paid = new ArrayList<>();
        boolean changed = false;
        synchronized (s) {
            for (Quest q : active()) {
                if (!q.type.equals(type)) continue;
                if (target != null && !q.targets.isEmpty() && !q.targets.contains(target(target))) continue;
                if (!q.worlds.isEmpty() && (world == null
                        || q.worlds.stream().noneMatch(world::equalsIgnoreCase))) continue;
                if (!q.permission.isEmpty() && (online == null || !online.hasPermission(q.permission))) continue;
                Entry e = current(s, q);
                if (e == null) {
                    e = new Entry();
                    e.period = period(q.cycle);
                    s.entries.put(q.id, e);
                }
                if (e.status != WORKING) continue;
                e.progress += Math.min(amount, q.amount - e.progress);
                changed = true;
                if (e.progress < q.amount) continue;
                e.status = q.claimByClick ? DONE : PAID;
                if (!q.claimByClick) paid.add(q);
            }
        }
        if (!changed) return;
        dirty.add(id);
        // A finished quest is stored before its reward goes out.
        if (!paid.isEmpty() && dirty.remove(id)) save(id, s);
        for (Quest q : paid) pay(id, q);
    }

    /** Pays a finished quest waiting for a click; false when it is not finished or already paid. */
    public boolean claim(Player p, Quest q) {
        if (!on || p == null || q == null || !active().contains(q)) return false;
        UUID id = p.getUniqueId();
        State s = state(id).getNow(null);
        if (s == null) return false;
        synchronized (s) {
            Entry e = current(s, q);
            if (e == null || e.status != DONE) return false;
            e.status = PAID;
        }
        dirty.remove(id);
        save(id, s);
        pay(id, q);
        return true;
    }

    /** Tokens with the cause "quest <id>", console commands, the message and the quest title. */
    private void pay(UUID id, Quest q) {
        Player online = Bukkit.getPlayer(id);
        String name = online != null ? online.getName() : Bukkit.getOfflinePlayer(id).getName();
        if (q.tokens > 0) plugin.tokens().give(id, name, q.tokens, "quest " + q.id);
        String[] pairs = {"{player}", name == null ? "" : name, "{quest}", q.name, "{id}", q.id,
                "{tokens}", Num.commas(q.tokens), "{amount}", Num.commas(q.amount)};
        for (String cmd : q.commands) {
            String line = Placeholders.pairs(cmd, pairs).trim();
            if (line.startsWith("/")) line = line.substring(1);
            if (!line.isEmpty()) Sched.console(line);
        }
        if (online == null) return;
        Sched.run(online, () -> {
            if (q.message != null && !q.message.isEmpty()) Lang.chat(online, q.message, pairs);
            Titles.show(online, "quest", pairs);
        });
    }

    /** The player's running quests they have the permission for, in file order. */
    public List<View> views(Player p) {
        List<View> out = new ArrayList<>();
        if (!on || p == null) return out;
        State s = state(p.getUniqueId()).getNow(null);
        for (Quest q : active()) {
            if (!q.permission.isEmpty() && !p.hasPermission(q.permission)) continue;
            long progress = 0;
            int status = WORKING;
            if (s != null) synchronized (s) {
                Entry e = current(s, q);
                if (e != null) {
                    progress = e.progress;
                    status = e.status;
                }
            }
            out.add(new View(q, progress, status != WORKING, status == PAID));
        }
        return out;
    }

    /** Clears a player's progress of every quest, online or offline. */
    public void reset(UUID id) {
        CompletableFuture<State> f = states.get(id);
        State s = f == null ? null : f.getNow(null);
        if (s != null) synchronized (s) {
            s.entries.clear();
        } else if (f != null) {
            // A read still in flight would bring the old progress back.
            states.remove(id, f);
        }
        dirty.remove(id);
        plugin.tokens().meta(KEY + id, null);
    }
}
