// Stand-in of the Paper 1.21 server API type org.bukkit.entity.ArmorStand: only the members FlareTokens calls.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface ArmorStand extends LivingEntity {
    void setArms(boolean p0);
    void setBasePlate(boolean p0);
    void setBoots(ItemStack p0);
    void setChestplate(ItemStack p0);
    void setHelmet(ItemStack p0);
    void setItemInHand(ItemStack p0);
    void setLeggings(ItemStack p0);
    void setMarker(boolean p0);
    void setSmall(boolean p0);
    void setVisible(boolean p0);
}
