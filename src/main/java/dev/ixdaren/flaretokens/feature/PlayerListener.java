/*
 * Forwards join and quit to each per-player feature. On join it loads the tokens, playtime,
 * boosters, daily, quests and network state; on quit it releases the same modules.
 */
package dev.ixdaren.flaretokens.feature;

import dev.ixdaren.flaretokens.FlareTokens;

import java.util.UUID;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** Keeps token data in sync with join and leave: warms the cache and flushes on quit. */
public final class PlayerListener implements Listener {
    private final FlareTokens plugin;

    public PlayerListener(FlareTokens plugin) {
        this.plugin = plugin;
    }

    /**
     * LOWEST runs before other handlers of this event, so later listeners see loaded data.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent e) {
        plugin.tokens().load(e.getPlayer());
        plugin.playtime().join(e.getPlayer());
        plugin.boosters().load(e.getPlayer());
        plugin.daily().load(e.getPlayer());
        plugin.quests().join(e.getPlayer());
        plugin.network().join(e.getPlayer());
        if (plugin.seasons().enabled()) plugin.seasons().notes(e.getPlayer());
    }

    /**
     * MONITOR runs last, so other quit handlers still see the player's data before it is unloaded.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent e) {
        UUID id = e.getPlayer().getUniqueId();
        plugin.tokens().unload(id);
        plugin.playtime().quit(id);
        plugin.boosters().unload(id);
        plugin.daily().unload(id);
        plugin.quests().quit(id);
        plugin.network().quit(id);
    }
}
