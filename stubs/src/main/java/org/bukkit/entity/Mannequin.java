// Stand-in of the Paper 1.21 server API type org.bukkit.entity.Mannequin: only the members FlareTokens calls.
package org.bukkit.entity;

import io.papermc.paper.datacomponent.item.ResolvableProfile;
import net.kyori.adventure.text.Component;
import org.bukkit.inventory.EntityEquipment;

public interface Mannequin extends LivingEntity {
    EntityEquipment getEquipment();
    void setDescription(Component p0);
    void setImmovable(boolean p0);
    void setProfile(ResolvableProfile p0);
}
