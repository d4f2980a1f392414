/*
 * Turns one menu slot's config section into a MenuItem through read, which fills in the item's
 * look, its placement (priority and pages), its show and hide conditions, its update actions and
 * its click actions. Click actions are split into lines that fire on every click (clickAny) and
 * lines keyed by a click-type name (clickBy), gathered from prefixed lines and from per-click
 * keys. A Product with the selling settings is built only when the section sets "price". The rest
 * of the package reads the package-private fields directly, and other packages use the public
 * accessors.
 */
package dev.ixdaren.flaretokens.menu;

import dev.ixdaren.flaretokens.feature.DynamicPrices;
import dev.ixdaren.flaretokens.util.ItemSpec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;

/**
 * One slot in a menu — either a menu button or a menu element.
 * An item without a {@link #product} only carries its look and click actions.
 * An item with a product (a "price" key) is a seller and also reads
 * price, give, commands, confirm, limit/limit-reset, stock/stock-reset,
 * permission, sale, bulk and dynamic — see {@link Product} for the defaults.
 *
 * <p>Click actions may carry a [CLICK] prefix (plain lines fire on every
 * click) or come from per-click keys (left_click_commands,
 * shift_right_click_actions, …), which are merged into the prefixed ones.
 */
public final class MenuItem {

    /** The product half — present only on seller items. */
    public static final class Product {
        long price;
        List<Object> give = new ArrayList<>(); // ItemStack or ItemSpec
        List<String> commands = Collections.emptyList();
        Boolean confirm; // null → not set in config
        int limit;
        String limitReset = "never";
        int stock;
        String stockReset = "never";
        String permission;
        boolean sale = true;
        int bulk;
        String ref;
        DynamicPrices.Rule dynamic;

        public String ref() { return ref; }
        public DynamicPrices.Rule dynamic() { return dynamic; }
        public long price() { return price; }
        public int limit() { return limit; }
        public int stock() { return stock; }
        public int bulk() { return bulk; }
        public boolean sale() { return sale; }
    }

    String key;
    boolean element; // true for menu elements
    ItemSpec spec;
    org.bukkit.inventory.ItemStack exact; // explicit item: value, if any
    List<Integer> slots = new ArrayList<>();
    int priority;
    /** Pages this item shows on (1-based) — empty means every page. */
    Set<Integer> pages = Collections.emptySet();
    int order;
    boolean update;
    boolean adminOnly;
    List<String> showIf = Collections.emptyList();
    List<String> hideIf = Collections.emptyList();
    List<String> clickAny = new ArrayList<>();
    Map<String, List<String>> clickBy = new HashMap<>();
    List<String> onUpdate = Collections.emptyList();
    Product product;

    /** True when shown on the given 1-based page. */
    boolean onPage(int page) {
        // An empty set means no page restriction, so with pages {2, 3, 4}, onPage(3) is true and
        // onPage(5) is false, while an item with no page keys shows everywhere.
        return pages.isEmpty() || pages.contains(page);
    }

    /** The item's config key. */
    public String key() { return key; }

    /** The product half, or null for items that sell nothing. */
    public Product product() { return product; }

    public List<Integer> slots() { return slots; }
    public boolean adminOnly() { return adminOnly; }
    public String name() { return spec == null ? null : spec.name(); }

    /* Click types accepted as [CLICK] prefixes. */
    static final String[] CLICKS = {"LEFT", "SHIFT_LEFT", "RIGHT", "SHIFT_RIGHT",
            "MIDDLE", "NUMBER_KEY", "DOUBLE_CLICK", "DROP", "CONTROL_DROP", "SWAP_OFFHAND"};

    /**
     * The where label is passed to ItemSpec for its messages, and entries of a give list that are
     * maps extend it with " > give N".
     */
    static MenuItem read(String key, ConfigurationSection s, boolean element, String where, Logger log) {
        MenuItem it = new MenuItem();
        it.key = key;
        it.element = element;
        it.spec = ItemSpec.of(s, where);
        Object exact = s.get("item");
        if (exact instanceof org.bukkit.inventory.ItemStack) it.exact = (org.bukkit.inventory.ItemStack) exact;
        it.priority = s.getInt("priority", 0);
        // Pages: numbers or ranges ("2-4"), comma/space separated, clamped to 1..50
        java.util.Set<Integer> on = new java.util.TreeSet<>();
        // Both "page" and "pages" are read, and their numbers are merged into one sorted,
        // de-duplicated TreeSet.
        for (String pk : new String[]{"page", "pages"}) {
            if (!s.isSet(pk)) continue;
            Object v = s.get(pk);
            // A single value, such as the number 3 or the string "1, 3-5", is wrapped as a
            // one-element list so it goes through the same splitting as a list.
            for (Object o : v instanceof List ? (List<?>) v : Collections.singletonList(v)) {
                for (String part : String.valueOf(o).split("[,\\s]+")) {
                    if (part.isEmpty()) continue;
                    // The search for '-' starts at index 1, so a leading minus sign is not a range
                    // separator: "-3" parses as -3 and clamps to 1, and "2-4" has dash 1 and adds
                    // 2, 3 and 4. "0-60" adds 1 through 50, and malformed parts such as "a-b"
                    // throw NumberFormatException and are skipped.
                    int dash = part.indexOf('-', 1);
                    try {
                        if (dash > 0) {
                            int a = Integer.parseInt(part.substring(0, dash));
                            int b = Integer.parseInt(part.substring(dash + 1));
                            for (int n = Math.max(1, a); n <= Math.min(b, 50); n++) on.add(n);
                        } else on.add(Math.max(1, Math.min(50, Integer.parseInt(part))));
                    } catch (NumberFormatException ignored) {}
                }
            }
        }
        // If no part parsed, pages stays the empty set, which means every page.
        if (!on.isEmpty()) it.pages = on;
        it.update = s.getBoolean("update", false);
        it.adminOnly = s.getBoolean("admin-only", false);
        // The show-if lines come first, and the view requirement keys are appended, so all of them
        // end up in one list.
        List<String> show = new ArrayList<>(MenuDef.list(s, "show-if"));
        show.addAll(MenuDef.list(s, "view_requirements", "view_requirement_list", "view_requirement"));
        it.showIf = show;
        it.hideIf = MenuDef.list(s, "hide-if");
        it.onUpdate = MenuDef.list(s, "on_update", "on-update");

        /* Click actions: unprefixed lines fire on every click, a [CLICK]
         * prefix limits a line to that click; the per-click
         * *_click_commands / *_click_actions lists are merged on. */
        for (String line : MenuDef.list(s, "actions", "click_commands",
                "click_actions")) {
            String l = line.trim();
            // For "[right] msg hi", this returns "RIGHT" and "msg hi" is stored under that key. An
            // unknown tag such as "[foo] x" gives null, so the whole line, bracket included, goes
            // into clickAny.
            String click = clickPrefix(l);
            if (click != null) {
                it.clickBy.computeIfAbsent(click, c -> new ArrayList<>())
                        .add(l.substring(l.indexOf(']') + 1).trim());
            } else it.clickAny.add(l);
        }
        // Key names are matched without regard to case, but the list is read with the original
        // key. For "Shift_Right_Click_Commands", the text before "_click" gives "SHIFT_RIGHT". The
        // name is not checked against CLICKS, so any prefix becomes a map key.
        for (String k : s.getKeys(false)) {
            String lk = k.toLowerCase(java.util.Locale.ROOT);
            if (!lk.endsWith("_click_commands") && !lk.endsWith("_click_actions")) continue;
            String click = lk.substring(0, lk.indexOf("_click")).toUpperCase(java.util.Locale.ROOT);
            it.clickBy.computeIfAbsent(click, x -> new ArrayList<>()).addAll(s.getStringList(k));
        }

        if (s.isSet("price")) {
            Product p = new Product();
            // A negative price is clamped to 0.
            p.price = Math.max(0, s.getLong("price", 0));
            // Items to give: ItemStack, item map or "MATERIAL amount" string.
            List<?> give = s.getList("give");
            if (give != null) {
                // n is incremented only for map entries, so the location labels number the maps 1,
                // 2, … and skip the ItemStack and string entries.
                int n = 0;
                for (Object o : give) {
                    if (o instanceof org.bukkit.inventory.ItemStack) p.give.add(o);
                    else if (o instanceof Map) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> map = (Map<String, Object>) o;
                        p.give.add(ItemSpec.of(new MenuDef.MemoryMap(map).section(),
                                where + " > give " + (++n)));
                    } else if (o instanceof String) {
                        // "MATERIAL amount" shorthand
                        String[] parts = ((String) o).trim().split("\\s+");
                        // "DIAMOND 5" gives an amount of 5, and "DIAMOND x" falls back to 1
                        // through parseInt. A single word leaves the amount as ItemSpec.simple set
                        // it.
                        ItemSpec spec = ItemSpec.simple(parts[0], null, null);
                        if (parts.length > 1) spec.amount(parseInt(parts[1], 1));
                        p.give.add(spec);
                    }
                }
            }
            p.commands = MenuDef.list(s, "commands");
            if (s.isSet("confirm")) p.confirm = s.getBoolean("confirm");
            p.limit = Math.max(0, s.getInt("limit", 0));
            // Reset modes are lower-cased and default to "never", so callers can compare them in
            // lower case.
            p.limitReset = s.getString("limit-reset", "never").toLowerCase(java.util.Locale.ROOT);
            p.stock = Math.max(0, s.getInt("stock", 0));
            p.stockReset = s.getString("stock-reset", "never").toLowerCase(java.util.Locale.ROOT);
            p.permission = MenuDef.blank(s.getString("permission"));
            p.sale = s.getBoolean("sale", true);
            // bulk is clamped to 0..64 and then zeroed when it is below 2 or when a limit or a
            // stock is set. For example, 100 becomes 64, 1 becomes 0, and 10 with limit 3 becomes
            // 0.
            p.bulk = Math.max(0, Math.min(64, s.getInt("bulk", 0)));
            if (p.bulk < 2 || p.limit > 0 || p.stock > 0) p.bulk = 0;
            p.dynamic = DynamicPrices.parse(
                    s.getConfigurationSection("dynamic"));
            it.product = p;
        }
        return it;
    }


    /**
     * Any parse failure, including a null string, returns def.
     */
    private static int parseInt(String s, int def) {
        try { return Integer.parseInt(s.trim()); } catch (Exception ex) { return def; }
    }

    /**
     * The tag inside the brackets is trimmed and upper-cased, so "[ shift_left ] x" yields
     * "SHIFT_LEFT". The result is null when the line does not start with '[', has no ']', or names
     * a click not in CLICKS.
     */
    static String clickPrefix(String line) {
        if (!line.startsWith("[")) return null;
        int end = line.indexOf(']');
        if (end < 0) return null;
        String t = line.substring(1, end).trim().toUpperCase(java.util.Locale.ROOT);
        for (String c : CLICKS) {
            if (c.equals(t)) return c;
        }
        return null;
    }
}
