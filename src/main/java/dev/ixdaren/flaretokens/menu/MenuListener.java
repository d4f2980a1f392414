/*
 * Routes inventory events for the plugin's own screens. An anvil menu is found through the
 * player's current session rather than through the inventory holder, so that check runs first.
 * Otherwise the holder's type decides: EditorSession and Gui get the event forwarded, and
 * MenuSession clicks are cancelled and passed to MenuSession.click with the click-type name.
 * Closing a menu or quitting tells plugin.menus() that the session closed, and menu closes also
 * notify editorStash().
 */
package dev.ixdaren.flaretokens.menu;

import dev.ixdaren.flaretokens.FlareTokens;
import dev.ixdaren.flaretokens.feature.Showcase;

import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;

/** Clicks, drags, closes and quits for top inventories we own. Menu clicks
 * are cancelled and passed to the session; in anvil menus only slots 0–2
 * are handled, and the anvil is cleared when it closes. */
public final class MenuListener implements Listener {

    private final FlareTokens plugin;

    public MenuListener(FlareTokens plugin) {
        this.plugin = plugin;
    }

    /**
     * HIGHEST runs after lower-priority listeners. ignoreCancelled is not set, so this handler
     * also sees clicks that other listeners already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onClick(InventoryClickEvent e) {
        org.bukkit.entity.HumanEntity who = e.getWhoClicked();
        // Players in a showcase get the click handled through Showcase.as.
        if (who instanceof Player && Showcase.in((Player) who))
            Showcase.as(((Player) who), () -> click(e));
        else click(e);
    }

    private void click(InventoryClickEvent e) {
        Inventory top = e.getInventory();
        org.bukkit.inventory.InventoryHolder h = top.getHolder();
        MenuSession anvil = anvilOf(e.getWhoClicked(), top);
        if (anvil != null) {
            e.setCancelled(true);
            // Raw slots 0 to 2 are the anvil's two inputs and its result. Clicks outside the
            // window (raw slot -999) or in the player's inventory are cancelled but otherwise
            // ignored.
            if (e.getRawSlot() < 0 || e.getRawSlot() >= 3) return;
            try {
                // The result slot runs the menu's input actions when it defines any. Otherwise it
                // is handled like any other slot.
                if (e.getRawSlot() == 2 && !anvil.def().inputActions.isEmpty())
                    anvil.runInput();
                else
                    anvil.click(e.getRawSlot(), e.getClick() == null
                            ? "LEFT" : e.getClick().name());
            } catch (Throwable ex) {
                // Any Throwable from the session is logged with the menu id and slot instead of
                // reaching Bukkit's event dispatch.
                plugin.getLogger().warning("Error in menu " + anvil.def().id()
                        + " (slot " + e.getRawSlot() + "): " + ex);
            }
        } else if (h instanceof EditorSession) {
            ((EditorSession) h).handleClick(e);
        } else if (h instanceof Gui) {
            ((Gui) h).handleClick(e);
        } else if (h instanceof MenuSession) {
            // The event is cancelled before the checks below, so even a click that is not
            // dispatched moves no items.
            e.setCancelled(true);
            if (!(e.getWhoClicked() instanceof Player)) return;
            MenuSession s = (MenuSession) h;
            Inventory clicked = e.getClickedInventory();
            // Only clicks inside the menu's own top inventory reach the session. For example, a
            // shift-click from the player's inventory is cancelled but not dispatched.
            if (clicked == null || clicked.getHolder() != s
                    || e.getRawSlot() < 0 || e.getRawSlot() >= top.getSize()) return;
            // A missing click type counts as "LEFT". The names, such as SHIFT_RIGHT, are the ones
            // MenuItem stores click actions under.
            String click = e.getClick() == null ? "LEFT" : e.getClick().name();
            try {
                s.click(e.getRawSlot(), click);
            } catch (Throwable ex) {
                plugin.getLogger().warning("Error in menu " + s.def().id()
                        + " (slot " + e.getRawSlot() + "): " + ex);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDrag(InventoryDragEvent e) {
        if (anvilOf(e.getWhoClicked(), e.getInventory()) != null) {
            e.setCancelled(true); // no dragging in anvil menus
            return;
        }
        org.bukkit.inventory.InventoryHolder h = e.getInventory().getHolder();
        // Drags in a plain menu are always cancelled, while editor and Gui screens decide for
        // themselves.
        if (h instanceof EditorSession) ((EditorSession) h).handleDrag(e);
        else if (h instanceof Gui) ((Gui) h).handleDrag(e);
        else if (h instanceof MenuSession) e.setCancelled(true);
    }

    @EventHandler
    public void onClose(InventoryCloseEvent e) {
        MenuSession anvil = anvilOf(e.getPlayer(), e.getInventory());
        if (anvil != null) {
            // Clear the anvil so no items are left in it.
            e.getInventory().clear();
            // Only a Player has a menu session to report, so other entities just get the anvil
            // cleared.
            if (e.getPlayer() instanceof Player) {
                plugin.menus().closed((Player) e.getPlayer(), anvil);
                plugin.editorStash().menuClosed((Player) e.getPlayer());
            }
            return;
        }
        org.bukkit.inventory.InventoryHolder h = e.getInventory().getHolder();
        if (h instanceof EditorSession) ((EditorSession) h).handleClose(e);
        else if (h instanceof Gui) ((Gui) h).handleClose(e);
        else if (h instanceof MenuSession && e.getPlayer() instanceof Player) {
            plugin.menus().closed((Player) e.getPlayer(), (MenuSession) h);
            plugin.editorStash().menuClosed((Player) e.getPlayer());
        }
    }

    /** The anvil session owning this anvil top inventory, or null. */
    MenuSession anvilOf(HumanEntity who, Inventory top) {
        // This matches only when the player's current session is flagged as an anvil and its top
        // inventory is this one, compared by identity first and then by equals.
        if (!(who instanceof Player) || top == null) return null;
        MenuSession s = plugin.menus().session((Player) who);
        return s != null && s.anvil && s.top() != null
                && (s.top() == top || s.top().equals(top)) ? s : null;
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        MenuSession s = plugin.menus().session(e.getPlayer());
        // Quitting with a menu open reports the session as closed, in the same way a close event
        // does.
        if (s != null) plugin.menus().closed(e.getPlayer(), s);
    }
}
