// Stand-in of the Paper 1.21 server API type org.bukkit.event.inventory.PrepareAnvilEvent: only the members FlareTokens calls.
package org.bukkit.event.inventory;

import java.util.*;
import java.util.function.*;
import java.io.*;
import java.net.*;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.ItemStack;

public class PrepareAnvilEvent extends InventoryEvent {
    public AnvilInventory getInventory() { throw new UnsupportedOperationException(); }
    public void setResult(ItemStack p0) { throw new UnsupportedOperationException(); }
    private static final org.bukkit.event.HandlerList HANDLERS = new org.bukkit.event.HandlerList();
    @Override
    public org.bukkit.event.HandlerList getHandlers() { return HANDLERS; }
    public static org.bukkit.event.HandlerList getHandlerList() { return HANDLERS; }
}
