/*
 * Turns material names from configs into ItemStacks on both flattened and legacy servers. The
 * static block fills two lookup tables through map(): TO_OLD sends a modern name to a legacy
 * "NAME:data" pair, and TO_NEW sends legacy names back. It also fills a table of look-alike
 * substitutes. item() picks a direction by Ver.flat() and resolves names through matchMaterial and
 * those tables, while itemOrFallback() adds the substitutes and a barrier on top and logs each
 * unknown name once through the logger given to init(). All tables are filled once at class load
 * and only read after that.
 */
package dev.ixdaren.flaretokens.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public final class Materials {

    /**
     * Modern name to legacy "NAME:data". Every value holds a colon followed by a number, which
     * item() relies on when it splits the value, and a later map() call with the same modern name
     * replaces the earlier entry.
     */
    private static final Map<String, String> TO_OLD = new HashMap<>();
    /**
     * Legacy "NAME:data", plus the bare NAME for data 0, to modern name. putIfAbsent makes the
     * first registration win: the dyes loop maps INK_SACK:0 to INK_SAC, so the later BLACK_DYE
     * line leaves that entry alone.
     */
    private static final Map<String, String> TO_NEW = new HashMap<>();
    /**
     * Keys of the form text@where that have already been warned about, so each unknown material
     * logs once per location rather than on every lookup.
     */
    private static final Set<String> warned = new HashSet<>();
    /**
     * Stays null until init() is called, and itemOrFallback() skips its warning while it is null.
     */
    private static Logger logger;

    /**
     * The index is the legacy data value each colour gets in the coloured-block loop, so WHITE is
     * 0 and BLACK is 15.
     */
    private static final String[] COLORS = {"WHITE", "ORANGE", "MAGENTA", "LIGHT_BLUE", "YELLOW", "LIME", "PINK", "GRAY",
            "LIGHT_GRAY", "CYAN", "PURPLE", "BLUE", "BROWN", "GREEN", "RED", "BLACK"};

    private static void map(final String modern, final String old) {
        TO_OLD.put(modern, old);
        TO_NEW.putIfAbsent(old, modern);
        // Only a :0 entry also claims the bare legacy name, so "WOOL" alone resolves to WHITE_WOOL
        // while WOOL:14 needs its data value. The substring keeps everything before the colon.
        final String oldName = old.contains(":") ? old.substring(0, old.indexOf(':')) : old;
        if (old.endsWith(":0")) TO_NEW.putIfAbsent(oldName, modern);
    }

    // same visual under another name, tried in order. used when a material isn't known
    // on this server, so something close is shown instead of a barrier.
    // {modern-name, fallbacks...}
    private static final Map<String, String[]> SUBSTITUTES = new HashMap<>();

    static {

        final String[][] subs = {
                {"BARREL", "CHEST"},
                {"OAK_SIGN", "SIGN", "SIGN:0"},
                {"RED_DYE", "ROSE_RED", "INK_SACK:1"},
                {"IRON_NUGGET", "GOLD_NUGGET"},
                {"OBSERVER", "DISPENSER"},
                {"DRAGON_BREATH", "GLASS_BOTTLE"},
                {"GREEN_DYE", "CACTUS_GREEN", "INK_SACK:2"},
                {"YELLOW_DYE", "DANDELION_YELLOW", "INK_SACK:11"},
                {"SPRUCE_SIGN", "SIGN"},
                {"BIRCH_SIGN", "SIGN"},
                {"LECTERN", "BOOKSHELF"},
                {"SMITHING_TABLE", "CRAFTING_TABLE", "WORKBENCH"},
                {"COMPOSTER", "CAULDRON"},
                {"BELL", "GOLD_BLOCK"},
                {"LANTERN", "TORCH"},
                {"SCAFFOLDING", "LADDER"},
                {"SPYGLASS", "COMPASS"},
                {"AMETHYST_SHARD", "PRISMARINE_SHARD", "QUARTZ"},
                {"COPPER_INGOT", "GOLD_INGOT"},
                {"RECOVERY_COMPASS", "COMPASS"},
                {"BUNDLE", "CHEST"},
                {"TOTEM_OF_UNDYING", "TOTEM", "NETHER_STAR"},
                {"SHULKER_BOX", "PURPLE_SHULKER_BOX", "CHEST"},
                {"KNOWLEDGE_BOOK", "BOOK"},
        };
        // The first element of each row is the key and the rest become the ordered fallback list,
        // so RED_DYE gets [ROSE_RED, INK_SACK:1].
        for (final String[] r : subs) SUBSTITUTES.put(r[0], Arrays.copyOfRange(r, 1, r.length));

        // coloured blocks: legacy name plus one data value per colour
        for (int d = 0; d < 16; d++) {
            final String c = COLORS[d];
            map(c + "_WOOL", "WOOL:" + d);
            map(c + "_STAINED_GLASS", "STAINED_GLASS:" + d);
            map(c + "_STAINED_GLASS_PANE", "STAINED_GLASS_PANE:" + d);
            map(c + "_TERRACOTTA", "STAINED_CLAY:" + d);
            map(c + "_CARPET", "CARPET:" + d);
            map(c + "_CONCRETE", "CONCRETE:" + d);
            map(c + "_CONCRETE_POWDER", "CONCRETE_POWDER:" + d);
            // Banner data runs in reverse colour order: WHITE_BANNER is BANNER:15 and BLACK_BANNER
            // is BANNER:0, so bare BANNER resolves to BLACK_BANNER.
            map(c + "_BANNER", "BANNER:" + (15 - d));
            map(c + "_BED", "BED:" + d);
        }
        // dyes
        final String[] dyes = {"INK_SAC", "RED_DYE", "GREEN_DYE", "COCOA_BEANS", "LAPIS_LAZULI", "PURPLE_DYE",
                "CYAN_DYE", "LIGHT_GRAY_DYE", "GRAY_DYE", "PINK_DYE", "LIME_DYE", "YELLOW_DYE", "LIGHT_BLUE_DYE",
                "MAGENTA_DYE", "ORANGE_DYE", "BONE_MEAL"};
        // Position in this array is the INK_SACK data value, so RED_DYE becomes INK_SACK:1 and
        // BONE_MEAL becomes INK_SACK:15.
        for (int d = 0; d < dyes.length; d++) map(dyes[d], "INK_SACK:" + d);
        // These four add modern names for data values the loop has already claimed. TO_OLD gains
        // them, but TO_NEW keeps the loop's names, so INK_SACK:4 still resolves to LAPIS_LAZULI.
        map("BLACK_DYE", "INK_SACK:0");
        map("BLUE_DYE", "INK_SACK:4");
        map("BROWN_DYE", "INK_SACK:3");
        map("WHITE_DYE", "INK_SACK:15");

        map("TERRACOTTA", "HARD_CLAY:0");
        map("GLASS_PANE", "THIN_GLASS:0");
        map("SKELETON_SKULL", "SKULL_ITEM:0");
        map("WITHER_SKELETON_SKULL", "SKULL_ITEM:1");
        map("ZOMBIE_HEAD", "SKULL_ITEM:2");
        map("PLAYER_HEAD", "SKULL_ITEM:3");
        map("CREEPER_HEAD", "SKULL_ITEM:4");
        map("DRAGON_HEAD", "SKULL_ITEM:5");

        // gold and wood tool/armour names were spelled differently on legacy versions
        for (final String t : new String[]{"SWORD", "PICKAXE", "AXE", "HOE"}) {
            map("GOLDEN_" + t, "GOLD_" + t + ":0");
            map("WOODEN_" + t, "WOOD_" + t + ":0");
        }
        map("GOLDEN_SHOVEL", "GOLD_SPADE:0");
        map("WOODEN_SHOVEL", "WOOD_SPADE:0");
        map("STONE_SHOVEL", "STONE_SPADE:0");
        map("IRON_SHOVEL", "IRON_SPADE:0");
        map("DIAMOND_SHOVEL", "DIAMOND_SPADE:0");
        for (final String a : new String[]{"HELMET", "CHESTPLATE", "LEGGINGS", "BOOTS"})
            map("GOLDEN_" + a, "GOLD_" + a + ":0");
        map("GOLDEN_HORSE_ARMOR", "GOLD_BARDING:0");
        map("IRON_HORSE_ARMOR", "IRON_BARDING:0");
        map("DIAMOND_HORSE_ARMOR", "DIAMOND_BARDING:0");

        final String[][] simple = {
                {"EXPERIENCE_BOTTLE", "EXP_BOTTLE:0"},
                {"ENCHANTED_GOLDEN_APPLE", "GOLDEN_APPLE:1"},
                {"CLOCK", "WATCH:0"},
                {"KNOWLEDGE_BOOK", "BOOK:0"},
                {"REDSTONE_TORCH", "REDSTONE_TORCH_ON:0"},
                {"SUNFLOWER", "DOUBLE_PLANT:0"},
                {"LILAC", "DOUBLE_PLANT:1"},
                {"ROSE_BUSH", "DOUBLE_PLANT:4"},
                {"PEONY", "DOUBLE_PLANT:5"},
                {"OAK_PLANKS", "WOOD:0"},
                {"SPRUCE_PLANKS", "WOOD:1"},
                {"BIRCH_PLANKS", "WOOD:2"},
                {"JUNGLE_PLANKS", "WOOD:3"},
                {"ACACIA_PLANKS", "WOOD:4"},
                {"DARK_OAK_PLANKS", "WOOD:5"},
                {"OAK_LOG", "LOG:0"},
                {"SPRUCE_LOG", "LOG:1"},
                {"BIRCH_LOG", "LOG:2"},
                {"JUNGLE_LOG", "LOG:3"},
                {"ACACIA_LOG", "LOG_2:0"},
                {"DARK_OAK_LOG", "LOG_2:1"},
                {"OAK_SAPLING", "SAPLING:0"},
                {"OAK_LEAVES", "LEAVES:0"},
                {"CRAFTING_TABLE", "WORKBENCH:0"},
                {"ENDER_EYE", "EYE_OF_ENDER:0"},
                {"FIREWORK_ROCKET", "FIREWORK:0"},
                {"FIREWORK_STAR", "FIREWORK_CHARGE:0"},
                {"FIRE_CHARGE", "FIREBALL:0"},
                {"GUNPOWDER", "SULPHUR:0"},
                {"MAP", "EMPTY_MAP:0"},
                {"FILLED_MAP", "MAP:0"},
                {"COMMAND_BLOCK", "COMMAND:0"},
                {"OAK_SIGN", "SIGN:0"},
                {"OAK_DOOR", "WOOD_DOOR:0"},
                {"IRON_BARS", "IRON_FENCE:0"},
                {"LILY_PAD", "WATER_LILY:0"},
                {"MELON_SLICE", "MELON:0"},
                {"MELON", "MELON_BLOCK:0"},
                {"GLISTERING_MELON_SLICE", "SPECKLED_MELON:0"},
                {"WRITABLE_BOOK", "BOOK_AND_QUILL:0"},
                {"ENCHANTING_TABLE", "ENCHANTMENT_TABLE:0"},
                {"END_STONE", "ENDER_STONE:0"},
                {"NETHER_BRICKS", "NETHER_BRICK:0"},
                {"NETHER_BRICK", "NETHER_BRICK_ITEM:0"},
                {"NETHER_WART", "NETHER_STALK:0"},
                {"COBWEB", "WEB:0"},
                {"GRASS_BLOCK", "GRASS:0"},
                {"SHORT_GRASS", "LONG_GRASS:1"},
                {"FERN", "LONG_GRASS:2"},
                {"DEAD_BUSH", "DEAD_BUSH:0"},
                {"SPAWNER", "MOB_SPAWNER:0"},
                {"TOTEM_OF_UNDYING", "TOTEM:0"},
                {"SNOWBALL", "SNOW_BALL:0"},
                {"POPPY", "RED_ROSE:0"},
                {"BLUE_ORCHID", "RED_ROSE:1"},
                {"ALLIUM", "RED_ROSE:2"},
                {"DANDELION", "YELLOW_FLOWER:0"},
                {"PORKCHOP", "PORK:0"},
                {"COOKED_PORKCHOP", "GRILLED_PORK:0"},
                {"BEEF", "RAW_BEEF:0"},
                {"CHICKEN", "RAW_CHICKEN:0"},
                {"COD", "RAW_FISH:0"},
                {"SALMON", "RAW_FISH:1"},
                {"COOKED_COD", "COOKED_FISH:0"},
                {"MUSHROOM_STEW", "MUSHROOM_SOUP:0"},
                {"CHEST_MINECART", "STORAGE_MINECART:0"},
                {"FURNACE_MINECART", "POWERED_MINECART:0"},
                {"TNT_MINECART", "EXPLOSIVE_MINECART:0"},
                {"HOPPER_MINECART", "HOPPER_MINECART:0"},
                {"OAK_BOAT", "BOAT:0"},
                {"CARROT", "CARROT_ITEM:0"},
                {"POTATO", "POTATO_ITEM:0"},
                {"GOLDEN_CARROT", "GOLDEN_CARROT:0"},
                {"WHEAT_SEEDS", "SEEDS:0"},
                {"BRICKS", "BRICK:0"},
                {"BRICK", "CLAY_BRICK:0"},
                {"STONE_BRICKS", "SMOOTH_BRICK:0"},
                {"OAK_FENCE", "FENCE:0"},
                {"OAK_FENCE_GATE", "FENCE_GATE:0"},
                {"OAK_SLAB", "WOOD_STEP:0"},
                {"STONE_SLAB", "STEP:0"},
                {"SMOOTH_STONE", "STEP:0"},
                {"PISTON", "PISTON_BASE:0"},
                {"STICKY_PISTON", "PISTON_STICKY_BASE:0"},
                {"REPEATER", "DIODE:0"},
                {"COMPARATOR", "REDSTONE_COMPARATOR:0"},
                {"CARVED_PUMPKIN", "PUMPKIN:0"},
                {"MYCELIUM", "MYCEL:0"},
                {"WET_SPONGE", "SPONGE:1"},
                {"NETHER_QUARTZ_ORE", "QUARTZ_ORE:0"},
                {"LEAD", "LEASH:0"},
                {"OAK_PRESSURE_PLATE", "WOOD_PLATE:0"},
                {"STONE_PRESSURE_PLATE", "STONE_PLATE:0"},
                {"OAK_BUTTON", "WOOD_BUTTON:0"},
                {"OAK_TRAPDOOR", "TRAP_DOOR:0"},
                {"OAK_STAIRS", "WOOD_STAIRS:0"},
                {"COBBLESTONE_WALL", "COBBLE_WALL:0"},
                {"MOSSY_COBBLESTONE", "MOSSY_COBBLESTONE:0"},
                {"RED_SAND", "SAND:1"},
                {"GRANITE", "STONE:1"},
                {"DIORITE", "STONE:3"},
                {"ANDESITE", "STONE:5"},
                {"PRISMARINE_BRICKS", "PRISMARINE:1"},
                {"DARK_PRISMARINE", "PRISMARINE:2"},
                {"CHISELED_QUARTZ_BLOCK", "QUARTZ_BLOCK:1"},
                {"SLIME_BLOCK", "SLIME_BLOCK:0"},
                {"RABBIT_HIDE", "RABBIT_HIDE:0"},
                {"TRIPWIRE_HOOK", "TRIPWIRE_HOOK:0"},
                {"FLOWER_POT", "FLOWER_POT_ITEM:0"},
                {"CAULDRON", "CAULDRON_ITEM:0"},
                {"BREWING_STAND", "BREWING_STAND_ITEM:0"},
                {"CAKE", "CAKE:0"},
                {"REDSTONE_TORCH", "REDSTONE_TORCH_ON:0"},
                {"REDSTONE_LAMP", "REDSTONE_LAMP_OFF:0"},
                {"POPPED_CHORUS_FRUIT", "CHORUS_FRUIT_POPPED:0"},
                {"DRAGON_BREATH", "DRAGONS_BREATH:0"},
                {"MUSIC_DISC_13", "GOLD_RECORD:0"},
                {"MUSIC_DISC_CAT", "GREEN_RECORD:0"},
                {"ZOMBIFIED_PIGLIN_SPAWN_EGG", "MONSTER_EGG:57"},
                {"OAK_WOOD", "LOG:0"},
        };
        // Rows are processed in order, so when two rows share a legacy key, such as LOG:0 for
        // OAK_LOG and OAK_WOOD, the reverse lookup keeps the first row.
        for (final String[] s : simple) map(s[0], s[1]);
    }

    private Materials() {
    }

    /**
     * Call before itemOrFallback() so unknown names get reported; item() never uses the logger.
     */
    public static void init(final Logger log) {
        logger = log;
    }

    // legacyData is the pre-flattening data value, only used on legacy versions.
    // an explicit NAME:n still wins
    public static ItemStack item(final String text, final int legacyData) {
        // Returns null for null and for names that neither the tables nor matchMaterial resolve.
        // On flattened servers it also returns null for an air result unless the text itself names
        // air.
        if (text == null) return null;
        // Normalises case, spaces and the namespace, so " minecraft:red wool" becomes RED_WOOL
        // before any lookup.
        String name = text.trim().toUpperCase(Locale.ROOT).replace(' ', '_').replace("MINECRAFT:", "");
        int data = -1;
        final int colon = name.indexOf(':');
        // colon > 0 leaves a leading colon inside the name. An unparsable suffix such as WOOL:x
        // keeps data at -1, but the suffix is still cut off.
        if (colon > 0) {
            try {
                data = Integer.parseInt(name.substring(colon + 1));
            } catch (final NumberFormatException ignored) {
            }
            name = name.substring(0, colon);
        }

        // When Ver.flat() is true, a nonzero data value is first tried through TO_NEW, then the
        // name is tried as written, then through TO_NEW with its data value, and finally bare. For
        // example, WOOL:14 finds RED_WOOL and plain WOOL finds WHITE_WOOL.
        if (Ver.flat()) {
            final String mapped = data > 0 ? TO_NEW.get(name + ":" + data) : null;
            Material m = mapped != null ? Material.matchMaterial(mapped) : null;
            if (m == null) m = Material.matchMaterial(name);
            if (m == null) {
                String modern = data >= 0 ? TO_NEW.get(name + ":" + data) : null;
                if (modern == null) modern = TO_NEW.get(name);
                if (modern != null) m = Material.matchMaterial(modern);
            }
            return m == null || (isAir(m) && !name.contains("AIR")) ? null : new ItemStack(m);
        }

        // Otherwise the modern name is translated to its legacy pair. For example, RED_WOOL gives
        // material WOOL with data 14, and PLAYER_HEAD gives SKULL_ITEM with data 3.
        final String old = TO_OLD.get(name);
        final Material m;
        if (old != null) {
            final int c = old.indexOf(':');
            m = Material.matchMaterial(old.substring(0, c));
            // An explicit NAME:n parsed above keeps priority over the table's data value.
            if (data < 0) data = Integer.parseInt(old.substring(c + 1));
        } else {
            m = Material.matchMaterial(name);
        }
        if (m == null) return null;
        // legacyData only fills in when neither the text nor the table supplied a value.
        if (data < 0 && legacyData >= 0) data = legacyData;
        final ItemStack it = new ItemStack(m, 1);
        // Data of 0 or below leaves the default durability untouched.
        if (data > 0) it.setDurability((short) data);
        return it;
    }

    // item() plus: if the exact name isn't here, try a visual substitute, otherwise a barrier
    public static ItemStack itemOrFallback(final String text, final int legacyData, final String where) {
        ItemStack it = item(text, legacyData);
        if (it == null && text != null) {
            // The substitute key gets no space or data handling, so only the bare modern name as
            // written in SUBSTITUTES matches. For example, "minecraft:barrel" finds the BARREL
            // row.
            final String[] alt = SUBSTITUTES.get(text.trim().toUpperCase(Locale.ROOT).replace("MINECRAFT:", ""));
            if (alt != null) {
                // Fallbacks are tried in order with the same legacyData, and the first one that
                // resolves is used.
                for (final String a : alt) {
                    it = item(a, legacyData);
                    if (it != null) break;
                }
            }
        }
        if (it != null) return it;
        // Set.add returns false for a repeat, so the same text in the same location warns only
        // once.
        if (logger != null && warned.add(text + "@" + where))
            logger.warning("Unknown material '" + text + "' in " + where + " on this version (" + Ver.text() + "), showing a barrier.");
        // If BARRIER itself does not resolve on this server, plain stone is returned, so the
        // result is never null.
        final ItemStack fb = item("BARRIER", -1);
        return fb != null ? fb : new ItemStack(Material.STONE);
    }

    /**
     * Null counts as air, and any name ending in AIR matches, such as CAVE_AIR and VOID_AIR.
     */
    public static boolean isAir(final Material m) {
        return m == null || m.name().endsWith("AIR");
    }

    // on legacy versions a player head isn't its own material but a skull item with
    // durability 3, so both forms are checked
    public static boolean isPlayerHead(final ItemStack it) {
        if (it == null) return false;
        final String n = it.getType().name();
        if (n.equals("PLAYER_HEAD") || n.equals("PLAYER_WALL_HEAD")) return true;
        return n.equals("SKULL_ITEM") && it.getDurability() == 3;
    }

    public static ItemStack playerHead() {
        // Goes through item(), so on legacy servers TO_OLD turns this into SKULL_ITEM with
        // durability 3. It can return null if neither form resolves.
        return item("PLAYER_HEAD", -1);
    }
}
