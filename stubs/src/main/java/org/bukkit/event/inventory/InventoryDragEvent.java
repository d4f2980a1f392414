// Stand-in of the Paper 1.21 server API type org.bukkit.event.inventory.InventoryDragEvent: the cursor's items spread over raw slots of an open window.
package org.bukkit.event.inventory;

import java.util.Map;
import java.util.Set;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends InventoryInteractEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Map<Integer, ItemStack> addedItems;

    /** addedItems: each raw slot with the stack it holds after the drag. */
    public InventoryDragEvent(InventoryView view, Map<Integer, ItemStack> addedItems) {
        super(view);
        this.addedItems = addedItems;
    }

    public Set<Integer> getRawSlots() { return addedItems.keySet(); }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
