// Stand-in of the Paper 1.21 server API type org.bukkit.inventory.Inventory: only the members FlareTokens calls.
package org.bukkit.inventory;

import java.util.*;
import java.util.function.*;
import java.io.*;
import java.net.*;
import org.bukkit.event.inventory.InventoryType;

public interface Inventory {
    HashMap<Integer,ItemStack> addItem(ItemStack... p0);
    void clear();
    int firstEmpty();
    ItemStack[] getContents();
    InventoryHolder getHolder();
    ItemStack getItem(int p0);
    int getSize();
    InventoryType getType();
    void remove(ItemStack p0);
    void setItem(int p0, ItemStack p1);
}
