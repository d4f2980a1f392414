/*
 * Builds a six-row inventory that lists the built-in menus on one line of four slots and the shop
 * menus, 14 per page, in a grid below a glass divider. The `page` field holds the paging state:
 * the arrow buttons change it and call refresh, so build runs again against the new page. Every
 * menu button goes through edit, where a left click opens an EditorSession and a right click
 * previews the menu. The emerald button asks for a name in chat and creates an empty menu from the
 * answer.
 */
package dev.ixdaren.flaretokens.menu;

import dev.ixdaren.flaretokens.FlareTokens;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The menu list: the built-in menus up top, the shop menus below, paged when there are
 * too many. A left click opens a menu in the editor, a right click previews it. New empty
 * menus are created from here.
 */
public final class LayoutListMenu extends Gui {

    /**
     * Zero-based shop page. It starts at 0 and only the arrow buttons change it, each followed by
     * a refresh so build reads the new value.
     */
    private int page;

    public LayoutListMenu(FlareTokens plugin, Player viewer) {
        super(plugin, viewer);
    }

    @Override
    protected String title() { return lang().raw("gui.menus.title"); }

    @Override
    protected int rows() { return 6; }

    @Override
    protected void build() {
        // The built-ins: the menus the plugin itself opens (first line)
        int[] top = new int[] {10, 12, 14, 16};
        // Counts the built-ins already placed. A missing built-in does not use up a slot, and once
        // all four slots are taken the rest are skipped.
        int n = 0;
        for (String id : MenuManager.BUILTIN) {
            MenuDef d = plugin.menus().builtin(id);
            if (d == null || n >= top.length) continue;
            set(top[n], button(ICONS[Math.min(n, ICONS.length - 1)], "gui.menus.builtin"
                    , "{menu}", id, "{title}", d.title
                    , "{description}", lang().raw("gui.menus.descriptions." + id)
                    , "{state}", lang().raw(d.enabled ? "gui.common.on" : "gui.common.off"))
                    , e -> edit(d, e.isRightClick()));
            n++;
        }

        // A divider then the shop menus, in their own slot area below
        ItemStack bar = item("GRAY_STAINED_GLASS_PANE", " ", null, false);
        for (int i = 18; i < 27; i++) set(i, bar.clone());

        List<MenuDef> shops = new ArrayList<>(plugin.menus().shops());
        int[] grid = {28, 29, 30, 31, 32, 33, 34, 37, 38, 39, 40, 41, 42, 43};
        int perPage = grid.length;
        // Index of the first shop on this page; for example, page 1 starts at shop 14 and fills
        // slots 28 to 43 with shops 14 to 27.
        int from = page * perPage;
        for (int i = 0; i < grid.length && from + i < shops.size(); i++) {
            MenuDef d = shops.get(from + i);
            int products = 0;
            // Only items that carry a product count toward the {products} placeholder.
            for (MenuItem it : d.items.values()) if (it.product != null) products++;
            // The main shop is matched case-insensitively and gets the ender chest icon instead of
            // the barrel.
            boolean main = d.id.equalsIgnoreCase(plugin.menus().mainShop());
            set(grid[i], button(main ? "ENDER_CHEST" : "BARREL", "gui.menus.shop"
                    , "{menu}", d.id
                    , "{title}", d.title
                    , "{items}", String.valueOf(d.items.size())
                    , "{products}", String.valueOf(products)
                    , "{commands}", d.openCommands.isEmpty() ? "-"
                            : "/" + String.join(", /", d.openCommands)
                    , "{state}", lang().raw(d.enabled ? "gui.common.on" : "gui.common.off"))
                    , e -> edit(d, e.isRightClick()));
        }
        if (page > 0) set(27, button("ARROW", "gui.common.previous"), e -> { page--; refresh(); });
        // The next arrow appears only when shops remain past this page: with 20 shops, page 0 has
        // 0 + 14 < 20 so it shows, and page 1 has 28 >= 20 so it does not.
        if (from + perPage < shops.size()) set(35, button("ARROW", "gui.common.next"), e -> { page++; refresh(); });

        set(49, button("BOOK", "gui.menus.help"));
        set(48, button("DARK_OAK_DOOR", "gui.common.back")
                , e -> new SettingsMenu(plugin, viewer, SettingsMenu.Section.SHOPS).openLater());
        set(50, button("EMERALD", "gui.menus.new"), e ->
                plugin.chatInput().ask(viewer, "editor.ask-new-menu", "", text -> {
                    // A null result from create sends the taken message and reopens this list;
                    // otherwise the editor opens on the new menu.
                    MenuDef created = plugin.menus().create(text);
                    if (created == null) {
                        lang().send(viewer, "editor.new-menu-taken", "{menu}", text);
                        openLater();
                    } else {
                        lang().send(viewer, "editor.new-menu", "{menu}", created.id);
                        new EditorSession(plugin, viewer, created).openLater();
                    }
                }, this::openLater));
        fill();
    }

    private void edit(MenuDef d, boolean preview) {
        if (preview) {
            // The built-in menu with id "confirm" is never previewed from here; every other menu
            // opens by its id.
            if (!d.builtin || !d.id.equals("confirm")) plugin.menus().openLater(viewer, d.id, null);
        } else {
            new EditorSession(plugin, viewer, d).openLater();
        }
    }

    /** The icons of the built-in menu buttons, in order; the last one repeats. */
    private static final String[] ICONS = new String[] {"NETHER_STAR", "BEACON", "WRITABLE_BOOK", "TRIPWIRE_HOOK"};
}
