// Stand-in of the Paper 1.21 server API type org.bukkit.inventory.Inventory: only the members FlareTokens calls.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.List;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

/**
 * This stub declares only part of Bukkit's Inventory methods, and contains and first are absent.
 */
public interface Inventory extends Iterable<ItemStack> {
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
    void clear();
    int firstEmpty();
    ItemStack[] getContents();
    void setContents(ItemStack[] items);
    InventoryHolder getHolder();
    ItemStack getItem(int slot);
    int getSize();
    InventoryType getType();
    List<HumanEntity> getViewers();
    void remove(ItemStack item);
    void setItem(int slot, ItemStack item);
}
