// Stand-in of the Paper 1.21 server API type org.bukkit.inventory.AnvilInventory: only the members FlareTokens calls.
package org.bukkit.inventory;

public interface AnvilInventory extends Inventory {
}
