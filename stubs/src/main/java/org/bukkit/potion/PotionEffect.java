// Stand-in of the Paper 1.21 server API type org.bukkit.potion.PotionEffect: a type, a duration in ticks and an amplifier.
package org.bukkit.potion;

public class PotionEffect {
    private final PotionEffectType type;
    private final int duration;
    private final int amplifier;

    public PotionEffect(PotionEffectType type, int duration, int amplifier) { this.type = type; this.duration = duration; this.amplifier = amplifier; }

    @Override
    public String toString() { return type.getKey().getKey() + ":" + duration + "t-x" + (amplifier + 1); }
}
