// Stand-in of the Paper 1.21 server API type io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler: tasks on the global tick (the main thread on Paper).
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

public interface GlobalRegionScheduler {
    ScheduledTask run(Plugin p0, Consumer<ScheduledTask> p1);
    ScheduledTask runAtFixedRate(Plugin p0, Consumer<ScheduledTask> p1, long p2, long p3);
    ScheduledTask runDelayed(Plugin p0, Consumer<ScheduledTask> p1, long p2);
    void cancelTasks(Plugin plugin);
}
