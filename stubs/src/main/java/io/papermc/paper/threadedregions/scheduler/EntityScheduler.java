// Stand-in of the Paper 1.21 server API type io.papermc.paper.threadedregions.scheduler.EntityScheduler: only the members FlareTokens calls.
package io.papermc.paper.threadedregions.scheduler;

import java.util.*;
import java.util.function.*;
import java.io.*;
import java.net.*;
import org.bukkit.plugin.Plugin;

public interface EntityScheduler {
    ScheduledTask run(Plugin p0, Consumer<ScheduledTask> p1, Runnable p2);
    ScheduledTask runDelayed(Plugin p0, Consumer<ScheduledTask> p1, Runnable p2, long p3);
}
