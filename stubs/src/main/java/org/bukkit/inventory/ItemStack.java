// Stand-in of the Paper 1.21 server API type org.bukkit.inventory.ItemStack: a material, an amount, a durability and a meta.
package org.bukkit.inventory;

import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;
import standin.item.StandInMeta;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private short durability;
    private StandInMeta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) { this(type, amount, (short) 0); }

    public ItemStack(Material type, int amount, short durability) {
        this.type = type; this.amount = amount; this.durability = durability;
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack c = (ItemStack) super.clone();
            if (meta != null) c.meta = meta.clone();
            return c;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    public Material getType() { return type; }
    public void setType(Material type) { this.type = type; meta = meta == null ? null : StandInMeta.convert(meta, type); }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public short getDurability() { return durability; }
    public void setDurability(short durability) { this.durability = durability; }
    /**
     * The size is guessed from the name, so only swords, pickaxes and potions give 1 and all else
     * gives 64, unlike Bukkit, where for example ender pearls stack to 16 and axes to 1.
     */
    public int getMaxStackSize() { return type.name().endsWith("SWORD") || type.name().endsWith("PICKAXE") || type == Material.POTION ? 1 : 64; }

    /** A copy of the meta, as on a server; null for air. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        return meta == null ? StandInMeta.forType(type) : meta.clone();
    }

    public boolean hasItemMeta() { return meta != null && !meta.isEmpty(); }

    public boolean setItemMeta(ItemMeta m) {
        meta = m == null ? null : StandInMeta.convert((StandInMeta) m, type);
        return true;
    }

    public boolean containsEnchantment(Enchantment e) { return meta != null && meta.hasEnchant(e); }

    public boolean isSimilar(ItemStack o) {
        return o != null && o.type == type && o.durability == durability && Objects.equals(o.hasItemMeta() ? o.meta : null, hasItemMeta() ? meta : null);
    }

    @Override
    public boolean equals(Object o) { return o instanceof ItemStack && isSimilar((ItemStack) o) && ((ItemStack) o).amount == amount; }

    @Override
    public int hashCode() { return Objects.hash(type, amount, durability, hasItemMeta() ? meta : null); }

    @Override
    public String toString() { return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}"; }
}
