// Stand-in of the Paper 1.21 server API type org.bukkit.plugin.EventExecutor: only the members FlareTokens calls.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface EventExecutor {
    void execute(Listener p0, Event p1);
}
