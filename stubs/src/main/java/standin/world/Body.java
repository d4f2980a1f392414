// Stands in for what a Paper server keeps of an online player in the world (those parts of CraftPlayer): the inventory and held slot, the cursor, the open window, the game mode, the place, the killer, the shown dialog and the persistent data.
package standin.world;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import standin.StandInServer;
import standin.item.Container;
import standin.item.StandInInventory;
import standin.item.StandInPlayerInventory;
import standin.item.StandInView;
import standin.screen.StandInDialog;

public class Body {
    private final Player player;
    public final StandInPlayerInventory inventory;
    /** The player's own window: the 2x2 crafting grid over the inventory, open when no other is. */
    private final StandInView own;
    private InventoryView view;
    private ItemStack cursor;
    private Location location;
    public GameMode gameMode = GameMode.SURVIVAL;
    /** Whether the player holds the sneak key. */
    public boolean sneaking;
    /** Who killed the player, while the death is being handled. */
    public Player killer;
    /** The dialog on the player's screen, or null. */
    public StandInDialog dialog;
    public final Container data = new Container();

    public Body(Player player) {
        this.player = player;
        inventory = new StandInPlayerInventory(player);
        own = new StandInView(new StandInInventory(player, InventoryType.CRAFTING, 5, "Crafting"), inventory, player);
        view = own;
    }

    /** Prints what a player is shown, under the player's name. */
    public static void show(Player p, String kind, String text) { ((StandInServer) Bukkit.getServer()).shown(p, kind, text); }

    static boolean empty(ItemStack i) { return i == null || i.getType().isAir() || i.getAmount() <= 0; }

    // ---- place ----

    /** Where the player stands: the world's spawn until teleported. */
    public Location location() {
        if (location == null) location = ((StandInWorld) Bukkit.getWorlds().get(0)).spawn();
        return location.clone();
    }

    /** Moves the player; the chunks around the new place load. */
    public void teleport(Location to) {
        location = to.clone();
        ((StandInWorld) to.getWorld()).loadAround(to);
    }

    public void rotate(float yaw, float pitch) {
        Location l = location();
        l.setYaw(yaw);
        l.setPitch(pitch);
        location = l;
    }

    // ---- items ----

    /** The item on the cursor: air when there is none, as on a server. */
    public ItemStack cursor() { return cursor == null ? new ItemStack(Material.AIR) : cursor; }

    public void cursor(ItemStack item) { cursor = empty(item) ? null : item; }

    /** Puts items into the inventory; what does not fit falls at the player's feet. */
    public void give(ItemStack item) {
        for (ItemStack left : inventory.addItem(item).values()) location().getWorld().dropItemNaturally(location(), left);
    }

    /** Throws an item out (PlayerDropItemEvent); cancelled, it comes back into the inventory. */
    public void drop(ItemStack item) {
        Item thrown = location().getWorld().dropItemNaturally(location(), item);
        PlayerDropItemEvent e = new PlayerDropItemEvent(player, thrown);
        Bukkit.getPluginManager().callEvent(e);
        if (e.isCancelled()) {
            thrown.remove();
            give(item);
        }
    }

    // ---- windows ----

    public InventoryView view() { return view; }

    /**
     * Opens a window on the inventory: the one open closes first (InventoryCloseEvent), then
     * InventoryOpenEvent; cancelled, nothing opens and null comes back. Its title and filled slots
     * print at the end of the tick, and again whenever its contents change.
     */
    public InventoryView open(Inventory top) {
        if (view != own) close();
        StandInView next = new StandInView(top, inventory, player);
        InventoryOpenEvent e = new InventoryOpenEvent(next);
        Bukkit.getPluginManager().callEvent(e);
        if (e.isCancelled()) return null;
        view = next;
        top.getViewers().add(player);
        if (top instanceof StandInInventory) ((StandInInventory) top).changed();
        return next;
    }

    /** Closes the open window (InventoryCloseEvent); the cursor's item goes back into the inventory. */
    public void close() {
        if (view == own) return;
        InventoryView was = view;
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(was));
        was.getTopInventory().getViewers().remove(player);
        if (view == was) view = own;
        show(player, null, "menu \"" + org.bukkit.ChatColor.stripColor(was.getTitle()) + "\" closed");
        if (cursor != null) {
            ItemStack back = cursor;
            cursor = null;
            give(back);
        }
    }

    /** The player's items that fall when the player dies. */
    public List<ItemStack> drops() {
        List<ItemStack> out = new ArrayList<>();
        for (ItemStack i : inventory.getContents()) if (!empty(i)) out.add(i.clone());
        return out;
    }

    @Override
    public String toString() { return "Body{" + player.getName() + "}"; }
}
