// Stand-in of the Paper 1.21 server API type org.bukkit.potion.PotionEffectType: the effects by key and legacy name.
package org.bukkit.potion;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import org.bukkit.NamespacedKey;

public abstract class PotionEffectType {
    private static final Map<NamespacedKey, PotionEffectType> BY_KEY = new LinkedHashMap<>();
    private static final Map<String, PotionEffectType> BY_NAME = new LinkedHashMap<>();

    static {
        // Only these effects exist in this stub, so keys Paper 1.21 also defines, such as
        // slow_falling or darkness, give null from getByKey and getByName.
        String[][] all = {{"speed", "SPEED"}, {"slowness", "SLOW"}, {"haste", "FAST_DIGGING"}, {"mining_fatigue", "SLOW_DIGGING"},
            {"strength", "INCREASE_DAMAGE"}, {"instant_health", "HEAL"}, {"instant_damage", "HARM"}, {"jump_boost", "JUMP"},
            {"nausea", "CONFUSION"}, {"regeneration", "REGENERATION"}, {"resistance", "DAMAGE_RESISTANCE"},
            {"fire_resistance", "FIRE_RESISTANCE"}, {"water_breathing", "WATER_BREATHING"}, {"invisibility", "INVISIBILITY"},
            {"blindness", "BLINDNESS"}, {"night_vision", "NIGHT_VISION"}, {"hunger", "HUNGER"}, {"weakness", "WEAKNESS"},
            {"poison", "POISON"}, {"wither", "WITHER"}, {"health_boost", "HEALTH_BOOST"}, {"absorption", "ABSORPTION"},
            {"saturation", "SATURATION"}, {"glowing", "GLOWING"}, {"levitation", "LEVITATION"}, {"luck", "LUCK"}};
        for (String[] e : all) {
            PotionEffectType t = new PotionEffectType(NamespacedKey.minecraft(e[0])) { };
            BY_KEY.put(t.key, t);
            BY_NAME.put(e[1], t);
            BY_NAME.put(e[0].toUpperCase(Locale.ROOT), t);
        }
    }

    private final NamespacedKey key;

    protected PotionEffectType(NamespacedKey key) { this.key = key; }

    public NamespacedKey getKey() { return key; }

    public static PotionEffectType getByKey(NamespacedKey key) { return BY_KEY.get(key); }

    public static PotionEffectType getByName(String name) { return name == null ? null : BY_NAME.get(name.toUpperCase(Locale.ROOT)); }

    @Override
    public String toString() { return "PotionEffectType[" + key + "]"; }
}
