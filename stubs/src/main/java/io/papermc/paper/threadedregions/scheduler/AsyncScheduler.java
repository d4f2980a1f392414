// Stand-in of the Paper 1.21 server API type io.papermc.paper.threadedregions.scheduler.AsyncScheduler: only the members FlareTokens calls.
package io.papermc.paper.threadedregions.scheduler;

import java.util.*;
import java.util.function.*;
import java.io.*;
import java.net.*;
import org.bukkit.plugin.Plugin;

public interface AsyncScheduler {
    ScheduledTask runNow(Plugin p0, Consumer<ScheduledTask> p1);
}
