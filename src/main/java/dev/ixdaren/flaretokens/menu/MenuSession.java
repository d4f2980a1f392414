/*
 * Holds one player's view of a configured menu: it builds the inventory (skinned, plain or anvil),
 * fills it from the menu definition, and maps each slot to a click handler and to the item shown
 * there. The constructor picks the window kind and must run before anything else; render() then
 * rebuilds every slot, and tick() redraws only what changed. Clicks go from click() through a
 * cooldown to the stored Click, which for products starts a purchase. Placeholder pairs combine
 * page, product, pending-purchase and target data, and loadCounters fills the bought and sold maps
 * asynchronously, refreshing the menu as results arrive.
 */
package dev.ixdaren.flaretokens.menu;

import dev.ixdaren.flaretokens.FlareTokens;
import dev.ixdaren.flaretokens.action.Actions;
import dev.ixdaren.flaretokens.data.Storage;
import dev.ixdaren.flaretokens.feature.DynamicPrices;
import dev.ixdaren.flaretokens.util.Compat;
import dev.ixdaren.flaretokens.util.ItemSpec;
import dev.ixdaren.flaretokens.util.Num;
import dev.ixdaren.flaretokens.util.Placeholders;
import dev.ixdaren.flaretokens.util.Sched;
import dev.ixdaren.flaretokens.util.Text;
import dev.ixdaren.flaretokens.visual.Tooltips;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Acts as the inventory holder for its own inventory, so the session can be found from an open
 * inventory.
 */
public final class MenuSession implements InventoryHolder {

    final MenuDef def;
    final Player player;
    private Inventory inventory;
    /**
     * The session back() reopens; null means back() closes the inventory instead.
     */
    MenuSession parent;

    // click handlers, keyed by slot
    private final Map<Integer, Click> clicks = new HashMap<>();
    /**
     * Kept alongside clicks so tick(), pickChanged() and click() can compare against what is
     * actually drawn.
     */
    private final Map<Integer, MenuItem> shown = new HashMap<>(); // which item is in each slot
    /**
     * Time of the last accepted click in epoch milliseconds, used by the click cooldown.
     */
    private long lastClick;
    /**
     * Starts at Long.MIN_VALUE, so until a render records a real balance any tick sees a
     * difference and redraws.
     */
    private long renderedBalance = Long.MIN_VALUE;
    /**
     * Counts tick() calls so the costlier pick comparison only runs on every fifth tick.
     */
    private int ticks;

    /** how many of each product this player has bought, keyed by the item's key. */
    final Map<String, Integer> bought = new HashMap<>();
    /** global stock counters, same key -> number sold server wide. */
    final Map<String, Integer> sold = new HashMap<>();

    /** the item a purchase is pending for, and the menu it came from. */
    MenuItem pendingItem;
    /**
     * The session the pending item belongs to; pairs() reads the product placeholders from it, not
     * from this menu.
     */
    MenuSession pendingFrom;
    /**
     * The total price for the pending quantity, shown as {total}.
     */
    long pendingPrice;
    int pendingQty = 1;

    /** the player this menu is about, if any. */
    UUID target;
    /**
     * Shown as {target}, falling back to "?" when unknown.
     */
    String targetName;
    /**
     * Zero-based; every placeholder shows page + 1.
     */
    int page;
    String period = "all";
    /** the rows on a leaderboard/history page, and whether the query is still running. */
    List<Storage.Tx> entries = Collections.emptyList();
    boolean loading;
    /** how many rows the last query found across every page, or -1 while it counts. */
    long total = -1L;

    /** whether this menu is drawn with its skin glyph. */
    boolean skinned;
    /** true when the skin draws its own title font, so the title is never retitled. */
    boolean ownFont;
    /** the skin font for item text, or null when it isn't used. */
    String textFont;
    /** an anvil menu. */
    boolean anvil;
    /** what the player has typed, exactly as the anvil shows it. */
    String typed = "";
    /**
     * Kept here so anvilResult() can return it.
     */
    ItemStack anvilResult;
    /** what the title last showed, so the retitle packet only goes out when it changed. */
    private String lastTitle;

    /** opens the anvil window, falling back to a plain anvil inventory when Compat
     * can't open one. returns true when Compat opened it. */
    boolean openAnvil() {
        // The title is computed before the window exists, so the skin and page state must already
        // be set.
        var top = Compat.openAnvil(player, titleNow());
        if (top == null) {
            skinned = false;
            // The fallback is never skinned, so the plain title text is used, with no glyph
            // wrapping.
            top = Bukkit.createInventory(this, InventoryType.ANVIL,
                    titleText());
            player.openInventory(top);
            inventory = top;
            return false;
        }
        inventory = top;
        return true;
    }

    /** whichever inventory is showing this menu, the anvil's own if it's open. */
    Inventory top() {
        return inventory;
    }

    /** what's on the anvil's result slot. */
    ItemStack anvilResult() {
        return anvilResult;
    }

    /** runs the menu's input actions with what the player has typed on the anvil. */
    void runInput() {
        var lines = def.inputActions;
        if (lines == null || lines.isEmpty()) return;
        // Strips section signs, ampersands, slashes and line breaks, then trims and caps at 50
        // characters; for example "  &aHi/There " becomes "aHiThere".
        var in = typed == null ? "" : typed.replaceAll("[§&/\\n\\r]", "").trim();
        if (in.length() > 50) in = in.substring(0, 50);
        Actions.run(player, lines, new Actions.Context(
                "shop " + def.id, this, "{menu}", def.id, "{input}", in));
    }

    /**
     * The steps run in order because titleText() and titleNow() read page, period, skinned and
     * ownFont, which must be set before any inventory is created.
     */
    MenuSession(MenuDef def, Player player, MenuSession parent) {
        this.def = def;
        this.player = player;
        this.parent = parent;
        // the builtin leaderboard opens on the period the manager asked for
        if (MenuManager.nextPeriod != null && def.builtin && "top".equals(def.id))
            this.period = MenuManager.nextPeriod;
        // Skinning needs a glyph, a plain chest or an explicit window, a skin format the server
        // supports, and a player who can see the skin; all four must hold.
        this.skinned = def.skinGlyph != null
                && (def.type == null || def.window != null)
                && def.skinFormat <= SkinGate.format()
                && SkinGate.sees(player);
        this.anvil = "anvil".equals(def.window);
        // Anvils never use an own-font title.
        this.ownFont = skinned && !anvil && SkinGate.ownFont();
        Inventory inv = null;
        if (anvil) {
            // the anvil inventory is only created when it's opened
            this.inventory = null;
            // Returns early, so inventory stays null until openAnvil() runs; top() and
            // getInventory() return null before that.
            this.textFont = skinned && def.skinFont != null && SkinItems.canFont(player)
                    ? def.skinFont : null;
            return;
        }
        if (skinned) {
            inv = def.window != null
                    ? SkinGate.createWindow(this, def.window, def.skinGlyph, titleText())
                    : SkinGate.create(this, def.size, def.skinGlyph, titleText());
        }
        // lastTitle is recorded here so the first retitle() doesn't resend the same title.
        if (inv == null) {
            skinned = false; // the skin chest didn't take, fall back to a normal one
            ownFont = false;
            var title = titleNow();
            lastTitle = title;
            inv = def.type != null
                    ? Bukkit.createInventory(this, def.type, title)
                    : Bukkit.createInventory(this, def.size, title);
        }
        // Computed after the fallback, so a failed skin chest also drops the skin font.
        this.textFont = skinned && def.skinFont != null
                && SkinItems.canFont(player) ? def.skinFont : null;
        this.inventory = inv;
    }

    /** the title this menu shows right now, wrapped with the skin glyph when the
     * skin doesn't draw its own font. */
    String titleNow() {
        // The own-font case returns the bare text because the skin draws the title itself.
        var out = titleText();
        if (skinned && !ownFont) return def.window != null
                ? SkinGate.windowTitle(def.window, def.skinGlyph, out)
                : SkinGate.legacyTitle(def.skinGlyph, out);
        return out;
    }

    /** how many pages this menu has. a builtin menu works it out from the counted
     * total, or shows the current page as the last while it's still counting. */
    long pagesNow() {
        // For a builtin with total 45 and page size 20: (45 + 19) / 20 = 3 pages; while total is
        // -1 on page index 2, it reports 3.
        int size = Math.max(1, Builtins.pageSize(this));
        return !def.builtin ? def.pages : total < 0 ? page + 1 : Math.max(1, (total + size - 1) / size);
    }

    private String titleText() {
        // page counters are stripped from the title when it can't be retitled later
        long pages = pagesNow();
        // Strips the counters when the title can't be updated later, or when the skin owns the
        // font, so a stale page number never stays on screen.
        String raw = Compat.canRetitle() && !ownFont
                ? def.title : Compat.withoutCounters(def.title);
        String t = Placeholders.apply(raw, player,
                "{menu}", def.id,
                "{page}", String.valueOf(page + 1), "{pages}", String.valueOf(pages),
                "{period}", def.text("periods." + period, period.replace('-', ' ').toUpperCase(Locale.ROOT)));
        // Placeholders are filled before legacy colour conversion, so placeholder values can carry
        // colour codes.
        return Compat.menuTitle(Text.legacy(t));
    }

    /** retitles the open inventory, only when the title actually changed. */
    void retitle() {
        // Own-font skins keep their opening title for good.
        if (ownFont) return;
        String t = titleNow();
        // Sends only while this session is on screen and the text differs from what was last sent.
        if (Compat.canRetitle() && isOpen() && !t.equals(lastTitle)) {
            lastTitle = t;
            Compat.retitle(player, t);
        }
    }

    @Override public Inventory getInventory() { return inventory; }
    public MenuDef def() { return def; }
    public Player player() { return player; }
    FlareTokens plugin() { return FlareTokens.get(); }
    boolean admin() { return player.hasPermission("flaretokens.admin"); }

    /**
     * Gives actions the menu id and page placeholders; {pages} comes from the definition directly.
     */
    Actions.Context context() {
        return new Actions.Context("shop " + def.id, this,
                "{menu}", def.id, "{page}", String.valueOf(page + 1), "{pages}", String.valueOf(def.pages));
    }

    /** true only while this session is the one on the player's screen. */
    boolean isOpen() {
        // Checks the menu manager as well as online status, since a newer session may have
        // replaced this one on the player's screen.
        return player.isOnline() && plugin().menus().isOpen(player, this);
    }

    public void render() {
        // set this player as the tooltip viewer while rendering, then restore the previous one
        var tipBefore = Tooltips.viewer(player);
        // The finally block restores the previous tooltip viewer even if rendering throws.
        try { renderNow(); } finally { Tooltips.viewer(tipBefore); }
    }

    private void renderNow() {
        // Records the balance first so tick() compares against the value this render used;
        // handlers and shown entries are cleared so none from the last render survive.
        renderedBalance = plugin().tokens().balance(player.getUniqueId());
        clicks.clear();
        shown.clear();
        inventory.clear();

        // decorations first, the items draw over them
        for (var d : def.decorations) {
            if (d.adminOnly && !admin()) continue;
            // A fixed item is cloned; otherwise the spec is built with menu and page placeholders,
            // and a null result skips the decoration.
            var stack = d.item != null ? d.item.clone()
                    : d.spec.build(s -> Placeholders.apply(s, player, "{menu}", def.id,
                            "{page}", String.valueOf(page + 1), "{pages}", String.valueOf(pagesNow())));
            if (stack == null) continue;
            var actions = d.actions;
            for (int slot : d.slots) {
                if (slot >= inventory.getSize()) continue;
                // Without a glyph the stack goes in as is; skinned menus add the carry marker and
                // font, and unskinned ones of a skinned menu get the plain form. Each slot gets
                // its own clone.
                inventory.setItem(slot, def.skinGlyph == null ? stack.clone()
                        : skinned
                                ? SkinItems.font(
                                SkinItems.carry(stack.clone()), textFont)
                                : SkinItems.plain(stack.clone()));
                // Only decorations with actions get a handler, so a click on the rest finds none
                // and is ignored.
                if (!actions.isEmpty()) clicks.put(slot, (s, ct) -> Actions.run(player, actions, context()));
            }
        }

        // slot items; a list item draws its whole list once
        var lists = new HashSet<MenuItem>();
        // The set makes a list item that sits in several slots draw its whole list only once.
        for (var e : def.slots.entrySet()) {
            int slot = e.getKey();
            if (slot >= inventory.getSize()) continue;
            var item = pick(e.getValue());
            if (item == null) continue;
            if (Builtins.isList(this, item)) {
                if (lists.add(item)) Builtins.drawList(this, item);
            } else draw(slot, item);
        }
        // Offers pair with rotation slots by index, so extra offers or extra slots are ignored;
        // the singleton pick applies the offer's admin, page and show/hide checks.
        var offers = def.rotationNow(); // pulled once for all rotation slots
        for (int i = 0; i < offers.size() && i < def.rotationSlots.size(); i++) {
            int slot = def.rotationSlots.get(i);
            var item = offers.get(i);
            if (slot >= inventory.getSize() || pick(Collections.singletonList(item)) == null) continue;
            draw(slot, item);
        }
    }

    /** called periodically while this menu is open. redraws everything when the
     * balance changed or a slot picks a different item, otherwise only the slots
     * whose items update or that have alternatives. */
    void tick() {
        // Counts every tick, including ones that end in a full render.
        ticks++;
        // a balance change always redraws, and every fifth tick a changed pick does too
        if (plugin().tokens().balance(player.getUniqueId()) != renderedBalance || (ticks % 5 == 0 && pickChanged())) {
            render();
            return;
        }
        // Menus with no updating items stop here; only balance changes and pick changes redraw
        // them.
        if (!def.hasUpdating) return;
        for (var e : def.slots.entrySet()) {
            int slot = e.getKey();
            if (slot >= inventory.getSize()) continue;
            var list = e.getValue();
            boolean any = false;
            // A slot needs per-tick work only when one of its items updates or it has alternatives
            // to switch between.
            for (var i : list) if (i.update || list.size() > 1) any = true;
            if (!any) continue;
            var item = pick(list);
            var before = shown.get(slot);
            // Same item and not updating means nothing to redraw.
            if (item == before && (item == null || !item.update)) continue;
            // Emptying a slot needs a full render, because draw() can't clear a slot.
            if (item == null) { render(); return; } // this slot went empty, rebuild the lot
            // List items are redrawn only by full renders.
            if (Builtins.isList(this, item)) continue;
            draw(slot, item);
            // onUpdate actions run after each redraw of that slot, so they fire once per changed
            // tick.
            if (!item.onUpdate.isEmpty())
                Actions.run(player, item.onUpdate, context());
        }
    }

    /** moves to a page counted from 1, clamped to the menu's pages. relative moves
     * by that many pages, negative moves back. */
    public void turnPage(int to, boolean relative) {
        // From page index 0, relative +1 gives 2; with 3 pages an absolute 5 clamps to 3, and 0
        // clamps to 1.
        int target = relative ? page + 1 + to : to;
        target = Math.max(1, Math.min(def.pages, target));
        // Moving to the current page does nothing, so neither a redraw nor a retitle is sent.
        if (target - 1 == page) return;
        page = target - 1;
        render();
        retitle(); // the title shows the page too
    }

    /** redraws this menu on the next tick if it's still open. */
    public void refresh() {
        // Deferred to the next tick and dropped if the player left or another menu replaced this
        // one, so async callbacks never draw into a closed menu.
        Sched.next(player, () -> {
            if (player.isOnline() && plugin().menus().isOpen(player, this)) render();
        });
    }

    /**
     * Reports the first slot whose current pick differs from what is drawn.
     */
    private boolean pickChanged() {
        for (var e : def.slots.entrySet()) {
            int slot = e.getKey();
            if (slot >= inventory.getSize()) continue;
            var item = pick(e.getValue());
            // List items are skipped because shown holds no single item for them.
            if (item != null && Builtins.isList(this, item)) continue;
            if (item != shown.get(slot)) return true;
        }
        return false;
    }

    /** picks the first item from a slot's list whose conditions pass for this
     * player and page. */
    private MenuItem pick(List<MenuItem> list) {
        // The first item that passes wins, so config order sets priority. Builtin menus skip the
        // page filter, and an empty hideIf hides nothing.
        var ctx = context();
        for (var i : list) {
            if (i.adminOnly && !admin()) continue;
            if (!def.builtin && !i.onPage(page + 1)) continue;
            if (!Actions.check(player, i.showIf, ctx)) continue;
            if (!i.hideIf.isEmpty() && Actions.check(player, i.hideIf, ctx)) continue;
            return i;
        }
        return null;
    }

    /** puts a stack and its click handler in a slot. */
    void set(int slot, ItemStack stack, Click click) {
        // Slots outside the inventory are ignored; a null click removes any old handler so the
        // slot stops responding.
        if (slot < 0 || slot >= inventory.getSize()) return;
        inventory.setItem(slot, def.skinGlyph == null ? stack
                : skinned ? SkinItems.font(
                        SkinItems.carry(stack), textFont)
                : SkinItems.plain(stack));
        if (click != null) clicks.put(slot, click);
        else clicks.remove(slot);
    }

    private void draw(int slot, MenuItem item) {
        // Same viewer swap as render(), for single-slot redraws from tick().
        var tipBefore = Tooltips.viewer(player);
        try { drawNow(slot, item); } finally { Tooltips.viewer(tipBefore); }
    }

    private void drawNow(int slot, MenuItem item) {
        // Recorded before drawSpecial, so builtin-drawn items still count as shown for tick() and
        // click().
        shown.put(slot, item);
        if (Builtins.drawSpecial(this, item, slot)) return;

        set(slot, build(item, slot, null), (s, ct) -> s.clickItem(item, ct));
    }

    /** builds the stack for an item in a slot, with placeholders filled for this player. */
    ItemStack build(MenuItem item, int slot, String[] extra) {
        return build(item, slot, extra, player);
    }

    /**
     * Spec placeholders resolve against who, but product lore lines always resolve against the
     * viewing player. An exact stack is used only when the spec leaves the material unset.
     */
    ItemStack build(MenuItem item, int slot, String[] extra, OfflinePlayer who) {
        String[] pairs = pairs(item, slot, extra);
        ItemStack stack;
        if (item.exact != null && item.spec.materialUnset()) stack = item.exact.clone();
        else stack = item.spec.build(s -> Placeholders.apply(s, who, pairs));

        if (item.product != null && stack != null) {
            List<String> add = productLines(item);
            if (!add.isEmpty()) {
                var meta = stack.getItemMeta();
                if (meta != null) {
                    // Works on a copy of the lore so the added product lines don't alter the
                    // meta's own list.
                    var lore = meta.hasLore() && meta.getLore() != null ? new ArrayList<>(meta.getLore()) : new ArrayList<String>();
                    // Splitting with -1 keeps trailing empty parts, so a line ending in a newline
                    // adds a blank lore line.
                    for (String line : add)
                        for (String part : Placeholders.apply(line, player, pairs).split("\n", -1))
                            lore.add(Text.item(part));
                    meta.setLore(lore);
                    stack.setItemMeta(meta);
                }
            }
        }
        return stack;
    }

    /**
     * Returns a flat array of placeholder and value pairs, in the order added, with extra pairs
     * appended last.
     */
    String[] pairs(MenuItem item, int slot, String[] extra) {
        List<String> p = new ArrayList<>();
        p.add("{menu}"); p.add(def.id);
        // Builtin menus leave these out because their page placeholders come from elsewhere.
        if (!def.builtin) {
            p.add("{page}"); p.add(String.valueOf(page + 1));
            p.add("{pages}"); p.add(String.valueOf(def.pages));
        }
        p.add("{slot}"); p.add(String.valueOf(slot));
        // the leaderboard's period name
        if (def.builtin && def.id.equals("top")) {
            p.add("{period}");
            p.add(def.text("periods." + period, period.replace('-', ' ').toUpperCase(Locale.ROOT)));
        }

        if (item.product != null) {
            var pr = item.product;
            // For limit 5 with 2 bought, {left} is 3; with price 1500 and balance 1000, {missing}
            // is 500; with bulk 0, {bulk_price} uses a multiplier of 1.
            long price = plugin().sales().price(def.id, pr);
            long has = plugin().tokens().balance(player.getUniqueId());
            int got = bought.getOrDefault(item.key, 0);
            int out = sold.getOrDefault(item.key, 0);
            int sale = pr.sale ? plugin().sales().percent(def.id) : 0;
            String[] kv = {
                "{price}", Num.commas(price),
                "{price_raw}", String.valueOf(price),
                "{original_price}", Num.commas(pr.price),
                "{sale}", String.valueOf(sale),
                "{limit}", String.valueOf(pr.limit),
                "{bought}", String.valueOf(got),
                "{left}", String.valueOf(Math.max(0, pr.limit - got)),
                "{stock}", String.valueOf(pr.stock),
                "{stock_left}", String.valueOf(Math.max(0, pr.stock - out)),
                "{missing}", Num.commas(Math.max(0, price - has)),
                "{bulk}", String.valueOf(pr.bulk),
                "{bulk_price}", Num.commas(price * Math.max(1, pr.bulk)),
                "{sale_ends}", plugin().sales().timeLeft(),
            };
            for (String s : kv) p.add(s);

            // Change is 0 without a dynamic price; 2.6 shows as "+3", and negative values keep
            // their own minus sign.
            double change = pr.dynamic() == null ? 0 : plugin().prices().change(pr.ref(), pr.dynamic());
            String[] dyn = {
                "{trend}", pr.dynamic() == null ? "" : DynamicPrices.trend(change),
                "{price_change}", (change > 0 ? "+" : "") + Math.round(change),
                "{next_change}", plugin().prices().nextChange(pr.dynamic()),
                "{base_price}", Num.commas(pr.price),
            };
            for (String s : dyn) p.add(s);
        }

        // On a menu with a pending purchase, every other item gets the pending product's
        // placeholders plus its name, quantity and total.
        if (pendingItem != null && pendingFrom != null && item != pendingItem) {
            for (String s : pendingFrom.pairs(pendingItem, slot, null)) p.add(s);
            p.add("{product}"); p.add(Purchase.name(pendingFrom, pendingItem));
            p.add("{quantity}"); p.add(String.valueOf(pendingQty));
            p.add("{total}"); p.add(Num.commas(pendingPrice));
        }

        // Menus about another player add that player's name and displayed balance.
        if (target != null) {
            p.add("{target}"); p.add(targetName == null ? "?" : targetName);
            p.add("{target_tokens}"); p.add(Num.commas(plugin().tokens().balanceForDisplay(target)));
            p.add("{page}"); p.add(String.valueOf(page + 1));
        }

        // Caller-supplied pairs go last.
        if (extra != null) for (String s : extra) p.add(s);
        return p.toArray(new String[0]);
    }

    /**
     * Lines are added in a fixed order: info, dynamic, sale, bulk, limit, stock, then one state
     * block.
     */
    List<String> productLines(MenuItem item) {
        var pr = item.product;
        List<String> out = new ArrayList<>(def.lines("product.info"));
        if (pr.dynamic() != null)
            out.addAll(def.lines(plugin().prices().nextChange(pr.dynamic()).isEmpty()
                    ? "product.dynamic" : "product.dynamic-timed"));
        if (pr.sale && plugin().sales().percent(def.id) > 0) out.addAll(def.lines("product.sale"));
        if (pr.bulk > 1) out.addAll(def.lines("product.bulk"));
        if (pr.limit > 0) out.addAll(def.lines("product.limit"));
        if (pr.stock > 0) out.addAll(def.lines("product.stock"));

        long price = plugin().sales().price(def.id, pr);
        String state;
        // States are checked in priority order, so a missing permission hides sold out, sold out
        // hides the limit, and the limit hides a low balance.
        if (pr.permission != null && !player.hasPermission(pr.permission)) state = "product.no-permission";
        else if (pr.stock > 0 && sold.getOrDefault(item.key, 0) >= pr.stock) state = "product.sold-out";
        else if (pr.limit > 0 && bought.getOrDefault(item.key, 0) >= pr.limit) state = "product.limit-reached";
        else if (plugin().tokens().balance(player.getUniqueId()) < price) state = "product.not-enough";
        else state = "product.can-buy";
        out.addAll(def.lines(state));
        return out;
    }

    /**
     * Buy clicks reach any handler; other click types only reach non-product items with actions
     * bound to that type.
     */
    void click(int slot, String clickType) {
        Click c = clicks.get(slot);
        if (c == null) return;
        // other clicks only reach non-product items that have actions for that click type
        if (!isBuyClick(clickType)) {
            MenuItem it = shown.get(slot);
            if (it == null || it.product != null || !it.clickBy.containsKey(clickType)) return;
        }
        long now = System.currentTimeMillis();
        // With the default 200 ms, clicks at 1000 and 1150 run only the first; lastClick moves
        // only when a click passes.
        long cooldown = plugin().getConfig().getLong("shop.click-cooldown-ms", 200);
        if (now - lastClick < cooldown) return;
        lastClick = now;
        c.run(this, clickType);
    }

    /**
     * Non-product items try builtin handling first, then their configured actions.
     */
    void clickItem(MenuItem item, String clickType) {
        if (item.product == null) {
            // builtin items handle their own clicks
            if (Builtins.click(this, item, clickType)) return;
            // a click action with no product behind it just runs
            var lines = actionsFor(item, clickType);
            // Redraws after running actions that may change state, but only if this menu is still
            // open.
            if (!lines.isEmpty()) {
                Actions.run(player, lines, context());
                if (player.isOnline() && plugin().menus().isOpen(player, this)) render();
            }
            return;
        }
        if (!isBuyClick(clickType)) return;

        // SHIFT_LEFT on a bulk of 8 buys 8; plain clicks, or a bulk of 1, buy 1.
        var qty = clickType.startsWith("SHIFT") && item.product.bulk > 1 ? item.product.bulk : 1;
        Purchase.start(this, item, qty);
    }

    /** which actions fire for this click: the ones for this exact click type,
     * then the ones for any click. */
    static List<String> actionsFor(MenuItem item, String clickType) {
        // Type-specific actions run before the any-click actions.
        List<String> lines = new ArrayList<>();
        var specific = item.clickBy.get(clickType);
        if (specific != null) lines.addAll(specific);
        lines.addAll(item.clickAny);
        return lines;
    }

    /**
     * Only these four types buy; others such as middle clicks never start a purchase.
     */
    static boolean isBuyClick(String c) {
        return c.equals("LEFT") || c.equals("RIGHT") || c.equals("SHIFT_LEFT") || c.equals("SHIFT_RIGHT");
    }

    /** goes back to the menu that opened this one, or closes when there is none. */
    public void back() {
        // Parent is read now; the close or reopen waits until the next tick and is skipped if the
        // player left.
        var p = parent;
        Sched.next(player, () -> {
            if (!player.isOnline()) return;
            if (p == null) player.closeInventory();
            else plugin().menus().reopen(player, p);
        });
    }

    /** loads buy counts and stock for every paid item, refreshing the menu as they
     * arrive. */
    void loadCounters() {
        // Storage is queried under Purchase.key, but the results are stored under item.key, which
        // build() and productLines() read. The per-player count uses the UUID and the global stock
        // uses "*"; each result triggers a refresh.
        if (!def.hasProducts) return;
        for (var it : def.items.values()) {
            MenuItem.Product pr = it.product;
            if (pr == null) continue;
            String key = Purchase.key(def, it);
            if (pr.dynamic() != null)
                plugin().prices().load(pr.ref(), pr.dynamic(), this::refresh);
            if (pr.limit > 0)
                Sched.on(player, plugin().tokens().bought(player.getUniqueId().toString(), key,
                        Purchase.period(pr.limitReset))).thenAccept(n -> {
                    bought.put(it.key, n);
                    refresh();
                });
            if (pr.stock > 0)
                Sched.on(player, plugin().tokens().bought("*", key,
                        Purchase.period(pr.stockReset))).thenAccept(n -> {
                    sold.put(it.key, n);
                    refresh();
                });
        }
    }

    /**
     * Treats a missing spec the same as one with no material.
     */
    static boolean unset(ItemSpec spec) {
        return spec == null || spec.materialUnset();
    }

    /**
     * Each handler receives the session and the click type name, such as "LEFT" or "SHIFT_RIGHT".
     */
    @FunctionalInterface
    interface Click { void run(MenuSession s, String clickType); }
}
