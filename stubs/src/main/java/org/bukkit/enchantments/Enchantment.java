// Stand-in of the Paper 1.21 server API type org.bukkit.enchantments.Enchantment: a few enchantments by key and legacy name.
package org.bukkit.enchantments;

import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.NamespacedKey;

public abstract class Enchantment {
    private static final Map<NamespacedKey, Enchantment> BY_KEY = new LinkedHashMap<>();
    private static final Map<String, Enchantment> BY_NAME = new LinkedHashMap<>();

    /**
     * Only these six enchantments exist in this stub, so getByKey and getByName give null for
     * every other one, where the server's registry holds them all.
     */
    public static final Enchantment SILK_TOUCH = add("silk_touch", "SILK_TOUCH");
    public static final Enchantment UNBREAKING = add("unbreaking", "DURABILITY");
    public static final Enchantment LUCK_OF_THE_SEA = add("luck_of_the_sea", "LUCK");
    public static final Enchantment FORTUNE = add("fortune", "LOOT_BONUS_BLOCKS");
    public static final Enchantment SHARPNESS = add("sharpness", "DAMAGE_ALL");
    public static final Enchantment EFFICIENCY = add("efficiency", "DIG_SPEED");

    private final NamespacedKey key;
    private final String name;

    protected Enchantment(NamespacedKey key, String name) { this.key = key; this.name = name; }

    private static Enchantment add(String key, String name) {
        Enchantment e = new Enchantment(NamespacedKey.minecraft(key), name) { };
        BY_KEY.put(e.key, e);
        BY_NAME.put(name, e);
        return e;
    }

    public NamespacedKey getKey() { return key; }

    public String getName() { return name; }

    public static Enchantment getByKey(NamespacedKey key) { return BY_KEY.get(key); }

    public static Enchantment getByName(String name) { return name == null ? null : BY_NAME.get(name); }

    @Override
    public String toString() { return "Enchantment[" + key + ", " + name + "]"; }
}
