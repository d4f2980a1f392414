/*
 * Offers the choices for filling one slot of the menu an EditorSession is editing: ready-made
 * link, back, close and balance decorations, a sell entry for the held item, the elements of a
 * built-in menu, and coloured glass. Each choice writes through the shared editor and then returns
 * to it with openLater. MenuPicker is a second screen reached from the link button, and it lists
 * other menus to open. The definition is reloaded at the start of every build, so what is shown
 * matches the stored menu.
 */
package dev.ixdaren.flaretokens.menu;

import dev.ixdaren.flaretokens.FlareTokens;
import dev.ixdaren.flaretokens.util.Compat;
import dev.ixdaren.flaretokens.util.Num;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Picks what to place into one slot of the menu being edited.
 */
final class PaletteMenu extends Gui {

    /**
     * Eleven pane colours; build adds the stained-glass suffix to each.
     */
    private static final String[] GLASS = {
            "BLACK", "GRAY", "LIGHT_GRAY", "WHITE", "RED", "ORANGE",
            "YELLOW", "LIME", "LIGHT_BLUE", "PURPLE", "PINK"
    };

    private final EditorSession editor;
    /**
     * Slot in the edited menu that the choice is written to, also shown in the title.
     */
    private final int target;

    PaletteMenu(FlareTokens plugin, Player viewer, EditorSession editor, int target) {
        super(plugin, viewer);
        this.editor = editor;
        this.target = target;
    }

    @Override
    protected String title() {
        return lang().raw("gui.palette.title").replace("{slot}", String.valueOf(target));
    }

    @Override
    protected int rows() {
        return 6;
    }

    /** Come back to the editor. */
    private void back() {
        editor.openLater();
    }

    @Override
    protected void build() {
        // The definition is re-read before use because earlier clicks may have saved changes to
        // it.
        editor.reloadDef();
        MenuDef def = editor.def;

        // Row 1: ready-made decorations.
        set(11, button("COMPASS", "gui.palette.link"), e ->
                new MenuPicker(plugin, viewer, editor, target).openLater());
        set(12, button("DARK_OAK_DOOR", "gui.palette.back-button"), e -> {
            // Each ready-made button stores a decoration whose actions list holds the behaviour,
            // here a single back action.
            editor.addDecoration(target, deco("DARK_OAK_DOOR",
                    lang().raw("gui.palette.back-button.item"),
                    new ArrayList<>(), new ArrayList<>(Arrays.asList("[back]"))));
            back();
        });
        set(13, button("BARRIER", "gui.palette.close-button"), e -> {
            editor.addDecoration(target, deco("BARRIER",
                    lang().raw("gui.palette.close-button.item"),
                    new ArrayList<>(), new ArrayList<>(Arrays.asList("[close]"))));
            back();
        });
        set(14, button("PLAYER_HEAD", "gui.palette.balance"), e -> {
            // Uses a player-placeholder head with no actions, so it only displays.
            editor.addDecoration(target, deco("head:{player}",
                    lang().raw("gui.palette.balance.item"),
                    lang().lines("gui.palette.balance.item-lore"), new ArrayList<>()));
            back();
        });
        // Only shops get a sell entry; a built-in menu's definition never shows this button.
        if (!def.builtin) set(15, button("EMERALD", "gui.palette.sell-hand"), e -> {
            ItemStack hand = Compat.hand(viewer);
            // A null stack or any material whose name ends in AIR counts as an empty hand.
            if (hand == null || hand.getType().name().endsWith("AIR")) {
                lang().send(viewer, "editor.empty-hand");
                return;
            }
            // A cleaned copy of the held item is what gets sold.
            ItemStack exact = EditorSession.clean(hand);
            plugin.chatInput().ask(viewer, "editor.ask-price", "", text -> {
                // A negative result from Num.parse counts as invalid input; both outcomes return
                // to the editor, and cancelling the prompt does too.
                long price = Num.parse(text);
                if (price < 0) lang().send(viewer, "general.invalid-amount", "{input}", text);
                else editor.sell(target, exact, price);
                back();
            }, this::back);
        });

        // A divider in row 2, then the elements of a built-in menu in row 3.
        ItemStack bar = item("GRAY_STAINED_GLASS_PANE", " ", null, false);
        // Each slot gets its own clone, so no stack is shared between slots.
        for (int i = 18; i < 27; i++) set(i, bar.clone());
        if (def.builtin) {
            int slot = 28;
            // Only items flagged as elements are listed, in slots 28 to 34, so at most seven
            // appear.
            for (MenuItem it : def.items.values()) {
                if (!it.element) continue;
                if (slot > 34) break;
                String mat = it.spec.materialUnset() ? "PAPER" : it.spec.material();
                // Material strings with a colon or a leading bracket are shown as a player head.
                if (mat.contains(":") || mat.startsWith("[")) mat = "PLAYER_HEAD";
                set(slot++, item(mat, "{color}" + it.key, lang().lines("gui.palette.element.lore"),
                        it.slots.isEmpty(), "{amount}", String.valueOf(it.slots.size())), e -> {
                    // The element's slot list is extended with the target after the target slot is
                    // cleared.
                    editor.clearSlot(target);
                    ConfigurationSection s = editor.section(it.key);
                    if (s != null) {
                        List<Integer> now = new ArrayList<>(it.slots);
                        now.add(target);
                        // The single-slot key is removed so that only the slots list holds the
                        // positions.
                        s.set("slot", null);
                        s.set("slots", MenuDef.formatSlots(now));
                    }
                    // The definition returned by save replaces the editor's copy, and the save
                    // runs even when the section is missing.
                    editor.def = plugin.menus().save(editor.def);
                    back();
                });
            }
        }

        // Glass panes, in the middle of rows 3 and 4.
        int g = def.builtin ? 37 : 28;
        for (String color : GLASS) {
            if (g == 35) g = 37;
            if (g > 43) break;
            String mat = color + "_STAINED_GLASS_PANE";
            set(g++, item(mat, lang().raw("gui.palette.glass.name"),
                    lang().lines("gui.palette.glass.lore"), false), e -> {
                editor.addDecoration(target, deco(mat, " ", new ArrayList<>(), new ArrayList<>()));
                back();
            });
        }

        set(4, button("BOOK", "gui.palette.help"));
        // Both arrows change the editor's page and return to it; the palette does not redraw
        // itself.
        if (editor.paged()) {
            set(2, item("ARROW", lang().raw("gui.palette.page-previous.name"),
                            lang().lines("gui.palette.page-previous.lore"), false,
                            "{page}", String.valueOf(editor.page), "{pages}", String.valueOf(def.pages)),
                    e -> { editor.turn(-1); back(); });
            set(6, item("ARROW", lang().raw("gui.palette.page-next.name"),
                            lang().lines("gui.palette.page-next.lore"), false,
                            "{page}", String.valueOf(editor.page), "{pages}", String.valueOf(def.pages)),
                    e -> { editor.turn(1); back(); });
        }
        set(49, button("DARK_OAK_DOOR", "gui.common.back"), e -> back());
        fill();
    }

    /**
     * One decoration as its raw config values.
     */
    static Map<String, Object> deco(String material, String name, List<String> lore, List<String> actions) {
        // A LinkedHashMap keeps the keys in the order they are put.
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("material", material);
        d.put("name", name);
        d.put("lore", lore);
        // Every decoration starts without glow and visible to everyone.
        d.put("glow", false);
        d.put("admin-only", false);
        d.put("actions", actions);
        return d;
    }

    /** Pick another shop or built-in menu to link to. */
    static final class MenuPicker extends Gui {

        private final EditorSession editor;
        private final int target;

        MenuPicker(FlareTokens plugin, Player viewer, EditorSession editor, int target) {
            super(plugin, viewer);
            this.editor = editor;
            this.target = target;
        }

        @Override
        protected String title() {
            return lang().raw("gui.picker.title");
        }

        @Override
        protected int rows() {
            return 6;
        }

        @Override
        protected void build() {
            // Shops come first, then built-in menus apart from the confirm one, filling slots 0 to
            // 44.
            int slot = 0;
            List<MenuDef> all = new ArrayList<>(plugin.menus().shops());
            for (String id : MenuManager.BUILTIN) {
                if (id.equals("confirm")) continue;
                MenuDef d = plugin.menus().builtin(id);
                if (d != null) all.add(d);
            }
            for (MenuDef d : all) {
                if (slot >= 45) break;
                // The menu being edited is left out, compared without case, and a skipped entry
                // takes no slot.
                if (d.id.equalsIgnoreCase(editor.def.id)) continue;
                String title = d.title;
                set(slot++, item(d.builtin ? "NETHER_STAR" : "BARREL", "{color}" + d.id,
                        lang().lines("gui.picker.entry.lore"), false,
                        "{title}", title), e -> {
                    // The link takes the target menu's title as its name and opens that menu by id
                    // when clicked.
                    List<String> lore = new ArrayList<>(lang().lines("gui.picker.button-lore"));
                    editor.addDecoration(target, deco(d.builtin ? "NETHER_STAR" : "BARREL", title, lore,
                            new ArrayList<>(Arrays.asList("[open] " + d.id))));
                    // The link choice returns straight to the editor; the back button instead
                    // opens a new palette for the same slot.
                    editor.openLater();
                });
            }
            set(49, button("DARK_OAK_DOOR", "gui.common.back"), e ->
                    new PaletteMenu(plugin, viewer, editor, target).openLater());
            fill();
        }
    }
}
