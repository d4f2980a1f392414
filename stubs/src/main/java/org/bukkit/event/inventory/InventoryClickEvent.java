// Stand-in of the Paper 1.21 server API type org.bukkit.event.inventory.InventoryClickEvent: a click on a slot of an open window (raw slots count the top inventory first).
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryInteractEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final ClickType click;
    private final InventoryAction action;
    private final int rawSlot;
    private final Inventory clickedInventory;
    private final ItemStack current;

    /** rawSlot -999 is outside the window; clickedInventory and current are what the raw slot holds (null outside). */
    public InventoryClickEvent(InventoryView view, int rawSlot, Inventory clickedInventory, ItemStack current, ClickType click, InventoryAction action) {
        super(view);
        this.rawSlot = rawSlot;
        this.clickedInventory = clickedInventory;
        this.current = current;
        this.click = click;
        this.action = action;
    }

    public InventoryAction getAction() { return action; }
    public ClickType getClick() { return click; }
    public Inventory getClickedInventory() { return clickedInventory; }
    public ItemStack getCurrentItem() { return current; }
    public ItemStack getCursor() { return getView().getPlayer().getItemOnCursor(); }
    public int getRawSlot() { return rawSlot; }
    public boolean isLeftClick() { return click.isLeftClick(); }
    public boolean isRightClick() { return click.isRightClick(); }
    public boolean isShiftClick() { return click.isShiftClick(); }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
