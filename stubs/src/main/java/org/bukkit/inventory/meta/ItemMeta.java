// Stand-in of the Paper 1.21 server API type org.bukkit.inventory.meta.ItemMeta: only the members FlareTokens calls.
package org.bukkit.inventory.meta;

import java.util.List;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataHolder;

public interface ItemMeta extends PersistentDataHolder {
    boolean addEnchant(Enchantment p0, int p1, boolean p2);
    void addItemFlags(ItemFlag... p0);
    int getCustomModelData();
    String getDisplayName();
    List<String> getLore();
    boolean hasCustomModelData();
    boolean hasDisplayName();
    boolean hasEnchants();
    boolean hasLore();
    void setCustomModelData(Integer p0);
    void setDisplayName(String p0);
    void setLore(List<String> p0);
    // Members the plugin reaches by reflection on ItemMeta (Paper 1.21).
    Boolean getEnchantmentGlintOverride();
    void setEnchantmentGlintOverride(Boolean glint);
    boolean hasItemModel();
    org.bukkit.NamespacedKey getItemModel();
    void setItemModel(org.bukkit.NamespacedKey key);
    org.bukkit.NamespacedKey getTooltipStyle();
    void setTooltipStyle(org.bukkit.NamespacedKey key);
    void setHideTooltip(boolean hide);
    void setDisplayNameComponent(net.md_5.bungee.api.chat.BaseComponent[] parts);
    void setLoreComponents(List<net.md_5.bungee.api.chat.BaseComponent[]> lines);
}
