// Stand-in of the Paper 1.21 server API type org.bukkit.inventory.meta.LeatherArmorMeta: only the members FlareTokens calls.
package org.bukkit.inventory.meta;

import org.bukkit.Color;

public interface LeatherArmorMeta extends ItemMeta {
    void setColor(Color p0);
}
