/*
 * A six-row admin settings inventory. The hub shows one door per section, and each door's lore
 * previews that section's contents. Each section draws its own items into the two content rows,
 * slots 18 to 35. Every build also adds an info header at slot 4 and reload, back or language, and
 * close buttons at 48 to 50. Each change goes through ConfigWriter.set, then plugin.applyConfig,
 * then a "settings.changed" chat message, then a redraw. Chat prompts reopen the menu whether the
 * answer is accepted or the prompt is cancelled. A static map shared by every instance tracks
 * pending FlareCore install confirmations per player.
 */
package dev.ixdaren.flaretokens.menu;

import dev.ixdaren.flaretokens.FlareTokens;
import dev.ixdaren.flaretokens.config.ConfigWriter;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The settings hub, split into sections with back-button navigation.
 */
public final class SettingsMenu extends Gui {

    /** Settings hub sections, each a level deeper with a back button. */
    public enum Section {
        /**
         * HOME has no key and no icon. title(), build() and home() only read these fields for the
         * other sections, so HOME is never turned into a language path.
         */
        HOME(null, null), ECONOMY("economy", "GOLD_INGOT"), PAYMENTS("payments", "EMERALD"),
        SHOPS("shops", "CHEST"), REWARDS("rewards", "EXPERIENCE_BOTTLE"), EVENTS("events", "FIREWORK_ROCKET"),
        PLAYERS("players", "PLAYER_HEAD"), VISUALS("visuals", "ITEM_FRAME"),
        LOOK("look", "NAME_TAG"), SOUNDS("sounds", "NOTE_BLOCK"),
        PACK("pack", "PAINTING"), SYSTEM("system", "COMPARATOR");

        /**
         * Forms language paths such as "gui.settings.sections.economy" for the door name and the
         * title label.
         */
        final String key;
        /**
         * A material name handed to button() as the door icon in the hub.
         */
        final String icon;

        Section(String key, String icon) {
            this.key = key;
            this.icon = icon;
        }
    }

    /**
     * Fixed for this instance. Moving between sections always builds a new SettingsMenu rather
     * than changing this field.
     */
    private final Section section;

    public SettingsMenu(FlareTokens plugin, Player viewer) {
        // With no section given, the menu opens on the hub.
        this(plugin, viewer, Section.HOME);
    }

    public SettingsMenu(FlareTokens plugin, Player viewer, Section section) {
        super(plugin, viewer);
        // A null section becomes HOME, so the switch in build() never receives null, which would
        // throw.
        this.section = section == null ? Section.HOME : section;
    }

    @Override
    protected String title() {
        // On the hub, the "({page}/{pages})" marker is removed together with any whitespace and
        // one "&#RRGGBB" colour code before it. In a section, only "{page}/{pages}" is replaced by
        // the section's plain label, so the parentheses stay. For a raw title "Settings
        // &#FFFFFF({page}/{pages})", the hub shows "Settings" and ECONOMY shows "Settings
        // &#FFFFFF(Economy)" when that section's label is "Economy".
        String raw = lang().raw("gui.settings.title");
        if (section == Section.HOME) {
            return raw.replaceAll("\\s*(&#[0-9A-Fa-f]{6})?\\(\\{page\\}/\\{pages\\}\\)", "");
        }
        return raw.replace("{page}/{pages}", label("gui.settings.sections." + section.key));
    }

    /** A menu entry's name as plain text, placeholders, tags and colour codes stripped. */
    private String label(String guiPath) {
        // First drops "{color}" and "{color!}", then strips angle-bracket tags, "&#RRGGBB" hex
        // codes and single "&" codes. For example, "&#FFAA00<b>&lMax balance" becomes "Max
        // balance".
        return lang().raw(guiPath + ".name").replaceAll("\\{color!?\\}", "")
                .replaceAll("<[^>]*>|&#[0-9a-fA-F]{6}|&[0-9a-fk-orA-FK-OR]", "");
    }

    @Override
    protected int rows() {
        // Six rows give slots 0 to 53. The fixed buttons sit at 48, 49 and 50 in the bottom row,
        // and the header sits at slot 4 in the top row.
        return 6;
    }

    /** Centred columns by item count: [count][index] gives the column within a row. */
    private static final int[][] SPREAD = {
            {}, {4}, {3, 5}, {3, 4, 5}, {2, 3, 5, 6}, {2, 3, 4, 5, 6}, {1, 2, 3, 5, 6, 7}, {1, 2, 3, 4, 5, 6, 7}
    };

    /**
     * Rows 0 and 1 map to base slot 18, the third inventory row; any higher row maps to base 27,
     * the fourth. Callers pass 1 or 3, so the two content rows sit directly one above the other.
     * For example, at(1, 5, 3) is 18 + SPREAD[5][3] = 23, and at(3, 6, 5) is 27 + 7 = 34. Even
     * counts skip column 4, so a four-item row uses columns 2, 3, 5 and 6.
     */
    private static int at(int row, int count, int index) {
        int base = (row <= 1) ? 18 : 27;
        // Counts above seven reuse the seven-column spread. An index at or beyond the chosen
        // count's entry length throws ArrayIndexOutOfBoundsException.
        return base + SPREAD[Math.min(count, 7)][index];
    }

    private String onOff(boolean v) {
        // Returns the raw language text. withContents() strips these same texts to recognise
        // on/off values in a section preview.
        return lang().raw(v ? "gui.common.on" : "gui.common.off");
    }

    /**
     * Order of steps: the header first, then the section's own content, then the reload, back or
     * language, and close buttons, and fill() last after every other slot has been set.
     */
    @Override
    protected void build() {
        // Info header.
        String hookOn = lang().raw("gui.settings.info-hook-on");
        // Each hook reads as hookOn or hookOff, with "{hook}" replaced by its name. The four
        // results are joined by single spaces.
        String hookOff = lang().raw("gui.settings.info-hook-off");
        StringBuilder hooks = new StringBuilder();
        // Each entry pairs a display name with its detection result stored as "true" or "false".
        // The loop below parses that string back with Boolean.parseBoolean.
        String[][] hookList = {{"PlaceholderAPI", String.valueOf(dev.ixdaren.flaretokens.util.Placeholders.papi())},
                {"Vault", String.valueOf(dev.ixdaren.flaretokens.hook.VaultHook.available())},
                {"LuckPerms", String.valueOf(dev.ixdaren.flaretokens.hook.LuckPermsHook.installed())},
                {"FlareCore", String.valueOf(Bukkit.getPluginManager().isPluginEnabled("FlareCore"))}};
        for (String[] h : hookList) {
            // The separator is added only once the builder already holds text, so the list has no
            // leading space.
            hooks.append(hooks.length() > 0 ? " " : "").append((Boolean.parseBoolean(h[1]) ? hookOn : hookOff).replace("{hook}", h[0]));
        }
        // The update line is chosen in this order: a missing or disabled checker gives "off"; no
        // known latest version gives "unknown"; a latest equal to the current version gives
        // "latest"; anything else gives "new" with {latest} filled in.
        dev.ixdaren.flaretokens.feature.UpdateChecker u = plugin.updates();
        String update;
        if (u == null || !u.enabled()) {
            update = lang().raw("gui.settings.info-update-off");
        } else if (u.latest() == null) {
            update = lang().raw("gui.settings.info-update-unknown");
        } else if (u.latest().equals(u.current())) {
            update = lang().raw("gui.settings.info-update-latest");
        } else {
            update = lang().raw("gui.settings.info-update-new").replace("{latest}", u.latest());
        }
        // The storage type name gets the "network" label appended only when token data is shared.
        String storage = plugin.tokens().storage().type() + (plugin.tokens().shared() ? " " + lang().raw("gui.settings.info-network") : "");
        set(4, button("NETHER_STAR", "gui.settings.info",
                "{version}", plugin.getDescription().getVersion(),
                "{storage}", storage,
                "{accounts}", dev.ixdaren.flaretokens.util.Num.commas(plugin.tokens().accounts()),
                "{server}", plugin.tokens().serverName(),
                "{shops}", String.valueOf(plugin.menus().size()),
                "{minecraft}", dev.ixdaren.flaretokens.util.Ver.text(),
                "{software}", Bukkit.getName(),
                "{java}", System.getProperty("java.version", "?"),
                "{language}", String.valueOf(plugin.getConfig().getString("language", "en")),
                "{hooks}", hooks.toString(), "{update}", update),
                e -> { viewer.closeInventory(); plugin.lang().send(viewer, "help.admin", "{label}", "tokens"); });

        // The default branch covers HOME, which has no case of its own.
        switch (section) {
            case ECONOMY -> economy();
            case PAYMENTS -> payments();
            case SHOPS -> shops();
            case REWARDS -> rewards();
            case EVENTS -> events();
            case PLAYERS -> players();
            case VISUALS -> visuals();
            case LOOK -> look();
            case SOUNDS -> sounds();
            case PACK -> pack();
            case SYSTEM -> system();
            default -> home();
        }

        set(48, button("LIME_DYE", "gui.settings.reload"),
                e -> dev.ixdaren.flaretokens.util.Sched.next(viewer, () -> {
                    // The reload runs through Sched.next, and the Showcase.deny check comes first.
                    // When it denies, nothing is reloaded and the menu stays as it is.
                    if (dev.ixdaren.flaretokens.feature.Showcase.deny(viewer)) return;
                    // A failed reload closes the inventory rather than reopening a menu built from
                    // a broken config.
                    if (!plugin.reloadAll()) {
                        viewer.closeInventory();
                        lang().send(viewer, "general.config-broken");
                        return;
                    }
                    lang().send(viewer, "general.reloaded", "{shops}", String.valueOf(plugin.menus().size()));
                    // A new instance of the same section is opened so every button is rebuilt from
                    // the freshly loaded config and language.
                    new SettingsMenu(plugin, viewer, section).open();
                }));
        // Slot 49 holds the language button on the hub and a back button everywhere else. Back
        // always opens a new hub instance.
        if (section == Section.HOME) {
            // The hub shows the language button; sections show a back button instead.
            set(49, button(LanguageMenu.currentHead(plugin), "gui.settings.language", "{value}",
                    LanguageMenu.currentName(plugin)), e -> new LanguageMenu(plugin, viewer).openLater());
        } else {
            set(49, button("DARK_OAK_DOOR", "gui.common.back"), e -> new SettingsMenu(plugin, viewer).openLater());
        }
        set(50, button("BARRIER", "gui.common.close"), e -> dev.ixdaren.flaretokens.util.Sched.next(viewer, () -> viewer.closeInventory()));
        // Runs after every set() in this build.
        fill();
    }

    /** The hub: eleven section doors plus the admin log, six per row. */
    private void home() {
        // HOME is left out on purpose. Doors 0 to 5 go to slots 19, 20, 21, 23, 24 and 25 through
        // at(1, 6, i). Doors 6 to 10 go to 28, 29, 30, 32 and 33 through at(3, 6, i - 6), which
        // leaves slot 34 for the admin log.
        Section[] all = {Section.ECONOMY, Section.PAYMENTS, Section.SHOPS, Section.REWARDS, Section.EVENTS,
                Section.PLAYERS, Section.VISUALS, Section.LOOK, Section.SOUNDS, Section.PACK, Section.SYSTEM};
        for (int i = 0; i < all.length; i++) {
            Section s = all[i];
            // When the pack is not ready, the PACK door shows ORANGE_DYE if menu skins are
            // switched on. If they are off, it shows PAINTING, the same icon as its ready state.
            String icon = s == Section.PACK && !packReady() ? (SkinGate.enabled() ? "ORANGE_DYE" : "PAINTING") : s.icon;
            set(i < 6 ? at(1, 6, i) : at(3, 6, i - 6), withContents(button(icon, "gui.settings.sections." + s.key), s),
                    e -> new SettingsMenu(plugin, viewer, s).openLater());
        }
        set(at(3, 6, 5), button("WRITABLE_BOOK", "gui.settings.sections.adminlog"),
                e -> AdminLogMenu.open(plugin, viewer));
    }

    /** A hub door listing what is behind it: the section is rendered once as a preview and its
     * named items in slots 18 to 35 are added to the door's lore. */
    private ItemStack withContents(ItemStack item, Section s) {
        // An item with no meta cannot carry lore, so it is returned unchanged.
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }
        java.util.List<String> inside = new java.util.ArrayList<>();
        try {
            // Builds a whole second menu for the section just to read its items. Each hub build
            // therefore renders all eleven sections once. Slots 18 to 35 are exactly the two rows
            // that at() fills.
            org.bukkit.inventory.Inventory inv = new SettingsMenu(plugin, viewer, s).preview();
            for (int slot = 18; slot < 36; slot++) {
                ItemStack it = inv.getItem(slot);
                // Items with no meta, no display name, or a display name that is blank once
                // colours are stripped are left out of the list.
                if (it == null || !it.hasItemMeta() || !it.getItemMeta().hasDisplayName()
                        || org.bukkit.ChatColor.stripColor(it.getItemMeta().getDisplayName()).trim().isEmpty()) {
                    continue;
                }
                // Tagged items show their own symbol and value; untagged ones fall back to a plain marker.
                String value = dev.ixdaren.flaretokens.util.ItemTags.get(it.getItemMeta(), "value");
                String sym = dev.ixdaren.flaretokens.util.ItemTags.get(it.getItemMeta(), "symbol");
                String name = org.bukkit.ChatColor.stripColor(it.getItemMeta().getDisplayName()).trim();
                // Every line starts with the item's symbol tag, or a dark "▪" marker when it has
                // none, followed by the plain name in one fixed grey tint.
                String line = (sym == null ? "§8▪" : sym) + " " + dev.ixdaren.flaretokens.util.Text.item("&#A9A4BC" + name);
                if (value != null) {
                    // On/off values get green/red; others take the symbol's colour or the material's colour.
                    String plain = org.bukkit.ChatColor.stripColor(value).trim();
                    // On and off are compared as stripped, trimmed text and without regard to
                    // case, so colours in the language strings do not prevent a match.
                    String on = org.bukkit.ChatColor.stripColor(dev.ixdaren.flaretokens.util.Text.item(onOff(true))).trim();
                    String off = org.bukkit.ChatColor.stripColor(dev.ixdaren.flaretokens.util.Text.item(onOff(false))).trim();
                    String color = plain.equalsIgnoreCase(on) ? "&#5EE08E" : plain.equalsIgnoreCase(off) ? "&#FF6B6B" : null;
                    // Drops the symbol's last character, so a symbol made of colour codes plus one
                    // glyph leaves only its codes. A null symbol, or one of a single character,
                    // gives an empty colour.
                    String symColor = (sym == null || sym.length() <= 1) ? "" : sym.substring(0, sym.length() - 1);
                    // A short value carrying its own § colours is kept as it is.
                    boolean ownColors = color == null && value.indexOf('§') >= 0 && plain.length() <= 28;
                    // The value's colour is chosen by priority: its own § colours closed with §r,
                    // then green or red for on/off, then the material's title colour when the
                    // symbol has no colour, and otherwise the symbol's colour codes. The value is
                    // joined to the name with a dim "·".
                    line += dev.ixdaren.flaretokens.util.Text.item(" &#5F5A70· ")
                            + (ownColors ? value.trim() + "§r" : color != null
                            ? dev.ixdaren.flaretokens.util.Text.item(color + plain)
                            : symColor.isEmpty()
                            ? dev.ixdaren.flaretokens.util.Text.item(dev.ixdaren.flaretokens.util.TitleColors.of(it.getType().name()) + plain)
                            : symColor + plain);
                }
                // The line is added only after every other check has passed.
                inside.add(line);
            }
        } catch (RuntimeException ex) {
            // If the preview throws, the door keeps its plain lore instead of breaking the hub
            // build.
            return item;
        }
        if (inside.isEmpty()) {
            return item;
        }
        // The lore is copied into a fresh list, so the original lore list is never changed in
        // place.
        java.util.List<String> lore = meta.hasLore() ? new java.util.ArrayList<>(meta.getLore()) : new java.util.ArrayList<>();
        // With no blank line in the lore, the block is appended at the end.
        int at = lore.size();
        // The search runs backward for the last blank line, the one above the trailing footer.
        // Lore ["a", "", "Click"] gives at = 1 and becomes ["a", "", ...inside, "", "Click"], so
        // the footer keeps its own blank line above it.
        for (int i = lore.size() - 1; i >= 0; i--) {
            if (org.bukkit.ChatColor.stripColor(lore.get(i)).trim().isEmpty()) {
                at = i;
                break;
            }
        }
        java.util.List<String> block = new java.util.ArrayList<>();
        block.add("");
        block.addAll(inside);
        lore.addAll(at, block);
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    /** Renders and runs one {@link Opt}. */
    private void opt(int slot, Opt o) {
        set(slot, OptView.render(this, plugin, o), e -> OptView.click(this, plugin, o, e));
    }

    /** Renders and runs one shared option entry by id. */
    private void sub(int slot, String id) {
        // The Opt for this id comes from Options.opener and is then drawn and clicked like any
        // other option.
        opt(slot, Options.opener(plugin, id));
    }

    /** {@code item} with {@code lines} inserted above its trailing footer. */
    private ItemStack withLines(ItemStack item, java.util.List<String> lines) {
        // With no meta or no lines, the item is returned untouched, so no empty separator is
        // added.
        ItemMeta meta = item.getItemMeta();
        if (meta == null || lines.isEmpty()) {
            return item;
        }
        java.util.List<String> lore = meta.hasLore() ? new java.util.ArrayList<>(meta.getLore()) : new java.util.ArrayList<>();
        int at = lore.size();
        // Before the trailing footer (after the last blank line).
        for (int i = lore.size() - 1; i >= 0; i--) {
            if (org.bukkit.ChatColor.stripColor(lore.get(i)).trim().isEmpty()) {
                at = i;
                break;
            }
        }
        java.util.List<String> block = new java.util.ArrayList<>();
        block.add("");
        for (String l : lines) {
            // Unlike withContents(), which receives finished lines, each line here is run through
            // Text.item.
            block.add(dev.ixdaren.flaretokens.util.Text.item(l));
        }
        lore.addAll(at, block);
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    private boolean packReady() {
        // All three conditions must hold: skins switched on, a READY core and no pack problem. The
        // hub door and pack() use the same test.
        return SkinGate.enabled() && SkinGate.core() == SkinGate.Core.READY && SkinGate.packProblem() == null;
    }

    /** Boolean toggle button: one left-click flips and saves a config path. */
    private void toggleItem(int slot, String icon, String path, String gui) {
        // A path missing from the config reads as on. The off state swaps the icon for GRAY_DYE.
        boolean v = plugin.getConfig().getBoolean(path, true);
        set(slot, button(v ? icon : "GRAY_DYE", gui, "{value}", onOff(v)),
                e -> toggle(path, gui));
    }

    private void toggle(String path, String guiPath) {
        // The value is read again at click time instead of reusing the rendered value, so the flip
        // always inverts the saved setting.
        boolean now = plugin.getConfig().getBoolean(path, true);
        // The config is applied and the change announced only when the write succeeded. The redraw
        // happens either way.
        if (ConfigWriter.set(plugin, "config.yml", path, !now)) {
            plugin.applyConfig();
            lang().send(viewer, "settings.changed", "{option}", label(guiPath), "{value}", onOff(!now));
        }
        refresh();
    }

    /** Number setting asked in chat. */
    private void number(String path, String guiPath, String prompt) {
        // The current value, 0 when missing, is offered as the prompt's default text.
        long now = plugin.getConfig().getLong(path, 0);
        plugin.chatInput().ask(viewer, prompt, String.valueOf(now), text -> {
            // Any negative result from Num.parse is rejected. Zero is accepted and saved, which
            // limitItem() shows as off.
            long v = dev.ixdaren.flaretokens.util.Num.parse(text);
            if (v < 0) {
                lang().send(viewer, "general.invalid-amount", "{input}", text);
            } else if (ConfigWriter.set(plugin, "config.yml", path, v)) {
                plugin.applyConfig();
                lang().send(viewer, "settings.changed", "{option}", label(guiPath), "{value}", "&f" + dev.ixdaren.flaretokens.util.Num.commas(v));
            }
            // Both an accepted answer and the cancel callback reopen this same section.
            openLater();
        }, this::openLater);
    }

    // -- Economy ----------------------------------------------------------

    private void economy() {
        // The five top-row items land on slots 20 to 24 through at(1, 5, i). The bottom three land
        // on 30, 31 and 32.
        limitItem(at(1, 5, 0), "IRON_BLOCK", "economy.max-balance", "gui.settings.max-balance",
                "settings.ask-max-balance");
        limitItem(at(1, 5, 1), "EXPERIENCE_BOTTLE", "economy.daily-earn-limit", "gui.settings.earn-limit",
                "settings.ask-earn-limit");
        limitItem(at(1, 5, 2), "IRON_BARS", "economy.daily-pay-limit", "gui.settings.pay-limit",
                "settings.ask-pay-limit");
        opt(at(1, 5, 3), Opt.number("alert-earned", mat("BELL", "NAME_TAG"), "economy.alert-earned-per-day", 0L, "tokens").zeroOff());
        set(at(1, 5, 4), button("GOLD_NUGGET", "gui.settings.first-join", "{value}",
                dev.ixdaren.flaretokens.util.Num.commas(plugin.getConfig().getLong("first-join-tokens", 0))),
                e -> number("first-join-tokens", "gui.settings.first-join", "settings.ask-first-join"));
        sub(at(3, 3, 0), "interest");
        sub(at(3, 3, 1), "wealth-tax");
        set(at(3, 3, 2), button(mat("SPYGLASS", "COMPASS"), "gui.settings.economy-today"),
                e -> new EconomyMenu(plugin, viewer).openLater());
    }

    // -- Payments ---------------------------------------------------------

    private void payments() {
        // The four top items use columns 2, 3, 5 and 6, so slots 20, 21, 23 and 24. "signs" sits
        // alone at 27 + 4 = 31.
        sub(at(1, 4, 0), "pay");
        sub(at(1, 4, 1), "cheques");
        sub(at(1, 4, 2), "requests");
        sub(at(1, 4, 3), "exchange");
        sub(at(3, 1, 0), "signs");
    }

    private void events() {
        sub(at(1, 4, 0), "seasons");
        sub(at(1, 4, 1), "bounty");
        sub(at(1, 4, 2), "lottery");
        // The codes entry opens its own menu and shows the current code count as its value.
        opt(at(1, 4, 3), Opt.action("codes", "NAME_TAG", (g, e) -> new CodesMenu(plugin, viewer).openLater())
                .shown(p -> String.valueOf(plugin.social().codeCount())));
    }

    private void visuals() {
        // Three items per row: slots 21 to 23, then 30 to 32.
        sub(at(1, 3, 0), "toasts");
        sub(at(1, 3, 1), "tooltips");
        sub(at(1, 3, 2), "dialogs");
        sub(at(3, 3, 0), "leaderboards");
        sub(at(3, 3, 1), "podiums");
        opt(at(3, 3, 2), Options.packFilesItem(plugin));
    }

    /** A limit button: 0 means off, anything else is the cap. */
    private void limitItem(int slot, String icon, String path, String gui, String prompt) {
        // Values of 0 or less show GRAY_DYE and the off text. A positive value shows as a
        // comma-grouped number followed by " tokens".
        long v = plugin.getConfig().getLong(path, 0);
        set(slot, button(v > 0 ? icon : "GRAY_DYE", gui, "{value}",
                v > 0 ? dev.ixdaren.flaretokens.util.Num.commas(v) + " tokens" : onOff(false)),
                e -> number(path, gui, prompt));
    }

    /** A percentage setting asked in chat. "5", "5%", "2.5" and "2,5" are accepted; values from 0 to 100
     * are saved as a plain number. */
    private void decimal(String path, String guiPath, String prompt) {
        // The prompt's default is the current value in Double form, for example "5.0".
        double now = plugin.getConfig().getDouble(path, 0);
        plugin.chatInput().ask(viewer, prompt, String.valueOf(now), text -> {
            double v;
            try {
                // Commas become dots and "%" signs are removed before parsing. "2,5%" becomes
                // "2.5" and parses to 2.5.
                v = Double.parseDouble(text.trim().replace(",", ".").replace("%", ""));
            } catch (NumberFormatException ex) {
                // Unparseable input becomes -1, so it falls into the invalid-amount branch below.
                v = -1;
            }
            // The accepted range is 0 to 100 inclusive.
            if (v < 0 || v > 100) {
                lang().send(viewer, "general.invalid-amount", "{input}", text);
            } else if (ConfigWriter.set(plugin, "config.yml", path, v)) {
                plugin.applyConfig();
                lang().send(viewer, "settings.changed", "{option}", label(guiPath), "{value}", "&f" + percent(v));
            }
            openLater();
        }, this::openLater);
    }

    /** {@code 5.0} reads "5%"; {@code 2.5} keeps its place. */
    private static String percent(double v) {
        // Whole numbers lose their decimal part: 5.0 gives "5%" and 2.5 gives "2.5%".
        return (v == Math.floor(v) ? String.valueOf((long) v) : String.valueOf(v)) + "%";
    }

    // -- Shops & menus ----------------------------------------------------

    private void shops() {
        // Top row: toggle, main shop, confirm threshold and sale on slots 20, 21, 23 and 24.
        // Bottom row: list, web and more on 30, 31 and 32.
        toggleItem(at(1, 4, 0), "CHEST", "shop.enabled", "gui.settings.shop");
        set(at(1, 4, 1), button("ENDER_CHEST", "gui.settings.main-shop", "{value}", plugin.menus().mainShop()),
                e -> plugin.chatInput().ask(viewer, "settings.ask-main-shop", plugin.menus().mainShop(), text -> {
                    // The name is saved only if it already matches a loaded menu, so the main shop
                    // can never point at a missing one.
                    if (plugin.menus().get(text.trim()) == null) {
                        lang().send(viewer, "shop.not-found", "{shop}", text.trim());
                    } else if (ConfigWriter.set(plugin, "config.yml", "shop.main-shop", text.trim())) {
                        plugin.applyConfig();
                        lang().send(viewer, "settings.changed", "{option}", label("gui.settings.main-shop"), "{value}", "&f" + text.trim());
                    }
                    openLater();
                }, this::openLater));
        set(at(1, 4, 2), button("TRIPWIRE_HOOK", "gui.settings.confirm-above", "{value}",
                dev.ixdaren.flaretokens.util.Num.commas(plugin.getConfig().getLong("shop.confirm-above", 0))),
                e -> number("shop.confirm-above", "gui.settings.confirm-above", "settings.ask-confirm-above"));
        // While a sale runs, its value shows as "-<percent>% (<time left>)". Otherwise it shows
        // the off text.
        dev.ixdaren.flaretokens.feature.Sales sales = plugin.sales();
        set(at(1, 4, 3), button("NAME_TAG", "gui.settings.sale", "{value}",
                sales.active() ? "-" + sales.percentNow() + "% (" + sales.timeLeft() + ")" : lang().raw("gui.common.off")),
                e -> {
                    // Right-click ends a running sale at once. Left-click asks for a new one.
                    if (e.isRightClick()) {
                        sales.end(true); refresh();
                    } else {
                        plugin.chatInput().ask(viewer, "sale.ask", "20 2h", text -> {
                            // Input is read as "<percent> <duration> [third word]", with "20 2h"
                            // offered as the default.
                            String[] p = text.trim().split("\\s+");
                            // Without a second word, the duration is -1, which fails the check
                            // below.
                            long ms = p.length > 1 ? dev.ixdaren.flaretokens.feature.Sales.duration(p[1]) : -1;
                            // A "%" in the first word is removed, so "25%" and "25" both give 25.
                            long pct = p.length > 0 ? dev.ixdaren.flaretokens.util.Num.parse(p[0].replace("%", "")) : -1;
                            // The percent must be between 1 and 100 and the duration must be
                            // positive. Otherwise only the usage text is sent and no sale starts.
                            if (pct <= 0 || pct > 100 || ms <= 0) {
                                lang().send(viewer, "sale.usage", "{label}", "tokens");
                            } else {
                                // Any third word is passed on to begin(). Further words are
                                // ignored.
                                sales.begin((int) pct, ms, p.length > 2 ? p[2] : null);
                            }
                            openLater();
                        }, this::openLater);
                    }
                });
        // Shop list, web editor and further shop options.
        set(at(3, 3, 0), button("ITEM_FRAME", "gui.settings.menus", "{shops}", String.valueOf(plugin.menus().size())),
                e -> new LayoutListMenu(plugin, viewer).openLater());
        set(at(3, 3, 1), button("FILLED_MAP", "gui.settings.web"),
                e -> dev.ixdaren.flaretokens.util.Sched.next(viewer, () -> {
                    // The inventory is closed first, then the web command runs as the viewer.
                    viewer.closeInventory();
                    Bukkit.dispatchCommand(viewer, "flaretokens web");
                }));
        sub(at(3, 3, 2), "shop-more");
    }

    // -- Resource pack ----------------------------------------------------

    private void pack() {
        // These values are read once per build. The click handlers below work with these rendered
        // values, not fresh ones.
        boolean on = SkinGate.enabled();
        SkinGate.Core core = SkinGate.core();
        // A pack problem is only looked up while skins are on. When they are off, it stays null.
        String problem = on ? SkinGate.packProblem() : null;
        boolean ready = on && core == SkinGate.Core.READY && problem == null;
        // The toggle.
        set(at(1, 3, 0), button(ready ? "PAINTING" : (on ? "ORANGE_DYE" : "GRAY_DYE"),
                        "gui.settings.pack.toggle", "{value}", onOff(on)),
                e -> {
                    // Writes the opposite of the state shown at render time. SkinGate.configure()
                    // runs after applyConfig() so it picks up the new value.
                    if (ConfigWriter.set(plugin, "config.yml", "menu-skins.enabled", !on)) {
                        plugin.applyConfig();
                        SkinGate.configure();
                        lang().send(viewer, "settings.changed", "{option}", label("gui.settings.pack.toggle"), "{value}", onOff(!on));
                        // Switched on without a ready core: explain what is missing.
                        if (!on && SkinGate.core() != SkinGate.Core.READY) {
                            skinsHelp(true, SkinGate.core(), null);
                        }
                    }
                    refresh();
                });
        // FlareCore state, with install or update hints.
        dev.ixdaren.flaretokens.install.CoreInstaller.refresh(plugin);
        String waiting = dev.ixdaren.flaretokens.install.CoreInstaller.waiting();
        // An update is offered only when no installed version is waiting for a restart and a core
        // is present. An install is offered when nothing is waiting and the core is missing or
        // outdated.
        boolean update = waiting == null && core != SkinGate.Core.MISSING
                && dev.ixdaren.flaretokens.install.CoreInstaller.updateAvailable();
        boolean install = waiting == null && (core == SkinGate.Core.MISSING || update);
        // The key comes from the core state name, lower-cased with underscores turned into
        // hyphens, so TOO_OLD gives "core-too-old". The restart and update texts below override
        // it.
        String coreText = lang().raw("gui.settings.menu-skins.core-"
                + core.name().toLowerCase(java.util.Locale.ROOT).replace('_', '-')).replace("{version}", SkinGate.coreVersion());
        if (waiting != null) {
            coreText = lang().raw("gui.settings.menu-skins.core-restart").replace("{version}", waiting);
        } else if (update) {
            coreText = lang().raw("gui.settings.menu-skins.core-update")
                    .replace("{version}", dev.ixdaren.flaretokens.install.CoreInstaller.latest().version);
        }
        java.util.List<String> coreLore = new java.util.ArrayList<>(lang().lines("gui.settings.pack.core.lore"));
        if (install) {
            // Install or update hints come before the help hint, so the help hint always closes
            // the lore.
            coreLore.addAll(lang().lines("gui.settings.menu-skins." + (update ? "update-hint" : "install-hint")));
        }
        // The help hint always comes last.
        coreLore.addAll(lang().lines("gui.settings.pack.help-hint"));
        set(at(1, 3, 1), symbol(item(core == SkinGate.Core.READY ? "BEACON" : "RED_DYE",
                        lang().raw("gui.settings.pack.core.name"), coreLore, false,
                        "{core}", coreText),
                core == SkinGate.Core.READY ? "BEACON" : "RED_DYE", "gui.settings.pack.core"),
                e -> {
                    // Shift-click starts the install flow only when an install or update is on
                    // offer. Any other click prints the help.
                    if (e.isShiftClick() && install) {
                        installCore(update);
                    } else {
                        skinsHelp(on, core, problem);
                    }
                });
        // The shipped pack.
        String delivery = on ? SkinGate.delivery() : null;
        String mode = SkinGate.packMode();
        if (mode != null) {
            String text = lang().raw("gui.settings.pack.mode-" + mode);
            // A looked-up text starting with "&cMissing" is treated as having no translation, and
            // the raw mode name is shown instead.
            if (text.startsWith("&cMissing")) {
                text = mode;
            }
            // Mode "none" shows ORANGE_DYE, "empty" shows MAP, and every other mode shows
            // FILLED_MAP.
            boolean bad = mode.equals("none");
            set(at(1, 3, 2), button(bad ? "ORANGE_DYE" : (mode.equals("empty") ? "MAP" : "FILLED_MAP"),
                    "gui.settings.pack.auto", "{pack}", text),
                    e -> {
                        if (e.isRightClick()) {
                            skinsHelp(on, core, problem);
                            return;
                        }
                        // The inventory closes and the start message goes out before the Showcase
                        // check, so a denied viewer is left with the menu closed.
                        viewer.closeInventory();
                        lang().send(viewer, "settings.pack-setup-start");
                        Player who = viewer;
                        if (dev.ixdaren.flaretokens.feature.Showcase.deny(who)) {
                            return;
                        }
                        // Each setup step is sent to the player through Sched.run, so the messages
                        // go out on the player's scheduler whatever thread reports them.
                        SkinGate.setupPack(step ->
                                dev.ixdaren.flaretokens.util.Sched.run(who, () ->
                                        lang().send(who, "settings.pack-setup-step", "{step}", step)));
                    });
        } else {
            // Without a live mode, the state text shows "none" unless skins are on with a READY
            // core, then "problem" if one exists, and otherwise the delivery text. Delivery is
            // only read on that last path, where it is set because skins are on.
            String pack = !(on && core == SkinGate.Core.READY) ? lang().raw("gui.settings.menu-skins.pack-none")
                    : (problem != null ? lang().raw("gui.settings.menu-skins.pack-problem")
                    : lang().raw("gui.settings.menu-skins.pack-" + delivery));
            set(at(1, 3, 2), button(problem != null ? "ORANGE_DYE" : "MAP", "gui.settings.pack.state", "{pack}", pack),
                    e -> skinsHelp(on, core, problem));
        }
        // The viewer's own skin state.
        String state = SkinGate.packState(viewer);
        boolean sees = SkinGate.sees(viewer);
        String you = sees ? lang().raw("gui.settings.menu-skins.you-drawn")
                : lang().raw("gui.settings.menu-skins.you-plain")
                .replace("{state}", state == null ? "-" : packStateText(state));
        set(at(3, 3, 0), button(sees ? "ENDER_EYE" : "ENDER_PEARL", "gui.settings.pack.you", "{you}"
                , you), e -> {
            // Switching the player's own view only works with skins on and a READY core. Otherwise
            // the help explains why.
            if (core != SkinGate.Core.READY || !on) {
                skinsHelp(on, core, problem);
                return;
            }
            // The skin command runs as the viewer, and the redraw waits a tick so it shows the new
            // state.
            Bukkit.dispatchCommand(viewer, "flare skin " + (sees ? "off" : "auto"));
            dev.ixdaren.flaretokens.util.Sched.next(viewer, this::refresh);
        });
        set(at(3, 3, 1), button("ITEM_FRAME", "gui.settings.pack.menus", "{count}", String.valueOf(SkinGate.skinnedMenus())),
                e -> new DrawnMenusMenu(plugin, viewer).openLater());
        set(at(3, 3, 2), button("KNOWLEDGE_BOOK", "gui.settings.pack.guide"),
                e -> lang().send(viewer, "settings.pack-guide"));
    }

    /**
     * Looks up a translated name for the state key.
     */
    private String packStateText(String state) {
        String key = "gui.settings.menu-skins.pack-state." + state.toLowerCase(java.util.Locale.ROOT);
        String t = lang().raw(key);
        // A null lookup, or one that returns the key itself, falls back to the state name
        // lower-cased with underscores turned into spaces, so "A_B" reads "a b".
        return (t == null || t.equals(key)) ? state.toLowerCase(java.util.Locale.ROOT).replace('_', ' ') : t;
    }

    // -- Rewards ----------------------------------------------------------

    private void rewards() {
        // Four top items on slots 20, 21, 23 and 24, and three bottom items on 30, 31 and 32.
        sub(at(1, 4, 0), "quests");
        sub(at(1, 4, 1), "daily");
        sub(at(1, 4, 2), "playtime");
        sub(at(1, 4, 3), "votes");
        sub(at(3, 3, 0), "drops");
        sub(at(3, 3, 1), "boosters");
        sub(at(3, 3, 2), "titles");
    }

    // -- Players & access -------------------------------------------------

    private void players() {
        // Access: one opener for all six gates, each a toggle showing plain on/off.
        java.util.List<Opt> access = new java.util.ArrayList<>();
        // These Opts are never placed as buttons. They only feed OptView.contents, which lists the
        // six gates' current values in the door's lore. Each one reads "player-access.<key>",
        // which is treated as on when missing, like AccessMenu.
        for (String[] k : AccessMenu.KEYS) {
            access.add(Opt.toggle("access-" + k[0], k[1], "player-access." + k[0], true)
                    .named(lang().raw("gui.access." + k[0] + ".name").replaceAll("\\{color!?\\}", "")));
        }
        set(at(1, 3, 0), withLines(button("IRON_DOOR", "gui.settings.access"),
                OptView.contents(plugin, access, viewer)), e -> new AccessMenu(plugin, viewer).openLater());
        sub(at(1, 3, 1), "top");
        sub(at(1, 3, 2), "history");
        // Player management.
        set(at(3, 1, 0), button("PLAYER_HEAD", "gui.settings.players-manage", "{online}",
                String.valueOf(Bukkit.getOnlinePlayers().size())), e -> new PlayerPickMenu(plugin, viewer).openLater());
    }

    // -- System -----------------------------------------------------------

    private void system() {
        // Top row on slots 20, 21, 23 and 24. The bottom row fills six columns: slots 28, 29, 30,
        // 32, 33 and 34.
        toggleItem(at(1, 4, 0), "COMPASS", "update-check", "gui.settings.update-check");
        opt(at(1, 4, 1), Opt.toggle("stats", "PAPER", "stats", true));
        opt(at(1, 4, 2), Opt.toggle("admin-log", "WRITABLE_BOOK", "admin-log.enabled", true));
        sub(at(1, 4, 3), "auto-install");
        set(at(3, 6, 0), button("HOPPER", "gui.settings.look-import"),
                e -> new ImportMenu(plugin, viewer).openLater());
        // Migrate and reset ask in chat and then run the matching command.
        set(at(3, 6, 1), button("ENDER_CHEST", "gui.settings.look-migrate", "{value}", plugin.tokens().storage().type()),
                e -> plugin.chatInput().ask(viewer, "settings.ask-migrate", "", text -> {
                    // Blank input runs nothing. Any other input goes straight into the migrate
                    // command as its argument.
                    String what = text.trim();
                    if (!what.isEmpty()) {
                        Bukkit.dispatchCommand(viewer, "flaretokens migrate " + what);
                    }
                    openLater();
                }, this::openLater));
        set(at(3, 6, 2), button("TNT", "gui.settings.look-reset"),
                e -> plugin.chatInput().ask(viewer, "settings.ask-reset", "", text -> {
                    // Only the word "confirm", in any letter case, runs the reset command. Any
                    // other answer just reopens the menu.
                    if (text.trim().equalsIgnoreCase("confirm")) {
                        Bukkit.dispatchCommand(viewer, "flaretokens menus reset confirm");
                    }
                    openLater();
                }, this::openLater));
        sub(at(3, 6, 3), "storage");
        sub(at(3, 6, 4), "network");
        sub(at(3, 6, 5), "discord");
    }

    // -- FlareCore install ------------------------------------------------

    /** Pending install confirmations: a second shift-click within fifteen seconds confirms. */
    private static final java.util.Map<java.util.UUID, Long> CONFIRM = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Showcase.deny is checked before any confirmation state is touched.
     */
    private void installCore(boolean update) {
        if (dev.ixdaren.flaretokens.feature.Showcase.deny(viewer)) {
            return;
        }
        long now = System.currentTimeMillis();
        // Entries are keyed by player UUID in a static map, so a pending confirmation outlives
        // this menu instance and carries over when the menu is reopened.
        Long asked = CONFIRM.get(viewer.getUniqueId());
        // A first shift-click, or one more than 15,000 ms after the last, only records the time
        // and asks again. With a first click at t=0, a click at 10,000 ms installs, while one at
        // 16,000 ms starts a new wait.
        if (asked == null || now - asked > 15_000) {
            CONFIRM.put(viewer.getUniqueId(), now);
            lang().send(viewer, update ? "settings.core-install.confirm-update" : "settings.core-install.confirm");
            return;
        }
        // The entry is removed on confirmation, so a third click needs a new pair of clicks.
        CONFIRM.remove(viewer.getUniqueId());
        // Permission is checked again once confirmed.
        if (!viewer.hasPermission("flaretokens.admin")) {
            return;
        }
        lang().send(viewer, "settings.core-install.starting");
        // The player is captured for the callback, which may arrive after the viewer has closed
        // this menu.
        Player who = viewer;
        dev.ixdaren.flaretokens.install.CoreInstaller.install(plugin, (result, version) -> {
            // The message key is built from the result name, lower-cased with underscores turned
            // into hyphens.
            String key = "settings.core-install." + result.name().toLowerCase(java.util.Locale.ROOT).replace('_', '-');
            plugin.getLogger().info("FlareCore install asked by " + who.getName() + ": " + result
                    + (version.isEmpty() ? "" : " (" + version + ")"));
            // The result is always logged, but messages and redraws are skipped for a player who
            // has gone offline.
            if (who.isOnline()) {
                lang().send(who, key, "{version}", version);
                // Redraw only if this menu is still open.
                if (who.getOpenInventory().getTopInventory().getHolder() == this) {
                    refresh();
                }
            }
        });
    }

    // -- Skins help -------------------------------------------------------

    /** Explains in chat why menu skins are not shown and what is missing. */
    private void skinsHelp(boolean on, SkinGate.Core core, String problem) {
        // Message order: the head, then at most one core-state line, then the switch-off,
        // pack-problem or all-set lines that apply, and the player line last every time.
        lang().send(viewer, "settings.skins-help.head");
        if (core == SkinGate.Core.MISSING) {
            lang().send(viewer, "settings.skins-help.core-missing");
        } else if (core == SkinGate.Core.DISABLED) {
            lang().send(viewer, "settings.skins-help.core-disabled");
        } else if (core == SkinGate.Core.TOO_OLD) {
            lang().send(viewer, "settings.skins-help.core-old");
        } else if (core == SkinGate.Core.ERROR) {
            lang().send(viewer, "settings.skins-help.core-error");
        }
        if (!on) {
            lang().send(viewer, "settings.skins-help.switch-off");
        }
        if (problem != null) {
            lang().send(viewer, "settings.skins-help.pack-problem", "{problem}", problem);
        }
        // "All set" is sent only under the same three conditions as packReady(), read from the
        // values passed in.
        if (on && core == SkinGate.Core.READY && problem == null) {
            lang().send(viewer, "settings.skins-help.all-set");
        }
        lang().send(viewer, "settings.skins-help.player");
    }

    // -- Sounds -----------------------------------------------------------

    private void sounds() {
        // The master sound toggle sits alone at slot 31.
        boolean on = plugin.getConfig().getBoolean("sounds.enabled", true);
        set(at(3, 1, 0), button(on ? "NOTE_BLOCK" : "GRAY_DYE", "gui.settings.sounds", "{value}", onOff(on)),
                e -> toggle("sounds.enabled", "gui.settings.sounds"));
        String[] keys = {"receive", "pay", "redeem", "open-shop", "buy", "click", "error"};
        // The seven sounds fill columns 1 to 7 of the top content row, slots 19 to 25. keys, slots
        // and icons are matched by index and must stay the same length.
        int[] slots = {at(1, 7, 0), at(1, 7, 1), at(1, 7, 2), at(1, 7, 3), at(1, 7, 4), at(1, 7, 5), at(1, 7, 6)};
        String[] icons = {"EXPERIENCE_BOTTLE", "GOLD_INGOT", "PAPER", "CHEST", "EMERALD", "STONE_BUTTON", "BARRIER"};
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            // An unset sound reads as an empty string, which shown() displays as "-".
            String current = plugin.getConfig().getString("sounds." + key, "");
            set(slots[i], button(icons[i], "gui.settings.sound",
                    "{sound}", lang().raw("gui.settings.sound-names." + key),
                    "{info}", lang().raw("gui.settings.sound-info." + key),
                    "{value}", shown(current)), e -> {
                // Right-click plays the configured sound as a preview. Left-click opens the sound
                // picker for that key.
                if (e.isRightClick()) {
                    dev.ixdaren.flaretokens.action.Actions.sound(viewer, "sounds." + key);
                } else {
                    new SoundMenu(plugin, viewer, key).openLater();
                }
            });
        }
    }

    // -- Look -------------------------------------------------------------

    /** Asks chat for a text setting; with {@code spaceAtEnd} a trailing space is added to non-empty input. */
    private void text(String file, String path, String guiPath, String prompt, String current, boolean spaceAtEnd) {
        // file chooses where the value is written: config.yml or the active language file.
        plugin.chatInput().ask(viewer, prompt, current, text -> {
            String v = text.trim();
            // With spaceAtEnd, " >> " is trimmed to ">>" and saved as ">> ". Empty input stays
            // empty, with no space.
            if (spaceAtEnd && !v.isEmpty()) {
                v = v + " ";
            }
            if (ConfigWriter.set(plugin, file, path, v)) {
                plugin.applyConfig();
                // The message shows "-" for an empty value and the trimmed text otherwise.
                lang().send(viewer, "settings.changed", "{option}", label(guiPath), "{value}", "&f" + (v.isEmpty() ? "-" : v.trim()));
            }
            openLater();
        }, this::openLater);
    }

    /** Clears a single-text setting. */
    private void clear(String path, String guiPath) {
        // Clearing writes an empty string rather than removing the path.
        if (ConfigWriter.set(plugin, "config.yml", path, "")) {
            plugin.applyConfig();
            lang().send(viewer, "settings.changed", "{option}", label(guiPath), "{value}", "&f-");
        }
        refresh();
    }

    private static String shown(String v) {
        // Null, empty and all-whitespace values all display as "-".
        return (v == null || v.trim().isEmpty()) ? "-" : v;
    }

    /**
     * Top row: aliases 20, currency 21, singular 22, chat prefix 23, title prefix 24, filled in
     * code order 0, 1, 2, 4, 3. Bottom row: format on 30 and language on 32.
     */
    private void look() {
        // Command aliases; right-click clears them.
        java.util.List<String> names = plugin.getConfig().getStringList("command.aliases");
        set(at(1, 5, 0), button("COMPASS", "gui.settings.look-aliases", "{value}",
                names.isEmpty() ? "-" : String.join(" ", names)), e -> {
            if (e.isRightClick()) {
                // Right-click saves an empty alias list.
                if (ConfigWriter.setList(plugin, "config.yml", "command.aliases", new java.util.ArrayList<>())) {
                    plugin.applyConfig();
                }
                refresh();
            } else {
                // Words split on spaces or commas, leading slashes dropped.
                plugin.chatInput().ask(viewer, "settings.ask-aliases", String.join(" ", names), text -> {
                    java.util.List<String> out = new java.util.ArrayList<>();
                    boolean bad = false;
                    // "/Shop, tk" splits into "/Shop" and "tk", which become "shop" and "tk". The
                    // confirmation then reads "/shop /tk".
                    for (String w : text.trim().split("[\\s,]+")) {
                        String n = w.toLowerCase(java.util.Locale.ROOT).replaceAll("^/+", "");
                        // Empty pieces, such as a lone "/", are skipped without counting as bad.
                        if (n.isEmpty()) {
                            continue;
                        }
                        // Only letters, digits, '_' and '-' are accepted.
                        if (n.matches("[a-z0-9_\\-]+")) {
                            out.add(n);
                        } else {
                            bad = true;
                        }
                    }
                    // One bad word rejects the whole input and nothing is saved. Input with no
                    // words at all saves an empty list.
                    if (bad) {
                        lang().send(viewer, "settings.aliases-bad");
                    } else if (ConfigWriter.setList(plugin, "config.yml", "command.aliases", out)) {
                        plugin.applyConfig();
                        lang().send(viewer, "settings.changed", "{option}", label("gui.settings.look-aliases"),
                                "{value}", "&f" + (out.isEmpty() ? "-" : "/" + String.join(" /", out)));
                    }
                    openLater();
                }, this::openLater);
            }
        });
        // Currency name.
        String cur = plugin.getConfig().getString("currency.name", "");
        set(at(1, 5, 1), button("GOLD_INGOT", "gui.settings.look-currency", "{value}", shown(cur)), e -> {
            if (e.isRightClick()) {
                // Right-click clears the currency name. Left-click asks for a new one, with the
                // current value as the default.
                clear("currency.name", "gui.settings.look-currency");
            } else {
                text("config.yml", "currency.name", "gui.settings.look-currency", "settings.ask-currency", cur, false);
            }
        });
        // Singular currency name.
        String one = plugin.getConfig().getString("currency.name-singular", "");
        set(at(1, 5, 2), button("GOLD_NUGGET", "gui.settings.look-currency-one", "{value}", shown(one)), e -> {
            if (e.isRightClick()) {
                clear("currency.name-singular", "gui.settings.look-currency-one");
            } else {
                text("config.yml", "currency.name-singular", "gui.settings.look-currency-one", "settings.ask-currency-one", one, false);
            }
        });
        // Menu title prefix.
        String prefix = plugin.getConfig().getString("branding.title", "");
        set(at(1, 5, 4), button("NAME_TAG", "gui.settings.look-title", "{value}", shown(prefix)), e -> {
            if (e.isRightClick()) {
                clear("branding.title", "gui.settings.look-title");
            } else {
                text("config.yml", "branding.title", "gui.settings.look-title", "settings.ask-title", prefix, false);
            }
        });
        // Chat prefix, saved in the language file with a trailing space.
        String rawPrefix = plugin.lang().prefixRaw();
        set(at(1, 5, 3), button("WRITABLE_BOOK", "gui.settings.look-prefix", "{value}", rawPrefix + "&r"), e -> {
            if (e.isRightClick()) {
                // Right-click restores the language default.
                String def = rawPrefix;
                // Reads the bundled copy of the active language file as UTF-8 to find its default
                // prefix.
                try (java.io.Reader r = new java.io.InputStreamReader(
                        plugin.getResource("lang/" + plugin.lang().fileName()), java.nio.charset.StandardCharsets.UTF_8)) {
                    def = org.bukkit.configuration.file.YamlConfiguration.loadConfiguration(r).getString("prefix", rawPrefix);
                } catch (Exception ignored) {
                }
                // The restored default is written to the language file, not to config.yml.
                if (ConfigWriter.set(plugin, "lang/" + plugin.lang().fileName(), "prefix", def)) {
                    plugin.applyConfig();
                    lang().send(viewer, "settings.changed", "{option}", label("gui.settings.look-prefix"),
                            "{value}", def + "&r");
                }
                refresh();
            } else {
                // The chat prefix is saved with a trailing space, so it stays apart from the
                // message text that follows it.
                text("lang/" + plugin.lang().fileName(), "prefix", "gui.settings.look-prefix", "settings.ask-prefix", rawPrefix, true);
            }
        });
        // Number format.
        sub(at(3, 2, 0), "format");
        // The language is also reachable here, not only from the hub.
        set(at(3, 2, 1), button(LanguageMenu.currentHead(plugin), "gui.settings.language", "{value}",
                LanguageMenu.currentName(plugin)), e -> new LanguageMenu(plugin, viewer).openLater());
    }

    // -- Access submenu (one opener, all six gates) -----------------------

    /** Who may touch what: toggles over every {@code player-access} gate. */
    static final class AccessMenu extends Gui {
        /**
         * The order sets the slot order in build(). SettingsMenu.players() also reads this list to
         * describe the gates in its door lore.
         */
        static final String[][] KEYS = {
                {"menu", "CHEST"}, {"shop", "EMERALD"}, {"top", "KNOWLEDGE_BOOK"},
                {"history", "WRITABLE_BOOK"}, {"pay", "GOLD_INGOT"}, {"withdraw", "PAPER"}
        };

        AccessMenu(FlareTokens plugin, Player viewer) {
            super(plugin, viewer);
        }

        @Override
        protected String title() {
            return lang().raw("gui.access.title");
        }

        @Override
        protected int rows() {
            // Three rows give slots 0 to 26, with the back button at 22 in the bottom row's
            // centre.
            return 3;
        }

        @Override
        protected void build() {
            // Slots run 10, 11, 12, then jump from 13 to 14, giving 10, 11, 12, 14, 15 and 16 and
            // leaving the centre column empty.
            int slot = 10;
            for (String[] k : KEYS) {
                String path = "player-access." + k[0];
                // A missing gate counts as allowed.
                boolean v = plugin.getConfig().getBoolean(path, true);
                set(slot++, button(v ? k[1] : "GRAY_DYE", "gui.access." + k[0], "{value}",
                        lang().raw(v ? "gui.common.on" : "gui.common.off")), e -> {
                    // The click writes the opposite of the value read at render time, and the
                    // redraw always runs.
                    if (ConfigWriter.set(plugin, "config.yml", path, !v)) {
                        plugin.applyConfig();
                    }
                    refresh();
                });
                if (slot == 13) {
                    slot = 14;
                }
            }
            set(22, button("DARK_OAK_DOOR", "gui.common.back"), e -> new SettingsMenu(plugin, viewer, Section.PLAYERS).openLater());
            fill();
        }
    }

}
