// Stand-in of the Paper 1.21 server API type io.papermc.paper.threadedregions.scheduler.RegionScheduler: only the members FlareTokens calls.
package io.papermc.paper.threadedregions.scheduler;

import java.util.*;
import java.util.function.*;
import java.io.*;
import java.net.*;
import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

public interface RegionScheduler {
    void execute(Plugin p0, Location p1, Runnable p2);
}
