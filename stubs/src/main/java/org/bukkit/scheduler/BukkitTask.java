// Stand-in of the Paper 1.21 server API type org.bukkit.scheduler.BukkitTask: only the members FlareTokens calls.
package org.bukkit.scheduler;

import java.util.*;
import java.util.function.*;
import java.io.*;
import java.net.*;

public interface BukkitTask {
    void cancel();
}
