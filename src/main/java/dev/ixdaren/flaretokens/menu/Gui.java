/*
 * Base class for plugin menus that act as the holder of their own inventory. open creates the
 * inventory, lets the subclass fill it through build and set, and shows it; refresh rebuilds the
 * same inventory in place. set records an optional click action per slot. Every open, refresh and
 * preview clears that map before build runs, so the actions always match the current contents.
 * handleClick cancels every click and runs the clicked slot's action, wrapped in the admin log for
 * admins.
 */
package dev.ixdaren.flaretokens.menu;

import dev.ixdaren.flaretokens.FlareTokens;
import dev.ixdaren.flaretokens.action.Actions;
import dev.ixdaren.flaretokens.config.Lang;
import dev.ixdaren.flaretokens.data.AdminLog;
import dev.ixdaren.flaretokens.feature.Showcase;
import dev.ixdaren.flaretokens.util.Compat;
import dev.ixdaren.flaretokens.util.ItemSpec;
import dev.ixdaren.flaretokens.util.ItemTags;
import dev.ixdaren.flaretokens.util.Placeholders;
import dev.ixdaren.flaretokens.util.Sched;
import dev.ixdaren.flaretokens.util.Text;
import dev.ixdaren.flaretokens.util.TitleColors;
import dev.ixdaren.flaretokens.visual.Tooltips;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Foundation for every plugin-drawn menu. Gives us a held {@link Inventory}
 * and a slot to callback map, plus a bit of player/lang/placeholder
 * convenience so subclasses can focus on layout.
 */
public abstract class Gui implements InventoryHolder {

    protected final FlareTokens plugin;
    protected final Player viewer;
    private Inventory inventory;
    /**
     * Keyed by raw slot of the top inventory; handleClick ignores raw slots at or beyond the
     * inventory size, so clicks in the player's own inventory never match.
     */
    private final Map<Integer, Consumer<InventoryClickEvent>> actions = new HashMap<>();

    protected Gui(FlareTokens plugin, Player viewer) {
        this.plugin = plugin;
        this.viewer = viewer;
    }

    /** Title to show, before placeholders are applied. */
    protected abstract String title();

    /** Number of rows. */
    protected abstract int rows();

    /** Populate the inventory contents; called on open and refresh. */
    protected abstract void build();

    protected Lang lang() {
        return plugin.lang();
    }

    /** Create the inventory and open it for the viewer. */
    public void open() {
        // The showcase may refuse this menu: then nothing is opened.
        if (Showcase.closedMenu(this, viewer)) return;
        // Placeholders are filled for the viewer before the legacy color conversion and
        // Compat.menuTitle.
        String rawTitle = Placeholders.apply(title(), viewer);
        String t = Compat.menuTitle(Text.legacy(rawTitle));
        // Passing this as holder is what lets listeners recognise the menu, as EditorStash does
        // with instanceof Gui.
        inventory = Bukkit.createInventory(this, rows() * 9, t);
        actions.clear();
        // Tooltips built in this menu belong to its viewer; the previous one
        // is put back afterwards.
        Player tipBefore = Tooltips.viewer(viewer);
        try {
            build();
        } finally {
            Tooltips.viewer(tipBefore);
        }
        // Opened only after build, so the inventory is shown with its full contents.
        viewer.openInventory(inventory);
    }

    /** Open on the next tick (safe to call from a click-close chain). */
    public void openLater() {
        Sched.next(viewer, () -> {
            // The viewer is checked again because they may have left before the scheduled tick.
            if (viewer.isOnline()) open();
        });
    }

    /** Rebuild in place (e.g. after meta changes). */
    public void refresh() {
        // Does nothing before the first open or preview, since there is no inventory yet. Size and
        // title stay; only the contents and actions are rebuilt.
        if (inventory != null) {
            inventory.clear();
            actions.clear();
            Player tipBefore = Tooltips.viewer(viewer);
            try {
                build();
            } finally {
                Tooltips.viewer(tipBefore);
            }
        }
    }

    /** Put an item at a slot, optionally with a click action. */
    protected void set(int slot, ItemStack item, Consumer<InventoryClickEvent> action) {
        // Out-of-range slots are silently ignored, so a layout with more slots than rows() allows
        // just loses the extra items.
        if (slot < 0 || slot >= inventory.getSize()) return;
        inventory.setItem(slot, item);
        // A null action removes any earlier one, so overwriting a button with a plain item also
        // clears its click.
        if (action != null) actions.put(slot, action); else actions.remove(slot);
    }

    /** Put an item at a slot with no action. */
    protected void set(int slot, ItemStack item) {
        set(slot, item, null);
    }

    /** Convenience: build a button from lang-style name/lore, with extra placeholders. */
    protected ItemStack button(String material, String path, String... pairs) {
        // Name and lore come raw from the lang file under path.name and path.lore, so item fills
        // their placeholders together with the given pairs.
        ItemStack it = item(material, lang().raw(path + ".name"), lang().lines(path + ".lore"), false, pairs);
        return symbol(it, material, path);
    }

    /** Item tag key under which the colored symbol of a button is stored. */
    public static final String SYMBOL = "symbol";

    /** Mark a finished menu button with its symbol, if its path has one. */
    protected static ItemStack symbol(ItemStack item, String material, String path) {
        String sym = TitleColors.symbol(path);
        ItemMeta meta = item == null ? null : item.getItemMeta();
        if (sym == null || meta == null) return item;
        String colored = Text.item(
            TitleColors.symbolColor(material, path) + sym);
        // The symbol replaces the separator of every lore line that carries
        // one near its start.
        if (meta.hasLore()) {
            List<String> lore = new ArrayList<>(meta.getLore());
            for (int i = 0; i < lore.size(); i++) {
                String line = lore.get(i);
                int at = line.indexOf(" \u25AA ");
                // Only a separator starting before index 20 counts. For example, at 2, the line
                // becomes the first two characters, a space, the colored symbol, a space, and the
                // text after the three-character separator.
                if (at >= 0 && at < 20) {
                    lore.set(i, line.substring(0, at) + " " + colored + " " + line.substring(at + 3));
                }
            }
            meta.setLore(lore);
        }
        // Kept as item data too.
        ItemTags.set(meta, SYMBOL, colored);
        // getItemMeta returns a copy, so the meta must be set back for the lore and tag to take
        // effect.
        item.setItemMeta(meta);
        return item;
    }

    /** Build an item from a name and lore, with placeholder pairs applied to its text. */
    protected ItemStack item(String material, String name, List<String> lore, boolean glow, String... pairs) {
        ItemSpec spec =
            ItemSpec.simple(material, name, lore);
        if (glow) spec.glow(true);
        // Every text of the spec goes through Placeholders.apply with this viewer and the pairs as
        // it is built.
        return spec.build(s -> Placeholders.apply(s, viewer, pairs));
    }

    /** Fill the empty side and bottom edge slots with a neutral pane. */
    protected void fill() {
        ItemStack glass = item("GRAY_STAINED_GLASS_PANE", " ", null, false);
        // For a 3-row menu, slots 18 to 26 form the bottom row, and columns 0 and 8 form the
        // sides; the top row gets panes only in its corners.
        int rows = inventory.getSize() / 9;
        for (int i = 0; i < inventory.getSize(); i++) {
            int row = i / 9, col = i % 9;
            boolean border = row == rows - 1 || col == 0 || col == 8;
            // Only empty slots are filled, so calling fill after placing buttons leaves them in
            // place; each pane is its own clone.
            if (border && inventory.getItem(i) == null) inventory.setItem(i, glass.clone());
        }
    }

    /**
     * The preferred material if this server knows it, otherwise the fallback.
     */
    protected static String mat(String preferred, String fallback) {
        // Material.matchMaterial gives null for a name this server does not know, and then the
        // fallback name is returned unchecked.
        return Material.matchMaterial(preferred) != null ? preferred : fallback;
    }

    /** Render this menu's content into a throwaway inventory, for the builder. */
    protected Inventory preview() {
        // This inventory has no holder, so listeners checking the holder do not treat it as this
        // menu. It also replaces the field, so a later refresh rebuilds it, and no tooltip viewer
        // is set around this build.
        inventory = Bukkit.createInventory(null, rows() * 9, "preview");
        actions.clear();
        build();
        return inventory;
    }

    protected Inventory inventory() {
        return inventory;
    }

    public void handleClick(InventoryClickEvent e) {
        // Cancelled first, so no item moves in either inventory whatever happens below, including
        // clicks outside the menu.
        e.setCancelled(true);
        int raw = e.getRawSlot();
        if (raw < 0 || raw >= inventory.getSize()) return;
        Consumer<InventoryClickEvent> a = actions.get(raw);
        // A null click type is treated as LEFT; click types that MenuSession.isBuyClick rejects
        // run nothing and play no sound.
        if (a == null || !MenuSession.isBuyClick(e.getClick() == null ? "LEFT" : e.getClick().name())) return;
        // Checked per slot, so subclasses can silence single slots by overriding clickSound.
        if (clickSound(raw)) Actions.sound(viewer, "sounds.click");
        // Admin clicks run under the admin log.
        if (viewer != null && (viewer.hasPermission("flaretokens.admin") || viewer.isOp())) {
            // Not inside the showcase.
            if (Showcase.in(viewer)) a.accept(e);
            else AdminLog.as(viewer.getName(), () -> a.accept(e));
        } else {
            a.accept(e);
        }
    }

    /** Whether a click on this slot plays the click sound; subclasses may override. */
    protected boolean clickSound(int slot) {
        return true;
    }

    public void handleDrag(InventoryDragEvent e) {
        // Every drag is cancelled, so no items can be dragged into or across the menu.
        e.setCancelled(true);
    }

    public void handleClose(InventoryCloseEvent e) {
        // Subclasses override when close needs to do something.
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
