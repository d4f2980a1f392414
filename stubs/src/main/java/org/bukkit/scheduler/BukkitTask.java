// Stand-in of the Paper 1.21 server API type org.bukkit.scheduler.BukkitTask: a scheduled task and its id.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitTask {
    int getTaskId();
    Plugin getOwner();
    boolean isSync();
    boolean isCancelled();
    void cancel();
}
