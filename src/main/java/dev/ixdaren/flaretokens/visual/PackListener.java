/*
 * Keeps the per-player record in Tooltips of whether the resource pack is loaded in step with pack
 * status and quit events. It re-runs Tooltips.adapt on the player's inventory when the pack state
 * changes, on join and on pickup, and also on any inventory that opens.
 */
package dev.ixdaren.flaretokens.visual;

import dev.ixdaren.flaretokens.util.Sched;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;

final class PackListener implements Listener {

	@EventHandler(priority = EventPriority.MONITOR)
	public void onPack (PlayerResourcePackStatusEvent e) {
		// Statuses are matched by name, so FAILED_RELOAD and DISCARDED need not exist in the
		// server's enum; any other status returns before adapting.
		String status = e.getStatus().name();
		if (status.equals("SUCCESSFULLY_LOADED")) Tooltips.packLoaded(e.getPlayer(), true);
		else if (status.equals("DECLINED") || status.equals("FAILED_DOWNLOAD") || status.equals("INVALID_URL") || status.equals("FAILED_RELOAD") || status.equals("DISCARDED"))
			Tooltips.packLoaded(e.getPlayer(), false);
		else return;
		Player p = e.getPlayer();
		Sched.run(p, () -> Tooltips.adapt(p, p.getInventory()));
	}

	@EventHandler(priority = EventPriority.MONITOR)
	public void onJoin (PlayerJoinEvent e) {
		Player p = e.getPlayer();
		Sched.later(p, 2L, () -> Tooltips.adapt(p, p.getInventory()));
	}

	@EventHandler
	public void onQuit (PlayerQuitEvent e) { Tooltips.packLoaded(e.getPlayer(), false); }

	@EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
	public void onOpen (InventoryOpenEvent e) {
		if (e.getPlayer() instanceof Player) {
			Player p = (Player) e.getPlayer();
			Tooltips.adapt(p, e.getInventory());
			Tooltips.adapt(p, p.getInventory());
		}
	}

	@EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
	public void onPickup (EntityPickupItemEvent e) {
		if (e.getEntity() instanceof Player) {
			Player p = (Player) e.getEntity();
			// The pickup event fires before the item enters the inventory, so adapting waits 1L.
			Sched.later(p, 1L, () -> Tooltips.adapt(p, p.getInventory()));
		}
	}
}
