// Stand-in of the Paper 1.21 server API type org.bukkit.entity.LivingEntity: only the members FlareTokens calls.
package org.bukkit.entity;

import org.bukkit.potion.PotionEffect;

public interface LivingEntity extends Entity {
    boolean addPotionEffect(PotionEffect p0, boolean p1);
    Player getKiller();
    void setCollidable(boolean p0);
}
