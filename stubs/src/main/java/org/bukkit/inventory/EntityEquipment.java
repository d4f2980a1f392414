// Stand-in of the Paper 1.21 server API type org.bukkit.inventory.EntityEquipment: only the members FlareTokens calls.
package org.bukkit.inventory;

public interface EntityEquipment {
    void setItemInMainHand(ItemStack p0);
}
