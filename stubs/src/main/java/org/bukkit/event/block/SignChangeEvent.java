// Stand-in of the Paper 1.21 server API type org.bukkit.event.block.SignChangeEvent: only the members FlareTokens calls.
package org.bukkit.event.block;

import java.util.*;
import java.util.function.*;
import java.io.*;
import java.net.*;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class SignChangeEvent extends Event implements org.bukkit.event.Cancellable {
    public String getLine(int p0) { throw new UnsupportedOperationException(); }
    public Player getPlayer() { throw new UnsupportedOperationException(); }
    public void setLine(int p0, String p1) { throw new UnsupportedOperationException(); }
    private static final org.bukkit.event.HandlerList HANDLERS = new org.bukkit.event.HandlerList();
    @Override
    public org.bukkit.event.HandlerList getHandlers() { return HANDLERS; }
    public static org.bukkit.event.HandlerList getHandlerList() { return HANDLERS; }
    private boolean cancelled;
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
