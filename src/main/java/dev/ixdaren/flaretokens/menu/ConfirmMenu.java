/*
 * Shows a three-row yes/no dialog: confirm panes in slots 10–12, cancel panes in 14–16, an
 * optional item in slot 13, and gray glass everywhere else. The title and both buttons read lang
 * keys under titlePath, with pairs filled in as placeholders. The caller's yes and no runnables
 * decide what comes next, usually reopening an earlier menu.
 */
package dev.ixdaren.flaretokens.menu;

import dev.ixdaren.flaretokens.FlareTokens;
import dev.ixdaren.flaretokens.feature.Showcase;
import dev.ixdaren.flaretokens.util.Placeholders;
import dev.ixdaren.flaretokens.util.Sched;


import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** A yes/no question with confirm and cancel buttons. */
final class ConfirmMenu extends Gui {

    private final String titlePath;
    private final ItemStack thing;
    /**
     * Alternating placeholder and value, used by the title and both buttons.
     */
    private final String[] pairs;
    private final Runnable yes;
    /**
     * May be null; cancelling then only closes the inventory.
     */
    private final Runnable no;

    ConfirmMenu(FlareTokens plugin, Player viewer, String titlePath, ItemStack thing, String[] pairs,
                Runnable yes, Runnable no) {
        super(plugin, viewer);
        this.titlePath = titlePath;
        this.thing = thing;
        this.pairs = pairs;
        this.yes = yes;
        this.no = no;
    }

    @Override
    protected String title() {
        return Placeholders.apply(lang().raw(titlePath + ".title"), viewer, pairs);
    }

    @Override
    protected int rows() {
        return 3;
    }

    @Override
    protected void build() {
        ItemStack yesItem = item("LIME_STAINED_GLASS_PANE", lang().raw(titlePath + ".confirm.name"),
                lang().lines(titlePath + ".confirm.lore"), false, pairs);
        ItemStack noItem = item("RED_STAINED_GLASS_PANE", lang().raw(titlePath + ".cancel.name"),
                lang().lines(titlePath + ".cancel.lore"), false, pairs);
        for (int s : new int[]{10, 11, 12}) set(s, yesItem.clone(), e -> {
            // Confirm always schedules a close for the next tick before running an answer.
            Sched.next(viewer, viewer::closeInventory);
            // a denied viewer gets the cancel answer instead
            if (Showcase.deny(viewer)) {
                if (no != null) no.run();
                return;
            }
            // Called without a null check, so yes must not be null.
            yes.run();
        });
        for (int s : new int[]{14, 15, 16}) set(s, noItem.clone(), e -> {
            if (no != null) no.run(); else Sched.next(viewer, viewer::closeInventory);
        });
        if (thing != null) set(13, thing);
        ItemStack glass = item("GRAY_STAINED_GLASS_PANE", " ", null, false);
        // Only empty slots get glass, so this must run after the buttons and the centre item are
        // set.
        for (int s = 0; s < 27; s++) if (inventory().getItem(s) == null) set(s, glass.clone());
    }
}
