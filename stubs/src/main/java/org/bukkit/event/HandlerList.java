// Stand-in of the Paper 1.21 server API type org.bukkit.event.HandlerList: the listeners of one event class, in priority order.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

public class HandlerList {
    /** Every list made, so a plugin's listeners can be dropped from all of them at once. */
    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();
    private volatile RegisteredListener[] baked = new RegisteredListener[0];
    private final List<RegisteredListener> listeners = new ArrayList<>();

    public HandlerList() { ALL.add(this); }

    public synchronized void register(RegisteredListener listener) {
        listeners.add(listener);
        // a stable sort keeps registration order within one priority, as Bukkit does
        listeners.sort(Comparator.comparingInt(l -> l.getPriority().getSlot()));
        baked = listeners.toArray(new RegisteredListener[0]);
    }

    public synchronized void unregister(Plugin plugin) {
        if (listeners.removeIf(l -> l.getPlugin() == plugin)) baked = listeners.toArray(new RegisteredListener[0]);
    }

    public RegisteredListener[] getRegisteredListeners() { return baked; }

    public static void unregisterAll(Plugin plugin) {
        for (HandlerList h : ALL) h.unregister(plugin);
    }
}
