// Stand-in of the Paper 1.21 server API type org.bukkit.plugin.EventExecutor: only the members FlareTokens calls.
package org.bukkit.plugin;

import java.util.*;
import java.util.function.*;
import java.io.*;
import java.net.*;
import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface EventExecutor {
    void execute(Listener p0, Event p1);
}
