// Stand-in of the Paper 1.21 server API type org.bukkit.scheduler.BukkitScheduler: tasks on the main thread (by tick) or on a pool.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    BukkitTask runTask(Plugin p0, Runnable p1);
    BukkitTask runTaskAsynchronously(Plugin p0, Runnable p1);
    BukkitTask runTaskLater(Plugin p0, Runnable p1, long p2);
    BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay);
    BukkitTask runTaskTimer(Plugin p0, Runnable p1, long p2, long p3);
    void cancelTasks(Plugin plugin);
}
