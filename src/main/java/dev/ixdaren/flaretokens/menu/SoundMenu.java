/*
 * A six-row menu that picks the sound bound to one config key, "sounds.<key>", either from nested
 * views or by typing a name in chat. With no category the menu shows category buttons. A category
 * shows its sounds, or its groups first when it holds more than two pages. A group shows its
 * sounds. Each view is an immutable instance, and navigation always opens a fresh SoundMenu rather
 * than changing this one. Sound names come from the Sound class's public static fields and are
 * cached once. Picking one writes config.yml, reapplies the config and returns to the sounds
 * section of SettingsMenu.
 */
package dev.ixdaren.flaretokens.menu;

import dev.ixdaren.flaretokens.FlareTokens;
import dev.ixdaren.flaretokens.config.ConfigWriter;
import dev.ixdaren.flaretokens.util.Compat;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Pick any sound the server can run, grouped into categories and pages, or typed in chat.
 *
 * <p>Categories and groups are derived from the sound names rather than a list that has to be updated by hand, and it
 * only shows sounds this build defines, so every name is one the server can actually play.</p>
 */
public final class SoundMenu extends Gui {

    /**
     * Index-aligned with CATEGORY_ICONS, CATEGORY_ICONS_OLD and CATEGORY_SLOTS. The first and last
     * entries are never name prefixes: categoryOf checks only the middle ones, and of builds
     * "suggested" from its own list.
     */
    private static final String[] CATEGORIES =
            {"suggested", "entity", "block", "item", "ui", "ambient", "music", "other"};

    private static final String[] CATEGORY_ICONS = {
            "NETHER_STAR", "SKELETON_SKULL", "GRASS_BLOCK", "IRON_SWORD",
            "OAK_SIGN", "WATER_BUCKET", "MUSIC_DISC_CAT", "BOOKSHELF"};
    // Fallback icons with pre-1.13 material names.
    private static final String[] CATEGORY_ICONS_OLD = {
            "NETHER_STAR", "BONE", "GRASS", "IRON_SWORD",
            "SIGN", "WATER_BUCKET", "GREEN_RECORD", "BOOKSHELF"};
    /**
     * Slot 13 holds suggested on its own; the other categories take 19 to 25. LIST_SLOTS must stay
     * ascending for the binary search in clickSound, and its 28 entries set the page size.
     */
    private static final int[] CATEGORY_SLOTS = {13, 19, 20, 21, 22, 23, 24, 25};

    // Common picks, shown in the suggested category when the server defines them.
    private static final List<String> SUGGESTED = Arrays.asList(
            "ENTITY_EXPERIENCE_ORB_PICKUP", "ENTITY_PLAYER_LEVELUP", "ENTITY_ITEM_PICKUP",
            "ENTITY_VILLAGER_YES", "ENTITY_VILLAGER_NO", "ENTITY_VILLAGER_TRADE",
            "ENTITY_ARROW_HIT_PLAYER", "ENTITY_FIREWORK_ROCKET_TWINKLE", "ENTITY_ENDERMAN_TELEPORT",
            "ENTITY_BAT_TAKEOFF",
            "BLOCK_NOTE_BLOCK_PLING", "BLOCK_NOTE_BLOCK_BELL", "BLOCK_NOTE_BLOCK_CHIME",
            "BLOCK_NOTE_BLOCK_HARP", "BLOCK_NOTE_BLOCK_BASS",
            "BLOCK_CHEST_OPEN", "BLOCK_CHEST_CLOSE", "BLOCK_ENDER_CHEST_OPEN", "BLOCK_BARREL_OPEN",
            "BLOCK_ANVIL_LAND", "BLOCK_ANVIL_USE", "BLOCK_AMETHYST_BLOCK_CHIME", "BLOCK_BEACON_ACTIVATE",
            "BLOCK_ENCHANTMENT_TABLE_USE", "BLOCK_LEVER_CLICK",
            "UI_BUTTON_CLICK", "UI_TOAST_CHALLENGE_COMPLETE", "UI_TOAST_IN",
            "ITEM_BOOK_PAGE_TURN", "ITEM_ARMOR_EQUIP_GOLD", "ITEM_TOTEM_USE",
            // Older sound names, for servers that still define them.
            "ORB_PICKUP", "LEVEL_UP", "ITEM_PICKUP", "VILLAGER_YES", "VILLAGER_NO", "NOTE_PLING",
            "NOTE_PIANO", "NOTE_BASS", "CLICK", "CHEST_OPEN", "CHEST_CLOSE", "ANVIL_LAND", "ANVIL_USE",
            "SUCCESSFUL_HIT", "ENDERMAN_TELEPORT", "BAT_TAKEOFF", "FIREWORK_TWINKLE");

    // Inner slots of rows two to five.
    private static final int[] LIST_SLOTS = {
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34,
            37, 38, 39, 40, 41, 42, 43};

    // Cached sound names, filled by all().
    private static volatile List<String> all;

    /**
     * Suffix of the config path under "sounds.", also used for the event's display name.
     */
    private final String key;
    private final String category;
    private final String group;
    private final int page;

    public SoundMenu(FlareTokens plugin, Player viewer, String key) {
        this(plugin, viewer, key, null, null, 0);
    }

    private SoundMenu(FlareTokens plugin, Player viewer, String key, String category, String group, int page) {
        super(plugin, viewer);
        this.key = key;
        this.category = category;
        this.group = group;
        // Negative pages become 0. The upper bound is clamped later through Math.min(page, pages()
        // - 1), wherever a page is read.
        this.page = Math.max(0, page);
    }

    /** Every sound on this server, sorted. */
    public static List<String> all() {
        // The volatile field is read once into a local. Concurrent first calls may each scan and
        // assign, and each builds the same sorted list.
        List<String> a = all;
        if (a != null) return a;
        List<String> out = new ArrayList<>();
        try {
            for (Field f : Sound.class.getFields()) {
                // Keeps static fields whose type is Sound and whose name matches the pattern. Any
                // reflection failure leaves the list empty or partial.
                if (Modifier.isStatic(f.getModifiers())
                        && Sound.class.isAssignableFrom(f.getType())
                        && f.getName().matches("[A-Z0-9_]{1,80}")) {
                    out.add(f.getName());
                }
            }
        } catch (Throwable ignored) {}
        // Sorting is required: of() looks names up with Collections.binarySearch on this list.
        Collections.sort(out);
        all = Collections.unmodifiableList(out);
        return all;
    }

    private static String categoryOf(String sound) {
        // The first underscore-separated word decides the category. "BLOCK_CHEST_OPEN" gives
        // "block". "CLICK" has no underscore, becomes "click", and falls to "other".
        int i = sound.indexOf('_');
        String first = (i < 0 ? sound : sound.substring(0, i)).toLowerCase(Locale.ROOT);
        for (int c = 1; c < CATEGORIES.length - 1; c++) if (CATEGORIES[c].equals(first)) return first;
        return "other";
    }

    /** Sounds in a category; suggested ones keep their listed order. */
    private static List<String> of(String category) {
        List<String> out = new ArrayList<>();
        if (category.equals("suggested")) {
            // Only listed names the server defines are kept, in list order. Modern and older
            // spellings both appear if both exist.
            for (String s : SUGGESTED) if (Collections.binarySearch(all(), s) >= 0) out.add(s);
            return out;
        }
        for (String s : all()) if (categoryOf(s).equals(category)) out.add(s);
        return out;
    }

    /**
     * The sub-group of a sound: its first word in "other", otherwise its second word when it has one.
     */
    private static String groupOf(String category, String sound) {
        // "ENTITY_VILLAGER_NO" under entity gives "VILLAGER"; "CLICK" under other gives "CLICK".
        // Group keys keep their upper case.
        String[] parts = sound.split("_");
        if (category.equals("other")) return parts[0];
        return parts.length > 1 ? parts[1] : parts[0];
    }

    /** Sounds of a category by group, sorted by group name. */
    private static Map<String, List<String>> groups(String category) {
        // A TreeMap keeps groups sorted by name, which fixes their order across pages.
        Map<String, List<String>> out = new TreeMap<>();
        for (String s : of(category)) {
            out.computeIfAbsent(groupOf(category, s), k -> new ArrayList<>()).add(s);
        }
        return out;
    }

    private String eventName() {
        return lang().raw("gui.settings.sound-names." + key);
    }

    private String current() {
        // An empty string means no sound is set.
        return plugin.getConfig().getString("sounds." + key, "");
    }

    /** Number of pages for the current view. */
    private int pages() {
        // Pages round up: 29 sounds give (29 + 27) / 28 = 2 pages, and 0 sounds still give 1 page.
        if (category == null) return 1;
        int n;
        if (group != null) {
            n = groups(category).getOrDefault(group, Collections.emptyList()).size();
        } else {
            n = grouped() ? groups(category).size() : of(category).size();
        }
        return Math.max(1, (n + LIST_SLOTS.length - 1) / LIST_SLOTS.length);
    }

    /** Categories with more than two pages of sounds are shown as sub-groups first. */
    private boolean grouped() {
        // A category is grouped when it holds more than 56 sounds. Suggested is never grouped.
        return !category.equals("suggested") && of(category).size() > LIST_SLOTS.length * 2;
    }

    @Override
    protected String title() {
        // Inside a group, the lower-cased group name replaces the category name. The shown page is
        // clamped and one-based, so page 5 of a 2-page view reads 2.
        String where = category == null ? "" : lang().raw("gui.sound-menu.categories." + category);
        if (group != null) where = group.toLowerCase(Locale.ROOT);
        return lang().raw("gui.sound-menu.title")
                .replace("{event}", eventName())
                .replace("{where}", where)
                .replace("{page}", String.valueOf(Math.min(page, pages() - 1) + 1))
                .replace("{pages}", String.valueOf(pages()));
    }

    @Override
    protected int rows() {
        return 6;
    }

    /**
     * True for the category view, for group lists, and for any slot outside LIST_SLOTS.
     */
    @Override
    protected boolean clickSound(int slot) {
        // No click sound on sound entries, which play their own preview.
        return category == null || group == null && grouped() || Arrays.binarySearch(LIST_SLOTS, slot) < 0;
    }

    @Override
    protected void build() {
        // Captured once, so every handler built below acts on the value as it was when the view
        // opened.
        String now = current();

        // Left click previews the current sound, right click keeps it.
        set(4, button(Material.matchMaterial("BELL") != null ? "BELL" : "NOTE_BLOCK",
                "gui.sound-menu.help", "{event}", eventName(), "{value}", now.isEmpty() ? "-" : now), e -> {
            // Left click only previews, and only when a sound is set.
            if (e.isRightClick()) choose(now);
            else if (!now.isEmpty()) Compat.sound(viewer, now, 1f, 1f);
        });

        // The view is chosen by which of category and group are set, mirroring the branches in
        // pages().
        if (category == null) {
            categories();
        } else if (group == null && grouped()) {
            groupList();
        } else {
            soundList(group != null
                    ? groups(category).getOrDefault(group, Collections.emptyList()) : of(category), now);
        }

        // Turns the sound off.
        set(48, button("BARRIER", "gui.sound-menu.none"), e -> choose(""));

        set(49, button("ARROW", "gui.common.back"), e -> {
            // Back climbs one level: group to category, category to the top view, top view to
            // settings.
            if (group != null) new SoundMenu(plugin, viewer, key, category, null, 0).openLater();
            else if (category != null) new SoundMenu(plugin, viewer, key).openLater();
            else new SettingsMenu(plugin, viewer, SettingsMenu.Section.SOUNDS).openLater();
        });
        // Type a sound name in chat.
        set(50, button(Material.matchMaterial("WRITABLE_BOOK") != null ? "WRITABLE_BOOK" : "BOOK", "gui.sound-menu.type"),
                e -> type(now));

        // The arrows appear only when a neighbouring page exists, so go never receives an
        // out-of-range page from here.
        if (page > 0) set(45, button("ARROW", "gui.common.previous"), e -> go(page - 1));
        if (page < pages() - 1) set(53, button("ARROW", "gui.common.next"), e -> go(page + 1));

        fill();
    }

    private void go(int to) {
        // A new instance carries the page, so this view's state is never mutated.
        new SoundMenu(plugin, viewer, key, category, group, to).openLater();
    }

    private void categories() {
        for (int i = 0; i < CATEGORIES.length; i++) {
            String c = CATEGORIES[i];
            int count = of(c).size();
            // Empty categories are skipped, which leaves their slot for fill.
            if (count == 0) continue;
            // The old icon name is used when the modern material is unknown.
            String icon = Material.matchMaterial(CATEGORY_ICONS[i]) != null
                    ? CATEGORY_ICONS[i] : CATEGORY_ICONS_OLD[i];
            set(CATEGORY_SLOTS[i],
                    button(icon, "gui.sound-menu.category",
                            "{name}", lang().raw("gui.sound-menu.categories." + c), "{count}", String.valueOf(count)),
                    e -> new SoundMenu(plugin, viewer, key, c, null, 0).openLater());
        }
    }

    private void groupList() {
        List<Map.Entry<String, List<String>>> list = new ArrayList<>(groups(category).entrySet());
        // Clamped to the last page, so a stale page number still shows content.
        int from = Math.min(page, pages() - 1) * LIST_SLOTS.length;
        for (int i = 0; i < LIST_SLOTS.length && from + i < list.size(); i++) {
            Map.Entry<String, List<String>> g = list.get(from + i);
            set(LIST_SLOTS[i],
                    button(groupIcon(g.getKey()), "gui.sound-menu.category",
                            "{name}", g.getKey().toLowerCase(Locale.ROOT), "{count}", String.valueOf(g.getValue().size())),
                    e -> new SoundMenu(plugin, viewer, key, category, g.getKey(), 0).openLater());
        }
    }

    /**
     * A material for a group name, or NOTE_BLOCK when no candidate is an item.
     */
    private String groupIcon(String group) {
        // Candidates are tried in order. For "VILLAGER", that means VILLAGER, then
        // VILLAGER_SPAWN_EGG, VILLAGER_BLOCK and VILLAGERS; the first that is an item wins.
        for (String m : new String[]{group, group + "_SPAWN_EGG", group + "_BLOCK", group + "S"}) {
            try {
                Material mat = Material.matchMaterial(m);
                if (mat == null || !isItem(mat)) continue;
                return mat.name();
            } catch (Throwable ignored) {}
        }
        return "NOTE_BLOCK";
    }

    private static boolean isItem(Material m) {
        try {
            // AIR is excluded, and any reflection failure counts as not an item.
            return (boolean) Material.class.getMethod("isItem").invoke(m) && !m.name().equals("AIR");
        } catch (Throwable t) {
            return false;
        }
    }

    private void soundList(List<String> sounds, String now) {
        int from = Math.min(page, pages() - 1) * LIST_SLOTS.length;
        for (int i = 0; i < LIST_SLOTS.length && from + i < sounds.size(); i++) {
            String s = sounds.get(from + i);
            // The comparison ignores case, so a config value in any case still marks its entry.
            boolean used = s.equalsIgnoreCase(now);
            // The lore is copied because the "used" lines are inserted at its front.
            List<String> lore = new ArrayList<>(lang().lines("gui.sound-menu.sound.lore"));
            if (used) lore.addAll(0, lang().lines("gui.sound-menu.sound.used"));
            ItemStack it = item(used ? "JUKEBOX" : "NOTE_BLOCK",
                    lang().raw("gui.sound-menu.sound.name"), lore, used,
                    "{name}", shortName(s), "{key}", s);
            set(LIST_SLOTS[i], it, e -> {
                if (e.isRightClick()) choose(s);
                else Compat.sound(viewer, s, 1f, 1f);
            });
        }
    }

    /**
     * The readable part of a sound name.
     *
     * <p>ENTITY_VILLAGER_NO under the VILLAGER group is "No", not "Villager no".</p>
     */
    private String shortName(String sound) {
        // BLOCK_NOTE_BLOCK_PLING reads "Note block pling" outside a group. Under group NOTE it
        // drops "note" as well and reads "Block pling".
        List<String> words = new ArrayList<>(Arrays.asList(sound.toLowerCase(Locale.ROOT).split("_")));
        // The category word goes, and so does the group word inside a group.
        if (words.size() > 1 && Arrays.asList(CATEGORIES).subList(1, CATEGORIES.length - 1).contains(words.get(0))) {
            words.remove(0);
        }
        if (group != null && words.size() > 1 && words.get(0).equalsIgnoreCase(group)) {
            words.remove(0);
        }
        String out = String.join(" ", words).trim();
        if (out.isEmpty()) out = sound.toLowerCase(Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(out.charAt(0)) + out.substring(1);
    }

    private void choose(String sound) {
        // Apply, message and preview happen only when the write succeeds. The menu returns to
        // settings either way.
        if (ConfigWriter.set(plugin, "config.yml", "sounds." + key, sound)) {
            plugin.applyConfig();
            lang().send(viewer, "settings.changed",
                    "{option}", eventName(), "{value}", "&f" + (sound.isEmpty() ? "-" : sound));
            if (!sound.isEmpty()) Compat.sound(viewer, sound, 1f, 1f);
        }
        new SettingsMenu(plugin, viewer, SettingsMenu.Section.SOUNDS).openLater();
    }

    private void type(String now) {
        plugin.chatInput().ask(viewer, "settings.ask-sound", now,
                text -> {
                    // A lone "-" clears the sound. Anything else is trimmed and upper-cased,
                    // without being checked against all().
                    String v = text.trim().equals("-") ? "" : text.trim().toUpperCase(Locale.ROOT);
                    choose(v);
                },
                () -> new SoundMenu(plugin, viewer, key, category, group, page).openLater());
    }

    /** Every sound and its category. */
    public static Map<String, String> catalogue() {
        // A LinkedHashMap keeps the sorted order of all().
        Map<String, String> out = new LinkedHashMap<>();
        for (String s : all()) out.put(s, categoryOf(s));
        return out;
    }
}
