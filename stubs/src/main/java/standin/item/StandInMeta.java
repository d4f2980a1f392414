// Stand-in of the server's item meta: name, lore, flags, enchantments, model data, item model, tooltip style and data container.
package standin.item;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

public class StandInMeta implements ItemMeta, Cloneable {
    String name;
    List<String> lore;
    Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    Integer modelData;
    Boolean glint;
    NamespacedKey itemModel;
    NamespacedKey tooltipStyle;
    boolean hideTooltip;
    Container data = new Container();

    /** The meta a fresh item of this material gets. */
    public static StandInMeta forType(Material type) {
        // Only heads, potions (any material whose name ends in POTION) and leather items get their
        // own meta class here, and every other material gets the plain meta, whereas Bukkit's item
        // factory has specific meta types for many more materials, such as books, banners and
        // firework rockets.
        String n = type.name();
        if (n.equals("PLAYER_HEAD") || n.equals("PLAYER_WALL_HEAD")) return new Skull();
        if (n.endsWith("POTION")) return new Potion();
        if (n.startsWith("LEATHER_")) return new Leather();
        return new StandInMeta();
    }

    /** The meta carried over to another material, as the server's item factory does. */
    public static StandInMeta convert(StandInMeta m, Material type) {
        StandInMeta out = forType(type);
        if (out.getClass() == m.getClass()) return m.clone();
        out.name = m.name; out.lore = m.lore == null ? null : new ArrayList<>(m.lore); out.flags = EnumSet.copyOf(m.flags.isEmpty() ? EnumSet.noneOf(ItemFlag.class) : m.flags);
        out.enchants = new LinkedHashMap<>(m.enchants); out.modelData = m.modelData; out.glint = m.glint; out.itemModel = m.itemModel;
        out.tooltipStyle = m.tooltipStyle; out.hideTooltip = m.hideTooltip; out.data = m.data;
        return out;
    }

    public boolean isEmpty() {
        return name == null && (lore == null || lore.isEmpty()) && flags.isEmpty() && enchants.isEmpty() && modelData == null && glint == null
                && itemModel == null && tooltipStyle == null && !hideTooltip && data.isEmpty();
    }

    @Override
    public StandInMeta clone() {
        try {
            StandInMeta c = (StandInMeta) super.clone();
            c.lore = lore == null ? null : new ArrayList<>(lore);
            c.flags = flags.isEmpty() ? EnumSet.noneOf(ItemFlag.class) : EnumSet.copyOf(flags);
            c.enchants = new LinkedHashMap<>(enchants);
            c.data = new Container();
            c.data.values.putAll(data.values);
            return c;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    public String getDisplayName() { return name == null ? "" : name; }
    public boolean hasDisplayName() { return name != null; }
    public void setDisplayName(String name) { this.name = name; }
    public void setDisplayNameComponent(BaseComponent[] parts) { name = parts == null ? null : TextComponent.toLegacyText(parts); }
    public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }

    public void setLoreComponents(List<BaseComponent[]> lines) {
        if (lines == null) { lore = null; return; }
        lore = new ArrayList<>();
        for (BaseComponent[] l : lines) lore.add(TextComponent.toLegacyText(l));
    }

    public void addItemFlags(ItemFlag... f) { for (ItemFlag x : f) flags.add(x); }
    /**
     * ignoreLimits is ignored and every level is stored, whereas Bukkit, when ignoreLimits is
     * false, stores the enchantment and returns true only for a level between the enchantment's
     * start level and maximum level.
     */
    public boolean addEnchant(Enchantment e, int level, boolean ignoreLimits) { return !Objects.equals(enchants.put(e, level), level); }
    public boolean hasEnchants() { return !enchants.isEmpty(); }
    public boolean hasEnchant(Enchantment e) { return enchants.containsKey(e); }
    public boolean hasCustomModelData() { return modelData != null; }
    /**
     * Gives 0 when no model data is set, whereas Bukkit throws an IllegalStateException and
     * expects hasCustomModelData to be checked first.
     */
    public int getCustomModelData() { return modelData == null ? 0 : modelData; }
    public void setCustomModelData(Integer data) { modelData = data; }
    public Boolean getEnchantmentGlintOverride() { return glint; }
    public void setEnchantmentGlintOverride(Boolean glint) { this.glint = glint; }
    public boolean hasItemModel() { return itemModel != null; }
    public NamespacedKey getItemModel() { return itemModel; }
    public void setItemModel(NamespacedKey key) { itemModel = key; }
    public NamespacedKey getTooltipStyle() { return tooltipStyle; }
    public void setTooltipStyle(NamespacedKey key) { tooltipStyle = key; }
    public void setHideTooltip(boolean hide) { hideTooltip = hide; }
    public PersistentDataContainer getPersistentDataContainer() { return data; }

    @Override
    public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass()) return false;
        StandInMeta m = (StandInMeta) o;
        return Objects.equals(name, m.name) && Objects.equals(lore, m.lore) && flags.equals(m.flags) && enchants.equals(m.enchants)
                && Objects.equals(modelData, m.modelData) && Objects.equals(glint, m.glint) && Objects.equals(itemModel, m.itemModel)
                && Objects.equals(tooltipStyle, m.tooltipStyle) && hideTooltip == m.hideTooltip && data.equals(m.data) && same(m);
    }

    /** Subclasses compare their own fields. */
    boolean same(StandInMeta m) { return true; }

    @Override
    public int hashCode() { return Objects.hash(name, lore, modelData); }

    @Override
    public String toString() { return "meta{name=" + name + ", lore=" + lore + (data.isEmpty() ? "" : ", data=" + data) + "}"; }

    /** A player head's meta. */
    public static class Skull extends StandInMeta implements org.bukkit.inventory.meta.SkullMeta {
        String owner;

        public String getOwner() { return owner; }
        /**
         * Always stores the name and returns true, whereas Bukkit returns false and keeps the old
         * owner for a name longer than 16 characters.
         */
        public boolean setOwner(String owner) { this.owner = owner; return true; }
        public boolean setOwningPlayer(org.bukkit.OfflinePlayer p) { owner = p == null ? null : p.getName(); return true; }
        @Override boolean same(StandInMeta m) { return Objects.equals(owner, ((Skull) m).owner); }
        @Override public boolean isEmpty() { return super.isEmpty() && owner == null; }
    }

    /** A potion's meta. */
    public static class Potion extends StandInMeta implements org.bukkit.inventory.meta.PotionMeta {
        List<org.bukkit.potion.PotionEffect> effects = new ArrayList<>();

        /**
         * overwrite is ignored and the effect is always appended, even when an effect of the same
         * type is already there, whereas Bukkit replaces that effect only when overwrite is true
         * and otherwise returns false.
         */
        public boolean addCustomEffect(org.bukkit.potion.PotionEffect e, boolean overwrite) { return effects.add(e); }
        @Override public Potion clone() { Potion p = (Potion) super.clone(); p.effects = new ArrayList<>(effects); return p; }
        @Override boolean same(StandInMeta m) { return effects.equals(((Potion) m).effects); }
        @Override public boolean isEmpty() { return super.isEmpty() && effects.isEmpty(); }
    }

    /** Leather armour's meta. */
    public static class Leather extends StandInMeta implements org.bukkit.inventory.meta.LeatherArmorMeta {
        org.bukkit.Color color;

        public void setColor(org.bukkit.Color color) { this.color = color; }
        @Override boolean same(StandInMeta m) { return Objects.equals(color, ((Leather) m).color); }
        @Override public boolean isEmpty() { return super.isEmpty() && color == null; }
    }
}
