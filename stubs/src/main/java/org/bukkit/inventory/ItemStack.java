// Stand-in of the Paper 1.21 server API type org.bukkit.inventory.ItemStack: only the members FlareTokens calls.
package org.bukkit.inventory;

import java.util.*;
import java.util.function.*;
import java.io.*;
import java.net.*;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    public ItemStack(Material p0) { }
    public ItemStack(Material p0, int p1) { }
    public ItemStack(Material p0, int p1, short p2) { }
    public ItemStack clone() { throw new UnsupportedOperationException(); }
    public int getAmount() { throw new UnsupportedOperationException(); }
    public short getDurability() { throw new UnsupportedOperationException(); }
    public ItemMeta getItemMeta() { throw new UnsupportedOperationException(); }
    public Material getType() { throw new UnsupportedOperationException(); }
    public boolean hasItemMeta() { throw new UnsupportedOperationException(); }
    public void setAmount(int p0) { throw new UnsupportedOperationException(); }
    public void setDurability(short p0) { throw new UnsupportedOperationException(); }
    public boolean setItemMeta(ItemMeta p0) { throw new UnsupportedOperationException(); }
    public void setType(Material p0) { throw new UnsupportedOperationException(); }
}
