// Stand-in of the Paper 1.21 server API type org.bukkit.entity.HumanEntity: only the members FlareTokens calls.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends InventoryHolder, LivingEntity {
    void closeInventory();
    GameMode getGameMode();
    PlayerInventory getInventory();
    ItemStack getItemInHand();
    ItemStack getItemOnCursor();
    InventoryView getOpenInventory();
    InventoryView openInventory(Inventory p0);
    void setItemInHand(ItemStack p0);
    void setItemOnCursor(ItemStack p0);
}
