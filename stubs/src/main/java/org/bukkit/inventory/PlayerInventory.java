// Stand-in of the Paper 1.21 server API type org.bukkit.inventory.PlayerInventory: the 36 storage slots, armour, off hand and the held slot.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
    ItemStack getItemInMainHand();
    void setItemInMainHand(ItemStack item);
    int getHeldItemSlot();
    void setHeldItemSlot(int slot);
}
