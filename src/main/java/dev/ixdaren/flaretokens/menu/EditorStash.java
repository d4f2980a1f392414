/*
 * Moves a player's non-tool items out of the 36 main slots and the cursor into a per-player YAML
 * file, empties those slots, and later puts the items back. stash writes a temporary file, moves
 * it into place and reads it back, checking the item count, before it adds the in-memory copy to
 * held and clears the inventory. restore uses the in-memory copy first and falls back to the file.
 * recover returns a leftover file's items or deletes the file, depending on whether tool items are
 * still present. Event handlers and start/shutdown call these, and the previewing map lets a
 * closed preview reopen its editor.
 */
package dev.ixdaren.flaretokens.menu;

import dev.ixdaren.flaretokens.FlareTokens;
import dev.ixdaren.flaretokens.util.Compat;
import dev.ixdaren.flaretokens.util.Sched;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Keeps a player's inventory for as long as they sit inside the menu editor
 * and gives it back afterwards.
 *
 * <p>While a player edits menus they hold the editor's tool items
 * ({@link EditorSession}). This class writes the player's own items to a
 * small file inside the plugin folder the moment the session opens, keeps
 * the copy in memory as well, and returns everything on the way out &ndash;
 * on quit, on death and, should that not have worked, again at the next
 * start-up and join.</p>
 *
 * <p>The file is removed only once the items actually are back.</p>
 */
public final class EditorStash implements Listener {

    /**
     * The slot the cursor gets in the file: right after the 36 inventory slots.
     */
    static final int CURSOR = 36;

    private final FlareTokens plugin;
    private final File dir;
    /**
     * Per player UUID, the 37-entry array taken by stash, where indexes 0 to 35 mirror the
     * inventory slots and CURSOR holds the cursor item. A key being present is what marks a player
     * as currently kept. Being a ConcurrentHashMap, its key iterator in shutdown does not throw if
     * entries change meanwhile.
     */
    private final Map<UUID, ItemStack[]> held = new ConcurrentHashMap<>();
    /**
     * Editors we temporarily left for the sake of a preview.
     */
    private final Map<UUID, EditorSession> previewing = new ConcurrentHashMap<>();

    public EditorStash(FlareTokens plugin) {
        this.plugin = plugin;
        // One file per player, named by UUID, all in this folder; the folder is created only when
        // stash first writes.
        this.dir = new File(plugin.getDataFolder(), "editor-inventories");
    }

    /**
     * Whether the editor takes the tool hotbar at all.
     */
    public boolean enabled() {
        // Defaults to true when the config has no editor.toolbar key.
        return plugin.getConfig().getBoolean("editor.toolbar", true);
    }

    // --- the file ---

    private File file(UUID id) {
        // The final name; stash first writes a sibling .tmp file and moves it here.
        return new File(dir, id + ".yml");
    }

    // --- stashing and returning ---

    /**
     * The items kept for {@code p} while they build, or null when nothing is kept.
     */
    ItemStack[] stashed(Player p) {
        return held.get(p.getUniqueId());
    }

    /**
     * Whether {@code p} is currently building and is kept.
     */
    boolean holds(Player p) {
        return held.containsKey(p.getUniqueId());
    }

    /**
     * Take the inventory of {@code p} into a file and empty it.
     *
     * @return {@code true} once the items are safely kept, or when they
     * already were; {@code false} while they are not. On false the
     * inventory is not emptied.
     */
    boolean stash(Player p) {
        UUID id = p.getUniqueId();
        // Returning here keeps the first copy; a second stash would otherwise overwrite it with an
        // inventory that was already emptied.
        if (held.containsKey(id)) return true;   // nested, already kept
        // Before the first edit session there can be a file of a session that
        // ended abnormally and whose items were never given back.
        if (file(id).exists()) {
            // recover either hands the items back, which deletes the file, or deletes the file as
            // stale; stash refuses only when neither happened.
            recover(p);
            if (file(id).exists()) return false; // could not be recovered, leave the file alone
        }
        PlayerInventory inv = p.getInventory();
        // Tool items and empty stacks stay null, so a player holding only tools gives count 0 and
        // a file with no slots.
        ItemStack[] items = new ItemStack[37];
        int count = 0;
        for (int i = 0; i < 36; i++) {
            ItemStack it = inv.getItem(i);
            if (empty(it) || isTool(it)) continue;
            items[i] = it.clone();
            count++;
        }
        ItemStack cursor = p.getItemOnCursor();
        if (!empty(cursor) && !isTool(cursor)) {
            items[CURSOR] = cursor.clone();
            count++;
        }
        // Write the file first: the inventory is only emptied once it is kept.
        File f = file(id);
        File tmp = new File(dir, id + ".tmp");
        try {
            // Every failure in this block, this one included, ends in the catch below, which
            // leaves the inventory untouched.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IllegalStateException("cannot create " + dir);
            }
            YamlConfiguration y = new YamlConfiguration();
            y.set("player", p.getName());
            y.set("time", System.currentTimeMillis());
            // Kept on its own so a file whose items were lost along the way
            // (truncated, half written) does not pass as the real inventory.
            y.set("count", count);
            // Only filled slots are written, as slots.0 to slots.36; read treats a missing key as
            // an empty slot.
            for (int i = 0; i <= CURSOR; i++) if (items[i] != null) {
                y.set("slots." + i, items[i]);
            }
            y.save(tmp);
            try {
                // ATOMIC_MOVE replaces the file in one step; where the file system rejects it, a
                // plain replacing move is used instead.
                Files.move(tmp.toPath(), f.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
            } catch (Exception ex) {
                Files.move(tmp.toPath(), f.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            }
            // Reading back through the same read used at recovery shows the file can restore the
            // items. For example, with 5 items kept, count is 5 and read must return exactly 5
            // non-null slots, or the stash is abandoned.
            ItemStack[] back = read(f);
            if (back == null || countOf(back) != count) {
                throw new IllegalStateException("the file does not read back the same");
            }
        } catch (Throwable failure) {
            // Nothing is lost as long as the inventory is still in the player.
            tmp.delete();
            // The final file is removed too, so recover never later picks up a copy that failed
            // the check.
            f.delete();
            plugin.getLogger().warning("Menu editor: could not keep the inventory of "
                + p.getName() + " (" + failure.getMessage()
                + "), the editor opens without tools.");
            return false;
        }
        // The player counts as kept only from here on. Only the 36 main slots and the cursor are
        // cleared, matching what was copied.
        held.put(id, items);
        for (int i = 0; i < 36; i++) inv.setItem(i, null);
        p.setItemOnCursor(null);
        return true;
    }

    /**
     * Give the kept items back to {@code p} and remove the tool items from
     * the inventory.
     *
     * <p>Only after the items are back is the file deleted: a file that
     * cannot be read is kept, so an operator can still get the items out.</p>
     */
    void restore(Player p) {
        UUID id = p.getUniqueId();
        File f = file(id);
        // Removing from held first means the player is no longer kept, even if something below
        // fails. The file is read only when memory has nothing, for example after a restart.
        ItemStack[] items = held.remove(id);
        if (items == null && f.exists()) {
            items = read(f);
            // A file we cannot read keeps its items: someone has to look at it.
            // The tool items still leave, though.
            if (items == null) {
                plugin.getLogger().severe("Menu editor: " + f.getPath()
                    + " cannot be read; it is kept, nothing is lost."
                    + " Give the items back by hand.");
                // The tools are swept, but the early return skips the delete at the end, so the
                // unreadable file stays in place.
                sweep(p);
                return;
            }
        }
        // Tools are swept before the items go back, which frees the slots they were occupying.
        sweep(p);
        if (items != null) {
            PlayerInventory inv = p.getInventory();
            // Items go back to their own slot when it is free; the rest and
            // the cursor item are added anywhere, and whatever does not fit
            // is dropped at the player.
            List<ItemStack> extra = new ArrayList<>();
            for (int i = 0; i < 36; i++) if (items[i] != null) {
                // If slot 3 now holds something picked up while editing, the kept slot-3 stack
                // goes to extra, and addItem places it wherever it fits.
                if (empty(inv.getItem(i))) inv.setItem(i, items[i]);
                else extra.add(items[i]);
            }
            if (items[CURSOR] != null) extra.add(items[CURSOR]);
            // addItem returns whatever it could not place; each leftover is dropped at the
            // player's location.
            for (ItemStack it : extra) for (java.util.Map.Entry<Integer, ItemStack> left
                : inv.addItem(it).entrySet()) {
                p.getWorld().dropItemNaturally(p.getLocation(), left.getValue());
            }
            try {
                p.updateInventory();
            } catch (Throwable ignored) {
                // A failed client refresh is not cause to keep the file.
            }
        }
        if (items != null) {
            // Saving straight away puts the returned items in the player data before the file is
            // deleted below.
            saveData(p);
        }
        // Also reached when there was nothing in memory and no file; f then does not exist and
        // nothing happens.
        if (f.exists() && !f.delete()) plugin.getLogger().warning("Menu editor: could not "
            + "delete " + f.getPath() + " (the items are already back: delete it by hand).");
    }

    /**
     * Save the player data right away, so the restored inventory is on disk.
     * Failures are ignored.
     */
    static void saveData(Player p) {
        try {
            p.saveData();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Bring a leftover file back &ndash; only if it really still belongs to
     * this player (carries tool items), otherwise it is dead weight and goes.
     */
    private void recover(Player p) {
        File f = file(p.getUniqueId());
        if (!f.exists()) {
            // No file: whatever tool items linger belong to an editor that is gone.
            sweep(p);
            return;
        }
        if (hasTools(p)) {
            // restore deletes the file on success, so the existence check in stash then finds it
            // gone.
            boolean readable = read(f) != null;
            restore(p);
            if (readable) plugin.lang().send(p, "editor.inventory-back");
        } else {
            sweep(p);
            // A file that cannot be read is kept, as restore keeps it.
            if (read(f) == null) return;
            if (!f.delete()) plugin.getLogger().warning("Menu editor: could not delete "
                + f.getPath());
        }
    }

    static boolean hasTools(Player p) {
        PlayerInventory inv = p.getInventory();
        // Checks every inventory slot, armour and offhand included, plus the cursor; this is wider
        // than the 36 slots stash empties.
        for (int i = 0; i < inv.getSize(); i++) if (isTool(inv.getItem(i))) return true;
        return isTool(p.getItemOnCursor());
    }

    static void sweep(Player p) {
        PlayerInventory inv = p.getInventory();
        // Stashed items are never tools, because stash skips them, so sweeping cannot remove
        // anything that will be restored.
        for (int i = 0; i < inv.getSize(); i++) if (isTool(inv.getItem(i))) inv.setItem(i, null);
        if (isTool(p.getItemOnCursor())) p.setItemOnCursor(null);
    }

    /**
     * Tool items are whatever {@link EditorSession} recognises as one of its tools.
     */
    static boolean isTool(ItemStack it) {
        return EditorSession.toolOf(it) != null;
    }

    private static boolean empty(ItemStack it) {
        // Any material whose name ends in AIR counts as empty, as does a stack with an amount of
        // zero or less.
        return it == null || it.getType().name().endsWith("AIR") || it.getAmount() <= 0;
    }

    private static int countOf(ItemStack[] items) {
        int n = 0;
        for (ItemStack it : items) if (it != null) n++;
        return n;
    }

    /**
     * Returns null rather than throwing when loading fails, when a slot holds something that is
     * not an ItemStack, or when the stored count disagrees with the slots found. A file without a
     * count is accepted as it stands.
     */
    private static ItemStack[] read(File f) {
        try {
            YamlConfiguration y = new YamlConfiguration();
            y.load(f);
            ItemStack[] items = new ItemStack[37];
            for (int i = 0; i <= CURSOR; i++) {
                Object o = y.get("slots." + i);
                if (o instanceof ItemStack it) items[i] = it;
                else if (o != null) return null; // the type was lost: do not pass as proof
            }
            if (y.isSet("count") && countOf(items) != y.getInt("count")) return null;
            return items;
        } catch (Throwable ex) {
            return null;
        }
    }

    // --- previews ---

    /**
     * Remember editor {@code s} of {@code p} for the time of a preview.
     */
    void preview(Player p, EditorSession s) {
        // Only one editor per player is remembered; a later preview replaces the earlier one.
        previewing.put(p.getUniqueId(), s);
    }

    void stopPreview(Player p) {
        previewing.remove(p.getUniqueId());
    }

    /**
     * The player closed a menu: if that menu was a preview of an editor of
     * theirs, open the editor again.
     */
    void menuClosed(Player p) {
        if (!previewing.containsKey(p.getUniqueId())) return;
        // Wait two ticks before looking at what is open now.
        Sched.later(p, 2L, () -> {
            if (!p.isOnline()) return;
            InventoryHolder h = Compat.topHolder(p);
            // If something else is already open in the meantime, that wins.
            if (h instanceof MenuSession || h instanceof Gui
                || h instanceof EditorSession) return;
            // Removing before reopening means each remembered editor opens at most once, even if
            // several closes schedule this task.
            EditorSession s = previewing.remove(p.getUniqueId());
            if (s != null) s.openLater();
        });
    }

    // --- start-up, shutdown, player events ---

    public void start() {
        // Recover leftover files of online players on their next tick.
        for (Player p : Bukkit.getOnlinePlayers()) {
            // Only players with a leftover file get a task; the held check inside skips anyone who
            // started editing before the task ran.
            if (file(p.getUniqueId()).exists()) {
                Sched.next(p, () -> {
                    if (p.isOnline() && !held.containsKey(p.getUniqueId())) recover(p);
                });
            }
        }
    }

    public void shutdown() {
        // Give back what can be given back now; whatever fails keeps its file for next time.
        for (Iterator<UUID> it = held.keySet().iterator(); it.hasNext(); ) {
            UUID id = it.next();
            Player p = Bukkit.getPlayer(id);
            // Players for whom Sched.owns is false under Sched.FOLIA are skipped here; their file
            // stays, and start or onJoin recovers it later.
            if (p != null && p.isOnline() && (!Sched.FOLIA || Sched.owns(p))) {
                try {
                    restore(p);
                } catch (Throwable failure) {
                    plugin.getLogger().warning("Menu editor: items of " + p.getName()
                        + " stay in " + file(id).getPath()
                        + " (" + failure + ")");
                }
            }
        }
        // Cleared after the loop, so skipped players remain only as files, which recover handles
        // later.
        held.clear();
        previewing.clear();
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        // Recover a second after the join.
        Sched.later(p, 20L, () -> {
            // Skipped while the player is kept or has an editor open, so the file of a session
            // that just started is not taken for a leftover.
            if (p.isOnline() && !held.containsKey(p.getUniqueId())
                && !(Compat.topHolder(p) instanceof EditorSession)) recover(p);
        });
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onQuit(PlayerQuitEvent e) {
        // LOWEST runs before other quit listeners at higher priorities, so the items are back
        // before those listeners see the inventory.
        previewing.remove(e.getPlayer().getUniqueId());
        if (held.containsKey(e.getPlayer().getUniqueId())) restore(e.getPlayer());
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDeath(PlayerDeathEvent e) {
        Player p = e.getEntity();
        // Tool items never drop, not even when dying.
        e.getDrops().removeIf(EditorStash::isTool);
        ItemStack[] items = held.get(p.getUniqueId());
        if (items == null) return;
        if (keepsInventory(e)) {
            // The inventory is kept: give the items back on the next tick.
            Sched.next(p, () -> restore(p));
        } else {
            // The kept items drop with the rest instead of being handed back.
            for (ItemStack it : items) if (it != null) e.getDrops().add(it);
            // The items now leave as drops, so the memory copy and the file are discarded;
            // otherwise a later restore would hand them back a second time.
            held.remove(p.getUniqueId());
            File f = file(p.getUniqueId());
            if (f.exists()) f.delete();
        }
    }

    private static boolean keepsInventory(PlayerDeathEvent e) {
        try {
            // Any failure of the call counts as the inventory not being kept, so the kept items
            // drop instead.
            return e.getKeepInventory();
        } catch (Throwable ex) {
            return false;
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onDrop(PlayerDropItemEvent e) {
        // The dropped entity is removed, so a thrown-out tool disappears instead of lying in the
        // world.
        if (isTool(e.getItemDrop().getItemStack())) e.getItemDrop().remove();
    }
}
