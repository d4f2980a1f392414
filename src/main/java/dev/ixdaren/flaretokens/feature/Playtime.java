/*
 * Counts active minutes per player and pays tokens each time a configured interval fills up. Each
 * call to tick counts as one minute for every online player, skipping players whose position and
 * view have not changed within the afk window. When a counter reaches the interval it resets, and
 * reward picks the best rank amount, applies boosters, credits tokens and notifies the player.
 * Counters live in one map keyed by UUID: join resets an entry, quit drops it, tick creates
 * missing ones, and minutesLeft reads it.
 */
package dev.ixdaren.flaretokens.feature;

import dev.ixdaren.flaretokens.FlareTokens;
import dev.ixdaren.flaretokens.action.Actions;
import dev.ixdaren.flaretokens.util.Compat;
import dev.ixdaren.flaretokens.util.Num;
import dev.ixdaren.flaretokens.util.Placeholders;
import dev.ixdaren.flaretokens.util.Text;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;

/** Rewards players who keep playing (elapsed time). */
public final class Playtime implements Listener {

    /**
     * The minutes field holds active minutes since the last reward. The where field starts null,
     * so the first tick always stores a position and refreshes lastActive.
     */
    private static final class State {
        int minutes;
        long lastActive = System.currentTimeMillis();
        String where;
    }

    private final FlareTokens plugin;
    private final Map<UUID, State> players = new ConcurrentHashMap<>();

    public Playtime(FlareTokens plugin) { this.plugin = plugin; }

    public boolean enabled() { return plugin.getConfig().getBoolean("playtime.enabled", false); }

    public void join(Player p) { players.put(p.getUniqueId(), new State()); }

    public void quit(UUID id) { players.remove(id); }

    /**
     * Any block move or head turn that changes the rounded yaw or pitch yields a new key and
     * counts as activity.
     */
    private static String where(Player p) {
        Location l = p.getLocation();
        return l.getWorld().getName() + ' ' + l.getBlockX() + ' ' + l.getBlockY() + ' '
                + l.getBlockZ() + ' ' + Math.round(l.getYaw()) + ' ' + Math.round(l.getPitch());
    }

    /** Counts one minute for every online player who is not afk. */
    public void tick() {
        if (!enabled()) return;
        // The interval is at least 1, and an afk value of 0 or less turns afk detection off.
        int every = Math.max(1, plugin.getConfig().getInt("playtime.every-minutes", 30));
        long afkMs = Math.max(0, plugin.getConfig().getLong("playtime.afk-minutes", 5)) * 60_000L;
        long now = System.currentTimeMillis();
        for (Player p : Bukkit.getOnlinePlayers()) {
            State s = players.computeIfAbsent(p.getUniqueId(), k -> new State());
            // afk detection: location hasn't changed recently
            String where = where(p);
            if (!where.equals(s.where)) { s.where = where; s.lastActive = now; }
            // With afk-minutes 5, a player unmoved since lastActive is skipped once 300000 ms have
            // passed; the counter pauses but keeps its value.
            if (afkMs > 0 && (now - s.lastActive) >= afkMs) continue;   // afk: don't count this minute
            s.minutes++;
            // With every=30, the 30th active tick pays out and the count restarts from 0.
            if (s.minutes >= every) {
                s.minutes = 0;
                reward(p, every);
            }
        }
    }

    long amountFor(Player p) {
        long base = Num.roll(plugin.getConfig().getString("playtime.amount", "10"));
        ConfigurationSection ranks = plugin.getConfig().getConfigurationSection("playtime.ranks");
        if (ranks != null) {
            for (String rank : ranks.getKeys(false)) {
                String perm = "flaretokens.playtime." + rank;
                // The permission must be explicitly set, not merely granted by default; a rank
                // only counts when its roll beats the current best.
                if (p.isPermissionSet(perm) && p.hasPermission(perm)) {
                    long amt = Num.roll(ranks.getString(rank));
                    if (amt > base) base = amt;
                }
            }
        }
        return Math.max(0, base);
    }

    private void reward(Player p, int minutes) {
        long amount = amountFor(p);
        // A zero amount skips boosters, payment, message and sound.
        if (amount <= 0) return;
        amount = plugin.boosters().apply(p, "playtime", amount);
        plugin.tokens().give(p.getUniqueId(), p.getName(), amount, "playtime (" + minutes + " minutes)");
        String amt = String.valueOf(amount);
        String raw = plugin.lang().raw("playtime.reward");
        // Tokens are already given here; a missing message also skips the sound.
        if (raw == null || raw.isEmpty()) return;
        String[] ph = {"{amount}", amt, "{amount_commas}", Num.commas(amount), "{minutes}", String.valueOf(minutes)};
        // Any value other than chat or none uses the action bar.
        String loc = plugin.getConfig().getString("playtime.message", "actionbar");
        if ("chat".equalsIgnoreCase(loc)) {
            plugin.lang().send(p, "playtime.reward", ph);
        } else if (!"none".equalsIgnoreCase(loc)) {
            Compat.actionBar(p, Text.legacy(Placeholders.apply(raw.replace("{prefix}", ""), p, ph)));
        }
        Actions.sound(p, "sounds.receive");
    }

    /** Minutes until the next reward. */
    public int minutesLeft(UUID u) {
        State s = players.get(u);
        int every = Math.max(1, plugin.getConfig().getInt("playtime.every-minutes", 30));
        // Unknown players get the full interval; the result is never below 1.
        return s == null ? every : Math.max(1, every - s.minutes);
    }
}
