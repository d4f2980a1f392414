// Stand-in of the Paper 1.21 server API type org.bukkit.event.inventory.InventoryClickEvent: only the members FlareTokens calls.
package org.bukkit.event.inventory;

import java.util.*;
import java.util.function.*;
import java.io.*;
import java.net.*;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryInteractEvent {
    public InventoryAction getAction() { throw new UnsupportedOperationException(); }
    public ClickType getClick() { throw new UnsupportedOperationException(); }
    public Inventory getClickedInventory() { throw new UnsupportedOperationException(); }
    public ItemStack getCurrentItem() { throw new UnsupportedOperationException(); }
    public ItemStack getCursor() { throw new UnsupportedOperationException(); }
    public int getRawSlot() { throw new UnsupportedOperationException(); }
    public boolean isLeftClick() { throw new UnsupportedOperationException(); }
    public boolean isRightClick() { throw new UnsupportedOperationException(); }
    public boolean isShiftClick() { throw new UnsupportedOperationException(); }
    private static final org.bukkit.event.HandlerList HANDLERS = new org.bukkit.event.HandlerList();
    @Override
    public org.bukkit.event.HandlerList getHandlers() { return HANDLERS; }
    public static org.bukkit.event.HandlerList getHandlerList() { return HANDLERS; }
}
