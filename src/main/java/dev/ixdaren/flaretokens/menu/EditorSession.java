/*
 * Runs one player's in-game menu editor: it draws a menu definition into a chest inventory owned
 * by this session, lets the player rearrange and change its contents, and writes the result back
 * into the menu's yaml. build() draws decorations first and menu items over them, tagging every
 * drawn stack with a hidden marker (i:, d: or l:) so that save() can map inventory slots back to
 * yaml entries. In tool mode the viewer's own inventory is stashed and replaced by a toolbar of
 * t:-tagged items, and toolbar clicks flow through pick(), onPicked() and apply() into yaml edits.
 * Every edit first runs commit(), so the current inventory layout is saved before the change and
 * not lost by the rebuild that follows. change() and askThen() also push an undo snapshot, and the
 * close handler saves, strips editor items from the player and restores the stash.
 */
package dev.ixdaren.flaretokens.menu;

import dev.ixdaren.flaretokens.FlareTokens;
import dev.ixdaren.flaretokens.action.Actions;
import dev.ixdaren.flaretokens.feature.Showcase;
import dev.ixdaren.flaretokens.util.Compat;
import dev.ixdaren.flaretokens.util.ItemSpec;
import dev.ixdaren.flaretokens.util.Materials;
import dev.ixdaren.flaretokens.util.Num;
import dev.ixdaren.flaretokens.util.Placeholders;
import dev.ixdaren.flaretokens.util.Sched;
import dev.ixdaren.flaretokens.util.Text;
import dev.ixdaren.flaretokens.util.Ver;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Being the InventoryHolder lets the session recognise its own inventory: open() compares the
 * viewer's top inventory holder with this to decide whether the toolbar may be drawn.
 */
public final class EditorSession implements InventoryHolder {

    /** Prefix of the editor marker hidden on an editor item's lore. */
    static final String MARK = "\u2699 ft:";

    private final FlareTokens plugin;
    final Player viewer;
    /**
     * Replaced after every save and reload, because the menu registry's save returns a new
     * definition, so code reads it through the field instead of keeping a local copy across a
     * save.
     */
    MenuDef def;
    /**
     * Created by open() and replaced on every reopen; it stays null until the first open, which is
     * why save() and returnCursor() check it.
     */
    private Inventory inventory;

    /** Menu-item keys drawn by the last build. */
    private final Set<String> rendered = new HashSet<>();
    /** Decoration index → the slots where a menu item is drawn over it. */
    private final Map<Integer, Set<Integer>> hiddenDeco = new HashMap<>();
    /** Item key → slots where another item of the same slot is drawn instead. */
    private final Map<String, Set<Integer>> shadowed = new HashMap<>();
    /**
     * Menu slot of the last item picked up by a plain click, or -1; returnCursor() puts a stray
     * cursor item back there when that slot is still empty.
     */
    private int pickedFrom = -1;

    /** True while the editor itself is opening its inventory. */
    private boolean reopening;
    /**
     * Set by the first open so the editing message and the toolbar-failed warning are sent once
     * per session, not on every reopen.
     */
    private boolean greeted;
    /**
     * Suppresses the saved message on the next real close only: it is set before closes caused by
     * chat prompts, sub-menus and previews, and handleClose resets it.
     */
    private boolean quiet;

    /** Tool mode (the toolbar is in the viewer's inventory) vs classic mode. */
    boolean tools;
    /** The active tool id; "move" when none is active. */
    private String tool = "move";
    private String tab = "add";
    /** The selected slot of the menu, or -1. */
    private int sel = -1;
    /**
     * What the slot panel shows: "add" for the add buttons, "items" for the
     * viewer's stashed items, or "parts" for the built-in menu's parts.
     */
    private String view = "add";
    /** Copy mode is on: the next click on a menu slot pastes there. */
    private boolean copying;
    /** The stained glass colour the fill and glass tools use. */
    private String color = "GRAY";
    /** Page of the stashed-items list. */
    private int itemsPage;
    /** Tag of the copied element. */
    private String copied;
    /** A copy of the copied decoration's entry. */
    private Map<String, Object> copiedDeco;
    /** Snapshots of the menu yaml for undo, newest first. */
    private final Deque<String> undo = new ArrayDeque<>();

    /** The menu page being edited. */
    int page = 1;

    /** True when the open menu is paged (not a built-in). */
    boolean paged() {
        // Built-in menus are never treated as paged here, even when their definition reports more
        // than one page.
        return !def.builtin && def.pages > 1;
    }

    /** Turn the page by {@code by}, wrapping around at the ends. */
    void turn(int by) {
        // The page count is floored at 1 so the modulo below never divides by zero.
        int n = Math.max(1, def.pages);
        // Pages are shifted to start at 0, wrapped with a modulo that stays non-negative, then
        // shifted back: with 3 pages, page 1 and by -1 give ((0 - 1) % 3 + 3) % 3 + 1 = 3, and
        // page 3 and by 1 give 1.
        page = ((page - 1 + by) % n + n) % n + 1;
    }

    /**
     * Only stores its arguments; nothing is drawn and no inventory exists until open() runs.
     */
    public EditorSession(FlareTokens plugin, Player viewer, MenuDef def) {
        this.plugin = plugin;
        this.viewer = viewer;
        this.def = def;
    }

    /** Open (or reopen) the editor, with the toolbar if enabled. */
    public void open() {
        // Nothing is built or opened when Showcase.deny refuses the viewer.
        if (Showcase.deny(viewer)) return;
        // A definition flagged broken is not drawn at all; the viewer only gets the broken message
        // naming the menu.
        if (def.broken) {
            plugin.lang().send(viewer, "editor.broken", "{menu}", def.id);
            return;
        }

        if (page > def.pages) page = 1;   // the menu shrank under us
        // The page suffix is appended only for paged menus, so a built-in menu never shows a page
        // number; the whole title then passes through Compat.menuTitle.
        String title = Compat.menuTitle(Text.legacy(Placeholders.apply(plugin.lang().raw("gui.editor.title"),
                        viewer, "{menu}", def.id)
                + (paged()
                ? " " + Text.legacy(Placeholders.apply(plugin.lang().raw("gui.editor.page"), viewer,
                        "{page}", String.valueOf(page), "{pages}", String.valueOf(def.pages)))
                : "")));
        // The size is rounded up to whole rows with at least one row: a size of 20 gives (20 + 8)
        // / 9 * 9 = 27, and a size of 0 gives 0, raised to 9.
        inventory = Bukkit.createInventory(this, Math.max(9, (def.size + 8) / 9 * 9), title);
        // The contents are drawn into the new inventory before it is opened, so the viewer never
        // sees an empty editor.
        build();

        // Opening a new inventory over the current editor makes the server close the old one
        // first; the flag tells handleClose that this close is the editor's own, so it only
        // returns the cursor item and skips saving and cleanup. The finally clears the flag even
        // when opening throws.
        reopening = true;
        try {
            viewer.openInventory(inventory);
        } finally {
            reopening = false;
        }

        // Read before greeted is set, so the rest of this call still knows whether this is the
        // session's first open.
        boolean first = !greeted;
        greeted = true;

        // The toolbar replaces the viewer's inventory while the editor is
        // on top; otherwise any stashed inventory goes back.
        EditorStash st = plugin.editorStash();
        // Tool mode is recomputed on every open and only turns on when the stash is enabled, the
        // editor really is the top inventory and stashing succeeds.
        tools = false;
        if (st.enabled()) {
            // When the editor did not end up on top, no toolbar is drawn and any inventory the
            // stash still holds goes back to the viewer.
            if (Compat.topHolder(viewer) == this) {
                // tools is set before drawTools() because drawTools() returns at once while tools
                // is false; a running preview is stopped before the toolbar replaces the
                // inventory.
                if (st.stash(viewer)) {
                    st.stopPreview(viewer);
                    tools = true;
                    drawTools();
                    EditorStash.saveData(viewer);
                } else if (first) {
                    plugin.lang().send(viewer, "editor.toolbar-failed");
                }
            } else if (st.holds(viewer)) {
                st.restore(viewer);
            }
        }

        // The greeting names the menu and differs between tool mode and classic mode.
        if (first)
            plugin.lang().send(viewer, tools ? "editor.editing-tools" : "editor.editing", "{menu}", def.id);
    }

    /** Reopen on the next tick with a freshly loaded definition. */
    public void openLater() {
        // Deferred by one tick so it can be called from click, close and chat callbacks; the
        // definition is re-fetched by id, keeping the current one when the registry returns null,
        // and nothing happens once the viewer is offline.
        Sched.next(viewer, () -> {
            if (viewer.isOnline()) {
                MenuDef fresh = plugin.menus().def(def.id);
                if (fresh != null) def = fresh;
                open();
            }
        });
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    // ---------- building ----------

    private void build() {
        // The three maps are rebuilt from scratch on every build, so they always describe exactly
        // what the last build drew, which is what save() relies on.
        inventory.clear();
        rendered.clear();
        hiddenDeco.clear();
        shadowed.clear();

        // When several decorations share a slot the later one is drawn last, so only its index is
        // remembered for that slot.
        Map<Integer, Integer> decoAt = new HashMap<>();   // slot → owning deco
        for (MenuDef.Deco d : def.decorations) {
            // Decorations have no single slot, so their samples use -1 for {slot}.
            String[] ex = samples(-1);
            // A decoration with a stored exact item is drawn as a clone of it; otherwise its spec
            // is built with sample placeholders, and one that builds to null is skipped.
            ItemStack base = d.item != null ? d.item.clone() : d.spec.build(s -> Placeholders.apply(s, viewer, ex));
            if (base == null) continue;
            // The example note is only added to spec-built decorations whose name or lore contains
            // a placeholder.
            if (d.item == null && hasPlaceholder(d.spec))
                base = addLore(base, plugin.lang().lines("gui.editor.example"));
            if (d.adminOnly)
                base = addLore(base, plugin.lang().lines("gui.editor.admin-only-tag"));
            if (!d.actions.isEmpty())
                base = addLore(base, plugin.lang().lines("gui.editor.actions-tag", "{actions}", String.join(", ", d.actions)));
            // The decoration's list index is stamped as d:index so save() can find the yaml entry
            // again; each slot gets its own clone of the tagged stack.
            ItemStack tagged = tag(base, "d:" + d.index);
            for (int slot : d.slots) {
                // Slots beyond the editor's size are not drawn; save() keeps them in the yaml
                // unchanged.
                if (slot < inventory.getSize()) {
                    inventory.setItem(slot, tagged.clone());
                    decoAt.put(slot, d.index);
                }
            }
        }

        // Menu items are drawn after the decorations, so an item always covers a decoration in the
        // same slot.
        for (Map.Entry<Integer, List<MenuItem>> e : def.slots.entrySet()) {
            int slot = e.getKey();
            if (slot >= inventory.getSize() || e.getValue().isEmpty()) continue;

            // Only the items of the page being edited are drawn.
            List<MenuItem> here = new ArrayList<>();
            for (MenuItem c : e.getValue()) {
                // Only paged menus filter by page; in a non-paged menu every item of the slot
                // takes part.
                if (paged() && !c.onPage(page)) continue;
                here.add(c);
            }
            if (here.isEmpty()) continue;

            // The first item of the slot's list is the one drawn; the others are recorded as
            // shadowed so that save() keeps this slot in their slot lists as long as a menu item
            // still sits here.
            MenuItem item = here.get(0);
            rendered.add(item.key);
            for (int k = 1; k < here.size(); k++)
                shadowed.computeIfAbsent(here.get(k).key, x -> new HashSet<>()).add(slot);
            // A decoration covered by the drawn item is remembered so save() keeps this slot in
            // that decoration as long as a menu item still covers it.
            Integer under = decoAt.get(slot);
            if (under != null) hiddenDeco.computeIfAbsent(under, x -> new HashSet<>()).add(slot);

            // A list slot draws as a numbered marker, not as a real entry.
            if (item.element && def.builtin && item.key.equals("entries")) {
                // The number is the slot's position in the item's own slot list: for slots [10,
                // 11, 12], slot 12 shows 3 panes; the stack size is clamped to 1–64, so position
                // 70 shows 64 and a slot missing from the list gives 0, shown as one pane.
                int n = item.slots.indexOf(slot) + 1;   // entries count from 1
                ItemStack marker = ItemSpec.simple("LIGHT_BLUE_STAINED_GLASS_PANE",
                                plugin.lang().raw("gui.editor.list-slot.name"),
                                plugin.lang().lines("gui.editor.list-slot.lore"))
                        .amount(Math.max(1, Math.min(64, n)))
                        .build(s -> Placeholders.apply(s, viewer, "{number}", String.valueOf(n)));
                inventory.setItem(slot, tag(marker, "l:" + item.key));
                continue;
            }

            // The confirm menu's product slot draws as an item frame.
            if (item.element && def.builtin && def.id.equals("confirm") && item.key.equals("product")) {
                ItemStack frame = ItemSpec.simple("ITEM_FRAME",
                        plugin.lang().raw("gui.editor.product-slot.name"),
                        plugin.lang().lines("gui.editor.product-slot.lore"))
                        .build(x -> Placeholders.apply(x, viewer));
                inventory.setItem(slot, tag(frame, "i:" + item.key));
                continue;
            }

            // Samples are built per slot so {slot} shows this slot's number.
            String[] ex = samples(slot);
            // The stored exact item is used only when the spec sets no material; otherwise the
            // spec is built, with paper standing in for a missing or placeholder material.
            ItemStack stack = item.exact != null && item.spec.materialUnset()
                    ? item.exact.clone()
                    : withSampleMaterial(item).spec.build(s -> Placeholders.apply(s, viewer, ex));
            // An item whose spec builds to null is skipped and nothing is drawn in this slot.
            if (stack == null) continue;

            // Editor notes are appended below the item's lore in a fixed order: example,
            // hidden-items count, product price, admin-only.
            List<String> extra = new ArrayList<>();
            if (hasPlaceholder(item.spec))
                extra.addAll(plugin.lang().lines("gui.editor.example"));
            if (here.size() > 1)
                extra.addAll(plugin.lang().lines("gui.editor.more-tag", "{count}", String.valueOf(here.size() - 1)));
            if (item.product != null)
                extra.addAll(plugin.lang().lines("gui.editor.product-tag", "{price}", Num.commas(item.product.price)));
            if (item.adminOnly)
                extra.addAll(plugin.lang().lines("gui.editor.admin-only-tag"));
            stack = addLore(stack, extra);

            // The i:key tag is added after the lore so the editor marker, when it falls back to
            // lore, is the last line.
            inventory.setItem(slot, tag(stack, "i:" + item.key));
        }
        markSelected();   // re-apply the selection glint after a rebuild
    }

    /** {placeholder, sample} pairs for previewing placeholders in the editor. */
    private String[] samples(int slot) {
        // The viewer's real balance fills {target_tokens}; every other sample value is fixed.
        long bal = plugin.tokens().balance(viewer.getUniqueId());
        // Flat pairs for Placeholders.apply: each placeholder is followed by its sample, and
        // {slot} is whatever the caller passed, -1 for decorations.
        return new String[]{
                "{menu}", def.id, "{slot}", String.valueOf(slot),
                // products
                "{product}", "&bDiamond", "{price}", "500", "{price_raw}", "500",
                "{original_price}", "625", "{sale}", "20", "{sale_ends}", "1h 30m",
                "{limit}", "1", "{bought}", "0", "{left}", "1",
                "{stock}", "10", "{stock_left}", "7", "{missing}", "250",
                "{position}", "1",
                "{name}", viewer.getName(),
                "{amount}", "12500", "{amount_commas}", "12,500", "{amount_formatted}", "12.5k",
                "{target}", viewer.getName(), "{target_tokens}", Num.commas(bal),
                "{page}", "1",
                "{action}", "Received", "{sign}", "+",
                "{balance}", "1,000", "{cause}", "shop items: diamonds",
                "{date}", new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date()),
                "{server}", plugin.tokens().serverName(),
                "{material}", "PAPER"
        };
    }

    /**
     * An item without a fixed material (or with a {material} placeholder)
     * is shown as paper with the item's name and lore.
     */
    private static MenuItem withSampleMaterial(MenuItem item) {
        if (!item.spec.materialUnset() && !"{material}".equals(item.spec.material())) return item;
        MenuItem c = new MenuItem();
        c.key = item.key;
        c.spec = ItemSpec.simple("PAPER", item.spec.name(), item.spec.lore());
        return c;
    }

    /**
     * A null spec has no placeholder.
     */
    private static boolean hasPlaceholder(ItemSpec spec) {
        if (spec == null) return false;
        // Any opening brace in the name or a lore line counts as a placeholder; the text is not
        // checked further.
        if (spec.name() != null && spec.name().indexOf('{') >= 0) return true;
        for (String l : spec.lore())
            if (l.indexOf('{') >= 0) return true;
        return false;
    }

    /**
     * Empty lines return the same instance; otherwise a clone is changed, so the caller's stack
     * stays untouched.
     */
    private ItemStack addLore(ItemStack it, List<String> lines) {
        if (lines.isEmpty()) return it;
        ItemStack c = it.clone();
        ItemMeta m = c.getItemMeta();
        // An item without meta comes back as an unmodified clone.
        if (m == null) return c;
        List<String> lore = m.hasLore() && m.getLore() != null ? new ArrayList<>(m.getLore()) : new ArrayList<>();
        // Each added line gets viewer placeholders and item text formatting before it is appended
        // after any existing lore.
        for (String l : lines) lore.add(Text.item(Placeholders.apply(l, viewer)));
        m.setLore(lore);
        c.setItemMeta(m);
        return c;
    }

    /** Air is empty for our purposes. */
    private static boolean isEmpty(ItemStack it) {
        // Matching on the name suffix counts every air material as empty, as well as null.
        return it == null || it.getType().name().endsWith("AIR");
    }

    // ---------- marking editor items ----------

    /**
     * Hide {@code text} as a run of colour codes, one hex digit each, so the
     * line shows nothing to players.
     */
    static String hide(String text) {
        // Every UTF-8 byte becomes two colour codes, one per hex digit, so each byte takes four
        // characters: the byte 0x41 becomes §4§1.
        StringBuilder b = new StringBuilder();
        for (byte x : text.getBytes(StandardCharsets.UTF_8)) {
            String hex = String.format("%02x", x & 0xff);
            b.append('§').append(hex.charAt(0)).append('§').append(hex.charAt(1));
        }
        return b.toString();
    }

    /** The text hidden in {@code line}, or null if it carries none. */
    static String unhide(String line) {
        // A hidden run is always a multiple of four characters; anything else cannot be one.
        if (line == null || line.isEmpty() || line.length() % 4 != 0) return null;
        byte[] out = new byte[line.length() / 4];
        for (int i = 0; i < line.length(); i += 4) {
            // Every group must be a section sign, a hex digit, a section sign and a hex digit, or
            // the line carries no hidden text.
            if (line.charAt(i) != '§' || line.charAt(i + 2) != '§') return null;
            int hi = Character.digit(line.charAt(i + 1), 16);
            int lo = Character.digit(line.charAt(i + 3), 16);
            if (hi < 0 || lo < 0) return null;
            // The two digits are joined back into one byte, high digit first, reversing hide().
            out[i / 4] = (byte) (hi * 16 + lo);
        }
        return new String(out, StandardCharsets.UTF_8);
    }

    /** The marker id on a lore line, hidden or plain, or null. */
    private static String markOf(String line) {
        // The hidden form is tried first; a line without it, or whose hidden text lacks the
        // prefix, is checked again with its colours stripped, so a visible marker also counts.
        String plain = unhide(line);
        if (plain == null || !plain.startsWith(MARK)) plain = ChatColor.stripColor(line);
        return plain != null && plain.startsWith(MARK) ? plain.substring(MARK.length()).trim() : null;
    }

    /**
     * Tag {@code it} with its editor marker: in the item's data where the
     * server supports it, otherwise on a hidden lore line.
     */
    static ItemStack tag(ItemStack it, String id) {
        // Always works on a clone, so the stack passed in is never changed.
        ItemStack c = it.clone();
        ItemMeta m = c.getItemMeta();
        if (m == null) return c;
        // When the item data can be set the marker lives there alone; otherwise it is appended as
        // the last lore line in hidden form.
        if (Compat.setData(FlareTokens.get(), m, "editor", id)) {
            c.setItemMeta(m);
            return c;
        }
        List<String> lore = m.hasLore() && m.getLore() != null ? new ArrayList<>(m.getLore()) : new ArrayList<>();
        lore.add(hide(MARK + id));
        m.setLore(lore);
        c.setItemMeta(m);
        return c;
    }

    /** The menu-element marker on {@code it} (i:, d: or l:), or null for a plain item. */
    static String tagOf(ItemStack it) {
        // Items without meta can carry neither form of marker.
        if (it == null || !it.hasItemMeta()) return null;
        ItemMeta m = it.getItemMeta();
        if (m == null) return null;
        String data = Compat.getData(FlareTokens.get(), m, "editor");
        // Item data with any other prefix, such as a tool's t:, falls through to the lore check.
        if (data != null && (data.startsWith("i:") || data.startsWith("d:") || data.startsWith("l:"))) return data;
        if (!m.hasLore() || m.getLore() == null) return null;
        // The first lore line with a menu-element marker wins.
        for (String line : m.getLore()) {
            String id = markOf(line);
            if (id != null && (id.startsWith("i:") || id.startsWith("d:") || id.startsWith("l:"))) return id;
        }
        return null;
    }

    /** Is this one of the items the editor itself drew? */
    static boolean isEditorItem(ItemStack it) {
        // Tool items carry a t: marker, which tagOf rejects, so they do not count here.
        return tagOf(it) != null;
    }

    // ---------- the classic clicks (when the toolbar is off) ----------

    public void handleClick(InventoryClickEvent e) {
        // Tool mode and classic mode handle clicks separately; the flag is set by open() and
        // cleared by handleClose.
        if (tools) {toolClick(e);return;}classicClick(e);}
    /**
     * Classic mode: items move freely; shift-right-click opens the palette
     * on an empty slot or toggles admin-only on an item, shift-left-click
     * sells an item.
     */
    private void classicClick(InventoryClickEvent e) {
        InventoryAction action = e.getAction();
        // Every drop action is cancelled, so no editor item can be thrown out of the menu.
        if (action.name().startsWith("DROP")) {
            e.setCancelled(true);
            return;
        }
        int raw = e.getRawSlot();
        int size = inventory.getSize();
        // Only plain clicks on a filled menu slot update pickedFrom, so a later close can put a
        // stray cursor item back where it came from.
        if (raw >= 0 && raw < size && !e.isShiftClick()) {
            ItemStack here = e.getCurrentItem();   // remembered so a stray cursor item can go back
            if (here != null && !here.getType().name().endsWith("AIR"))
                pickedFrom = raw;
        }
        // Shift clicks on a menu slot are the classic mode's commands; on a built-in menu a
        // shift-left click is not cancelled here and goes through as a normal click.
        if (raw >= 0 && raw < size && e.isShiftClick()) {
            ItemStack current = e.getCurrentItem();
            boolean empty = current == null || current.getType().name().endsWith("AIR");
            if (e.isRightClick()) {
                e.setCancelled(true);
                // The palette opens one tick later for that empty slot; a filled slot toggles its
                // admin-only flag instead.
                if (empty)
                    new PaletteMenu(plugin, viewer, this, raw).openLater();
                else
                    toggleAdminOnly(raw, current);
            } else if (e.isLeftClick() && !empty && !def.builtin) {
                // A product opens its settings; any other item is sold at
                // a price asked in chat.
                e.setCancelled(true);
                // A stack tagged as a menu item counts as a product and opens its settings, keyed
                // by the tag without its prefix.
                String tag = tagOf(current);
                if (tag != null && tag.startsWith("i:")) {
                    String key = tag.substring(2);
                    new ProductMenu(plugin, viewer, this, key).openLater();
                } else {
                    // The marker is stripped first so the sold item does not carry editor tags
                    // into the product's give list.
                    ItemStack exact = clean(current);
                    // Both an answer and a cancel reopen the editor; a negative parse result is
                    // rejected with the invalid-amount message, and any other price creates a
                    // product in the clicked slot.
                    plugin.chatInput().ask(viewer, "editor.ask-price", "", text -> {
                                long price = Num.parse(text);
                                if (price < 0) plugin.lang().send(viewer, "general.invalid-amount", "{input}", text);
                                else sell(raw, exact, price);
                                openLater();
                            },
                            this::openLater);
                }
            }
        }
    }

    /**
     * Toggle admin-only on whatever sits in {@code slot} — a menu item's
     * flag in its section, a decoration's in the decorations list.
     */
    private void toggleAdminOnly(int slot, ItemStack current) {
        // The current layout is saved first so the slot lookup below sees where the decorations
        // are now, not where they were last saved.
        save();
        String tag = tagOf(current);
        Boolean now = null;
        if (tag == null || !tag.startsWith("i:")) {
            // The first decoration whose slots contain this slot is toggled; others on the same
            // slot stay as they are.
            List<Map<String, Object>> decos = decorations();
            for (Map<String, Object> d : decos)
                if (decoSlots(d).contains(slot)) {
                    now = !Boolean.TRUE.equals(d.get("admin-only"));
                    d.put("admin-only", now);
                    break;
                }
            // decorations() returns copies, so the whole list has to be written back for the
            // toggle to stick.
            def.yaml.set("decorations", decos);
        } else {
            ConfigurationSection s = section(tag.substring(2));
            if (s != null) {
                // A missing flag counts as false, so the first toggle switches admin-only on.
                now = !s.getBoolean("admin-only", false);
                s.set("admin-only", now);
            }
        }
        // The rebuild redraws the admin-only lore note from the newly saved definition.
        def = plugin.menus().save(def);
        // No message is sent when neither a decoration nor an item section matched the slot.
        if (now != null)
            plugin.lang().send(viewer, now ? "editor.admin-only-on" : "editor.admin-only-off");
        build();
    }

    // ---------- close: save and clean up ----------

    public void handleClose(InventoryCloseEvent e) {
        // Only the cursor item is returned on the editor's own reopen; saving and restoring the
        // stash would undo the toolbar it is about to draw.
        if (reopening) {
            returnCursor();
            return;            // the editor reopening itself, not a real close
        }
        // The cursor item goes back into the menu before save(), so the saved layout includes it.
        returnCursor();
        save();

        // No editor item may stay with the viewer.
        Inventory inv = viewer.getInventory();
        // Editor-drawn stacks anywhere in the player's inventory or on the cursor are deleted, so
        // none stays with the player after the editor closes.
        for (int i = 0; i < inv.getSize(); i++)
            if (isEditorItem(inv.getItem(i))) inv.setItem(i, null);
        if (isEditorItem(viewer.getItemOnCursor())) viewer.setItemOnCursor(null);

        // Tool mode ends here; the stashed inventory goes back after the editor items are gone.
        if (tools) {tools = false;plugin.editorStash().restore(viewer);}
        if (!quiet) plugin.lang().send(viewer, "editor.saved", "{menu}", def.id);
        quiet = false;   // use-once
    }

    /**
     * Put an editor item left on the cursor back where it came from, or
     * into the first empty slot.
     */
    private void returnCursor() {
        // Only an editor item is moved back; a player's own item stays on the cursor.
        ItemStack cursor = viewer.getItemOnCursor();
        if (isEditorItem(cursor) && inventory != null) {
            // The slot it came from is preferred when still empty; otherwise the first empty slot,
            // so with pickedFrom 4 filled and slots 0–2 full the item lands in slot 3.
            int slot = pickedFrom >= 0 && pickedFrom < inventory.getSize()
                    && isEmpty(inventory.getItem(pickedFrom))
                    ? pickedFrom : inventory.firstEmpty();
            // With a full menu firstEmpty gives -1 and the item stays on the cursor.
            if (slot >= 0) {
                inventory.setItem(slot, cursor);
                viewer.setItemOnCursor(null);
            }
        }
    }

    // ---------- save back to the menu yaml ----------

    /** The config section of a menu item, under {@code items:} or {@code elements:}. */
    ConfigurationSection section(String key) {
        // A key is looked up under items first, then under elements, so an items entry wins when
        // both exist.
        ConfigurationSection s = def.yaml.getConfigurationSection("items." + key);
        return s != null ? s : def.yaml.getConfigurationSection("elements." + key);
    }

    /** Mutable copies of the menu's decoration entries. */
    List<Map<String, Object>> decorations() {
        // Each entry is copied into a new map, so changes to the result reach the yaml only when
        // the list is written back.
        List<Map<String, Object>> out = new ArrayList<>();
        List<?> list = def.yaml.getList("decorations");
        if (list != null) for (Object o : list)
            if (o instanceof Map) out.add(new LinkedHashMap<>((Map<String, Object>) o));
        return out;
    }

    /** All slots of a decoration, from both its "slots" and "slot" keys. */
    static List<Integer> decoSlots(Map<String, Object> d) {
        // Both keys are read with a limit of 54 and merged, with duplicates dropped; the "slots"
        // values come first.
        List<Integer> out = new ArrayList<>(MenuDef.parseSlots(d.get("slots"), 54));
        for (int x : MenuDef.parseSlots(d.get("slot"), 54))
            if (!out.contains(x)) out.add(x);
        return out;
    }

    /**
     * Write the slots of every item and decoration in the editor back to the
     * menu's yaml; untagged items become new decorations.
     */
    void save() {
        // Nothing is saved before the first open has created the inventory.
        if (inventory == null) return;
        int size = inventory.getSize();

        // Slots per menu-item key, in slot order, built from the markers found in the inventory.
        Map<String, List<Integer>> itemSlots = new LinkedHashMap<>();
        Set<Integer> itemTagged = new HashSet<>();                    // slots holding a menu item

        // The entries as last saved; d: markers index into this list.
        List<Map<String, Object>> oldDecos = decorations();
        Map<Integer, Map<String, Object>> moved = new LinkedHashMap<>();  // existing decorations
        Map<String, Map<String, Object>> added = new LinkedHashMap<>();   // new decorations, by description
        List<ItemStack> giveBack = new ArrayList<>();                      // cleaned copies to return


        // Each slot is sorted by its marker: menu items and list slots, existing decorations, or a
        // player's own item.
        for (int slot = 0; slot < size; slot++) {
            ItemStack it = inventory.getItem(slot);
            if (isEmpty(it)) continue;
            String tag = tagOf(it);
            // List slots share the item branch, so a moved list marker updates the entries
            // element's slots.
            if (tag != null && (tag.startsWith("i:") || tag.startsWith("l:"))) {
                itemSlots.computeIfAbsent(tag.substring(2), k -> new ArrayList<>()).add(slot);
                itemTagged.add(slot);
            } else if (tag != null && tag.startsWith("d:")) {
                // A marker whose index is not a number is skipped, leaving that slot out of every
                // decoration.
                int idx;
                try {
                    idx = Integer.parseInt(tag.substring(2));
                } catch (NumberFormatException ex) {
                    continue;
                }
                // Each decoration gets a slot-less copy the first time one of its slots is seen,
                // and every slot holding its marker is added; an index outside the saved list is
                // ignored.
                if (idx >= 0 && idx < oldDecos.size())
                    slotsOf(moved.computeIfAbsent(idx, k -> fresh(oldDecos.get(k)))).add(slot);
            } else {
                // A player's own item: it becomes a decoration, and a clean
                // copy goes back to the player.
                giveBack.add(clean(it));
                // Items are grouped by the text of their description: two identical stacks in
                // slots 3 and 5 become one new decoration with slots [3, 5], two different ones
                // become two decorations.
                Map<String, Object> d = describe(it);
                String sig = d.toString();
                Map<String, Object> target = added.get(sig);
                if (target == null) {
                    target = d;
                    d.put("slots", new ArrayList<>());
                    added.put(sig, d);
                }
                slotsOf(target).add(slot);
            }
        }

        // Only items drawn by the last build are rewritten, so items of other pages or never drawn
        // keep their yaml slots.
        for (String key : rendered) {
            ConfigurationSection s = section(key);
            if (s == null) continue;
            // An item no longer found in the inventory starts from an empty slot list.
            List<Integer> now = itemSlots.containsKey(key) ? new ArrayList<>(itemSlots.get(key)) : new ArrayList<>();
            // Slots where this item was covered by another keep it, as long
            // as a menu item still sits there.
            for (int h : shadowed.getOrDefault(key, Collections.emptySet()))
                if (itemTagged.contains(h) && !now.contains(h)) now.add(h);
            // Slots beyond the editor's size are kept.
            for (String k : new String[]{"slots", "slot"})
                for (int old : MenuDef.parseSlots(s.get(k), 54))
                    if (old >= size && !now.contains(old)) now.add(old);
            // The single "slot" key is removed and everything is written under "slots", so each
            // item ends up with one slot list.
            s.set("slot", null);
            s.set("slots", MenuDef.formatSlots(now));
        }

        // Decorations are rebuilt in their old order from what was found in the inventory.
        List<Map<String, Object>> decos = new ArrayList<>();
        for (int i = 0; i < oldDecos.size(); i++) {
            Map<String, Object> old = oldDecos.get(i);
            // Keep slots beyond the editor's size, plus slots where a menu
            // item still covers the decoration.
            List<Integer> keep = new ArrayList<>();
            // Slots beyond the editor's size were never drawn, so they are carried over untouched.
            for (int x : decoSlots(old)) {
                if (x >= size) keep.add(x);
            }
            // A slot where a menu item covered this decoration stays in it only while a menu item
            // still sits there.
            for (int h : hiddenDeco.getOrDefault(i, Collections.emptySet()))
                if (itemTagged.contains(h)) keep.add(h);
            Map<String, Object> m = moved.get(i);
            // A decoration with no slot found and none kept was removed from the menu by the
            // player and is dropped.
            if (m == null && keep.isEmpty()) continue;   // removed from the menu
            if (m == null) m = fresh(old);
            for (int slot : keep)
                if (!slotsOf(m).contains(slot)) slotsOf(m).add(slot);
            decos.add(m);
        }
        // New decorations from the player's own items are appended after the surviving ones.
        decos.addAll(added.values());
        // Slot lists are turned back into their yaml form for every entry, old and new.
        for (Map<String, Object> d : decos)
            d.put("slots", MenuDef.formatSlots(slotsOf(d)));

        def.yaml.set("decorations", decos);

        // The registry returns a fresh definition, which replaces the current one.
        def = plugin.menus().save(def);

        // The player's own items go back to them (not in tool mode).
        for (ItemStack it : tools ? Collections.<ItemStack>emptyList() : giveBack)
            for (ItemStack left : viewer.getInventory().addItem(it).values())
                viewer.getWorld().dropItemNaturally(viewer.getLocation(), left);
    }

    /** A copy of a decoration entry with its slots emptied. */
    private static Map<String, Object> fresh(Map<String, Object> old) {
        // The single "slot" key is removed too, so only the empty "slots" list remains for callers
        // to fill.
        Map<String, Object> c = new LinkedHashMap<>(old);
        c.remove("slot");
        c.put("slots", new ArrayList<>());
        return c;
    }

    /** The mutable slot list of an entry, parsed into place if needed. */
    @SuppressWarnings("unchecked")
    private static List<Integer> slotsOf(Map<String, Object> m) {
        // A list that is empty or holds Integers is returned in place, so adding to the result
        // changes the entry directly.
        Object o = m.get("slots");
        if (o instanceof List && (((List<?>) o).isEmpty() || ((List<?>) o).get(0) instanceof Integer))
            return (List<Integer>) o;
        // Any other value is parsed with the 54-slot limit and stored back, so later calls find a
        // ready list.
        List<Integer> l = MenuDef.parseSlots(o, 54);
        m.put("slots", l);
        return l;
    }

    /**
     * A copy without the editor marker: the data removed, the marker lore
     * line stripped, an emptied lore dropped.
     */
    @SuppressWarnings("deprecation")
    static ItemStack clean(ItemStack it) {
        // Always works on a clone, so the caller's stack keeps its marker.
        ItemStack c = it.clone();
        ItemMeta m = c.getItemMeta();
        if (m == null) return c;
        // The data marker is cleared first and the meta re-read from the updated clone, so the
        // lore check below sees the current state.
        if (Compat.getData(FlareTokens.get(), m, "editor") != null) {
            Compat.setData(FlareTokens.get(), m, "editor", null);
            c.setItemMeta(m);
            m = c.getItemMeta();
        }
        if (m == null || !m.hasLore() || m.getLore() == null) return c;
        List<String> lore = new ArrayList<>();
        for (String l : m.getLore()) if (markOf(l) == null) lore.add(l);
        // When no lore line carried a marker the clone is returned without touching its meta.
        if (lore.size() == m.getLore().size()) return c;
        // Lore that held only the marker is removed entirely rather than left as an empty list.
        m.setLore(lore.isEmpty() ? null : lore);
        c.setItemMeta(m);
        return c;
    }

    // ---------- describing an item for the yaml model ----------

    /** A decoration entry describing the look of {@code it}. */
    @SuppressWarnings("deprecation")
    static Map<String, Object> describe(ItemStack it) {
        Map<String, Object> d = new LinkedHashMap<>();
        // The item is cleaned first so the marker never ends up in the described name or lore.
        ItemStack c = clean(it);
        ItemMeta m = c.getItemMeta();
        String material = c.getType().name();
        if (m instanceof SkullMeta) {
            // A head whose meta Compat can describe is stored with that description as its
            // material.
            String head = Compat.describeHead((SkullMeta) m);
            if (head != null) material = head;
        }
        // Pre-flattening servers keep the data value in the material.
        short data = c.getDurability();
        // On pre-flattening servers a positive data value is appended as material:value, unless
        // the material already has a colon.
        if (!Ver.flat() && data > 0 && !material.contains(":"))
            material = material + ":" + data;
        d.put("material", material);
        // An unnamed item gets a single space as its name.
        d.put("name", m != null && m.hasDisplayName() ? Text.toEditable(m.getDisplayName()) : " ");
        List<String> lore = new ArrayList<>();
        if (m != null && m.hasLore() && m.getLore() != null)
            for (String l : m.getLore()) lore.add(Text.toEditable(l));
        d.put("lore", lore);
        d.put("glow", m != null && Compat.hasGlow(m));
        // Amount is stored only above 1 and custom model data only above 0, so defaults are left
        // out of the entry.
        if (c.getAmount() > 1) d.put("amount", c.getAmount());
        int cmd = m == null ? 0 : Compat.modelData(m);
        if (cmd > 0) d.put("custom-model-data", cmd);
        // A new decoration always starts as not admin-only and with an empty action list.
        d.put("admin-only", false);
        d.put("actions", new ArrayList<String>());
        return d;
    }

    // ---------- shared helpers for the actions ----------

    /**
     * Remove {@code slot} from every menu item and decoration; decorations
     * left without slots are dropped.
     */
    void clearSlot(int slot) {
        // Every menu item's "slots" and "slot" values are merged, and the item is rewritten only
        // when it actually held the slot; others keep their yaml untouched.
        for (String key : def.items.keySet()) {
            ConfigurationSection s = section(key);
            if (s == null) continue;
            List<Integer> now = new ArrayList<>(MenuDef.parseSlots(s.get("slots"), 54));
            for (int old : MenuDef.parseSlots(s.get("slot"), 54))
                if (!now.contains(old)) now.add(old);
            // The cast makes remove() drop the value, not the element at that index.
            if (now.remove((Integer) slot)) {
                s.set("slot", null);
                s.set("slots", MenuDef.formatSlots(now));
            }
        }
        List<Map<String, Object>> decos = decorations();
        List<Map<String, Object>> keep = new ArrayList<>();
        for (Map<String, Object> d : decos) {
            // Decorations drop the slot in the same way; one left with no slots is removed from
            // the list entirely.
            List<Integer> s = decoSlots(d);
            s.remove((Integer) slot);
            if (!s.isEmpty()) {
                d.remove("slot");
                d.put("slots", MenuDef.formatSlots(s));
                keep.add(d);
            }
        }
        // Nothing is saved here; callers save after their follow-up change.
        def.yaml.set("decorations", keep);
    }

    /** Clear the slot, then place the decoration there and save. */
    void addDecoration(int slot, Map<String, Object> d) {
        // Unlike putDeco(), this saves the definition right away.
        clearSlot(slot);
        d.put("slots", String.valueOf(slot));
        List<Map<String, Object>> decos = decorations();
        decos.add(d);
        def.yaml.set("decorations", decos);
        def = plugin.menus().save(def);
    }

    /** Clear the slot, then place a product there that gives {@code exact}. */
    void sell(int slot, ItemStack exact, long price) {
        // Whatever held the slot before is removed, so the product is the only element there.
        clearSlot(slot);

        // The key is made from the item's name, or its material when unnamed.
        Map<String, Object> look = describe(exact);
        // A blank plain name falls back to the lower-case material, so an unnamed diamond gets the
        // key "diamond" or the next free variant.
        String key = freeKey(Text.plain(String.valueOf(look.get("name"))).trim().isEmpty()
                ? exact.getType().name().toLowerCase(Locale.ROOT)
                : Text.plain(String.valueOf(look.get("name"))));
        // freeKey() returned a key not set under items or elements, so this creates a new section.
        ConfigurationSection s = def.yaml.createSection("items." + key);
        s.set("slots", String.valueOf(slot));
        // Only the look keys that describe() produced are copied; amount and custom model data are
        // missing when they had their default values.
        for (String k : new String[]{"material", "name", "lore", "glow", "amount", "custom-model-data"})
            if (look.containsKey(k)) s.set(k, look.get(k));
        // The product gives the exact item and starts with confirmation off and a limit and stock
        // of 0.
        s.set("price", price);
        List<Object> give = new ArrayList<>();
        give.add(exact);
        s.set("give", give);
        s.set("confirm", false);
        s.set("limit", 0);
        s.set("stock", 0);
        def = plugin.menus().save(def);
        plugin.lang().send(viewer, "editor.product-created", "{price}", Num.commas(price));
    }

    String freeKey(String wanted) {
        // Runs of other characters become one dash, and dashes at the ends are trimmed: "Shiny
        // Sword!" gives "shiny-sword".
        String base = wanted.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
        // A name with no letters or digits becomes "item", and long keys are cut to 30 characters.
        if (base.isEmpty()) base = "item";
        if (base.length() > 30) base = base.substring(0, 30);
        String key = base;
        int n = 2;
        while (def.yaml.isSet("items." + key) || def.yaml.isSet("elements." + key)) key = base + "-" + n++;
        return key;
    }

    void reloadDef() {
        // Keeps the current definition when the registry returns none for this id.
        MenuDef fresh = plugin.menus().def(def.id);
        if (fresh != null) def = fresh;
    }

    // ---- the toolbar ----

    private static final String[] COLORS = {"WHITE", "LIGHT_GRAY", "GRAY", "BLACK", "BROWN", "RED",
            "ORANGE", "YELLOW", "LIME", "GREEN", "CYAN", "LIGHT_BLUE", "BLUE", "PURPLE"};

    /** The only click actions let through on a menu slot in tool mode. */
    private static final Set<String> MOVE_OK = new HashSet<>(Arrays.asList(
            "PICKUP_ALL", "PICKUP_HALF", "PICKUP_ONE", "PICKUP_SOME",
            "PLACE_ALL", "PLACE_ONE", "PLACE_SOME",
            "SWAP_WITH_CURSOR", "NOTHING", "CLONE_STACK"));
    /** Built-in menus that can be previewed. */
    private static final List<String> PREVIEWS = Arrays.asList("tokens", "top", "quests", "history");

    /** The tool id stamped on an item by {@link #tag}, or null. */
    static String toolOf(ItemStack it) {
        // Items without meta carry no tool id.
        if (it == null || !it.hasItemMeta()) return null;
        ItemMeta m = it.getItemMeta();
        if (m == null) return null;
        String data = Compat.getData(FlareTokens.get(), m, "editor");
        // Item data decides alone: data with another prefix, such as a menu element's i:, gives
        // null without looking at the lore.
        if (data != null) return data.startsWith("t:") ? data.substring(2) : null;
        if (!m.hasLore() || m.getLore() == null) return null;
        for (String line : m.getLore()) {
            // Only the first marked lore line is checked; when it is not a t: marker the result is
            // null.
            String id = markOf(line);
            if (id != null) return id.startsWith("t:") ? id.substring(2) : null;
        }
        return null;
    }

    /** A raw tool text from the language file. */
    private String t(String key) {
        // Tool texts live under gui.editor.tools in the language file.
        return plugin.lang().raw("gui.editor.tools." + key);
    }

    /** One tool (or an inert label, {@code id} = none) from the language. */
    private ItemStack toolItem(String id, String material, String key, boolean on, String... pairs) {
        // Every tool's name and lore come from the language file under its key; on makes the item
        // glow.
        ItemSpec spec = ItemSpec.simple(material, t(key + ".name"), plugin.lang().lines("gui.editor.tools." + key + ".lore"));
        if (on) spec.glow(true);
        ItemStack it = spec.build(s -> Placeholders.apply(s, viewer, pairs));
        // An unknown material falls back to paper.
        if (it == null) it = ItemSpec.simple("PAPER", t(key + ".name"), plugin.lang().lines("gui.editor.tools." + key + ".lore"))
                .build(s -> Placeholders.apply(s, viewer, pairs));
        // The tool id is stamped as t:id, which toolOf() reads back when the item is clicked;
        // pick() ignores the id "none".
        return tag(it, "t:" + id);
    }

    /** The panel with nothing selected: the 14 colours and the fills. */
    private void homePanel(ItemStack[] bar) {
        // Slot 13 is the middle of the first panel row.
        bar[13] = toolItem("help", "BOOK", "start", false);
        for (int i = 0; i < COLORS.length; i++) {
            String c = COLORS[i];
            // The first seven colours fill row 2 and the other seven row 3, each spread over
            // columns 1–7: colour 0 lands on 2 * 9 + 1 = 19 and colour 7 on 3 * 9 + 1 = 28.
            bar[i < 7 ? at(2, 7, i) : at(3, 7, i - 7)] = toolItem("color:" + c, c + "_STAINED_GLASS_PANE",
                            "fill-color", c.equals(color));
        }
        String pane = color + "_STAINED_GLASS_PANE";
        // Fill tools use the chosen colour's pane; fill-empty and fill-border sit on the left edge
        // of rows 2 and 3, fill-clear on the right edge of row 2.
        bar[18] = toolItem("fill-empty", pane, "fill-empty", false);
        bar[27] = toolItem("fill-border", pane, "fill-border", false);
        bar[26] = toolItem("fill-clear", "GLASS_PANE", "fill-clear", false);
    }

    /**
     * The panel for a selected item: its header, then the edit tools on
     * row 2 and the actions on row 3. Built-in menu parts only get an info
     * label instead of the edit tools.
     */
    private void itemPanel(ItemStack[] bar, ItemStack here) {
        // The header copy is tagged t:unselect, so clicking it releases the selection.
        bar[9] = header(here);
        String tag = tagOf(here);
        // Untagged stacks, list slots and built-in elements of a built-in menu count as parts and
        // cannot be edited here.
        boolean part = tag == null || tag.startsWith("l:")
                || tag.startsWith("i:") && def.builtin
                && def.items.containsKey(tag.substring(2)) && def.items.get(tag.substring(2)).element;
        if (part) {
            bar[13] = toolItem("none", "ITEM_FRAME", "part-info", false);
        } else {
            // The five edit tools are centred on row 2: at(2, 5, i) gives slots 20 to 24.
            bar[at(2, 5, 0)] = toolItem("edit:name", "NAME_TAG", "edit-name", false);
            bar[at(2, 5, 1)] = toolItem("edit:lore", "WRITABLE_BOOK", "edit-lore", false);
            bar[at(2, 5, 2)] = toolItem("edit:material", "GRASS_BLOCK", "edit-material", false);
            bar[at(2, 5, 3)] = toolItem("edit:amount", "GOLD_NUGGET", "edit-amount", false,
                            "{amount}", String.valueOf(here.getAmount()));
            bar[at(2, 5, 4)] = toolItem("edit:glow", "GLOWSTONE_DUST", "edit-glow", false);
        }
        // Actions are collected first so they can be centred on row 3 by how many there are.
        List<ItemStack> act = new ArrayList<>();
        if (!part) {
            act.add(toolItem("edit:actions", "COMMAND_BLOCK", "edit-actions", false));
            act.add(toolItem("edit:admin", "REDSTONE_TORCH", "edit-admin", false));
            // Selling is offered only in menus that are not built-in.
            if (!def.builtin) act.add(toolItem("edit:sell", "EMERALD", "edit-sell", false));
        }
        // List slots get neither copy nor delete.
        if (tag == null || !tag.startsWith("l:")) {
            act.add(toolItem("copy", "MAP", "copy", copying));
            act.add(toolItem("delete", "LAVA_BUCKET", "delete", false));
        }
        // Each action goes on row 3, spread by the number of actions: three actions land on slots
        // 29, 31 and 33.
        for (int i = 0; i < act.size(); i++) bar[at(3, act.size(), i)] = act.get(i);
    }

    /**
     * The panel for a selected empty slot: the add buttons, the viewer's
     * stashed items, or the built-in menu's parts.
     */
    private void slotPanel(ItemStack[] bar) {
        // The header shows the selected slot's number and releases the selection when clicked.
        bar[9] = toolItem("unselect", "LIGHT_BLUE_STAINED_GLASS_PANE",
                "slot-header", true, "{slot}", String.valueOf(sel));
        // Only built-in menus list parts; for other menus the list stays empty and the parts
        // button is hidden.
        List<MenuItem> parts = new ArrayList<>();
        if (def.builtin) for (MenuItem it : def.items.values())
            if (it.element) parts.add(it);
        // The items view replaces the add buttons with the stashed items and a back button on the
        // right edge of the first panel row.
        if (view.equals("items")) {
            ownItems(bar);
            bar[17] = toolItem("view:add", "DARK_OAK_DOOR", "view-back", false);
            return;
        }
        // At most 14 parts are shown, seven on row 2 and the rest on row 3, each row centred on
        // its own count.
        if (view.equals("parts") && !parts.isEmpty()) {
            for (int k = 0; k < parts.size() && k < 14; k++) {
                MenuItem it = parts.get(k);
                // Heads and placeholder materials show as a plain player head.
                String mat = it.spec.materialUnset() ? "PAPER" : it.spec.material();
                // Materials with a colon, a bracket or a brace are shown as a player head rather
                // than built from their value.
                if (mat.contains(":") || mat.startsWith("[") || mat.startsWith("{")) mat = "PLAYER_HEAD";
                // With 10 parts, parts 0–6 spread over row 2 and parts 7–9 are centred on row 3 at
                // slots 29, 31 and 33.
                bar[k < 7 ? at(2, Math.min(7, parts.size()), k)
                        : at(3, parts.size() - 7, k - 7)] = toolItem("add:element:" + it.key, mat,
                        "add-element", false, "{element}", it.key);
            }
            bar[17] = toolItem("view:add", "DARK_OAK_DOOR", "view-back", false);
            return;
        }
        // The seven main add buttons fill row 2, columns 1–7.
        bar[at(2, 7, 0)] = toolItem("add:close", "BARRIER", "add-close", false);
        bar[at(2, 7, 1)] = toolItem("add:back", "DARK_OAK_DOOR", "add-back", false);
        bar[at(2, 7, 2)] = toolItem("add:previous", "ARROW", "add-previous", false);
        bar[at(2, 7, 3)] = toolItem("add:next", "ARROW", "add-next", false);
        bar[at(2, 7, 4)] = toolItem("add:link", "COMPASS", "add-link", false);
        bar[at(2, 7, 5)] = toolItem("add:command", "COMMAND_BLOCK", "add-command", false);
        bar[at(2, 7, 6)] = toolItem("add:message", "PAPER", "add-message", false);
        List<ItemStack> more = new ArrayList<>();
        more.add(toolItem("add:head", "PLAYER_HEAD", "add-head", false));
        more.add(toolItem("add:text", "OAK_SIGN", "add-text", false));
        // The glass button uses the chosen colour's pane.
        more.add(toolItem("add:glass", color + "_STAINED_GLASS_PANE", "add-glass", false));
        more.add(toolItem("view:items", "CHEST", "view-items", false));
        // The parts button, showing the part count, appears only when there are parts.
        if (!parts.isEmpty()) more.add(toolItem("view:parts", "ITEM_FRAME", "view-parts",
                false, "{count}", String.valueOf(parts.size())));
        for (int i = 0; i < more.size(); i++) bar[at(3, more.size(), i)] = more.get(i);
    }

    /** The viewer's stashed items, two rows a page, with the page arrows. */
    private void ownItems(ItemStack[] bar) {
        // Only the indices of non-null stashed stacks are listed, so empty stash slots leave no
        // gaps.
        ItemStack[] own = plugin.editorStash().stashed(viewer);
        List<Integer> have = new ArrayList<>();
        if (own != null) for (int i = 0; i < own.length; i++)
            if (own[i] != null) have.add(i);
        // Pages hold 18 items: 19 items give (19 + 17) / 18 = 2 pages, and an empty stash still
        // counts as one page.
        int pages = Math.max(1, (have.size() + 17) / 18);
        // The page is clamped here, so the arrows can step past either end and the next draw pulls
        // it back into range.
        itemsPage = Math.max(0, Math.min(itemsPage, pages - 1));
        if (have.isEmpty()) bar[22] = toolItem("none", "BARRIER", "items-empty", false);
        for (int k = 0; k < 18; k++) {
            // Item n of the whole list: page 1, position 3 is item 21.
            int n = itemsPage * 18 + k;
            if (n >= have.size()) break;
            int idx = have.get(n);
            // A clone gets the usage lore so the stashed stack itself is never changed.
            ItemStack c = own[idx].clone();
            ItemMeta m = c.getItemMeta();
            if (m != null) {
                List<String> lore = m.hasLore() && m.getLore() != null
                        ? new ArrayList<>(m.getLore()) : new ArrayList<>();
                for (String l : plugin.lang().lines(def.builtin ? "gui.editor.tools.item.lore-menu" : "gui.editor.tools.item.lore"))
                    lore.add(Text.item(Placeholders.apply(l, viewer)));
                m.setLore(lore);
                c.setItemMeta(m);
            }
            // Tagged with the stash index, which apply() uses to find the same stack when this
            // button is clicked.
            bar[18 + k] = tag(c, "t:item:" + idx);
        }
        // The page arrows appear only when there is more than one page.
        if (pages > 1) {
            bar[15] = toolItem("items-previous", "ARROW", "items-previous", false,
                            "{page}", String.valueOf(itemsPage + 1), "{pages}", String.valueOf(pages));
            bar[16] = toolItem("items-next", "ARROW", "items-next", false,
                            "{page}", String.valueOf(itemsPage + 1), "{pages}", String.valueOf(pages));
        }
    }

    /** A glowing copy of the selected item, with the header lore above its own. */
    private ItemStack header(ItemStack here) {
        // Header lore goes above the item's own lore, with {slot} set to the selected slot.
        ItemStack c = here.clone();
        ItemMeta m = c.getItemMeta();
        if (m != null) {
            List<String> lore = new ArrayList<>();
            for (String l : plugin.lang().lines("gui.editor.tools.item-header.lore")) lore.add(Text.item(Placeholders.apply(
                    l, viewer, "{slot}", String.valueOf(sel))));
            if (m.hasLore() && m.getLore() != null) lore.addAll(m.getLore());
            m.setLore(lore);
            // The glow is added to the copy only, so the menu slot is unchanged.
            Compat.glow(c, m);
            c.setItemMeta(m);
        }
        return tag(c, "t:unselect");
    }

    /** Select {@code slot}, or unselect it when it is already selected. */
    private void selectSlot(int slot) {
        // The layout is saved before the selection changes, and copy mode, the panel view and the
        // items page are reset.
        commit();
        copying = false;
        copied = null;
        view = "add";
        itemsPage = 0;
        // Selecting the selected slot again releases it.
        sel = slot == sel ? -1 : slot;
        build();
        markSelected();
        drawTools();
        // The action bar says whether the selection was released, is an empty slot or is an item,
        // naming the item.
        if (sel < 0) hint("unselected");
        else if (isEmpty(inventory.getItem(sel)))
            hint("picked-slot", "{slot}", String.valueOf(sel));
        else hint("picked-item", "{name}", plainName(inventory.getItem(sel)));
        Actions.sound(viewer, "sounds.click");
    }

    /** Release the selected slot. */
    private void unselect() {
        // Calling selectSlot() with the selected slot releases it, because selecting the same slot
        // twice toggles it off.
        if (sel >= 0) selectSlot(sel);
    }

    /** Make the item in the selected slot glow. */
    private void markSelected() {
        // A selection beyond the current size or an empty slot gets no glint.
        if (sel < 0 || sel >= inventory.getSize()) return;
        ItemStack it = inventory.getItem(sel);
        if (isEmpty(it)) return;   // an empty slot has no item to glint
        ItemStack c = it.clone();
        ItemMeta m = c.getItemMeta();
        if (m != null) {
            Compat.glow(c, m);
            c.setItemMeta(m);
            // The glowing clone replaces the stack in the menu; save() still reads its marker, so
            // the glint is never saved.
            inventory.setItem(sel, c);
        }
    }

    private boolean on(String id) {
        return id.equals(tool);
    }

    /** Columns for 0 to 7 items centered on a row of nine. */
    private static final int[][] SPREAD = {{}, {4}, {3, 5}, {2, 4, 6}, {1, 3, 5, 7},
            {2, 3, 4, 5, 6}, {1, 2, 3, 5, 6, 7}, {1, 2, 3, 4, 5, 6, 7}};

    /**
     * The row picks the panel row, and the count chooses the centred column pattern: at(3, 3, 1)
     * is 3 * 9 + 4 = 31. Counts above 7 use the 7-column pattern.
     */
    private static int at(int row, int n, int i) {
        return row * 9 + SPREAD[Math.min(7, n)][i];
    }

    /**
     * Draw the toolbar into the viewer's inventory: the fixed tools on the
     * hotbar, and the panel for the current selection on the rows above.
     */
    void drawTools() {
        // Nothing is drawn in classic mode.
        if (!tools) return;
        // A selection that no longer fits, after the menu shrank, is released before drawing.
        if (sel >= inventory.getSize()) sel = -1;
        // Indices 0–8 are the hotbar and 9–35 the three storage rows of the viewer's inventory.
        ItemStack[] bar = new ItemStack[36];
        // Menus without a window type are chests, which alone can change rows.
        boolean chest = def.window() == null;
        // Hotbar: help, undo, preview, rows, page and exit.
        bar[0] = toolItem("help", "BOOK", "help", false);
        // The undo tool shows how many snapshots are held.
        bar[2] = toolItem("undo", "CLOCK", "undo", false, "{count}", String.valueOf(undo.size()));
        // The preview, rows and page tools are left out where they cannot act, so those slots get
        // dark filler.
        bar[3] = canPreview() ? toolItem("preview", "ENDER_EYE", "preview", false) : null;
        bar[4] = chest ? toolItem("rows", "LADDER", "rows",
                false, "{rows}", String.valueOf(inventory.getSize() / 9)) : null;   // chest menus only
        bar[5] = paged() ? toolItem("page", "ARROW", "page",
                false, "{page}", String.valueOf(page), "{pages}", String.valueOf(def.pages)) : null;   // paged menus only
        bar[8] = toolItem("exit", "SLIME_BALL", "exit",
                false, "{menu}", def.id);
        ItemStack here = sel < 0 ? null : inventory.getItem(sel);
        String band;
        // The first panel row is gray with nothing selected, lime for a selected item and light
        // blue for a selected empty slot.
        if (sel < 0) {band = "GRAY";homePanel(bar);}
                else if (!isEmpty(here)) {
            band = "LIME";// a selected item
            itemPanel(bar, here);
        } else {
            // a selected empty slot
            band = "LIGHT_BLUE";
            slotPanel(bar);
        }
        // Both fillers are tagged t:none, so clicking them does nothing and later draws may
        // overwrite them.
        ItemStack filler = tag(ItemSpec.simple(band + "_STAINED_GLASS_PANE", " ",
                null).build(s -> s), "t:none");
        ItemStack dark = tag(ItemSpec.simple("BLACK_STAINED_GLASS_PANE", " ",
                null).build(s -> s), "t:none");
        // The first panel row shows the selection's colour, the rest is dark.
        for (int i = 9; i < 18; i++) if (bar[i] == null) bar[i] = filler;
        for (int i = 0; i < 36; i++)
            if (bar[i] == null) bar[i] = dark;
        // Only empty slots and earlier tool items are overwritten.
        Inventory inv = viewer.getInventory();
        // Only empty slots and earlier toolbar items are replaced, so a real item left in the
        // player's inventory is never overwritten.
        for (int i = 0; i < 36; i++) {
            ItemStack want = bar[i];
            ItemStack have = inv.getItem(i);
            if (have == null || have.getType().name().endsWith("AIR")
                    || toolOf(have) != null)
                inv.setItem(i, want.clone());
        }
        // Any failure of the client refresh is ignored; the slots are already set.
        try {
            viewer.updateInventory();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Any menu that is not built-in can be previewed; of the built-ins, only the listed ids.
     */
    private boolean canPreview() {
        return !def.builtin || PREVIEWS.contains(def.id);
    }

    /** Show a tool message on the action bar. */
    private void hint(String key, String... pairs) {
        // Hints go to the action bar with placeholders applied.
        String raw = plugin.lang().raw("gui.editor.tools." + key);
        Compat.actionBar(viewer, Text.legacy(Placeholders.apply(raw, viewer, pairs)));
    }

    /** Send a chat message from the language file. */
    private void say(String key, String... pairs) {
        plugin.lang().send(viewer, key, pairs);
    }

    /** Clicks in tool mode: menu slots move, select or paste; toolbar items act. */
    private void toolClick(InventoryClickEvent e) {
        // Menu slots and toolbar slots are handled separately; raw slots at or above the menu size
        // are in the player's inventory.
        int raw = e.getRawSlot();
        int size = inventory.getSize();

        if (raw >= 0 && raw < size) {
            // Copy mode: a click with an empty cursor pastes into the slot;
            // a right-click leaves copy mode.
            ItemStack cursor = e.getCursor();
            boolean holding = !isEmpty(cursor);
            // A right-click with an empty cursor leaves copy mode and then falls through to
            // selecting the slot.
            if (copying && !holding && e.isRightClick()) {copying = false;copied = null;}
            if (copying && !holding) {
                e.setCancelled(true);
                // The paste runs through apply() with the copy tool set for its duration; the
                // finally puts the move tool back even when it fails, and failures are only
                // logged.
                int from = sel;
                tool = "copy";
                try {
                    apply(raw, false, false);
                } catch (Throwable ex) {
                    plugin.getLogger().warning("Menu editor: copy to slot " + raw + " failed: " + ex);
                } finally {tool = "move";
                }
                // Copy mode ends after a single paste, and the source stays selected.
                copying = false;
                copied = null;
                // The source stays selected.
                sel = from;
                build();
                markSelected();
                drawTools();
                return;
            }
            // A right-click with an empty cursor selects the slot.
            if (!holding && e.isRightClick() && !e.isShiftClick()) {
                e.setCancelled(true);
                selectSlot(raw);
                return;
            }
            // Plain pickups and placements move items within the menu.
            if (!e.isShiftClick() && MOVE_OK.contains(e.getAction().name())) {
                ItemStack here = e.getCurrentItem();
                if (here != null && !here.getType().name().endsWith("AIR"))
                    pickedFrom = raw;
                // Moving an item releases the selection, and the toolbar is redrawn one tick
                // later, after the click has taken effect.
                if (sel >= 0) {
                    sel = -1;
                    copying = false;
                    Sched.next(viewer, this::drawTools);
                }
                return;
            }
            e.setCancelled(true);   // every other action is blocked
            return;
        }

        // Clicks below the menu are always cancelled, so toolbar items can never be picked up.
        e.setCancelled(true);
        // A click on a toolbar item runs its tool.
        if (raw >= size) {
            String id = toolOf(e.getCurrentItem());
            // A click type of null counts as a left click; other click types, such as number keys
            // or drops, run no tool.
            String how = e.getClick() == null ? "LEFT" : e.getClick().name();
            if (id != null && (how.equals("LEFT") || how.equals("RIGHT")
                    || how.equals("SHIFT_LEFT") || how.equals("SHIFT_RIGHT"))) {
                // A menu item on the cursor goes back into the menu before the tool runs, so it is
                // part of the save the tool makes.
                returnCursor();
                try {
                    // Tool failures are logged as warnings and the click stays cancelled.
                    pick(id, e);
                } catch (Throwable ex) {
                    plugin.getLogger().warning("Menu editor: tool " + id + " failed: " + ex);
                }
            }
        }
    }

    /**
     * In tool mode, drags are only allowed within the menu while no tool is
     * active.
     */
    public void handleDrag(InventoryDragEvent e) {
        // Classic mode lets drags through unchanged.
        if (!tools) return;
        int size = inventory.getSize();
        // While any tool other than move is active, every drag is cancelled.
        if (!tool.equals("move")) {e.setCancelled(true);return;}
        // A drag touching any slot outside the menu is cancelled as a whole.
        for (int raw : e.getRawSlots()) {
            if (raw >= 0 && raw < size) continue;
            e.setCancelled(true);
            return;
        }
    }

    private void select(String id) {
        // Choosing the active tool again goes back to move, and any copied element is dropped.
        tool = id.equals(tool) ? "move" : id;
        copied = null;
        copiedDeco = null;
        // A fill tool also sets the colour from its id.
        if (tool.startsWith("fill:")) color = tool.substring(5);
        drawTools();
        // The hint names the tool by its toolbar item when one carries that id, else by the id.
        String name = toolOf(findTool(tool)) == null ? tool : plainName(findTool(tool));
        hint("selected", "{tool}", name);
        Actions.sound(viewer, "sounds.click");
    }

    /** The toolbar item carrying {@code id}, or null. */
    private ItemStack findTool(String id) {
        // Only the 36 toolbar slots are searched.
        Inventory inv = viewer.getInventory();
        for (int i = 0; i < 36; i++)
            if (id.equals(toolOf(inv.getItem(i)))) return inv.getItem(i);
        return null;
    }

    /** The plain display name of an item, or its material name if unnamed. */
    private String plainName(ItemStack it) {
        ItemMeta m = it == null ? null : it.getItemMeta();
        // The display name is used with colours stripped; an unnamed item falls back to its
        // material in sentence case, so RED_STAINED_GLASS_PANE reads "Red stained glass pane".
        String shown = m != null && m.hasDisplayName() ? ChatColor.stripColor(m.getDisplayName()).trim() : "";
        if (shown.isEmpty() && it != null) {
            String mat = it.getType().name().toLowerCase(Locale.ROOT).replace('_', ' ');
            shown = Character.toUpperCase(mat.charAt(0)) + mat.substring(1);
        }
        // With no item at all the active tool id is returned.
        return shown.isEmpty() ? tool : shown;
    }

    /**
     * A toolbar item was clicked: run its tool. Tools that need a
     * selection act on the selected slot.
     */
    private void pick(String id, InventoryClickEvent e) {
        // Tools in the switch work without a selection; the ones after it check for one
        // themselves, and the rest go to onPicked() only while a slot is selected.
        boolean right = e.isRightClick();
        boolean shift = e.isShiftClick();
        switch (id) {
            case "none":
                return;
            case "unselect":
                unselect();
                return;
            case "undo":
                undo();
                return;
            case "preview":
                preview();
                return;
            case "rows":
                // Left-click adds a row and right-click removes one.
                rows(right ? -1 : 1);
                return;
            case "page":
                // The current page's layout is saved and the selection released before the page
                // turns, and open() recreates the inventory with the new page's items and title.
                commit();
                sel = -1;
                turn(right ? -1 : 1);
                open();
                return;
            case "help":
                say("editor.tools-help");
                return;
            case "exit":
                // Closing is deferred a tick and left to handleClose, which saves.
                Sched.next(viewer, viewer::closeInventory);
                return;   // closing saves
            case "items-previous":
                // The page may step past either end here; ownItems() clamps it on the redraw.
                itemsPage--;
                drawTools();
                return;
            case "items-next":
                itemsPage++;
                drawTools();
                return;
            case "fill-empty":
            case "fill-border":
                // fill-border covers only empty edge slots; fill-empty covers every empty slot.
                fill(id.equals("fill-border"));
                return;
            case "fill-clear":
                clearGlass();
                return;
        }

        // Copy toggles: a second click ends copy mode.
        if (id.equals("copy")) {
            if (sel < 0) return;
            copying = !copying;
            if (copying) {
                tool = "copy";
                copied = null;
                try {
                    // apply() runs with the copy tool and right set, so it picks up the selected
                    // element instead of pasting.
                    apply(sel, false, true);   // picks up the selected element
                } finally {
                    tool = "move";
                }
                // When nothing could be picked up, such as a list slot or an empty slot, copy mode
                // turns off again.
                copying = copied != null;
                if (copying) hint("copy-where");
            }
            drawTools();
            Actions.sound(viewer, "sounds.click");
            return;
        }

        if (id.equals("delete")) {
            // Delete does nothing without a selected, filled slot; the selection is released
            // before the slot is cleared.
            if (sel >= 0 && !isEmpty(inventory.getItem(sel))) {
                int slot = sel;
                sel = -1;
                change(() -> clearSlot(slot));
                hint("deleted");
            }
            return;
        }

        if (id.startsWith("color:")) {
            // Choosing a colour only redraws the toolbar; nothing in the menu changes until a fill
            // tool is used.
            color = id.substring(6);
            drawTools();
            Actions.sound(viewer, "sounds.click");
            return;
        }

        if (id.startsWith("view:")) {
            // The view names the slot panel to draw: add, items or parts.
            view = id.substring(5);
            itemsPage = 0;
            drawTools();
            Actions.sound(viewer, "sounds.click");
            return;
        }
        if (sel < 0) return;

        onPicked(id, shift, right);
    }

    /** Apply a panel tool to the selected slot, then redraw the toolbar. */
    private void onPicked(String id, boolean shift, boolean right) {
        int slot = sel;
        // A left click on the glass button places a pane of the chosen colour; a right click only
        // changes the colour.
        if (id.equals("add:glass")) {
            if (right) {
                // Right-click steps through the colours instead of placing.
                int i = Arrays.asList(COLORS).indexOf(color);
                // Colours step in list order and wrap: GRAY is followed by BLACK, PURPLE by WHITE.
                color = COLORS[(i + 1) % COLORS.length];
                drawTools();
                return;
            }
            // The glass button becomes a fill tool so apply() places a single pane decoration.
            id = "fill:" + color;
        }
        // The tool stays active only while apply() runs; the finally restores move even when it
        // throws, and failures are only logged.
        tool = id;
        try {
            apply(slot, shift, right);
        } catch (Throwable ex) {
            plugin.getLogger().warning("Menu editor: " + id + " on slot " + slot + " failed: " + ex);
        } finally {
            tool = "move";
        }
        // After any tool the slot panel returns to the add view.
        view = "add";
        // The selection and toolbar are redrawn only while a slot is still selected.
        if (sel >= 0 && inventory.getHolder() == this) {
            markSelected();
            drawTools();
        }
    }

    // ---------- actions ----------

    /** Return a cursor item to the menu and save the editor's state. */
    private void commit() {
        // The cursor item goes back first so save() records it.
        returnCursor();
        save();
    }

    /**
     * Take an undo snapshot, commit, then run the change, save and redraw.
     */
    private void change(Runnable r) {
        // The snapshot is taken before commit() saves the layout, so an undo also rolls back item
        // moves made since the last save.
        String before = def.yaml.saveToString();
        commit();
        remember(before);
        // The change edits the yaml in place and the definition is then saved and redrawn.
        r.run();
        def = plugin.menus().save(def);
        build();
        drawTools();
        Actions.sound(viewer, "sounds.click");
    }

    /** Push an undo snapshot, keeping at most 30. */
    private void remember(String state) {
        // The newest snapshot goes on top and the oldest is dropped beyond 30.
        undo.push(state);
        while (undo.size() > 30) undo.removeLast();
    }

    /** Roll the menu back to the most recent snapshot. */
    private void undo() {
        // An empty stack only shows a hint.
        if (undo.isEmpty()) {
            hint("nothing-to-undo");
            return;
        }
        returnCursor();
        // The snapshot is popped before loading, so one that fails to load is lost.
        String state = undo.pop();
        try {
            // Clear every key first so the snapshot fully replaces the tree.
            for (String k : new ArrayList<>(def.yaml.getKeys(false))) def.yaml.set(k, null);
            def.yaml.loadFromString(state);
        } catch (Exception ex) {
            plugin.getLogger().warning("Menu editor: undo failed: " + ex.getMessage());
            return;
        }
        def = plugin.menus().save(def);
        // A changed size needs a new inventory.
        if ((def.size + 8) / 9 * 9 != inventory.getSize()) {
            open();
        } else {
            build();
            drawTools();
        }
        // The hint shows how many snapshots are left.
        hint("undone", "{count}", String.valueOf(undo.size()));
    }

    /**
     * Save, then open the real menu as a preview; if it cannot open, go
     * back to the editor.
     */
    private void preview() {
        // Menus that cannot be previewed are ignored.
        if (!canPreview()) return;
        commit();
        plugin.editorStash().preview(viewer, this);
        // The stash is told about the preview before the editor closes, and the close sends no
        // saved message.
        quiet = true;   // no "saved" message on this close
        Sched.next(viewer, () -> {
            // When the real menu does not open, the preview state is ended and the editor reopened
            // a tick later.
            if (!plugin.menus().open(viewer, def.id, false)) {plugin.editorStash().stopPreview(viewer);
            openLater();
            }
        });
    }

    /** Grow or shrink a chest menu by {@code by} rows (1-6), then reopen. */
    private void rows(int by) {
        // Window menus have fixed sizes, so only chest menus change rows.
        if (def.window() != null) return;
        int now = inventory.getSize() / 9;
        // Rows stay within 1–6: at 6 rows adding one gives 6, which only shows the maximum hint.
        int want = Math.max(1, Math.min(6, now + by));
        if (want == now) {
            hint(by > 0 ? "rows-max" : "rows-min");
            return;
        }
        // The undo snapshot is taken before commit() saves the layout, as in change().
        String before = def.yaml.saveToString();
        commit();
        remember(before);
        // The size key is cleared so the new rows value is the only height left in the yaml.
        def.yaml.set("size", null);
        def.yaml.set("rows", want);
        def = plugin.menus().save(def);
        // A different size needs a new inventory, so the editor is reopened.
        open();
        hint("rows-now", "{rows}", String.valueOf(want));
    }

    /** Run the active tool on {@code slot}. */
    private void apply(int slot, boolean shift, boolean right) {
        // The slot is read from the inventory as it is now, so its marker decides what the tool
        // acts on.
        ItemStack here = inventory.getItem(slot);
        String tag = tagOf(here);
        boolean empty = isEmpty(here);
        String id = tool;
        if (id.equals("copy")) {
            // With something copied, a left paste writes it into the slot; the right-click pick-up
            // from the copy tool skips this.
            if (copied != null && !right) {
                // Pasting onto a stack with the same marker, such as the source itself, does
                // nothing.
                if (copied.equals(tag)) return;   // pasting onto the source
                // An item gets the slot added to its slots; a decoration is
                // added again as a copy.
                String src = copied;
                Map<String, Object> deco = copiedDeco;
                change(() -> {
                    // A menu item gets the slot added to its own slot list after the slot is
                    // cleared, so one item then shows in both places.
                    if (src.startsWith("i:")) {
                        clearSlot(slot);
                        ConfigurationSection s = section(src.substring(2));
                        if (s != null) {
                            List<Integer> now = new ArrayList<>(MenuDef.parseSlots(s.get("slots"), 54));
                            for (int old : MenuDef.parseSlots(s.get("slot"), 54))
                                if (!now.contains(old)) now.add(old);
                            now.add(slot);
                            s.set("slot", null);
                            s.set("slots", MenuDef.formatSlots(now));
                        }
                    } else if (deco != null)
                        putDeco(slot, new LinkedHashMap<>(deco));
                });
                return;
            }
            // Empty slots and list slots cannot be picked up.
            if (tag == null || tag.startsWith("l:")) {hint("click-an-item");return;}   // list slots cannot be copied
            copied = tag;
            copiedDeco = null;
            // A decoration's entry is copied with its slots emptied at pick-up time, so later
            // edits to the source do not change what gets pasted.
            if (tag.startsWith("d:")) {
                int idx = Integer.parseInt(tag.substring(2));
                List<Map<String, Object>> decos = decorations();
                if (idx < 0 || idx >= decos.size()) {copied = null;return;}
                copiedDeco = fresh(decos.get(idx));
            }
            hint("copied");
            return;
        }

        if (id.equals("delete")) {
            if (!empty) change(() -> clearSlot(slot));
            return;
        }

        // Shift fills every empty slot with the chosen colour; a plain click places one pane in
        // the slot.
        if (id.startsWith("fill:")) {
            String pane = id.substring(5) + "_STAINED_GLASS_PANE";
            if (shift) fill(false);               // every empty slot
            else change(() -> putDeco(slot, PaletteMenu.deco(pane, " ", new ArrayList<>(), new ArrayList<>())));
            return;
        }

        if (id.startsWith("item:")) {   // place a stashed item
            ItemStack[] own = plugin.editorStash().stashed(viewer);
            // The index comes from the tool id stamped by ownItems(); a stash changed since then,
            // or an empty stash slot, does nothing.
            int idx = Integer.parseInt(id.substring(5));
            if (own == null || idx < 0 || idx >= own.length || own[idx] == null) return;
            // The stashed stack is cleaned of markers; the stash itself keeps the stack.
            ItemStack exact = clean(own[idx]);
            // Shift-clicking sells it in a menu that is not built-in; otherwise, or in a built-in
            // menu, it is placed as a plain decoration.
            if (shift && !def.builtin) {
                // Shift sells it at a price asked in chat.
                askThen("editor.ask-price", "", text -> {
                    long price = Num.parse(text);
                    if (price < 0) {
                        say("general.invalid-amount", "{input}", text);
                        return;
                    }
                    sell(slot, exact, price);
                });
            } else {
                change(() -> putDeco(slot, describe(exact)));
            }
            return;
        }

        if (id.startsWith("add:")) {
            add(id.substring(4), slot);
            return;
        }
        // Edits are refused on empty slots, list slots and built-in elements of a built-in menu,
        // with a hint saying which.
        if (id.startsWith("edit:")) {
            // List slots and built-in menu parts cannot be edited here.
            if (tag == null || tag.startsWith("l:")
                    || (tag.startsWith("i:") && def.builtin
                    && def.items.containsKey(tag.substring(2))
                    && def.items.get(tag.substring(2)).element)) {
                hint(tag == null ? "click-an-item" : "not-here");
                return;
            }
            edit(id.substring(5), slot, tag, shift, right);
        }
    }

    // ---------- the selected slot's tools ----------

    private void putDeco(int slot, Map<String, Object> d) {
        // Unlike addDecoration(), nothing is saved; callers save afterwards, usually through
        // change().
        clearSlot(slot);
        d.put("slots", String.valueOf(slot));
        List<Map<String, Object>> decos = decorations();
        decos.add(d);
        def.yaml.set("decorations", decos);
    }

    /**
     * Commit, ask for input in chat, then apply the answer with an undo
     * snapshot of the state before asking and reopen the editor.
     */
    private void askThen(String prompt, String current, Consumer<String> then) {
        // The snapshot is taken before commit() and pushed only when an answer arrives; a cancel
        // reopens the editor without one.
        String before = def.yaml.saveToString();
        commit();
        // The editor closes for the chat prompt without the saved message.
        quiet = true;
        plugin.chatInput().ask(viewer, prompt, current, text -> {
            // The definition is re-read before the answer is applied, since the yaml may have been
            // replaced while the player typed.
            reloadDef();
            remember(before);
            then.accept(text);
            openLater();
        }, this::openLater);
    }

    /** The add buttons: place a new button or element in {@code slot}. */
    private void add(String what, int slot) {
        switch (what) {
            case "close":
                // Fixed buttons are built as decorations with a single action, inside change() so
                // they are undoable.
                change(() -> putDeco(slot, PaletteMenu.deco("BARRIER", plugin.lang().raw("gui.palette.close-button.item"), new ArrayList<>(), list("[close]"))));
                return;
            case "back":
                change(() -> putDeco(slot, PaletteMenu.deco("DARK_OAK_DOOR", plugin.lang().raw("gui.palette.back-button.item"), new ArrayList<>(), list("[back]"))));
                return;
            case "previous":
                change(() -> putDeco(slot, PaletteMenu.deco("ARROW", t("add-previous.item"), new ArrayList<>(), list("[previous_page]"))));
                return;
            case "next":
                change(() -> putDeco(slot, PaletteMenu.deco("ARROW", t("add-next.item"), new ArrayList<>(), list("[next_page]"))));
                return;
            case "head":
                change(() -> putDeco(slot, PaletteMenu.deco("head:{player}",
                        plugin.lang().raw("gui.palette.balance.item"), plugin.lang().lines("gui.palette.balance.item-lore"), new ArrayList<>())));
                return;
            case "link":
                // The layout is saved before the picker opens, because the editor closes for it.
                commit();
                quiet = true;   // the editor closes for the picker
                new PaletteMenu.MenuPicker(plugin, viewer, this, slot).openLater();
                return;
            case "command":
                askThen("editor.ask-button-command", "", text -> {
                    // A leading slash is dropped, so "/spawn" and "spawn" both give the action
                    // "[player] spawn".
                    String cmd = text.startsWith("/") ? text.substring(1) : text;
                    putDeco(slot, PaletteMenu.deco("PAPER",
                            "&#B388FF&l/" + cmd, new ArrayList<>(plugin.lang().lines("gui.editor.tools.add-command.item-lore")),
                            list("[player] " + cmd)));
                    // askThen() does not save, so every answer handler saves on its own.
                    def = plugin.menus().save(def);
                });
                return;
            case "message":
                askThen("editor.ask-button-message", "", text -> {
                    putDeco(slot, PaletteMenu.deco("BOOK", t("add-message.item"), new ArrayList<>(), list("[message] " + text)));
                    def = plugin.menus().save(def);
                });
                return;
            case "text":
                askThen("editor.ask-name", "", text -> {
                    putDeco(slot, PaletteMenu.deco("OAK_SIGN", text, new ArrayList<>(), new ArrayList<>()));
                    def = plugin.menus().save(def);
                });
                return;
            default:
                // Binding a built-in part clears the slot and then adds it to the part's own slot
                // list.
                if (what.startsWith("element:")) {   // a built-in menu's part → clear, then bind
                    String key = what.substring(8);
                    change(() -> {
                        clearSlot(slot);
                        ConfigurationSection s = section(key);
                        if (s != null) {
                            List<Integer> now = new ArrayList<>(MenuDef.parseSlots(s.get("slots"), 54));
                            for (int old : MenuDef.parseSlots(s.get("slot"), 54))
                                if (!now.contains(old)) now.add(old);
                            now.add(slot);
                            s.set("slot", null);
                            s.set("slots", MenuDef.formatSlots(now));
                        }
                    });
                }
                return;
        }
    }

    /**
     * A mutable single-entry list, so callers can still add to it.
     */
    private static List<String> list(String one) {
        List<String> l = new ArrayList<>();
        l.add(one);
        return l;
    }

    /** Read/write access to one element: a menu item or a decoration. */
    private interface Prop {
        Object get(String key);

        void set(String key, Object value);
    }

    /** The property target behind a slot tag, or null. */
    private Prop prop(String tag) {
        // Writes to a menu item go straight into its live config section.
        if (tag.startsWith("i:")) {
            ConfigurationSection s = section(tag.substring(2));
            return s == null ? null : new Prop() {
                @Override
                public Object get(String k) {return s.get(k);}

                @Override
                public void set(String k, Object v){
                        s.set(k, v);}
            };
        }
        if (!tag.startsWith("d:")) return null;
        int idx;
        try { idx = Integer.parseInt(tag.substring(2)); } catch (NumberFormatException ex) { return null; }
        // Parsed fresh on each call; every write stores the whole list back.
        List<Map<String, Object>> decos = decorations();
        if (idx < 0 || idx >= decos.size()) return null;
        Map<String, Object> m = decos.get(idx);
        // Writes to a decoration change the copied list and store the whole list back each time.
        return new Prop() {
            @Override public Object get(String k) { return m.get(k); }
            @Override public void set(String k, Object v) {
                // A null value removes the key rather than storing null.
                if (v == null) m.remove(k); else m.put(k, v);
                def.yaml.set("decorations", decos);
            }
        };
    }

    /**
     * The edit tools. Text edits ask in chat and reopen; amount, glow and
     * admin-only change in place.
     */
    private void edit(String what, int slot, String tag, boolean shift, boolean right) {
        // A product opens its settings in a new menu; a decoration is turned into a product at a
        // price asked in chat.
        if (what.equals("sell")) {
            // A product opens its settings; a decoration is sold at a price
            // asked in chat.
            if (tag.startsWith("i:")) {
                commit();
                quiet = true;
                new ProductMenu(plugin, viewer, this, tag.substring(2)).openLater();
                return;
            }
            // Nothing happens when no decoration matches the tag's index.
            ItemStack exact = decoItem(tag);
            if (exact == null) return;
            askThen("editor.ask-price", "", text -> {
                long price = Num.parse(text);
                if (price < 0) {
                    say("general.invalid-amount", "{input}", text);
                    return;
                }
                sell(slot, exact, price);
            });
            return;
        }
        if (what.equals("amount") || what.equals("glow") || what.equals("admin")) {
            // These three edits change in place inside change(), so they are undoable without a
            // chat prompt.
            change(() -> {
                Prop p = prop(tag);
                if (p == null) return;
                if (what.equals("amount")) {
                    // A missing or non-numeric amount counts as 1.
                    int now = p.get("amount") instanceof Number ? ((Number) p.get("amount")).intValue() : 1;
                    int step = shift ? 10 : 1;
                    // Shift steps by 10, right-click subtracts, and the result stays within 1–64:
                    // 5 shift-left gives 15, 60 shift-left gives 64, 1 shift-right gives 1.
                    int want = Math.max(1, Math.min(64, now + (right ? -step : step)));
                    // An amount of 1 removes the key instead of storing it.
                    p.set("amount", want == 1 ? null : want);   // 1 is the default: store nothing
                    hint("amount-now", "{amount}", String.valueOf(want));
                } else {
                    String key = what.equals("glow") ? "glow" : "admin-only";
                    // A missing value counts as false, so the first toggle turns it on; the hint
                    // key is glow-on, glow-off, admin-only-on or admin-only-off.
                    boolean now = !Boolean.TRUE.equals(p.get(key));
                    p.set(key, now);
                    hint(now ? key + "-on" : key + "-off");
                }
            });
            return;
        }

        // The text edits need the element's current values for their prompts; an unknown tag does
        // nothing.
        Prop target = prop(tag);
        if (target == null) return;
        switch (what) {
            case "name":
                // The current name is offered as the starting text of the prompt.
                askThen("editor.ask-name",
                        target.get("name") == null ? "" : String.valueOf(target.get("name")),
                        text -> setValue(tag, "name", text));
                return;
            case "lore": {
                Object lore = target.get("lore");
                // Lore lines are joined with " | " for editing; the answer is split on "|" and
                // each line trimmed, and a lone "-" clears the lore.
                String current = lore instanceof List ? String.join(" | ", strings((List<?>) lore)) : "";
                askThen("editor.ask-lore", current, text -> {
                            List<String> lines = new ArrayList<>();
                            if (!text.trim().equals("-"))
                                for (String l : text.split("\\|")) lines.add(l.trim());
                            setValue(tag, "lore", lines);
                        });
                return;
            }
            case "material":
                askThen("editor.ask-material", target.get("material") == null ? "" : String.valueOf(target.get("material")),
                        text -> {
                            String m = text.trim();
                            // Head values starting with "head:" or "basehead-" are stored as
                            // typed; any other value must resolve to a material.
                            boolean head = m.toLowerCase(Locale.ROOT).startsWith("head:")
                                    || m.toLowerCase(Locale.ROOT).startsWith("basehead-");
                            if (!head && Materials.item(m, 0) == null) {
                                say("editor.bad-material", "{input}", m);
                                return;
                            }
                            // Accepted materials are stored upper-case with spaces as underscores:
                            // "light blue wool" becomes LIGHT_BLUE_WOOL.
                            setValue(tag, "material", head ? m : m.toUpperCase(Locale.ROOT).replace(' ', '_'));
                        });
                return;
            case "actions": {
                Object acts = target.get("actions");
                // The current actions are shown joined for reference, but each answer adds a
                // single action rather than replacing the list.
                String current = acts instanceof List ? String.join(" | ", strings((List<?>) acts)) : "";
                askThen("editor.ask-action", current, text -> {
                            Prop p = prop(tag);   // re-read after the menu was reloaded
                            if (p == null) return;
                            List<String> now = p.get("actions") instanceof List
                                    ? strings((List<?>) p.get("actions")) : new ArrayList<>();
                            // "-" clears all actions, text starting with "[" is appended as a new
                            // action, and anything else is rejected.
                            if (text.trim().equals("-")) now.clear();
                            else if (text.trim().startsWith("[")) now.add(text.trim());
                            else {
                                say("editor.bad-action", "{input}", text);
                                return;
                            }
                            p.set("actions", now);
                            def = plugin.menus().save(def);
                        });
                return;
            }
            default:
                return;
        }
    }

    /**
     * Every element is converted with String.valueOf, so null entries become "null".
     */
    private List<String> strings(List<?> l) {
        List<String> out = new ArrayList<>();
        for (Object o : l) out.add(String.valueOf(o));
        return out;
    }

    /** Write one property onto the element behind {@code tag} and save. */
    private void setValue(String tag, String key, Object value) {
        // prop() is called fresh so the write goes into the definition loaded after the chat
        // answer.
        Prop p = prop(tag);
        if (p != null) {
            p.set(key, value);
            def = plugin.menus().save(def);
        }
    }

    /** The item a decoration tag stands for, or null. */
    private ItemStack decoItem(String tag) {
        // The decoration is found by index in the loaded definition; a stored exact item is
        // cleaned, else the spec is built with viewer placeholders.
        try {
            int idx = Integer.parseInt(tag.substring(2));
            for (MenuDef.Deco d : def.decorations)
                if (d.index == idx)
                    return d.item != null ? clean(d.item) : d.spec.build(s -> Placeholders.apply(s, viewer));
        } catch (NumberFormatException ignored) {}
        return null;
    }

    private void fill(boolean border) {
        // The colour is read when the tool is picked, before change() runs.
        String pane = color + "_STAINED_GLASS_PANE";
        change(() -> {
            int size = inventory.getSize();
            int rows = size / 9;
            List<Integer> slots = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                int r = i / 9, c = i % 9;
                // The first and last rows and columns form the border: in a 3-row menu, slots 0–8,
                // 9, 17 and 18–26.
                boolean edge = r == 0 || r == rows - 1 || c == 0 || c == 8;
                // Slots are read after commit() has saved the layout but before the rebuild, so
                // only slots empty now are filled.
                if (isEmpty(inventory.getItem(i)) && (!border || edge)) slots.add(i);
            }
            // With no empty slot to fill, no decoration is added.
            if (slots.isEmpty()) return;
            Map<String, Object> d = PaletteMenu.deco(pane, " ", new ArrayList<>(),
                    new ArrayList<>());
            // All filled slots go into one new decoration, so a single undo or clear removes them
            // together.
            d.put("slots", MenuDef.formatSlots(slots));
            List<Map<String, Object>> decos = decorations();
            decos.add(d);
            def.yaml.set("decorations", decos);
        });
    }

    /** Remove every unnamed glass pane decoration without actions. */
    private void clearGlass() {
        change(() -> {
            List<Map<String, Object>> keep = new ArrayList<>();
            for (Map<String, Object> d : decorations()) {
                String mat = String.valueOf(d.get("material")).toUpperCase(Locale.ROOT);
                String name = d.get("name") == null ? "" : Text.plain(String.valueOf(d.get("name"))).trim();
                // Panes match by a material ending in STAINED_GLASS_PANE, one starting with it, or
                // plain GLASS_PANE, and only when the plain name is blank.
                boolean glass = (mat.endsWith("STAINED_GLASS_PANE") || mat.startsWith("STAINED_GLASS_PANE")
                        || mat.equals("GLASS_PANE")) && name.isEmpty();
                // A decoration with any action is kept even when it is an unnamed pane.
                boolean plain = d.get("actions") == null || (d.get("actions") instanceof List
                        && ((List<?>) d.get("actions")).isEmpty());
                if (glass && plain) continue;
                keep.add(d);
            }
            def.yaml.set("decorations", keep);
        });
    }
}
