// Stand-in of the Paper 1.21 server API type org.bukkit.inventory.InventoryView: the window a player has open.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public interface InventoryView {
    Inventory getTopInventory();
    Inventory getBottomInventory();
    HumanEntity getPlayer();
    InventoryType getType();
    String getTitle();
    void setTitle(String title);
}
