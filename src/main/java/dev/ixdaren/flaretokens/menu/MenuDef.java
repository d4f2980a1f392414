/*
 * Reads one menu yaml file into a MenuDef through load: title, an optional skin glyph and font,
 * the inventory shape (a chest of rows, or a fixed-size window), permission and action lists,
 * texts merged over defaults, items, rotation settings and decorations. Most options accept
 * several key spellings, and the first spelling present wins. Items from both the "elements" and
 * "items" sections are numbered in one declaration order and indexed by slot, with each slot's
 * list sorted by priority. Rotating items stay out of that slot index, and rotationNow picks a
 * seeded subset of them once per reset period and caches it. The static slot helpers turn slot
 * fields into sorted in-range lists and turn lists back into compact range text.
 */
package dev.ixdaren.flaretokens.menu;

import dev.ixdaren.flaretokens.util.ItemSpec;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeSet;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;

/**
 * A menu as it is on disk: the backing yaml file, its title, size, open commands, items
 * and decorations.
 */
public final class MenuDef {

    /**
     * The menu id; load also uses it to build product refs ("id.key"), and rotationNow uses it to
     * seed the shuffle.
     */
    final String id;
    final File file;
    final boolean builtin;
    final YamlConfiguration yaml;

    boolean enabled = true;
    String title = "&8Menu";
    /** A single private-use character drawn as the menu's background on the title, null
     *  for none. */
    String skinGlyph;
    /** The skin format version, at least 1. */
    int skinFormat = 1;
    /** The font that holds {@link #skinGlyph} as a namespaced key ("namespace:path"), null
     *  when unset or not a valid key. */
    String skinFont;
    /**
     * After load this is a multiple of 9 from 9 to 54 for a chest, or the window's fixed slot
     * count.
     */
    int size = 27;
    /** The Bukkit inventory type of a window menu, null for a chest or an anvil. */
    InventoryType type;
    /** The window kind ("hopper", "dropper", "furnace", "crafting", "brewing" or "anvil"),
     *  null for a chest of {@link #size} slots. */
    String window;
    /** The input actions of a window menu. */
    List<String> inputActions = new ArrayList<>();
    /** The permission needed to open this menu. */
    String permission;
    /**
     * The four action and command lists start as empty immutable lists, and load replaces each one
     * with what the file holds.
     */
    List<String> openRequirements = Collections.emptyList();
    List<String> openActions = Collections.emptyList();
    List<String> denyActions = Collections.emptyList();
    /** Commands that open this menu (bare words, no leading slash). */
    List<String> openCommands = Collections.emptyList();

    /**
     * Items by key in declaration order, rotating items included; the slot index below leaves
     * rotating items out.
     */
    final Map<String, MenuItem> items = new LinkedHashMap<>();
    final List<Deco> decorations = new ArrayList<>();
    /** The items on each slot, ordered by priority, then by declaration order. */
    final Map<Integer, List<MenuItem>> slots = new HashMap<>();

    /** The menu's texts by dotted key, a value can hold a single line or a list of lines:
     *  the default texts, overridden by the file's own {@code texts:} section. */
    final Map<String, Object> texts = new HashMap<>();
    /** Tick refresh is worth its ticks only with an item that changes on its own. */
    boolean hasUpdating;
    /** The biggest {@link MenuItem#pages} of any element, 1 on a menu without pages. */
    int pages = 1;
    /** Whether any item of this menu is a product. */
    boolean hasProducts;
    boolean broken;

    /** The rotating items: only a chosen subset renders, picked anew each reset period. */
    final List<MenuItem> rotating = new ArrayList<>();
    /** The slots the chosen rotating items fill. */
    List<Integer> rotationSlots = new ArrayList<>();
    /**
     * Passed to Purchase.period to name the current period; load stores it lowercased.
     */
    String rotationReset = "daily";
    /**
     * Starts null, so the first call to rotationNow always makes a pick.
     */
    private String chosenPeriod;
    private List<MenuItem> chosen = Collections.emptyList();

    public boolean broken() { return broken; }

    /** A decoration item placed on a set of slots. */
    public static final class Deco {
        List<Integer> slots = new ArrayList<>();
        ItemSpec spec;
        ItemStack item;
        boolean adminOnly;
        List<String> actions = new ArrayList<>();
        /**
         * Position among the map entries of the decorations list; entries that are not maps get no
         * index.
         */
        int index;
    }

    /**
     * Private, so instances come only from load.
     */
    private MenuDef(String id, File file, boolean builtin, YamlConfiguration yaml) {
        this.id = id;
        this.file = file;
        this.builtin = builtin;
        this.yaml = yaml;
    }

    public String id() { return id; }
    public boolean builtin() { return builtin; }
    public boolean enabled() { return enabled; }
    public File file() { return file; }
    public String title() { return title; }
    public int size() { return size; }
    public List<String> openCommands() { return openCommands; }
    public YamlConfiguration yaml() { return yaml; }
    public Map<String, MenuItem> items() { return items; }
    public MenuItem item(String key) { return items.get(key); }

    /** A text of the menu (a single line, or a list of lines joined by "\n"), or
     *  {@code fallback} while there is none for the key. */
    public String text(String key, String fallback) {
        Object v = texts.get(key);
        if (v == null) return fallback;
        // A list is joined with newlines; for example, ["a", "b"] gives "a\nb". Any other value,
        // such as a number, goes through String.valueOf.
        if (v instanceof List) {
            StringBuilder sb = new StringBuilder();
            for (Object line : (List<?>) v) {
                if (sb.length() > 0) sb.append('\n');
                sb.append(line);
            }
            return sb.toString();
        }
        return String.valueOf(v);
    }

    /** A text of the menu as its lines: a single-line text comes back as one line, a list
     *  as is, a missing or empty text comes back empty. */
    public List<String> lines(String key) {
        Object v = texts.get(key);
        if (v == null) return Collections.emptyList();
        if (!(v instanceof List)) {
            String text = String.valueOf(v);
            // An empty single-line text gives no lines rather than one blank line.
            return text.isEmpty() ? Collections.emptyList() : Collections.singletonList(text);
        }
        List<String> out = new ArrayList<>();
        for (Object line : (List<?>) v) out.add(String.valueOf(line));
        return out;
    }

    static MenuDef load(String id, File file, boolean builtin, YamlConfiguration yaml
            , ConfigurationSection defaultTexts, Logger log) {
        MenuDef m = new MenuDef(id, file, builtin, yaml);
        // Prefix for log messages, for example "shops/x.yml", chosen by whether the menu is
        // built-in.
        String where = (builtin ? "menus/" : "shops/") + file.getName();
        m.enabled = yaml.getBoolean("enabled", true);
        // "title" is preferred, then "menu_title", then the current default.
        m.title = yaml.getString("title", yaml.getString("menu_title", m.title));
        String glyph = yaml.getString("skin.glyph", "");
        // Only a single character of the private-use range counts as a skin glyph
        if (glyph.length() == 1 && glyph.charAt(0) >= '\uE000' && glyph.charAt(0) <= '\uF6FF') {
            m.skinGlyph = glyph;
        }
        // Values below 1, such as 0 or -2, are raised to 1.
        m.skinFormat = Math.max(1, yaml.getInt("skin.format", 1));
        // The skin font must be a namespaced key, and is only kept with a glyph
        String font = yaml.getString("skin.font", "");
        // The namespace is 1 to 32 characters of lowercase letters, digits, underscore, dot or
        // dash, and the path is 1 to 64 of the same plus slash. Without a valid glyph, the font is
        // dropped.
        if (m.skinGlyph != null && font.matches("[a-z0-9_.-]{1,32}:[a-z0-9_./-]{1,64}")) {
            m.skinFont = font;
        }
        // The inventory type: a window, or a plain chest when the type is unknown
        String window = null;
        // An absent type or CHEST keeps window null, so the menu stays a chest.
        if (yaml.isSet("type") && !"CHEST".equalsIgnoreCase(yaml.getString("type"))) {
            window = windowOf(yaml.getString("type"));
            if (window == null) log.warning(where + ": type " + yaml.getString("type")
                    + " is not supported, using a chest (rows / size). Types: CHEST, HOPPER"
                    + ", DROPPER, FURNACE, WORKBENCH, BREWING, ANVIL.");
        }
        // "rows" takes precedence over "size". Examples: size 20 becomes 27, rows 7 (63) is
        // clamped to 54, and size 0 becomes 9. Clamping comes before rounding up, and since 54 is
        // a multiple of 9 the result never goes above 54.
        int size = yaml.isSet("rows") ? yaml.getInt("rows") * 9 : yaml.getInt("size", 27);
        if (size < 9) size = 9;
        if (size > 54) size = 54;
        if (size % 9 != 0) size = ((size / 9) + 1) * 9;
        m.size = size;
        // A window replaces the chest size with its own fixed count, while the local size is kept
        // for the fallback below.
        if (window != null) {
            m.window = window;
            m.size = windowSize(window);
            // The anvil gets no inventory type
            if (!"anvil".equals(window)) {
                try {
                    // Enum valueOf throws IllegalArgumentException when the running server has no
                    // constant of that name.
                    m.type = InventoryType.valueOf(windowType(window));
                } catch (IllegalArgumentException e) {
                    // The running server lacks the type: fall back to the chest
                    m.window = null;
                    // The chest size computed from rows or size comes back, and type stays null.
                    m.size = size;
                }
            }
            // Input actions are read for every window kind, including the anvil and a window that
            // fell back to a chest.
            m.inputActions = list(yaml, "input-actions", "input_actions");
        }

        // blank turns a missing or whitespace-only permission into null and trims any other value.
        m.permission = blank(first(yaml, "open-permission", "menu_permission", "permission"));
        // Several spellings are accepted for each key, the first one present wins
        m.openRequirements = list(yaml, "open-requirements", "open_requirements", "open_requirement");
        m.openActions = list(yaml, "open-actions", "open_commands", "open_actions");
        m.denyActions = list(yaml, "deny-actions", "deny_commands", "deny_actions");
        m.openCommands = list(yaml, "open-commands", "open_command", "commands");
        // The default texts first, the file's own texts: override them
        if (defaultTexts != null) {
            for (String k : defaultTexts.getKeys(true)) {
                // getKeys(true) lists nested paths, and sections are skipped, so only leaf values
                // land under dotted keys such as "a.b". A file key with the same path then
                // replaces the default.
                if (!defaultTexts.isConfigurationSection(k)) m.texts.put(k, defaultTexts.get(k));
            }
        }
        ConfigurationSection ts = yaml.getConfigurationSection("texts");
        if (ts != null) for (String k : ts.getKeys(true)) {
            if (!ts.isConfigurationSection(k)) m.texts.put(k, ts.get(k));
        }

        // A single counter runs across both sections, so "items" entries continue numbering after
        // the "elements" entries.
        int order = 0;
        // Both "elements" and "items" are read; on a duplicate key the first one wins
        for (String section : new String[] {"elements", "items"}) {
        ConfigurationSection items = yaml.getConfigurationSection(section);
        if (items != null) {
            for (String key : items.getKeys(false)) {
                ConfigurationSection s = items.getConfigurationSection(key);
                // Entries that are not sections are skipped, as are keys already read from
                // "elements".
                if (s == null || m.items.containsKey(key)) continue;
                MenuItem it = MenuItem.read(key, s, section.equals("elements"), where + " > " + key, log);
                it.order = order++;
                // Slots are filtered against the final size, which is the window's count when a
                // window applies.
                it.slots = slots(s, m.size, log, where + " > " + key);
                m.items.put(key, it);
                if (it.update) m.hasUpdating = true;
                if (it.product != null) {
                    m.hasProducts = true;
                    // The product is referenced as the menu's id.key
                    it.product.ref = id + "." + key;
                }
                // The menu's page count is the largest page number named by any item.
                for (int n : it.pages) if (n > m.pages) m.pages = n;
                // Rotating items skip the slot index and render only through rotationNow into
                // rotationSlots.
                if (s.getBoolean("rotating", false)) {
                    m.rotating.add(it);
                    continue;
                }
                for (int slot : it.slots) m.slots.computeIfAbsent(slot, x -> new ArrayList<>()).add(it);
            }
        }
        }
        // The slots the rotating items are drawn into, and how often they change
        ConfigurationSection rot = yaml.getConfigurationSection("rotation");
        if (rot != null) {
            m.rotationSlots = slots(rot, m.size, log, where + " > rotation");
            m.rotationReset = rot.getString("reset", "daily").toLowerCase(Locale.ROOT);
        }

        // Items on the same slot are ordered by priority, ties by declaration order
        Comparator<MenuItem> cmp = Comparator.<MenuItem>comparingInt(i -> i.priority)
                .thenComparingInt(i -> i.order);
        // Sorting waits until every item is added. Lower priority comes first, and ties keep
        // declaration order.
        for (List<MenuItem> l : m.slots.values()) l.sort(cmp);

        List<?> decos = yaml.getList("decorations");
        if (decos != null) {
            int idx = 0;
            for (Object o : decos) {
                // Entries that are not maps are skipped without a warning.
                if (!(o instanceof Map)) continue;
                Deco d = readDeco((Map<?, ?>) o, m.size, where + " > decorations");
                d.index = idx++;
                m.decorations.add(d);
            }
        }
        return m;
    }

    /** The window kind for a type name from a menu file, null when the type is not
     *  supported. */
    static String windowOf(String type) {
        // A null type becomes "", which falls to the default and returns null.
        switch (type == null ? "" : type.trim().toUpperCase(Locale.ROOT)) {
            case "HOPPER": return "hopper";
            case "DROPPER": case "DISPENSER": return "dropper";
            case "FURNACE": return "furnace";
            case "WORKBENCH": case "CRAFTING": case "CRAFTING_TABLE": return "crafting";
            case "BREWING": case "BREWING_STAND": return "brewing";
            case "ANVIL": return "anvil";
            default: return null;
        }
    }

    /** The InventoryType name behind a window (the Bukkit type of the same shape). */
    static String windowType(String window) {
        switch (window) {
            case "hopper": return "HOPPER";
            case "dropper": return "DROPPER";
            case "furnace": return "FURNACE";
            case "crafting": return "WORKBENCH";
            case "brewing": return "BREWING";
            // Every window name not listed, including "anvil", maps to ANVIL.
            default: return "ANVIL";
        }
    }

    /** The slot count a window opens with. */
    static int windowSize(String window) {
        switch (window) {
            // Fixed slot counts: hopper and brewing 5, dropper 9, crafting 10, and furnace and
            // anvil 3.
            case "hopper": case "brewing": return 5;
            case "dropper": return 9;
            case "crafting": return 10;
            default: return 3;
        }
    }

    /** The window kind a menu opens in (hopper, dropper, furnace, crafting, brewing
     *  or anvil), null while it stays a chest of {@link #size()}. */
    public String window() { return window; }

    static Deco readDeco(Map<?, ?> map, int size, String where) {
        Deco d = new Deco();
        d.slots = parseSlots(map.get("slots"), size);
        // Slots from "slots" and "slot" are appended into one list.
        if (map.containsKey("slot")) d.slots.addAll(parseSlots(map.get("slot"), size));
        // A serialized item under item: is used as is
        Object item = map.get("item");
        if (item instanceof ItemStack) d.item = (ItemStack) item;
        // ItemSpec reads the whole decoration map as a section, minus the "item" key.
        d.spec = ItemSpec.of(new MemoryMap((Map) map).section(), where);
        Object adminOnlyValue = map.get("admin-only");
        // Only a real Boolean true counts; a string "true" leaves adminOnly false.
        d.adminOnly = adminOnlyValue instanceof Boolean && (Boolean) adminOnlyValue;
        Object actionsValue = map.get("actions");
        if (actionsValue instanceof List) {
            for (Object x : (List<?>) actionsValue) {
                d.actions.add(String.valueOf(x));
            }
        }
        return d;
    }

    /** The rotating items for the current reset period, picked at most once per period and
     *  seeded by the menu id and period, so the pick stays the same across restarts. */
    synchronized List<MenuItem> rotationNow() {
        // Returns nothing to render when there are no rotating items or no slots for them.
        if (rotating.isEmpty() || rotationSlots.isEmpty()) return Collections.emptyList();
        String period = Purchase.period(rotationReset);
        if (!period.equals(chosenPeriod)) {
            List<MenuItem> all = new ArrayList<>(rotating);
            // Sorting by declaration order first makes the shuffle input the same each time,
            // whatever order rotating holds.
            all.sort(Comparator.comparingInt(i -> i.order));
            // The seed is the hashCode of "id|period", so every call within one period, and every
            // restart, gives the same order.
            Collections.shuffle(all, new Random((id + "|" + period).hashCode()));
            // At most one item per rotation slot; for example, 5 rotating items with 3 slots keep
            // the first 3 of the shuffle, as a view of the local list.
            chosen = all.subList(0, Math.min(rotationSlots.size(), all.size()));
            chosenPeriod = period;
        }
        return chosen;
    }

    /** The slots of {@code slot} and {@code slots} together, ascending, filtered to the
     *  inventory. */
    static List<Integer> slots(ConfigurationSection s, int size, Logger log, String where) {
        TreeSet<Integer> out = new TreeSet<>();
        for (String key : new String[] {"slots", "slot"}) {
            // Both keys are parsed against 54 and merged. The TreeSet drops duplicates and sorts,
            // and the real size is applied below.
            if (s.isSet(key)) for (int i : parseSlots(s.get(key), 54)) out.add(i);
        }
        List<Integer> list = new ArrayList<>(out);
        list.removeIf(slot -> {
            if (slot < 0 || slot >= size) {
                return true;
            }
            return false;
        });
        return list;
    }

    /** The slots a value holds: a number, a list, a {@code 1-9} range or a comma separated
     *  mix like {@code "5-7,9"}, every value filtered to the inventory. */
    public static List<Integer> parseSlots(Object o, int size) {
        TreeSet<Integer> out = new TreeSet<>();
        if (o == null) {
            return new ArrayList<>();
        }
        if (o instanceof Number) out.add(((Number) o).intValue());
        else if (o instanceof List) for (Object x : (List<?>) o) out.addAll(parseSlots(x, size));
        else for (String part : String.valueOf(o).split(",")) {
            String p = part.trim();
            if (p.isEmpty()) continue;
            try {
                // Searched from the second character, so a leading minus is no range dash
                int dash = p.indexOf('-', 1);
                if (dash > 0) {
                    int from = Integer.parseInt(p.substring(0, dash).trim());
                    int to = Integer.parseInt(p.substring(dash + 1).trim());
                    // Reversed ranges work: "7-5" gives 5, 6 and 7.
                    for (int i = Math.min(from, to); i <= Math.max(from, to); i++) {
                        out.add(i);
                    }
                } else out.add(Integer.parseInt(p));
            } catch (NumberFormatException ignore) {
                // An unreadable part is skipped
            }
        }
        // Slots below 0 or at or above size are dropped; for example, with size 27, "25-30" keeps
        // 25 and 26.
        out.removeIf(slot -> {
            if (slot < 0 || slot >= size) {
                return true;
            }
            return false;
        });
        return new ArrayList<>(out);
    }

    /** The slots back as a one-line slot field, ascending and compressed to ranges
     *  ("5-7,9", a lone slot reads a plain number). */
    public static String formatSlots(List<Integer> slots) {
        // The TreeSet removes duplicates and sorts before the ranges are built.
        List<Integer> sorted = new ArrayList<>(new TreeSet<>(slots));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < sorted.size(); ) {
            int start = sorted.get(i);
            int end = start;
            while (i + 1 < sorted.size() && sorted.get(i + 1) == end + 1) end = sorted.get(++i);
            if (sb.length() > 0) sb.append(',');
            sb.append(start == end ? String.valueOf(start) : start + "-" + end);
            i++;
        }
        return sb.toString();
    }

    /** The value of the first of the keys that is set, so alternative spellings of the same
     *  option read alike. */
    static String first(ConfigurationSection s, String... keys) {
        // Returns the first key that is set, even when its value is empty; blank handles that case
        // afterwards.
        for (String k : keys) if (s.isSet(k)) return s.getString(k);
        return null;
    }

    /**
     * The first key holding a list or a string decides the result; a key holding any other type,
     * such as a number, is passed over. A lone string becomes a one-element list, and an empty
     * string gives an empty list.
     */
    static List<String> list(ConfigurationSection s, String... keys) {
        for (String k : keys) {
            if (s.isList(k)) return s.getStringList(k);
            if (s.isString(k)) {
                String v = s.getString(k);
                return v == null || v.isEmpty() ? Collections.emptyList() : Collections.singletonList(v);
            }
        }
        return Collections.emptyList();
    }

    static String blank(String s) {
        return s == null || s.trim().isEmpty() ? null : s.trim();
    }

    /** The map of a decoration, wrapped back into a section for {@link ItemSpec}. */
    static final class MemoryMap {
        private final Map<String, Object> map;
        MemoryMap(Map<String, Object> map) { this.map = map; }
        ConfigurationSection section() {
            // Copies every entry except "item" and null keys into a new YamlConfiguration, since
            // load reads "item" directly as an ItemStack.
            org.bukkit.configuration.file.YamlConfiguration y = new org.bukkit.configuration.file.YamlConfiguration();
            for (Map.Entry<String, Object> e : map.entrySet()) {
                if (e.getKey() != null && !e.getKey().equals("item")) y.set(String.valueOf(e.getKey()), e.getValue());
            }
            return y;
        }
    }
}
