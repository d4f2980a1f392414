/*
 * Fired by TokenManager on the server thread before the balance of a loaded player changes. A
 * listener that cancels it stops the change: give and set then report CANCELLED, take reports a
 * failed take. Changes made from other threads, or for players who are not loaded, fire nothing.
 */
package dev.ixdaren.flaretokens.api;

import java.util.UUID;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** A player's balance is about to change from {@code before} to {@code after}. */
public final class TokensChangeEvent extends Event implements Cancellable {

    /** How the balance changes. */
    public enum Type { GIVE, TAKE, SET }

    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID player;
    private final long before, after;
    private final Type type;
    private final String cause;
    private boolean cancelled;

    public TokensChangeEvent(UUID player, long before, long after, Type type, String cause) {
        this.player = player;
        this.before = before;
        this.after = after;
        this.type = type;
        this.cause = cause;
    }

    public UUID getPlayer() { return player; }

    public long getBefore() { return before; }

    public long getAfter() { return after; }

    public Type getType() { return type; }

    /** The source tag of the change, such as "cheque" or "api". */
    public String getCause() { return cause; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
