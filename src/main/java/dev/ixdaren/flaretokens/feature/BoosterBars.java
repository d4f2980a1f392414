/*
 * Keeps one bossbar per online player showing the booster that applies to them, with a title from
 * a language message and a fill for how much of the booster's time is left. update is the only
 * path that creates or changes bars. On each call it reads the switches, colour and style from the
 * config, walks every player, and then drops the bars of players who are no longer online. All
 * bars sit in one static map keyed by player id, so remove and clear are what release them.
 */
package dev.ixdaren.flaretokens.feature;

import dev.ixdaren.flaretokens.FlareTokens;
import dev.ixdaren.flaretokens.util.Placeholders;
import dev.ixdaren.flaretokens.util.Sched;
import dev.ixdaren.flaretokens.util.Text;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;

/**
 * The bossbar that shows the booster, as a time bar that empties as it runs out. Two looks: one
 * for the booster everyone gets, one for a booster given to a single player. The style
 * ({@code booster.bossbar.style}) and the colour ({@code booster.bossbar.color}) come from the
 * config, fall back to something sane when a value is not a real Bukkit name, and can be left off
 * the config entirely.
 */
final class BoosterBars {

    private BoosterBars() {
    }

    /**
     * One bar per player id. update creates the bars lazily, and they leave the map only through
     * remove, clear or the clean-up loop at the end of update.
     */
    private static final Map<UUID, BossBar> BARS = new ConcurrentHashMap<>();

    /**
     * Refresh the bar of everyone it belongs to. The booster should be announced, this shows it
     */
    static void update(FlareTokens plugin, Boosters boosters) {
        // Both switches default to true, so a config without them shows the bar. Turning either
        // one off removes every bar already shown rather than leaving them frozen.
        final boolean on = plugin.getConfig().getBoolean("booster.enabled", true)
                && plugin.getConfig().getBoolean("booster.bossbar.enabled", true);
        if (!on) {
            clear();
            return;
        }

        // Read once per update, outside the loop, so every player gets the same colour and style.
        // An existing bar picks up a changed setting on the next update through the comparisons
        // below.
        final BarColor color = color(plugin.getConfig().getString("booster.bossbar.color", "PURPLE"));
        final BarStyle style = style(plugin.getConfig().getString("booster.bossbar.style", "SOLID"));
        final long now = System.currentTimeMillis();
        // Taken once so the identity test below can tell the global booster from a personal one.
        // active returns this same Entry object only when the global booster wins for that player.
        final Boosters.Entry global = boosters.global();

        Sched.eachPlayer(p -> {
            final Boosters.Entry entry = boosters.active(p.getUniqueId());
            // No booster for this player means no bar, so an existing one is torn down rather than
            // left showing.
            if (entry == null) {
                remove(p.getUniqueId());
                return;
            }
            final String key = entry == global ? "booster.bossbar-global" : "booster.bossbar-personal";
            final String raw = plugin.lang().raw(key); // no prefix, a bar has no chat
            // A missing or empty message turns the bar off for that kind of booster only.
            if (raw == null || raw.isEmpty()) {
                remove(p.getUniqueId());
                return;
            }

            // The time shown is never below one second. An entry whose until passed 200 ms ago
            // still shows 1000 ms, not zero or a negative time.
            final String title = Text.legacy(Placeholders.apply(
                    raw.replace("{prefix}", ""),
                    p,
                    "{multiplier}", Boosters.format(entry.multiplier),
                    "{time}", Sales.format(Math.max(1000L, entry.until - now))));

            BossBar bar = BARS.get(p.getUniqueId());
            if (bar == null) {
                bar = Bukkit.createBossBar(title, color, style);
                bar.addPlayer(p);
                BARS.put(p.getUniqueId(), bar);
            } else {
                // only touch the bar when something actually changed. Re-setting the title on
                // every update flickers
                if (!title.equals(bar.getTitle())) bar.setTitle(title);
                if (bar.getColor() != color) bar.setColor(color);
                if (bar.getStyle() != style) bar.setStyle(style);
            }
            // Entry.progress clamps to 0..1, the only range Bukkit's setProgress accepts.
            bar.setProgress(entry.progress(now)); // empties as the time runs down
            bar.setVisible(true);
        });

        // and house-keeping. Anyone who has left should not keep a bar behind on their account
        final Iterator<Map.Entry<UUID, BossBar>> it = BARS.entrySet().iterator();
        while (it.hasNext()) {
            final Map.Entry<UUID, BossBar> e = it.next();
            // Bukkit.getPlayer gives null for players who are not online. removeAll runs before
            // the entry is dropped, so no viewer is left on a bar that nothing updates.
            if (Bukkit.getPlayer(e.getKey()) == null) {
                e.getValue().removeAll();
                it.remove();
            }
        }
    }

    /** Remove one player's bar. If you do not do this there is a bar kept for every player that leaves */
    static void remove(UUID id) {
        // Taking the bar out of the map before emptying it makes a second call, or a call for a
        // player without a bar, do nothing.
        final BossBar bar = BARS.remove(id);
        if (bar != null) bar.removeAll();
    }

    /** Remove them all. When the bar is turned off, when the plugin is disabled */
    static void clear() {
        // Every bar loses its viewers before the map is emptied, so nobody keeps a bar that will
        // no longer change.
        for (BossBar bar : BARS.values()) bar.removeAll();
        BARS.clear();
    }

    /** Parse a Bukkit bar colour, purple when the name is not one. */
    private static BarColor color(String value) {
        try {
            // Trimmed and upper-cased with the root locale, so "purple " matches PURPLE on any
            // server locale. An unknown name makes valueOf throw, and the catch turns that into
            // the fallback.
            return BarColor.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (Exception ignore) {
            return BarColor.PURPLE;
        }
	}

    /** Parse a Bukkit bar style, solid when the name is not one. */
	private static BarStyle style(String value) {
        try {
            // Parsed the same way as the colour: "segmented_6" becomes SEGMENTED_6, and an unknown
            // name gives SOLID.
            return BarStyle.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (Exception ignore) {
            return BarStyle.SOLID;
        }
    }
}
