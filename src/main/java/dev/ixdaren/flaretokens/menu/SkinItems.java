/*
 * Adjusts GUI item stacks in three ways: it strips this plugin's marker item model and custom
 * model data, redraws name and lore in a given font for players whose client can show it, and
 * re-types marked stacks. The newer ItemMeta methods are resolved by reflection on first use and
 * cached in static fields. A null method means the feature is absent, and the stack comes back
 * unchanged. Each helper changes and returns the same stack it was given, and swallows any
 * failure. Edits go to a meta copy that is written back only at the end.
 */
package dev.ixdaren.flaretokens.menu;

import dev.ixdaren.flaretokens.util.Ver;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Item model, custom model data and font helpers for GUI items.
 *
 * <p>The newer ItemMeta methods are looked up reflectively and lazily; when absent, items are left as they are.</p>
 */
public final class SkinItems {

    /**
     * Marker values: plain removes them, and carry looks for EMPTY_DATA. EMPTY_MODEL is compared
     * with the toString form of the meta's NamespacedKey.
     */
    public static final String EMPTY_MODEL = "flare:empty";
    public static final int EMPTY_DATA = 7770001;

    /**
     * The flag is set before the lookup runs, so a failed lookup is never retried. On failure all
     * three methods are null together, so a non-null setModel means the other two exist as well.
     */
    private static boolean looked;
    private static Method hasModel, getModel, setModel;

    private SkinItems() {}

    private static void lookup() {
        if (looked) return;
        looked = true;
        try {
            hasModel = ItemMeta.class.getMethod("hasItemModel");
            getModel = ItemMeta.class.getMethod("getItemModel");
            setModel = ItemMeta.class.getMethod("setItemModel", NamespacedKey.class);
        } catch (Throwable t) {
            setModel = getModel = hasModel = null;
        }
    }

    /** Whether item models can be used at all on this server. */
    public static boolean hasItemModel() {
        lookup();
        // The answer rests on setModel alone, because lookup either finds all three methods or
        // nulls them all.
        return setModel != null;
    }

    /**
     * Removes our empty item model and our custom model data from a stack.
     */
    static ItemStack plain(ItemStack item) {
        // Null stacks and stacks without meta are returned as they are.
        if (item == null || !item.hasItemMeta()) return item;
        lookup();
        try {
            ItemMeta meta = item.getItemMeta();
            boolean changed = false;
            // Only a model equal to EMPTY_MODEL is cleared. A stack whose model is "flare:empty"
            // loses it, while one with any other key keeps it.
            if (setModel != null && (boolean) hasModel.invoke(meta)) {
                Object k = getModel.invoke(meta);
                if (k != null && EMPTY_MODEL.equals(k.toString())) {
                    setModel.invoke(meta, (NamespacedKey) null);
                    changed = true;
                }
            }
            // own data only, not item data set by another plugin.
            try {
                // A separate try lets a failure in the custom model data calls fall through
                // without losing a model change already made above.
                if (meta.hasCustomModelData() && meta.getCustomModelData() == EMPTY_DATA) {
                    meta.setCustomModelData(null);
                    changed = true;
                }
            } catch (Throwable ignored) {}
            // Meta is written back only when something was removed.
            if (changed) item.setItemMeta(meta);
        } catch (Throwable ignored) {}
        return item;
    }

    /**
     * Cached component setters. lookupFont fills them once, and on any failure it nulls both.
     */
    private static Method setNameParts, setLoreParts;
    private static boolean fontLooked;

    private static void lookupFont() {
        if (fontLooked) return;
        fontLooked = true;
        try {
            setNameParts = ItemMeta.class.getMethod("setDisplayNameComponent", BaseComponent[].class);
            setLoreParts = ItemMeta.class.getMethod("setLoreComponents", List.class);
        } catch (Throwable t) {
            setNameParts = setLoreParts = null;
        }
    }

    /**
     * Whether this player can be shown text in a custom font.
     *
     * <p>Needs 1.20 or newer and the component setters; with ViaVersion, a client reporting a protocol below 763 is
     * refused.</p>
     */
    static boolean canFont(Player player) {
        // The version gate comes before any reflection, so older servers never reach the lookup.
        if (!Ver.atLeast(20)) return false;
        lookupFont();
        if (setNameParts == null) return false;
        // No ViaVersion means no one is older, so everyone renders.
        try {
            if (!Bukkit.getPluginManager().isPluginEnabled("ViaVersion")) return true;
            // The ViaVersion API is reached by reflection, so the class needs no compile-time link
            // to it.
            Object api = Class.forName("com.viaversion.viaversion.api.Via").getMethod("getAPI").invoke(null);
            Object v = api.getClass().getMethod("getPlayerVersion", UUID.class).invoke(api, player.getUniqueId());
            // A known client protocol below 763 cannot show the font.
            if (v instanceof Integer && (int) v > 0 && (int) v < 763) return false;
        } catch (Throwable ignored) {}
        return true;
    }

    /**
     * The item name and lore, drawn in a font.
     */
    static ItemStack font(ItemStack item, String font) {
        // A null font means no change.
        if (font == null || item == null || !item.hasItemMeta()) return item;
        lookupFont();
        if (setNameParts == null) return item;
        try {
            ItemMeta meta = item.getItemMeta();
            boolean changed = false;
            if (meta.hasDisplayName()) {
                // The cast to Object passes the array as one argument instead of spreading it as
                // varargs.
                setNameParts.invoke(meta, (Object) withFont(font, meta.getDisplayName()));
                changed = true;
            }
            // Lore is converted only when its setter was found. Each legacy line becomes its own
            // component array, in the same order.
            if (meta.hasLore() && setLoreParts != null) {
                List<BaseComponent[]> lines = new ArrayList<>();
                for (String line : meta.getLore()) lines.add(withFont(font, line));
                setLoreParts.invoke(meta, lines);
                changed = true;
            }
            if (changed) item.setItemMeta(meta);
        } catch (Throwable ignored) {}
        return item;
    }

    private static BaseComponent[] withFont(String font, String legacy) {
        // A null line converts as an empty string.
        BaseComponent[] parts = TextComponent.fromLegacyText(legacy == null ? "" : legacy, null);
        for (BaseComponent c : parts) {
            c.setFont(font);
            // A coloured part without its own italic setting is made upright.
            if (c.getColorRaw() != null && c.isItalicRaw() == null) c.setItalic(false);
        }
        return parts;
    }

    /**
     * Re-types a stack carrying our custom model data to FIREWORK_STAR.
     */
    static ItemStack carry(ItemStack item) {
        // The type changes only when the custom model data equals EMPTY_DATA.
        if (item == null || !item.hasItemMeta()) return item;
        try {
            ItemMeta meta = item.getItemMeta();
            if (meta.hasCustomModelData() && meta.getCustomModelData() == EMPTY_DATA) {
                // The material is looked up by name, so a build without it gives null and the
                // stack is left alone.
                Material m = Material.matchMaterial("FIREWORK_STAR");
                if (m != null) {
                    item.setType(m);
                    // Re-apply the meta after changing the type.
                    item.setItemMeta(meta);
                }
            }
        } catch (Throwable ignored) {}
        return item;
    }

}
