// Stand-in of the Paper 1.21 server API type org.bukkit.scheduler.BukkitScheduler: only the members FlareTokens calls.
package org.bukkit.scheduler;

import java.util.*;
import java.util.function.*;
import java.io.*;
import java.net.*;
import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    BukkitTask runTask(Plugin p0, Runnable p1);
    BukkitTask runTaskAsynchronously(Plugin p0, Runnable p1);
    BukkitTask runTaskLater(Plugin p0, Runnable p1, long p2);
    BukkitTask runTaskTimer(Plugin p0, Runnable p1, long p2, long p3);
}
