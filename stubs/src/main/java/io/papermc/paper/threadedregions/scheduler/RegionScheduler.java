// Stand-in of the Paper 1.21 server API type io.papermc.paper.threadedregions.scheduler.RegionScheduler: tasks for a place (the main thread on Paper).
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

public interface RegionScheduler {
    void execute(Plugin p0, Location p1, Runnable p2);
}
