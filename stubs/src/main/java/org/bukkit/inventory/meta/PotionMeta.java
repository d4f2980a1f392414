// Stand-in of the Paper 1.21 server API type org.bukkit.inventory.meta.PotionMeta: only the members FlareTokens calls.
package org.bukkit.inventory.meta;

import org.bukkit.potion.PotionEffect;

public interface PotionMeta extends ItemMeta {
    boolean addCustomEffect(PotionEffect p0, boolean p1);
}
