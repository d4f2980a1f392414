// Stands in for what players do in the game (their client): the console lines for clicks and drags in windows, the held slot, using and giving items, placing and breaking blocks, signs, kills, fishing, drops and pickups, anvil text, resource pack answers, sneaking, game modes, teleports and dialog answers; each fires the event a server fires (and `entities` lists what stands in the world).
package standin.world;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import standin.StandInPlayer;
import standin.StandInServer;
import standin.Verbs;
import standin.item.StandInInventory;

public final class Actions {
    private static final Pattern INPUT = Pattern.compile("([\\w.-]+)=(\"([^\"]*)\"|\\S*)");

    static {
        Verbs.register("click", (s, a) -> {
            String[] w = words(a, 2, "click <name> <raw slot> [left|right|shift|shift_right|middle|double|number <0-8>|drop|control_drop]");
            ClickType type = ClickType.LEFT;
            int key = -1;
            if (w.length > 2) {
                String k = w[2].toUpperCase(Locale.ROOT);
                type = k.equals("SHIFT") ? ClickType.SHIFT_LEFT : k.equals("NUMBER") ? ClickType.NUMBER_KEY : k.equals("DOUBLE") ? ClickType.DOUBLE_CLICK : ClickType.valueOf(k);
                if (type == ClickType.NUMBER_KEY) key = hotbar(w.length > 3 ? w[3] : "");
            }
            Clicks.click(body(s, w[0]), Integer.parseInt(w[1]), type, key);
        });
        Verbs.register("drag", (s, a) -> {
            String[] w = words(a, 2, "drag <name> [right] <raw slot> <raw slot>...");
            boolean right = w[1].equalsIgnoreCase("right");
            List<Integer> raws = new ArrayList<>();
            for (int i = right ? 2 : 1; i < w.length; i++) raws.add(Integer.parseInt(w[i]));
            Clicks.drag(body(s, w[0]), right, raws);
        });
        Verbs.register("close", (s, a) -> player(s, words(a, 1, "close <name>")[0]).closeInventory());
        Verbs.register("hold", (s, a) -> {
            String[] w = words(a, 2, "hold <name> <hotbar slot 0-8>");
            // Moves the held slot directly and fires no PlayerItemHeldEvent, which a server fires,
            // and lets plugins cancel, when a player's client changes the slot.
            body(s, w[0]).inventory.setHeldItemSlot(hotbar(w[1]));
        });
        Verbs.register("give", (s, a) -> {
            String[] w = words(a, 2, "give <name> <MATERIAL> [amount]");
            StandInPlayer p = player(s, w[0]);
            ItemStack item = new ItemStack(material(w[1]), w.length > 2 ? Integer.parseInt(w[2]) : 1);
            p.body.give(item);
            s.getLogger().info("Gave " + item.getAmount() + " [" + item.getType() + "] to " + p.getName());
        });
        Verbs.register("inv", (s, a) -> {
            StandInPlayer p = player(s, words(a, 1, "inv <name>")[0]);
            ItemStack[] items = p.body.inventory.getContents();
            s.getLogger().info(p.getName() + " holds slot " + p.body.inventory.getHeldItemSlot() + (Body.empty(p.body.cursor()) ? "" : ", cursor " + p.body.cursor().getType() + " x" + p.body.cursor().getAmount()));
            for (int i = 0; i < items.length; i++) if (!Body.empty(items[i])) s.getLogger().info("  " + StandInInventory.describe(i, items[i]));
        });
        Verbs.register("use", (s, a) -> {
            String[] w = words(a, 1, "use <name> [x y z]");
            StandInPlayer p = player(s, w[0]);
            StandInBlock block = w.length >= 4 ? block(p.getWorld(), w, 1) : null;
            ItemStack hand = p.body.inventory.getItemInMainHand();
            Bukkit.getPluginManager().callEvent(new PlayerInteractEvent(p, block == null ? Action.RIGHT_CLICK_AIR : Action.RIGHT_CLICK_BLOCK,
                    Body.empty(hand) ? null : hand, block, EquipmentSlot.HAND));
        });
        Verbs.register("place", (s, a) -> {
            String[] w = words(a, 4, "place <name> <x> <y> <z>");
            StandInPlayer p = player(s, w[0]);
            ItemStack hand = p.body.inventory.getItemInMainHand();
            if (Body.empty(hand)) throw new IllegalArgumentException(p.getName() + " holds nothing to place");
            if (place(p, block(p.getWorld(), w, 1), hand)) s.getLogger().info(p.getName() + " placed " + StandInBlock.placed(hand.getType()) + " at " + w[1] + " " + w[2] + " " + w[3]);
        });
        Verbs.register("sign", (s, a) -> {
            String[] w = words(a, 4, "sign <name> <x> <y> <z> [line 1|line 2|line 3|line 4]");
            StandInPlayer p = player(s, w[0]);
            StandInBlock b = block(p.getWorld(), w, 1);
            if (!StandInBlock.isSign(b.getType())) {
                ItemStack hand = p.body.inventory.getItemInMainHand();
                if (!place(p, b, StandInBlock.isSign(hand.getType()) ? hand : new ItemStack(Material.OAK_SIGN))) return;
            }
            String[] parts = a.trim().split("\\s+", 5);
            String text = parts.length > 4 ? parts[4] : "";
            String[] lines = {"", "", "", ""};
            String[] given = text.split("\\|", -1);
            for (int i = 0; i < 4 && i < given.length; i++) lines[i] = given[i].trim();
            SignChangeEvent e = new SignChangeEvent(b, p, lines);
            Bukkit.getPluginManager().callEvent(e);
            if (e.isCancelled()) return;
            StandInWorld.Data d = ((StandInWorld) b.getWorld()).data(b.getX(), b.getY(), b.getZ());
            for (int i = 0; i < 4; i++) d.lines[i] = e.getLine(i) == null ? "" : e.getLine(i);
            s.getLogger().info(p.getName() + " wrote the sign at " + w[1] + " " + w[2] + " " + w[3] + ": " + ChatColor.stripColor(String.join(" | ", d.lines)));
        });
        Verbs.register("break", (s, a) -> {
            String[] w = words(a, 4, "break <name> <x> <y> <z> [silk]");
            StandInPlayer p = player(s, w[0]);
            StandInBlock b = block(p.getWorld(), w, 1);
            Material was = b.getType();
            if (was.isAir()) throw new IllegalArgumentException("There is no block at " + w[1] + " " + w[2] + " " + w[3]);
            if (w.length > 4 && w[4].equalsIgnoreCase("silk")) silkTouch(p.body);
            BlockBreakEvent e = new BlockBreakEvent(b, p);
            Bukkit.getPluginManager().callEvent(e);
            if (e.isCancelled()) return;
            b.set(Material.AIR, 0);
            // The drop is always one item of the broken block's own type, whatever the tool and
            // BlockBreakEvent.isDropItems say; a server drops by the block's loot table, so stone
            // broken by hand drops nothing there.
            if (was.isItem() && p.body.gameMode != GameMode.CREATIVE) b.getWorld().dropItemNaturally(b.getLocation().add(0.5, 0.5, 0.5), new ItemStack(was));
            s.getLogger().info(p.getName() + " broke " + was + " at " + w[1] + " " + w[2] + " " + w[3]);
        });
        Verbs.register("setblock", (s, a) -> {
            String[] w = words(a, 4, "setblock <x> <y> <z> <MATERIAL> [age]");
            StandInBlock b = block(Bukkit.getWorlds().get(0), w, 0);
            b.set(material(w[3]), w.length > 4 ? Integer.parseInt(w[4]) : 0);
            s.getLogger().info("Changed the block at " + w[0] + ", " + w[1] + ", " + w[2]);
        });
        Verbs.register("tp", (s, a) -> {
            String[] w = words(a, 4, "tp <name> <x> <y> <z>");
            StandInPlayer p = player(s, w[0]);
            p.teleport(new Location(p.getWorld(), Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3])));
            s.getLogger().info("Teleported " + p.getName() + " to " + w[1] + ", " + w[2] + ", " + w[3]);
        });
        Verbs.register("entities", (s, a) -> {
            for (World w : Bukkit.getWorlds()) for (StandInEntity e : ((StandInWorld) w).entities()) {
                Location l = e.getLocation();
                String what = e instanceof StandInEntity.Text ? "\"" + ((StandInEntity.Text) e).text + "\""
                        : e instanceof StandInEntity.Figure ? "skin " + (((StandInEntity.Figure) e).profile instanceof StandInEntity.Profile
                                ? ((StandInEntity.Profile) ((StandInEntity.Figure) e).profile).name : "-")
                        : e.customName == null ? "" : "\"" + e.customName + "\"";
                s.getLogger().info(e.getType() + " at " + l.getX() + " " + l.getY() + " " + l.getZ() + " yaw " + l.getYaw() + ": "
                        + ChatColor.stripColor(what.replace("\n", " / ")).replaceAll(" {2,}", " "));
            }
        });
        Verbs.register("kill", (s, a) -> {
            String[] w = words(a, 2, "kill <name> <victim|ENTITY_TYPE> [SPAWN_REASON]");
            StandInPlayer killer = player(s, w[0]);
            Player victim = Bukkit.getPlayerExact(w[1]);
            if (victim != null) killPlayer(s, killer, (StandInPlayer) victim);
            else killMob(s, killer, EntityType.valueOf(w[1].toUpperCase(Locale.ROOT)),
                    w.length > 2 ? CreatureSpawnEvent.SpawnReason.valueOf(w[2].toUpperCase(Locale.ROOT)) : CreatureSpawnEvent.SpawnReason.NATURAL);
        });
        Verbs.register("fish", (s, a) -> {
            StandInPlayer p = player(s, words(a, 1, "fish <name>")[0]);
            // The catch is always a cod put straight into the inventory, where a server rolls it
            // from the fishing loot table and pulls it to the player as an item entity.
            PlayerFishEvent e = new PlayerFishEvent(p, PlayerFishEvent.State.CAUGHT_FISH);
            Bukkit.getPluginManager().callEvent(e);
            if (e.isCancelled()) return;
            p.body.give(new ItemStack(Material.COD));
            s.getLogger().info(p.getName() + " caught " + Material.COD);
        });
        Verbs.register("pickup", (s, a) -> {
            StandInPlayer p = player(s, words(a, 1, "pickup <name>")[0]);
            StandInWorld w = (StandInWorld) p.getWorld();
            StandInEntity.Dropped item = null;
            // Picks the dropped item nearest by the sum of the axis differences, at any distance
            // within the world; a server picks up only items the player walks into.
            for (StandInEntity e : w.entities())
                if (e instanceof StandInEntity.Dropped && e.isValid()
                        && (item == null || distance(e, p) < distance(item, p))) item = (StandInEntity.Dropped) e;
            if (item == null) throw new IllegalArgumentException("no dropped item lies in " + w.getName());
            EntityPickupItemEvent e = new EntityPickupItemEvent(p, item);
            Bukkit.getPluginManager().callEvent(e);
            if (e.isCancelled()) return;
            item.remove();
            p.body.give(item.getItemStack());
            s.getLogger().info(p.getName() + " picked up " + item.getItemStack().getType() + " x" + item.getItemStack().getAmount());
        });
        Verbs.register("drop", (s, a) -> {
            String[] w = words(a, 1, "drop <name> [all]");
            Body b = body(s, w[0]);
            ItemStack hand = b.inventory.getItemInMainHand();
            if (Body.empty(hand)) throw new IllegalArgumentException(w[0] + " holds nothing to drop");
            ItemStack thrown = hand.clone();
            if (w.length < 2 || !w[1].equalsIgnoreCase("all")) thrown.setAmount(1);
            ItemStack rest = hand.clone();
            rest.setAmount(hand.getAmount() - thrown.getAmount());
            b.inventory.setItemInMainHand(rest.getAmount() > 0 ? rest : null);
            b.drop(thrown);
        });
        Verbs.register("anvil", (s, a) -> {
            String[] w = Verbs.split(a, "anvil <name> <text>");
            StandInPlayer p = player(s, w[0]);
            InventoryView v = p.getOpenInventory();
            if (!(v.getTopInventory() instanceof StandInInventory.Anvil)) throw new IllegalArgumentException(p.getName() + " has no anvil open");
            StandInInventory.Anvil anvil = (StandInInventory.Anvil) v.getTopInventory();
            anvil.renameText = w[1];
            ItemStack first = anvil.getItem(0), result = null;
            if (!Body.empty(first)) {
                // The result is only the first slot renamed, with the second slot ignored; a
                // server works out repairs and enchantment merges before it fires
                // PrepareAnvilEvent.
                result = first.clone();
                ItemMeta m = result.getItemMeta();
                m.setDisplayName(w[1]);
                result.setItemMeta(m);
            }
            PrepareAnvilEvent e = new PrepareAnvilEvent(v, result);
            Bukkit.getPluginManager().callEvent(e);
            anvil.setItem(2, e.getResult());
        });
        Verbs.register("pack", (s, a) -> {
            String[] w = words(a, 2, "pack <name> <SUCCESSFULLY_LOADED|DECLINED|FAILED_DOWNLOAD|ACCEPTED|DOWNLOADED|...>");
            Bukkit.getPluginManager().callEvent(new PlayerResourcePackStatusEvent(player(s, w[0]), UUID.randomUUID(),
                    PlayerResourcePackStatusEvent.Status.valueOf(w[1].toUpperCase(Locale.ROOT))));
        });
        Verbs.register("sneak", (s, a) -> {
            String[] w = words(a, 1, "sneak <name> [on|off]");
            // Sets the flag and fires no PlayerToggleSneakEvent, which a server fires when a
            // client starts or stops sneaking.
            body(s, w[0]).sneaking = w.length < 2 || !w[1].equalsIgnoreCase("off");
        });
        Verbs.register("gamemode", (s, a) -> {
            String[] w = words(a, 2, "gamemode <name> <survival|creative|adventure|spectator>");
            StandInPlayer p = player(s, w[0]);
            // Sets the field directly, so no PlayerGameModeChangeEvent fires, unlike a server's
            // game mode change, which plugins can cancel through that event.
            p.body.gameMode = GameMode.valueOf(w[1].toUpperCase(Locale.ROOT));
            String mode = w[1].substring(0, 1).toUpperCase(Locale.ROOT) + w[1].substring(1).toLowerCase(Locale.ROOT) + " Mode";
            p.sendMessage("Your game mode has been updated to " + mode);
            s.getLogger().info("Set " + p.getName() + "'s game mode to " + mode);
        });
        Verbs.register("dialog", (s, a) -> {
            String[] w = words(a, 2, "dialog <name> <button number|button text|close> [key=value ...]");
            StandInPlayer p = player(s, w[0]);
            if (p.body.dialog == null) throw new IllegalArgumentException(p.getName() + " has no dialog open");
            Map<String, String> values = new LinkedHashMap<>();
            String[] parts = a.trim().split("\\s+", 3);
            Matcher m = INPUT.matcher(parts.length > 2 ? parts[2] : "");
            while (m.find()) values.put(m.group(1), m.group(3) != null ? m.group(3) : m.group(2));
            p.body.dialog.answer(p, p.body, w[1], values);
        });
    }

    private Actions() { }

    private static String[] words(String args, int least, String usage) {
        String[] w = args.trim().isEmpty() ? new String[0] : args.trim().split("\\s+");
        if (w.length < least) throw new IllegalArgumentException("Usage: " + usage);
        return w;
    }

    private static StandInPlayer player(StandInServer s, String name) { return Verbs.online(s, name); }

    private static Body body(StandInServer s, String name) { return player(s, name).body; }

    private static int hotbar(String slot) {
        int n = Integer.parseInt(slot);
        if (n < 0 || n > 8) throw new IllegalArgumentException("A hotbar slot is 0 to 8");
        return n;
    }

    private static Material material(String name) {
        Material m = Material.matchMaterial(name);
        if (m == null) throw new IllegalArgumentException("Unknown material " + name);
        return m;
    }

    private static StandInBlock block(World w, String[] words, int from) {
        return ((StandInWorld) w).getBlockAt(Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]), Integer.parseInt(words[from + 2]));
    }

    /** Places the item's block (BlockPlaceEvent after the block is set); cancelled, the old block comes back, else the hand loses one outside creative. */
    private static boolean place(StandInPlayer p, StandInBlock b, ItemStack item) {
        StandInWorld world = (StandInWorld) b.getWorld();
        StandInWorld.Data was = world.data(b.getX(), b.getY(), b.getZ());
        b.set(StandInBlock.placed(item.getType()), 0);
        BlockPlaceEvent e = new BlockPlaceEvent(b, item, p);
        Bukkit.getPluginManager().callEvent(e);
        if (e.isCancelled()) {
            world.restore(b.getX(), b.getY(), b.getZ(), was);
            return false;
        }
        ItemStack hand = p.body.inventory.getItemInMainHand();
        if (hand == item && p.body.gameMode != GameMode.CREATIVE) {
            ItemStack rest = hand.clone();
            rest.setAmount(hand.getAmount() - 1);
            p.body.inventory.setItemInMainHand(rest.getAmount() > 0 ? rest : null);
        }
        return true;
    }

    /** Breaking "with silk": the held tool gets Silk Touch; an empty hand takes a diamond pickaxe with it. */
    private static void silkTouch(Body b) {
        ItemStack tool = b.inventory.getItemInMainHand();
        if (Body.empty(tool)) tool = new ItemStack(Material.DIAMOND_PICKAXE);
        if (tool.containsEnchantment(Enchantment.SILK_TOUCH)) return;
        ItemMeta m = tool.getItemMeta();
        m.addEnchant(Enchantment.SILK_TOUCH, 1, true);
        tool.setItemMeta(m);
        b.inventory.setItemInMainHand(tool);
    }

    /** The victim dies by the killer's hand (PlayerDeathEvent); unless the inventory is kept, it empties and the drops fall. */
    private static void killPlayer(StandInServer s, StandInPlayer killer, StandInPlayer victim) {
        victim.body.killer = killer;
        try {
            PlayerDeathEvent e = new PlayerDeathEvent(victim, victim.body.drops(), victim.getName() + " was slain by " + killer.getName());
            Bukkit.getPluginManager().callEvent(e);
            victim.closeInventory(); // after the event, as on Paper
            if (!e.getKeepInventory()) {
                victim.body.inventory.clear();
                for (ItemStack d : e.getDrops()) victim.getWorld().dropItemNaturally(victim.getLocation(), d);
            }
            if (e.getDeathMessage() != null) s.getLogger().info(e.getDeathMessage());
        } finally {
            victim.body.killer = null;
        }
    }

    /** A mob of that type spawns by the killer (CreatureSpawnEvent with the reason), then the killer kills it (EntityDeathEvent). */
    private static void killMob(StandInServer s, StandInPlayer killer, EntityType type, CreatureSpawnEvent.SpawnReason reason) {
        if (!type.isAlive() || type == EntityType.PLAYER) throw new IllegalArgumentException(type + " is no mob");
        StandInEntity.Living mob = new StandInEntity.Living(type, killer.getLocation().add(2, 0, 0));
        if (!((StandInWorld) killer.getWorld()).add(mob, reason)) {
            s.getLogger().info("The " + type + " did not spawn (cancelled)");
            return;
        }
        mob.killer = killer;
        // The drops start empty; a server fills them from the mob's loot table before it fires
        // EntityDeathEvent, so only what listeners add falls here.
        EntityDeathEvent e = new EntityDeathEvent(mob, new ArrayList<>());
        Bukkit.getPluginManager().callEvent(e);
        for (ItemStack d : e.getDrops()) mob.getWorld().dropItemNaturally(mob.getLocation(), d);
        mob.remove();
        s.getLogger().info(killer.getName() + " killed a " + mob.getName());
    }

    private static double distance(StandInEntity e, StandInPlayer p) {
        return e.getLocation().getWorld() == p.getWorld() ? Math.abs(e.getLocation().getX() - p.getLocation().getX())
                + Math.abs(e.getLocation().getY() - p.getLocation().getY()) + Math.abs(e.getLocation().getZ() - p.getLocation().getZ()) : Double.MAX_VALUE;
    }
}
