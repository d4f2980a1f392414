/*
 * Handles each anvil prepare event whose first viewer has an anvil-mode menu session open on that
 * inventory. It stores the typed text on the session and replaces the anvil's result with the
 * session's own result item, running at highest priority so other handlers have already run.
 */
package dev.ixdaren.flaretokens.menu;

import dev.ixdaren.flaretokens.util.Compat;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.inventory.ItemStack;

/** Feeds anvil prepare events into the anvil-mode session of the viewer. */
public final class AnvilListener implements Listener {

  private final MenuListener menus;

  public AnvilListener(MenuListener menus) {
    this.menus = menus;
  }

  @EventHandler(priority = EventPriority.HIGHEST)
  public void onAnvil(PrepareAnvilEvent e) {
    MenuSession s = e.getViewers().isEmpty() ? null
        : menus.anvilOf(e.getViewers().get(0), e.getInventory());
    if (s == null) {
      return;
    }
    s.typed = Compat.anvilText(e);
    Compat.anvilFree(e);
    ItemStack r = s.anvilResult();
    // A copy goes into the anvil, so the inventory never holds the session's own stack.
    e.setResult(r == null ? null : r.clone());
  }
}
