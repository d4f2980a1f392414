// Stand-in of the Paper 1.21 server API type org.bukkit.scheduler.BukkitTask: a scheduled task.
package org.bukkit.scheduler;

public interface BukkitTask {
    boolean isCancelled();
    void cancel();
}
