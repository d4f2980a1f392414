// Stand-in of the server's inventories: slots of items with a holder, a type and a title; what a viewer sees is printed.
package standin.item;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import org.bukkit.ChatColor;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class StandInInventory implements Inventory {
    /** Where what a viewer is shown goes: (viewer, line). The server sets it. */
    public static BiConsumer<HumanEntity, String> printer = (p, line) -> System.out.println("[" + p.getName() + "] " + line);
    private static final Set<StandInInventory> DIRTY = new LinkedHashSet<>();

    final ItemStack[] slots;
    final InventoryType type;
    final InventoryHolder holder;
    public String title;
    final List<HumanEntity> viewers = new ArrayList<>();

    public StandInInventory(InventoryHolder holder, InventoryType type, int size, String title) {
        this.holder = holder; this.type = type; this.slots = new ItemStack[size]; this.title = title;
    }

    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack it = items[i].clone();
            int n = it.getAmount();
            for (int s = 0; s < storage() && n > 0; s++)
                if (slots[s] != null && slots[s].isSimilar(it) && slots[s].getAmount() < it.getMaxStackSize()) {
                    // Stacks are filled only up to the item's own maximum stack size; Bukkit also
                    // caps them at the inventory's maximum stack size (64 by default), which this
                    // stub has no setting for.
                    int add = Math.min(n, it.getMaxStackSize() - slots[s].getAmount());
                    slots[s].setAmount(slots[s].getAmount() + add);
                    n -= add;
                }
            for (int s = 0; s < storage() && n > 0; s++)
                if (empty(slots[s])) {
                    ItemStack put = it.clone();
                    put.setAmount(Math.min(n, it.getMaxStackSize()));
                    slots[s] = put;
                    n -= put.getAmount();
                }
            if (n > 0) { it.setAmount(n); left.put(i, it); }
        }
        changed();
        return left;
    }

    /** Slots that addItem fills. */
    int storage() { return slots.length; }

    static boolean empty(ItemStack i) { return i == null || i.getType().isAir(); }

    public void clear() { Arrays.fill(slots, null); changed(); }

    public int firstEmpty() {
        for (int s = 0; s < storage(); s++) if (empty(slots[s])) return s;
        return -1;
    }

    public ItemStack[] getContents() { return slots.clone(); }

    public void setContents(ItemStack[] items) {
        Arrays.fill(slots, null);
        System.arraycopy(items, 0, slots, 0, Math.min(items.length, slots.length));
        changed();
    }

    public InventoryHolder getHolder() { return holder; }
    public ItemStack getItem(int slot) { return slots[slot]; }
    public int getSize() { return slots.length; }
    public InventoryType getType() { return type; }
    public List<HumanEntity> getViewers() { return viewers; }

    public void remove(ItemStack item) {
        for (int s = 0; s < slots.length; s++) if (slots[s] != null && slots[s].equals(item)) slots[s] = null;
        changed();
    }

    public void setItem(int slot, ItemStack item) { slots[slot] = item == null ? null : item.clone(); changed(); }

    public Iterator<ItemStack> iterator() { return Arrays.asList(slots).iterator(); }

    public void changed() { synchronized (DIRTY) { if (!viewers.isEmpty()) DIRTY.add(this); } }

    /** Prints the title and every filled slot to each viewer. */
    public void show() {
        for (HumanEntity v : viewers) {
            printer.accept(v, "menu \"" + ChatColor.stripColor(title) + "\" (" + slots.length + " slots)");
            for (int s = 0; s < slots.length; s++) if (!empty(slots[s])) printer.accept(v, "  " + describe(s, slots[s]));
        }
    }

    public static String describe(int slot, ItemStack it) {
        StringBuilder b = new StringBuilder("slot " + slot + ": " + it.getType() + " x" + it.getAmount());
        if (it.hasItemMeta()) {
            StandInMeta m = (StandInMeta) it.getItemMeta();
            if (m.name != null) b.append(" \"").append(ChatColor.stripColor(m.name)).append('"');
            if (m.lore != null && !m.lore.isEmpty()) b.append(" | ").append(ChatColor.stripColor(String.join(" / ", m.lore)));
            if (m.getTooltipStyle() != null) b.append(" [tooltip ").append(m.getTooltipStyle()).append(']');
        }
        return b.toString();
    }

    /** Prints the inventories whose contents changed since the last call (the server calls it at the end of each tick). */
    public static void flushAll() {
        List<StandInInventory> list;
        synchronized (DIRTY) { list = new ArrayList<>(DIRTY); DIRTY.clear(); }
        for (StandInInventory i : list) i.show();
    }

    /** An anvil, with the text typed into it and its cost. */
    public static class Anvil extends StandInInventory implements AnvilInventory {
        public String renameText = "";
        public int repairCost;

        public Anvil(InventoryHolder holder, String title) { super(holder, InventoryType.ANVIL, 3, title); }

        public String getRenameText() { return renameText; }
        public void setRepairCost(int cost) { repairCost = cost; }
    }
}
