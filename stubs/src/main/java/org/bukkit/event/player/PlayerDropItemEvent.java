// Stand-in of the Paper 1.21 server API type org.bukkit.event.player.PlayerDropItemEvent: only the members FlareTokens calls.
package org.bukkit.event.player;

import java.util.*;
import java.util.function.*;
import java.io.*;
import java.net.*;
import org.bukkit.entity.Item;

public class PlayerDropItemEvent extends PlayerEvent implements org.bukkit.event.Cancellable {
    public Item getItemDrop() { throw new UnsupportedOperationException(); }
    private static final org.bukkit.event.HandlerList HANDLERS = new org.bukkit.event.HandlerList();
    @Override
    public org.bukkit.event.HandlerList getHandlers() { return HANDLERS; }
    public static org.bukkit.event.HandlerList getHandlerList() { return HANDLERS; }
    private boolean cancelled;
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
