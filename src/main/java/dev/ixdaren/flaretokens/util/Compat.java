/*
 * Gives one static entry point per feature that differs between Bukkit server versions: command
 * map access, held items, titles, action bars, sounds, potion effects, item meta, skull textures,
 * persistent data and inventory menus. Newer methods are looked up by reflection, several are
 * cached in static fields behind a "checked" flag that is set before the probe, so a failed probe
 * is never retried. Almost every failure is swallowed and replaced by an older call, a neutral
 * value or no action, so a missing feature never throws into the caller. Heads written by
 * setTexture are read back by describeHead, and legacy menu titles go through withoutCounters,
 * compactLegacy and menuTitle.
 */
package dev.ixdaren.flaretokens.util;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffectType;

public final class Compat {

    private static final Pattern URL_IN_JSON = Pattern.compile("\"url\"\\s*:\\s*\"(https?://[^\"]+)\"");

    private Compat() {
    }

    /**
     * Filled lazily by commandMap(); it stays null after a failed lookup, so the next call tries
     * again.
     */
    private static CommandMap commandMap;

    /**
     * The getter is found on the server's runtime class and invoked reflectively; callers get
     * either a usable map or an IllegalStateException carrying the cause, never null.
     */
    public static CommandMap commandMap() {
        if (commandMap != null) return commandMap;
        try {
            Method m = Bukkit.getServer().getClass().getMethod("getCommandMap");
            commandMap = (CommandMap) m.invoke(Bukkit.getServer());
        } catch (Throwable ex) {
            throw new IllegalStateException("Can't reach the command map of this server", ex);
        }
        return commandMap;
    }

    /**
     * Two independent best-effort steps: the server's declared syncCommands is forced accessible
     * and run, then updateCommands is called on each online player; a failure in the first step
     * does not stop the second.
     */
    public static void syncCommands() {
        try {
            Method m = Bukkit.getServer().getClass().getDeclaredMethod("syncCommands");
            m.setAccessible(true);
            m.invoke(Bukkit.getServer());
        } catch (Throwable ignored) {
        }
        try {
            Method update = Player.class.getMethod("updateCommands");
            for (Player p : Bukkit.getOnlinePlayers()) update.invoke(p);
        } catch (Throwable ignored) {
        }
    }

    @SuppressWarnings("unchecked")
    public static void removeKnown(Command command) {
        // Unregisters the command, then deletes every entry of the known-commands map whose value
        // is this very instance, whatever label it is stored under.
        try {
            CommandMap map = commandMap();
            command.unregister(map);
            Map<String, Command> known = null;
            try {
                // The public getter is preferred; only when it is missing is the class hierarchy
                // walked for a declared field named knownCommands.
                Method m = map.getClass().getMethod("getKnownCommands");
                known = (Map<String, Command>) m.invoke(map);
            } catch (NoSuchMethodException ex) {
                Class<?> c = map.getClass();
                while (c != null && known == null) {
                    try {
                        Field f = c.getDeclaredField("knownCommands");
                        f.setAccessible(true);
                        known = (Map<String, Command>) f.get(map);
                    } catch (NoSuchFieldException ex2) {
                        c = c.getSuperclass();
                    }
                }
            }
            // With no map found, the command stays unregistered but its entries are left in place.
            if (known == null) return;
            Iterator<Map.Entry<String, Command>> it = known.entrySet().iterator();
            while (it.hasNext()) {
                // Compares by identity, so a different Command object stored under the same label
                // is kept.
                if (it.next().getValue() == command) it.remove();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns an exact online match first, then the first offline player whose stored name equals
     * the input ignoring case, for example "steve" finds "Steve"; null for a null name, no match
     * or any exception.
     */
    public static OfflinePlayer knownPlayer(String name) {
        if (name == null) return null;
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) return online;
        try {
            for (OfflinePlayer op : Bukkit.getOfflinePlayers()) {
                if (op.getName() != null && op.getName().equalsIgnoreCase(name)) return op;
            }
            return null;
        } catch (Throwable ex) {
            return null;
        }
    }

    /**
     * Cached main-hand accessors; they stay null when PlayerInventory lacks them, in which case
     * hand and setHand use the single-hand calls.
     */
    private static Method mainHandGet, mainHandSet;
    private static boolean handChecked;

    private static void handMethods() {
        // The flag is set before the lookup, so the probe runs only once, even when it fails.
        if (handChecked) return;
        handChecked = true;
        try {
            Class<?> inv = PlayerInventory.class;
            mainHandGet = inv.getMethod("getItemInMainHand");
            mainHandSet = inv.getMethod("setItemInMainHand", ItemStack.class);
        } catch (Throwable ignored) {
        }
    }

    public static ItemStack hand(Player p) {
        handMethods();
        try {
            // If the reflective call throws, control falls through to getItemInHand.
            if (mainHandGet != null) return (ItemStack) mainHandGet.invoke(p.getInventory());
        } catch (Throwable ignored) {
        }
        return p.getItemInHand();
    }

    public static void setHand(Player p, ItemStack item) {
        handMethods();
        try {
            // Returns only after a successful reflective set; a thrown exception falls through to
            // setItemInHand.
            if (mainHandSet != null) {
                mainHandSet.invoke(p.getInventory(), item);
                return;
            }
        } catch (Throwable ignored) {
        }
        p.setItemInHand(item);
    }

    /**
     * Reads getHand reflectively, so any event type can be passed; true when there is no getHand
     * method, the hand is null or its name is HAND, and false only for any other hand value.
     */
    public static boolean isMainHand(Object event) {
        try {
            Object hand = event.getClass().getMethod("getHand").invoke(event);
            return hand == null || "HAND".equals(hand.toString());
        } catch (Throwable ex) {
            return true;
        }
    }

    /**
     * Five-argument sendTitle with fade times, probed once and left null when absent.
     */
    private static Method title5;
    private static boolean titleChecked;

    public static void title(Player p, String title, String subtitle, int in, int stay, int out) {
        if (!titleChecked) {
            titleChecked = true;
            try {
                title5 = Player.class.getMethod("sendTitle", String.class, String.class, int.class, int.class, int.class);
            } catch (Throwable ignored) {
            }
        }
        // a missing or empty title is sent as a single space
        String t = title == null || title.isEmpty() ? " " : title;
        // A null subtitle becomes an empty string, unlike the title, which falls back to a single
        // space.
        String s = subtitle == null ? "" : subtitle;
        try {
            if (title5 != null) {
                title5.invoke(p, t, s, in, stay, out);
                return;
            }
        } catch (Throwable ignored) {
        }
        try {
            // fallback without fade times
            p.sendTitle(t, s);
        } catch (Throwable ignored) {
        }
    }

    private static Object actionBarType;
    private static Method actionBarSend;
    private static boolean actionChecked;

    /**
     * Legacy colour text is turned into components and sent with the ACTION_BAR type; if that
     * route is missing or throws, the packet route in legacyActionBar is tried instead.
     */
    public static void actionBar(Player p, String legacyText) {
        if (!actionChecked) {
            actionChecked = true;
            try {
                // ChatMessageType is loaded by name, so this class still loads on servers where it
                // does not exist.
                Class<?> type = Class.forName("net.md_5.bungee.api.ChatMessageType");
                actionBarType = type.getField("ACTION_BAR").get(null);
                actionBarSend = Player.Spigot.class.getMethod("sendMessage", type, BaseComponent[].class);
            } catch (Throwable ignored) {
            }
        }
        try {
            if (actionBarSend != null) {
                BaseComponent[] parts = TextComponent.fromLegacyText(legacyText);
                actionBarSend.invoke(p.spigot(), actionBarType, parts);
                return;
            }
        } catch (Throwable ignored) {
        }
        // Reached both when the probe failed and when the send threw.
        legacyActionBar(p, legacyText);
    }

    private static void legacyActionBar(Player p, String text) {
        // Old Bukkit comes without ChatMessageType; the same action bar goes
        // as a packet carrying chat position 2. Everything resolved by name
        // so each nms version works from the same jar.
        try {
            String pkg = Bukkit.getServer().getClass().getPackage().getName();
            // The version segment is the last package name part, for example a package ending in
            // ".vX" gives "vX".
            String v = pkg.substring(pkg.lastIndexOf('.') + 1);
            String nms = "net.minecraft.server." + v + ".";
            Class<?> chatBase = Class.forName(nms + "IChatBaseComponent");
            Class<?> serializer = Class.forName(nms + "IChatBaseComponent$ChatSerializer");
            Object parts = TextComponent.fromLegacyText(text);
            // Components are serialized to JSON and parsed back by the server serializer's static
            // one-String method into the server's own component type.
            String json = (String) Class.forName("net.md_5.bungee.chat.ComponentSerializer")
                    .getMethod("toString", BaseComponent[].class).invoke(null, parts);
            Object component = serializer.getMethod("a", String.class).invoke(null, json);
            Class<?> packetClass = Class.forName(nms + "PacketPlayOutChat");
            Object packet = packetClass.getConstructor(chatBase, byte.class).newInstance(component, (byte) 2);
            // The packet travels from the player's handle through its playerConnection field to
            // sendPacket; every step failing is silently ignored.
            Object handle = p.getClass().getMethod("getHandle").invoke(p);
            Object connection = handle.getClass().getField("playerConnection").get(handle);
            connection.getClass().getMethod("sendPacket", Class.forName(nms + "Packet")).invoke(connection, packet);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Maps newer Sound constant names to older ones; consulted only when the given name has no
     * Sound field and the server is below version 9.
     */
    private static final Map<String, String> OLD_SOUNDS = new HashMap<String, String>();

    static {
        OLD_SOUNDS.put("ENTITY_EXPERIENCE_ORB_PICKUP", "ORB_PICKUP");
        OLD_SOUNDS.put("ENTITY_PLAYER_LEVELUP", "LEVEL_UP");
        OLD_SOUNDS.put("UI_BUTTON_CLICK", "CLICK");
        OLD_SOUNDS.put("BLOCK_NOTE_BLOCK_PLING", "NOTE_PLING");
        OLD_SOUNDS.put("BLOCK_NOTE_PLING", "NOTE_PLING");
        OLD_SOUNDS.put("ENTITY_VILLAGER_NO", "VILLAGER_NO");
        OLD_SOUNDS.put("ENTITY_VILLAGER_YES", "VILLAGER_YES");
        OLD_SOUNDS.put("ENTITY_ITEM_PICKUP", "ITEM_PICKUP");
        OLD_SOUNDS.put("BLOCK_CHEST_OPEN", "CHEST_OPEN");
        OLD_SOUNDS.put("ENTITY_ENDERMAN_TELEPORT", "ENDERMAN_TELEPORT");
    }

    /**
     * Blank input or "none" plays nothing. A name without '.' or ':' is treated as a Sound
     * constant, for example "entity_player_levelup" becomes ENTITY_PLAYER_LEVELUP, then LEVEL_UP
     * below version 9, and if neither exists it is played as the string "entity.player.levelup".
     * Names with '.' or ':' go straight to the string overload.
     */
    public static void sound(Player p, String name, float volume, float pitch) {
        if (name == null || name.trim().isEmpty() || name.equalsIgnoreCase("none")) return;
        String n = name.trim();
        Location loc = p.getLocation();
        if (n.indexOf('.') < 0 && n.indexOf(':') < 0) {
            String key = n.toUpperCase(Locale.ROOT);
            Object sound = soundField(key);
            // Unmapped keys fall back to themselves through getOrDefault.
            if (sound == null && !Ver.atLeast(9)) sound = soundField(OLD_SOUNDS.getOrDefault(key, key));
            if (sound != null) {
                try {
                    // On failure of this call control continues to the string form below rather
                    // than returning.
                    Player.class.getMethod("playSound", Location.class, Sound.class, float.class, float.class)
                            .invoke(p, loc, sound, volume, pitch);
                    return;
                } catch (Throwable ignored) {
                }
            }
            // Built from the upper-cased key, so the caller's original casing is lost, for example
            // "UI_BUTTON_CLICK" becomes "ui.button.click".
            n = key.toLowerCase(Locale.ROOT).replace('_', '.');
        }
        try {
            p.playSound(loc, n, volume, pitch);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Reads the public static field of that exact name on Sound; null when it does not exist or
     * cannot be read.
     */
    private static Object soundField(String name) {
        try {
            return Sound.class.getField(name).get(null);
        } catch (Throwable ex) {
            return null;
        }
    }

    /**
     * Tries the upper-cased name lookup first, then a minecraft-namespaced key built from the
     * lower-cased name, for example " Speed " becomes SPEED, then minecraft:speed; null for a null
     * name, no match or any failure.
     */
    public static PotionEffectType effect(String name) {
        if (name == null) return null;
        String n = name.trim();
        PotionEffectType t = PotionEffectType.getByName(n.toUpperCase(Locale.ROOT));
        if (t != null) return t;
        try {
            Class<?> nk = Class.forName("org.bukkit.NamespacedKey");
            Object key = nk.getMethod("minecraft", String.class).invoke(null, n.toLowerCase(Locale.ROOT));
            return (PotionEffectType) PotionEffectType.class.getMethod("getByKey", nk).invoke(null, key);
        } catch (Throwable ex) {
            return null;
        }
    }

    /**
     * Uses the glint override when ItemMeta has it; otherwise it adds a level-1 enchantment,
     * ignoring level limits, and hides enchantments so only the shine shows.
     */
    public static void glow(ItemStack item, ItemMeta meta) {
        try {
            Method m = ItemMeta.class.getMethod("setEnchantmentGlintOverride", Boolean.class);
            m.invoke(meta, Boolean.TRUE);
        } catch (Throwable ex) {
            // Unbreaking is tried first and luck of the sea second; if neither resolves the meta
            // is left without glow.
            Enchantment e = enchant("unbreaking", "DURABILITY");
            if (e == null) e = enchant("luck_of_the_sea", "LUCK");
            if (e != null) {
                meta.addEnchant(e, 1, true);
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            }
        }
    }

    /**
     * The namespaced key lookup comes first, then the older name lookup; a null key result falls
     * through to the older lookup too.
     */
    private static Enchantment enchant(String key, String oldName) {
        try {
            Class<?> nk = Class.forName("org.bukkit.NamespacedKey");
            Object k = nk.getMethod("minecraft", String.class).invoke(null, key);
            Object e = Enchantment.class.getMethod("getByKey", nk).invoke(null, k);
            if (e != null) return (Enchantment) e;
        } catch (Throwable ignored) {
        }
        try {
            return Enchantment.getByName(oldName);
        } catch (Throwable ex) {
            return null;
        }
    }

    public static void modelData(ItemMeta meta, int value) {
        // Zero or a negative value means no model data, and the meta is left unchanged.
        if (value <= 0) return;
        try {
            ItemMeta.class.getMethod("setCustomModelData", Integer.class).invoke(meta, value);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Cached CraftMagicNumbers.getItem; it stays null when the lookup failed, and legacyLooked
     * prevents any retry.
     */
    private static Method legacyGetItem;
    private static boolean legacyLooked;

    /**
     * Whether the material can be used as an item. Without Material.isItem the
     * server's CraftMagicNumbers is asked; if that fails too, the answer is yes.
     */
    public static boolean isItem(Material m) {
        // AIR is rejected by its name before any lookup.
        if (m == null || m.name().equals("AIR")) return false;
        try {
            return m.isItem();
        } catch (Throwable ignored) {
        }
        try {
            if (!legacyLooked) {
                legacyLooked = true;
                String pkg = Bukkit.getServer().getClass().getPackage().getName();
                legacyGetItem = Class.forName(pkg + ".util.CraftMagicNumbers")
                        .getMethod("getItem", Material.class);
            }
            // A null method means the lookup failed earlier, so the answer is yes without asking
            // again.
            return legacyGetItem == null || legacyGetItem.invoke(null, m) != null;
        } catch (Throwable ignored) {
            return true;
        }
    }

    /** Sets the item model from a namespaced id, where the server supports it. */
    public static void itemModel(ItemMeta meta, String id) {
        // The id is lower-cased before parsing; an id that NamespacedKey.fromString rejects with
        // null sets nothing.
        if (id == null || id.isEmpty()) return;
        try {
            NamespacedKey key = NamespacedKey.fromString(id.toLowerCase(Locale.ROOT));
            if (key != null) ItemMeta.class.getMethod("setItemModel", NamespacedKey.class).invoke(meta, key);
        } catch (Throwable ignored) {
        }
    }

    /** Hides the whole tooltip, where the server supports it. */
    public static void hideTooltip(ItemMeta meta) {
        try {
            ItemMeta.class.getMethod("setHideTooltip", boolean.class).invoke(meta, true);
        } catch (Throwable ignored) {
        }
    }

    /** Hides whichever of these flags this version knows. */
    public static void hideFlags(ItemMeta meta) {
        // Flags are matched by name, so flags that this server version lacks are simply skipped
        // without any class reference failing.
        for (ItemFlag f : ItemFlag.values()) {
            String n = f.name();
            if (n.equals("HIDE_ATTRIBUTES") || n.equals("HIDE_POTION_EFFECTS")
                    || n.equals("HIDE_ADDITIONAL_TOOLTIP") || n.equals("HIDE_UNBREAKABLE")) {
                try {
                    meta.addItemFlags(f);
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Null means not yet computed; the first call to skinLookups fills it for the life of the
     * class.
     */
    private static Boolean skinLookups;

    /**
     * Whether the server can resolve player skins: online mode, or behind a
     * BungeeCord or Velocity proxy. The answer is cached after the first call.
     */
    public static boolean skinLookups() {
        if (skinLookups != null) return skinLookups;
        boolean ok = Bukkit.getOnlineMode();
        if (!ok) {
            // BungeeCord forwarding
            try {
                ok = Bukkit.spigot().getConfig().getBoolean("settings.bungeecord", false);
            } catch (Throwable ignored) {
            }
        }
        // Velocity forwarding, in the newer or the older Paper config
        if (!ok) {
            // Both paths are relative to the server's working directory; the newer file is read
            // first and the older one only if the newer did not enable forwarding.
            File paper = new File("config", "paper-global.yml");
            File old = new File("paper.yml");
            if (paper.isFile())
                ok = YamlConfiguration.loadConfiguration(paper).getBoolean("proxies.velocity.enabled", false);
            if (!ok && old.isFile())
                ok = YamlConfiguration.loadConfiguration(old).getBoolean("settings.velocity-support.enabled", false);
        }
        skinLookups = ok;
        return ok;
    }

    /**
     * True only when the profile API exists, the player's profile has non-empty textures and
     * setOwnerProfile succeeds; every missing step or failure gives false.
     */
    public static boolean copySkin(SkullMeta meta, Player p) {
        try {
            Class<?> type = Class.forName("org.bukkit.profile.PlayerProfile");
            Object profile = Player.class.getMethod("getPlayerProfile").invoke(p);
            if (!type.isInstance(profile)) return false;
            Object textures = type.getMethod("getTextures").invoke(profile);
            if (Boolean.TRUE.equals(Class.forName("org.bukkit.profile.PlayerTextures")
                    .getMethod("isEmpty").invoke(textures))) return false;
            SkullMeta.class.getMethod("setOwnerProfile", type).invoke(meta, profile);
            return true;
        } catch (Throwable ex) {
            return false;
        }
    }

    public static void setTexture(SkullMeta meta, String base64) {
        // The UUID is the hash of the texture: equal heads for equal skins
        UUID id = UUID.nameUUIDFromBytes(base64.getBytes(StandardCharsets.UTF_8));
        // The profile route needs a skin URL found in the decoded base64; with no URL, or any
        // failure on the way, the authlib route below stores the raw base64 instead.
        try {
            // Profile API: skin set as a URL
            String url = textureUrl(base64);
            if (url != null) {
                Method create = Bukkit.class.getMethod("createPlayerProfile", UUID.class, String.class);
                // "FlareHead" marks a generated profile; describeHead treats that name as no real
                // owner.
                Object profile = create.invoke(null, id, "FlareHead");
                Object textures = Class.forName("org.bukkit.profile.PlayerProfile")
                        .getMethod("getTextures").invoke(profile);
                Class.forName("org.bukkit.profile.PlayerTextures").getMethod("setSkin", URL.class)
                        .invoke(textures, new URL(url));
                Class.forName("org.bukkit.profile.PlayerProfile")
                        .getMethod("setTextures", Class.forName("org.bukkit.profile.PlayerTextures"))
                        .invoke(profile, textures);
                Method set = SkullMeta.class.getMethod("setOwnerProfile",
                        Class.forName("org.bukkit.profile.PlayerProfile"));
                set.invoke(meta, profile);
                return;
            }
        } catch (Throwable ignored) {
        }
        try {
            Class<?> gp = Class.forName("com.mojang.authlib.GameProfile");
            Class<?> prop = Class.forName("com.mojang.authlib.properties.Property");
            Object profile = gp.getConstructor(UUID.class, String.class).newInstance(id, "FlareHead");
            Object props = gp.getMethod("getProperties").invoke(profile);
            Object property = prop.getConstructor(String.class, String.class).newInstance("textures", base64);
            // put is resolved on the properties object's runtime class with Object parameters so
            // the property can be added without compile-time access to its type.
            props.getClass().getMethod("put", Object.class, Object.class).invoke(props, "textures", property);
            try {
                // A declared setProfile on the meta's own class is preferred; when it is missing,
                // the private profile field is written directly.
                Method set = meta.getClass().getDeclaredMethod("setProfile", gp);
                set.setAccessible(true);
                set.invoke(meta, profile);
            } catch (NoSuchMethodException ex) {
                Field f = meta.getClass().getDeclaredField("profile");
                f.setAccessible(true);
                f.set(meta, profile);
            }
        } catch (Throwable ignored) {
        }
    }

    /** "texture:" + base64 or "head:" + owner, or null when neither is known. */
    public static String describeHead(SkullMeta meta) {
        // 1) The texture as it was placed on the head
        try {
            // Reads the meta's private profile field and checks its class by name, so authlib is
            // never needed at compile time.
            Field f = meta.getClass().getDeclaredField("profile");
            f.setAccessible(true);
            Object profile = f.get(meta);
            if (profile != null && profile.getClass().getName().equals("com.mojang.authlib.GameProfile")) {
                Object props = profile.getClass().getMethod("getProperties").invoke(profile);
                Object list = props.getClass().getMethod("get", Object.class).invoke(props, "textures");
                for (Object prop : (Iterable<?>) list) {
                    String v;
                    try {
                        // value() is tried first and getValue() second, whichever the property
                        // class offers.
                        v = (String) prop.getClass().getMethod("value").invoke(prop);
                    } catch (NoSuchMethodException ex) {
                        v = (String) prop.getClass().getMethod("getValue").invoke(prop);
                    }
                    // The first non-empty textures property wins.
                    if (v != null && !v.isEmpty()) return "texture:" + v;
                }
            }
        } catch (Throwable ignored) {
        }
        // 2) The api profile, where the server has one
        try {
            Object profile = SkullMeta.class.getMethod("getOwnerProfile").invoke(meta);
            if (profile != null) {
                Object textures = Class.forName("org.bukkit.profile.PlayerProfile")
                        .getMethod("getTextures").invoke(profile);
                Object skin = Class.forName("org.bukkit.profile.PlayerTextures")
                        .getMethod("getSkin").invoke(textures);
                if (skin != null) {
                    // Rebuilds a texture JSON from the skin URL in the shape URL_IN_JSON reads, so
                    // a head described here can be rebuilt by setTexture.
                    String json = "{\"textures\":{\"SKIN\":{\"url\":\"" + skin + "\"}}}";
                    return "texture:" + Base64.getEncoder()
                            .encodeToString(json.getBytes(StandardCharsets.UTF_8));
                }
                Object name = Class.forName("org.bukkit.profile.PlayerProfile")
                        .getMethod("getName").invoke(profile);
                // The generated "FlareHead" name never counts as an owner.
                if (name != null && !"FlareHead".equals(name)) return "head:" + name;
            }
        } catch (Throwable ignored) {
        }
        // 3) The plain owner name
        try {
            String owner = meta.getOwner();
            // Null, empty or generated owner names give null.
            if (owner == null || owner.isEmpty() || "FlareHead".equals(owner)) return null;
            return "head:" + owner;
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * The key is namespaced by the plugin; a null value removes the entry. Returns true when the
     * container call succeeded and false when the persistent data classes are missing or any step
     * throws.
     */
    public static boolean setData(Plugin plugin, ItemMeta meta, String key, String value) {
        try {
            Object k = Class.forName("org.bukkit.NamespacedKey").getConstructor(Plugin.class, String.class)
                    .newInstance(plugin, key);
            Class<?> holder = Class.forName("org.bukkit.persistence.PersistentDataHolder");
            Class<?> container = Class.forName("org.bukkit.persistence.PersistentDataContainer");
            Object pdc = holder.getMethod("getPersistentDataContainer").invoke(meta);
            Class<?> type = Class.forName("org.bukkit.persistence.PersistentDataType");
            Object string = type.getField("STRING").get(null);
            if (value == null) container.getMethod("remove", k.getClass()).invoke(pdc, k);
            else container.getMethod("set", k.getClass(), type, Object.class)
                    .invoke(pdc, k, string, value);
            return true;
        } catch (Throwable ex) {
            return false;
        }
    }

    /**
     * Returns null both when the key is absent and when the persistent data API is unavailable, so
     * the two cases look the same to callers.
     */
    public static String getData(Plugin plugin, ItemMeta meta, String key) {
        try {
            Object k = Class.forName("org.bukkit.NamespacedKey").getConstructor(Plugin.class, String.class)
                    .newInstance(plugin, key);
            Class<?> holder = Class.forName("org.bukkit.persistence.PersistentDataHolder");
            Class<?> container = Class.forName("org.bukkit.persistence.PersistentDataContainer");
            Object pdc = holder.getMethod("getPersistentDataContainer").invoke(meta);
            Class<?> type = Class.forName("org.bukkit.persistence.PersistentDataType");
            Object string = type.getField("STRING").get(null);
            Object v = container.getMethod("get", k.getClass(), type).invoke(pdc, k, string);
            return v == null ? null : String.valueOf(v);
        } catch (Throwable ex) {
            return null;
        }
    }

    /** Glint override where the server has it, otherwise any enchantment. */
    public static boolean hasGlow(ItemMeta meta) {
        try {
            Object o = ItemMeta.class.getMethod("getEnchantmentGlintOverride").invoke(meta);
            // A false or null override falls through to hasEnchants, which also detects the
            // fallback enchantment that glow adds.
            if (Boolean.TRUE.equals(o)) return true;
        } catch (Throwable ignored) {
        }
        return meta.hasEnchants();
    }

    /**
     * Returns 0 when no model data is set or the methods are missing, the same value that the
     * setter treats as none.
     */
    public static int modelData(ItemMeta meta) {
        try {
            if (!(Boolean) ItemMeta.class.getMethod("hasCustomModelData").invoke(meta)) return 0;
            return (Integer) ItemMeta.class.getMethod("getCustomModelData").invoke(meta);
        } catch (Throwable ex) {
            return 0;
        }
    }

    /**
     * Trims and decodes the base64 as UTF-8 and returns the first URL match; null for invalid
     * base64 or JSON without a URL.
     */
    private static String textureUrl(String base64) {
        try {
            String json = new String(Base64.getDecoder().decode(base64.trim()), StandardCharsets.UTF_8);
            Matcher m = URL_IN_JSON.matcher(json);
            return m.find() ? m.group(1) : null;
        } catch (Throwable ex) {
            return null;
        }
    }

    // ---------- GUI ----------

    private static Method openInventory, topInventory;

    /**
     * Both methods are resolved on first use; returns null when no view is open, the top is not an
     * Inventory or any call fails.
     */
    public static InventoryHolder topHolder(Player p) {
        try {
            if (topInventory == null) {
                openInventory = HumanEntity.class.getMethod("getOpenInventory");
                topInventory = Class.forName("org.bukkit.inventory.InventoryView")
                        .getMethod("getTopInventory");
            }
            Object view = openInventory.invoke(p);
            Object top = view == null ? null : topInventory.invoke(view);
            return top instanceof Inventory ? ((Inventory) top).getHolder() : null;
        } catch (Throwable ex) {
            return null;
        }
    }

    private static Method setTitleMethod;
    private static boolean setTitleTried;

    /** Whether InventoryView.setTitle exists to rename an open inventory. */
    public static boolean canRetitle() {
        if (!setTitleTried) {
            setTitleTried = true;
            try {
                setTitleMethod = InventoryView.class.getMethod("setTitle", String.class);
            } catch (Throwable ex) {
                setTitleMethod = null;
            }
        }
        return setTitleMethod != null;
    }

    /**
     * Does nothing when setTitle is unsupported or no view is open; errors while renaming are
     * ignored.
     */
    public static void retitle(Player player, String legacy) {
        if (!canRetitle()) return;
        try {
            Object view = player.getOpenInventory();
            if (view != null) setTitleMethod.invoke(view, legacy);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Opens an anvil menu for the player, through MenuType where available and
     * HumanEntity.openAnvil otherwise. Returns its top inventory, or null.
     */
    public static Inventory openAnvil(Player player, String legacyTitle) {
        Object view = null;
        try {
            Class<?> menuType = Class.forName("org.bukkit.inventory.MenuType");
            Object anvil = menuType.getField("ANVIL").get(null);
            Method create = null;
            // Scans for a two-parameter create whose second parameter is String; the last such
            // method found is used.
            for (Method m : anvil.getClass().getMethods())
                if (m.getName().equals("create") && m.getParameterCount() == 2
                        && m.getParameterTypes()[1] == String.class) create = m;
            if (create != null) {
                view = create.invoke(anvil, player, legacyTitle);
                Method open = null;
                // The open method is matched by the parameter's simple name rather than by a class
                // reference.
                for (Method m : HumanEntity.class.getMethods())
                    if (m.getName().equals("openInventory") && m.getParameterCount() == 1
                            && m.getParameterTypes()[0].getSimpleName().equals("InventoryView")) open = m;
                // Without a matching open method the created view is discarded, so the openAnvil
                // fallback runs.
                if (open == null) view = null;
                else open.invoke(player, view);
            }
        } catch (Throwable ex) {
            view = null;
        }
        if (view == null) {
            try {
                Method m = HumanEntity.class.getMethod("openAnvil", Location.class, boolean.class);
                // Opens at no location with force set to true.
                view = m.invoke(player, (Object) null, true);
                if (view != null) retitle(player, legacyTitle); // openAnvil takes no title
            } catch (Throwable ex) {
                view = null;
            }
        }
        // Both routes failed or returned nothing.
        if (view == null) return null;
        try {
            Object top = view.getClass().getMethod("getTopInventory").invoke(view);
            return top instanceof Inventory ? (Inventory) top : null;
        } catch (Throwable ex) {
            return null;
        }
    }

    /** The text the player typed, read from the event's view or inventory. */
    public static String anvilText(Object event) {
        // getView is tried before getInventory; the first String rename text wins, and "" is
        // returned rather than null when neither yields one.
        for (String holder : new String[]{"getView", "getInventory"}) {
            try {
                Object o = event.getClass().getMethod(holder).invoke(event);
                Object t = o.getClass().getMethod("getRenameText").invoke(o);
                if (t instanceof String) return (String) t;
            } catch (Throwable ignored) {
            }
        }
        return "";
    }

    /**
     * Unlike anvilText, both holders are tried and each gets a repair cost of 0 when it supports
     * it.
     */
    public static void anvilFree(Object event) {
        for (String holder : new String[]{"getView", "getInventory"}) {
            try {
                Object o = event.getClass().getMethod(holder).invoke(event);
                o.getClass().getMethod("setRepairCost", int.class).invoke(o, 0);
            } catch (Throwable ignored) {
            }
        }
    }

    // Parenthesised counters ({page}, {pages}, {period}), with any colour codes or tags before them
    private static final Pattern DYNAMIC_TITLE =
            Pattern.compile("\\s*(?:(?:&#[0-9a-fA-F]{6}|&[0-9a-fk-orA-FK-OR]|<[^<>]*>)\\s*)*\\([^()]*\\{(?:page|pages|period)\\}[^()]*\\)");

    /**
     * Removes each bracketed counter with its leading spaces and colour codes, for example "Shop
     * &7({page}/{pages})" becomes "Shop"; brackets without a counter, such as "Shop (all)", stay.
     */
    public static String withoutCounters(String title) {
        return DYNAMIC_TITLE.matcher(title).replaceAll("");
    }

    /**
     * Before version 9 menu titles may not pass 32 chars. A longer title is
     * compacted to the codes that change something; if still too long, it is
     * reduced to its leading codes plus the plain text, and cut at 32.
     */
    public static String menuTitle(String legacy) {
        if (Ver.atLeast(9) || legacy.length() <= 32) return legacy;
        String compact = compactLegacy(legacy);
        if (compact.length() <= 32) return compact;
        // Only the leading codes, then the text without codes
        String first = leadingCodes(compact);
        // The leading codes of the compacted title, followed by its text with every two-character
        // code removed.
        String single = first + compact.replaceAll("§.", "");
        // When even the single-format form is too long, the compacted form is cut instead, keeping
        // its inline codes.
        return cut(single.length() <= 32 ? single : compact, 32);
    }

    /**
     * Tracks the pending colour and formats (color, fmt) against those already written
     * (shownColor, shownFmt) and writes codes only before a visible character whose style differs.
     * For example "§a§a§lHi" becomes "§a§lHi": the repeated §a adds nothing and "i" shares the
     * style of "H".
     */
    static String compactLegacy(String s) {
        StringBuilder out = new StringBuilder(s.length());
        char color = 0, shownColor = 0;
        StringBuilder fmt = new StringBuilder(), shownFmt = new StringBuilder();
        boolean started = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '§' && i + 1 < s.length()) {
                // The pre-increment consumes the code character, and lower-casing makes §A equal
                // to §a; a lone § at the very end is kept as an ordinary character.
                char k = Character.toLowerCase(s.charAt(++i));
                if ((k >= '0' && k <= '9') || (k >= 'a' && k <= 'f')) {
                    color = k;
                    fmt.setLength(0); // a color resets everything
                } else if (k == 'r') {
                    color = 0;
                    fmt.setLength(0);
                } else if ("klmno".indexOf(k) >= 0 && fmt.indexOf(String.valueOf(k)) < 0) {
                    fmt.append(k);
                }
                continue;
            }
            String f = fmt.toString();
            boolean same = color == shownColor && f.equals(shownFmt.toString());
            // A space under the same formats needs no new codes, unless strikethrough or underline shows on it
            if (c == ' ' && started && f.equals(shownFmt.toString()) && f.indexOf('m') < 0 && f.indexOf('n') < 0)
                same = true;
            // Before the first visible character, a plain style needs no code at all.
            if (!same && (started || color != 0 || !f.isEmpty())) {
                // When only formats were added under the same colour, just the new ones are
                // written, for example shown "l" and pending "lo" write only "§o".
                if (started && color == shownColor && f.startsWith(shownFmt.toString())) {
                    for (char x : f.substring(shownFmt.length()).toCharArray()) out.append('§').append(x);
                } else {
                    // Otherwise the full state is written: the colour, or §r when the colour was
                    // cleared after text began, then every pending format.
                    if (color != 0 || started) out.append('§').append(color == 0 ? 'r' : color);
                    for (char x : f.toCharArray()) out.append('§').append(x);
                }
                shownColor = color;
                shownFmt.setLength(0);
                shownFmt.append(f);
            }
            // Set after the first visible character, so later style changes can need a reset.
            started = true;
            out.append(c);
        }
        return out.toString();
    }

    /**
     * Collects the run of two-character codes at the start, for example "§a§lShop" gives "§a§l".
     */
    private static String leadingCodes(String s) {
        int i = 0;
        while (i + 1 < s.length() && s.charAt(i) == '§') i += 2;
        return s.substring(0, i);
    }

    private static String cut(String s, int max) {
        if (s.length() <= max) return s;
        String t = s.substring(0, max);
        // A cut that ends on a lone § drops it, so no half code is left, giving 31 characters in
        // that case.
        if (t.endsWith("§")) t = t.substring(0, max - 1);
        return t;
    }
}
