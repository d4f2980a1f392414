// Stand-in of the Paper 1.21 server API type org.bukkit.plugin.PluginManager: only the members FlareTokens calls.
package org.bukkit.plugin;

import java.util.*;
import java.util.function.*;
import java.io.*;
import java.net.*;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public interface PluginManager {
    void callEvent(Event p0);
    void disablePlugin(Plugin p0);
    void enablePlugin(Plugin p0);
    Plugin getPlugin(String p0);
    boolean isPluginEnabled(String p0);
    Plugin loadPlugin(File p0);
    void registerEvent(Class<? extends Event> p0, Listener p1, EventPriority p2, EventExecutor p3, Plugin p4, boolean p5);
    void registerEvents(Listener p0, Plugin p1);
    public static class registerEvents {
    }
}
