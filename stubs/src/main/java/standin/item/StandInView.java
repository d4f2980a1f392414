// Stand-in of an open window: the menu on top, the player's inventory below, and its title.
package standin.item;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class StandInView implements InventoryView {
    final Inventory top;
    final Inventory bottom;
    final HumanEntity player;

    public StandInView(Inventory top, Inventory bottom, HumanEntity player) { this.top = top; this.bottom = bottom; this.player = player; }

    public Inventory getTopInventory() { return top; }
    public Inventory getBottomInventory() { return bottom; }
    public HumanEntity getPlayer() { return player; }
    public InventoryType getType() { return top.getType(); }
    public String getTitle() { return top instanceof StandInInventory ? ((StandInInventory) top).title : top.getType().getDefaultTitle(); }

    /**
     * The title is stored on the top inventory itself, so every view of that inventory shows it,
     * whereas Bukkit retitles only this window.
     */
    public void setTitle(String title) {
        if (top instanceof StandInInventory) {
            ((StandInInventory) top).title = title;
            ((StandInInventory) top).changed();
        }
    }
}
