/*
 * Thin wrappers over Folia's entity, global, region and async schedulers, each adapting a plain
 * Runnable to the task-consumer lambdas those APIs take. Player work goes through the player's own
 * scheduler. Location work runs inline when the current thread owns that region and is queued
 * there otherwise. timer hands back a Sched.Task that cancels the fixed-rate global task.
 */
package dev.ixdaren.flaretokens.util;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * The Folia-only route. Compiled for every version, but only meant to be called from
 * {@link Sched} where the Folia schedulers exist. A player task whose player is gone
 * before it runs falls back to the global scheduler.
 */
final class FoliaSched {

	static boolean owns(Player p) {
		return Bukkit.isOwnedByCurrentRegion(p);
	}

	static boolean isGlobal() {
		return Bukkit.isGlobalTickThread();
	}

	static void run(Plugin plugin, Player p, Runnable r) {
		p.getScheduler().run(plugin, t -> r.run(), () -> global(plugin, r));
	}

	static void later(Plugin plugin, Player p, long ticks, Runnable r) {
		// As in run, the retired callback reroutes r to the global scheduler if the player is
		// gone.
		p.getScheduler().runDelayed(plugin, t -> r.run(), () -> global(plugin, r), ticks);
	}

	static void global(Plugin plugin, Runnable r) {
		Bukkit.getGlobalRegionScheduler().run(plugin, t -> r.run());
	}

	static void globalLater(Plugin plugin, long ticks, Runnable r) {
		Bukkit.getGlobalRegionScheduler().runDelayed(plugin, t -> r.run(), ticks);
	}

	static Sched.Task timer(Plugin plugin, long delay, long period, Runnable r) {
		final ScheduledTask t = Bukkit.getGlobalRegionScheduler()
				.runAtFixedRate(plugin, task -> r.run(), delay, period);
		// The returned handle cancels the underlying ScheduledTask.
		return t::cancel;
	}

	static void at(Plugin plugin, Location l, Runnable r) {
		// On an owning thread r runs before this method returns; otherwise it runs later on the
		// region's thread.
		if (Bukkit.isOwnedByCurrentRegion(l)) r.run();
		else Bukkit.getRegionScheduler().execute(plugin, l, r);
	}

	static void async(Plugin plugin, Runnable r) {
		Bukkit.getAsyncScheduler().runNow(plugin, t -> r.run());
	}

	private FoliaSched() {

	}
}
