// Stand-in of a player's inventory: slots 0-8 the hotbar, 9-35 storage, 36-39 armour, 40 the off hand, and the held slot.
package standin.item;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class StandInPlayerInventory extends StandInInventory implements PlayerInventory {
    int held;

    public StandInPlayerInventory(HumanEntity owner) { super(owner, InventoryType.PLAYER, 41, "Inventory"); }

    @Override
    int storage() { return 36; }

    public ItemStack getItemInMainHand() { return slots[held] == null ? new ItemStack(org.bukkit.Material.AIR) : slots[held]; }
    public void setItemInMainHand(ItemStack item) { setItem(held, item); }
    public int getHeldItemSlot() { return held; }

    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        held = slot;
    }
}
