// Stand-in of the Paper 1.21 server API type org.bukkit.plugin.RegisteredListener: one listener of one event, with its priority.
package org.bukkit.plugin;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public class RegisteredListener {
    private final Listener listener;
    private final EventPriority priority;
    private final Plugin plugin;
    private final EventExecutor executor;
    private final boolean ignoreCancelled;

    public RegisteredListener(Listener listener, EventExecutor executor, EventPriority priority, Plugin plugin, boolean ignoreCancelled) {
        this.listener = listener;
        this.priority = priority;
        this.plugin = plugin;
        this.executor = executor;
        this.ignoreCancelled = ignoreCancelled;
    }

    public Plugin getPlugin() { return plugin; }

    public EventPriority getPriority() { return priority; }

    /** Calls the executor, unless the event is cancelled and this listener ignores cancelled events. */
    public void callEvent(Event event) {
        if (event instanceof Cancellable && ((Cancellable) event).isCancelled() && ignoreCancelled) return;
        executor.execute(listener, event);
    }
}
