// Stands in for the server's handling of clicks and drags in a player's open window (its container menus): InventoryClickEvent / InventoryDragEvent with the action the click makes, then, unless cancelled, the items move.
package standin.world;

import static org.bukkit.event.inventory.InventoryAction.*;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * Turns a click or drag on a raw slot of the player's open window into an InventoryAction or a map
 * of new slot contents, then fires InventoryClickEvent or InventoryDragEvent through the plugin
 * manager. Items move through Body and the inventories only when the event is not cancelled and
 * the same window is still open afterwards.
 */
final class Clicks {
    /** The raw slot of a click outside the window. */
    static final int OUTSIDE = -999;

    private Clicks() { }

    /** How many raw slots the window has: the top inventory's, then the player's. */
    private static int size(InventoryView v) {
        return v.getTopInventory().getSize() + (own(v) ? 41 : 36);
    }

    private static boolean own(InventoryView v) { return v.getTopInventory().getType() == InventoryType.CRAFTING; }

    private static void check(InventoryView v, int raw) {
        if (raw != OUTSIDE && (raw < 0 || raw >= size(v))) {
            throw new IllegalArgumentException("No raw slot " + raw + " in this window (0-" + (size(v) - 1) + ", or -999 outside)");
        }
    }

    /** The inventory a raw slot is in; null outside the window. */
    private static Inventory inventoryAt(InventoryView v, int raw) {
        if (raw < 0) return null;
        return raw < v.getTopInventory().getSize() ? v.getTopInventory() : v.getBottomInventory();
    }

    /**
     * The slot a raw slot is in its inventory: below a window come the player's storage rows
     * (slots 9-35), then the hotbar (0-8); the player's own window has the armour at 5-8, the
     * storage at 9-35, the hotbar at 36-44 and the off hand at 45.
     */
    private static int slotAt(InventoryView v, int raw) {
        int top = v.getTopInventory().getSize();
        if (raw < top) return raw;
        if (own(v)) {
            if (raw <= 8) return 44 - raw;
            if (raw <= 35) return raw;
            return raw <= 44 ? raw - 36 : 40;
        }
        int i = raw - top;
        return i < 27 ? i + 9 : i - 27;
    }

    /** A copy with that amount; null for none. */
    private static ItemStack amount(ItemStack item, int n) {
        if (n <= 0) return null;
        ItemStack c = item.clone();
        c.setAmount(n);
        return c;
    }

    /** A click on a raw slot; key is the hotbar slot (0-8) of a NUMBER_KEY click. */
    static void click(Body b, int raw, ClickType click, int key) {
        InventoryView v = b.view();
        check(v, raw);
        Inventory inv = inventoryAt(v, raw);
        int slot = inv == null ? -1 : slotAt(v, raw);
        ItemStack cur = inv == null ? null : inv.getItem(slot);
        InventoryAction action = action(b, click, inv, cur, b.cursor(), key);
        InventoryClickEvent e = new InventoryClickEvent(v, raw, inv, Body.empty(cur) ? null : cur, click, action);
        Bukkit.getPluginManager().callEvent(e);
        if (!e.isCancelled() && b.view() == v) move(b, v, inv, slot, action, key);
    }

    /** What a click does, from the slot, the cursor and the kind of click. */
    private static InventoryAction action(Body b, ClickType click, Inventory inv, ItemStack cur, ItemStack cursor, int key) {
        boolean has = !Body.empty(cur), holding = !Body.empty(cursor);
        if (inv == null) return !holding ? NOTHING : click == ClickType.LEFT ? DROP_ALL_CURSOR : click == ClickType.RIGHT ? DROP_ONE_CURSOR : NOTHING;
        switch (click) {
            case LEFT:
                if (!holding) return has ? PICKUP_ALL : NOTHING;
                if (!has) return PLACE_ALL;
                if (!cur.isSimilar(cursor)) return SWAP_WITH_CURSOR;
                int room = cur.getMaxStackSize() - cur.getAmount();
                return room <= 0 ? NOTHING : room >= cursor.getAmount() ? PLACE_ALL : PLACE_SOME;
            case RIGHT:
                if (!holding) return has ? PICKUP_HALF : NOTHING;
                if (!has) return PLACE_ONE;
                if (!cur.isSimilar(cursor)) return SWAP_WITH_CURSOR;
                return cur.getAmount() < cur.getMaxStackSize() ? PLACE_ONE : NOTHING;
            case SHIFT_LEFT:
            case SHIFT_RIGHT:
                return has ? MOVE_TO_OTHER_INVENTORY : NOTHING;
            case NUMBER_KEY:
                return has || !Body.empty(b.inventory.getItem(key)) ? HOTBAR_SWAP : NOTHING;
            case MIDDLE:
                return has && !holding && b.gameMode == GameMode.CREATIVE ? CLONE_STACK : NOTHING;
            case DROP:
                return has && !holding ? DROP_ONE_SLOT : NOTHING;
            case CONTROL_DROP:
                return has && !holding ? DROP_ALL_SLOT : NOTHING;
            case DOUBLE_CLICK:
                return holding ? COLLECT_TO_CURSOR : NOTHING;
            default:
                return UNKNOWN;
        }
    }

    /** Moves the items as the action says. */
    private static void move(Body b, InventoryView v, Inventory inv, int slot, InventoryAction action, int key) {
        ItemStack cur = inv == null ? null : inv.getItem(slot);
        ItemStack cursor = b.cursor();
        switch (action) {
            case PICKUP_ALL -> {
                b.cursor(cur.clone());
                inv.setItem(slot, null);
            }
            case PICKUP_HALF -> {
                int n = (cur.getAmount() + 1) / 2;
                b.cursor(amount(cur, n));
                inv.setItem(slot, amount(cur, cur.getAmount() - n));
            }
            case PLACE_ALL -> {
                inv.setItem(slot, amount(cursor, cursor.getAmount() + (Body.empty(cur) ? 0 : cur.getAmount())));
                b.cursor(null);
            }
            case PLACE_SOME -> {
                int room = cur.getMaxStackSize() - cur.getAmount();
                inv.setItem(slot, amount(cur, cur.getMaxStackSize()));
                b.cursor(amount(cursor, cursor.getAmount() - room));
            }
            case PLACE_ONE -> {
                inv.setItem(slot, amount(cursor, Body.empty(cur) ? 1 : cur.getAmount() + 1));
                b.cursor(amount(cursor, cursor.getAmount() - 1));
            }
            case SWAP_WITH_CURSOR -> {
                inv.setItem(slot, cursor);
                b.cursor(cur.clone());
            }
            case MOVE_TO_OTHER_INVENTORY -> {
                Inventory other = inv == v.getTopInventory() ? v.getBottomInventory() : v.getTopInventory();
                // In this stub a shift-click in the player's own window moves nothing. On a
                // Minecraft server the same click moves the stack between the hotbar and the
                // storage rows, or onto a matching armour slot.
                if (own(v)) return;
                Map<Integer, ItemStack> left = other.addItem(cur.clone());
                inv.setItem(slot, left.isEmpty() ? null : left.get(0));
            }
            case HOTBAR_SWAP -> {
                ItemStack hot = b.inventory.getItem(key);
                inv.setItem(slot, hot);
                b.inventory.setItem(key, cur);
            }
            case DROP_ONE_SLOT -> {
                inv.setItem(slot, amount(cur, cur.getAmount() - 1));
                b.drop(amount(cur, 1));
            }
            case DROP_ALL_SLOT -> {
                inv.setItem(slot, null);
                b.drop(cur.clone());
            }
            case DROP_ALL_CURSOR -> {
                b.cursor(null);
                b.drop(cursor);
            }
            case DROP_ONE_CURSOR -> {
                b.cursor(amount(cursor, cursor.getAmount() - 1));
                b.drop(amount(cursor, 1));
            }
            case CLONE_STACK -> b.cursor(amount(cur, cur.getMaxStackSize()));
            case COLLECT_TO_CURSOR -> {
                int n = cursor.getAmount(), max = cursor.getMaxStackSize();
                for (Inventory i : List.of(v.getTopInventory(), v.getBottomInventory())) {
                    for (int s = 0; s < i.getSize() && n < max; s++) {
                        ItemStack it = i.getItem(s);
                        if (it == null || !it.isSimilar(cursor)) continue;
                        int take = Math.min(it.getAmount(), max - n);
                        n += take;
                        i.setItem(s, amount(it, it.getAmount() - take));
                    }
                }
                b.cursor(amount(cursor, n));
            }
            default -> { }
        }
    }

    /** Spreads the cursor's items over raw slots: evenly, or one each for a right drag. */
    static void drag(Body b, boolean right, List<Integer> raws) {
        InventoryView v = b.view();
        ItemStack cursor = b.cursor();
        if (Body.empty(cursor)) throw new IllegalArgumentException("Nothing is on the cursor");
        int per = right ? 1 : Math.max(1, cursor.getAmount() / raws.size());
        int left = cursor.getAmount();
        Map<Integer, ItemStack> added = new LinkedHashMap<>();
        for (int raw : raws) {
            check(v, raw);
            if (raw < 0 || left <= 0) continue;
            ItemStack cur = inventoryAt(v, raw).getItem(slotAt(v, raw));
            if (!Body.empty(cur) && !cur.isSimilar(cursor)) continue;
            int have = Body.empty(cur) ? 0 : cur.getAmount();
            int put = Math.min(Math.min(per, left), cursor.getMaxStackSize() - have);
            if (put <= 0) continue;
            added.put(raw, amount(cursor, have + put));
            left -= put;
        }
        InventoryDragEvent e = new InventoryDragEvent(v, added);
        Bukkit.getPluginManager().callEvent(e);
        if (e.isCancelled() || b.view() != v) return;
        for (Map.Entry<Integer, ItemStack> a : added.entrySet()) inventoryAt(v, a.getKey()).setItem(slotAt(v, a.getKey()), a.getValue());
        b.cursor(amount(cursor, left));
    }
}
