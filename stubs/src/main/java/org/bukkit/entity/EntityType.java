// Stand-in of the Paper 1.21 server API type org.bukkit.entity.EntityType: the kinds of entities, the common ones, and whether each is a living one.
package org.bukkit.entity;

public enum EntityType {
    // living: players, mobs, animals, armour stands and mannequins
    PLAYER, ARMOR_STAND, MANNEQUIN, ZOMBIE, ZOMBIE_VILLAGER, HUSK, DROWNED, SKELETON, STRAY, BOGGED, WITHER_SKELETON,
    CREEPER, SPIDER, CAVE_SPIDER, ENDERMAN, ENDERMITE, SILVERFISH, WITCH, SLIME, MAGMA_CUBE, BLAZE, GHAST, PHANTOM,
    PIGLIN, PIGLIN_BRUTE, ZOMBIFIED_PIGLIN, HOGLIN, ZOGLIN, GUARDIAN, ELDER_GUARDIAN, SHULKER, VEX, VINDICATOR,
    EVOKER, PILLAGER, RAVAGER, WARDEN, BREEZE, WITHER, ENDER_DRAGON, COW, MOOSHROOM, PIG, SHEEP, CHICKEN, RABBIT,
    HORSE, DONKEY, MULE, LLAMA, GOAT, WOLF, CAT, OCELOT, FOX, BEE, PANDA, POLAR_BEAR, PARROT, BAT, TURTLE, FROG,
    AXOLOTL, CAMEL, SNIFFER, ARMADILLO, VILLAGER, WANDERING_TRADER, IRON_GOLEM, SNOW_GOLEM, SQUID, GLOW_SQUID,
    DOLPHIN, COD, SALMON, TROPICAL_FISH, PUFFERFISH, STRIDER, ALLAY,
    // not living
    ITEM(false), TEXT_DISPLAY(false), ITEM_DISPLAY(false), BLOCK_DISPLAY(false), EXPERIENCE_ORB(false), ARROW(false),
    FISHING_BOBBER(false), ITEM_FRAME(false), PAINTING(false), FIREWORK_ROCKET(false), MINECART(false), TNT(false),
    UNKNOWN(false);

    private final boolean alive;

    EntityType() { this(true); }

    EntityType(boolean alive) { this.alive = alive; }

    public boolean isAlive() { return alive; }
}
