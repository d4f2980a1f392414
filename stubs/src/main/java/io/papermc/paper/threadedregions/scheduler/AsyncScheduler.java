// Stand-in of the Paper 1.21 server API type io.papermc.paper.threadedregions.scheduler.AsyncScheduler: tasks off the main thread.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

public interface AsyncScheduler {
    ScheduledTask runNow(Plugin p0, Consumer<ScheduledTask> p1);
    void cancelTasks(Plugin plugin);
}
