// Stand-in of the Paper 1.21 server API type org.bukkit.entity.Item: only the members FlareTokens calls.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface Item extends Entity {
    ItemStack getItemStack();
}
