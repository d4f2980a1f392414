// Stand-in of the Paper 1.21 server API type org.bukkit.event.inventory.InventoryEvent: only the members FlareTokens calls.
package org.bukkit.event.inventory;

import java.util.*;
import java.util.function.*;
import java.io.*;
import java.net.*;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;

public class InventoryEvent extends Event {
    public Inventory getInventory() { throw new UnsupportedOperationException(); }
    public List<HumanEntity> getViewers() { throw new UnsupportedOperationException(); }
    private static final org.bukkit.event.HandlerList HANDLERS = new org.bukkit.event.HandlerList();
    @Override
    public org.bukkit.event.HandlerList getHandlers() { return HANDLERS; }
    public static org.bukkit.event.HandlerList getHandlerList() { return HANDLERS; }
}
