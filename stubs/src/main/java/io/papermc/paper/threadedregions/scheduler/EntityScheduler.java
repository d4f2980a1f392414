// Stand-in of the Paper 1.21 server API type io.papermc.paper.threadedregions.scheduler.EntityScheduler: tasks that follow one entity (the main thread on Paper).
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

public interface EntityScheduler {
    ScheduledTask run(Plugin p0, Consumer<ScheduledTask> p1, Runnable p2);
    ScheduledTask runDelayed(Plugin p0, Consumer<ScheduledTask> p1, Runnable p2, long p3);
}
