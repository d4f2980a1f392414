// Stand-in of the Paper 1.21 server API type org.bukkit.event.Event: an event with its handler list, sync or async.
package org.bukkit.event;

public abstract class Event {
    private final boolean async;
    private String name;

    public Event() { this(false); }

    public Event(boolean isAsync) { this.async = isAsync; }

    public String getEventName() {
        if (name == null) name = getClass().getSimpleName();
        return name;
    }

    /** The listeners of this event's class: each concrete event class has its own static list. */
    public abstract HandlerList getHandlers();

    public final boolean isAsynchronous() { return async; }

    public enum Result { DENY, DEFAULT, ALLOW }
}
