/*
 * Maps each settings sub-menu id to a Sub descriptor: its back-link, the file and path of its
 * on/off switch, the client feature it needs, and a supplier that builds its Opt rows each time
 * the screen opens. get resolves the fixed ids through one switch and hands "kind:name" ids to
 * dynamic, which builds paths from the name for styles, boards, quests, drop entries, reward tiers
 * and milestone days. Rows read and write config.yml, visuals.yml, quests.yml or drops.yml. The
 * add, copy and delete actions take chat input, write a YAML block through ConfigWriter, reload
 * the affected feature and then open a fresh OptionsMenu. opener links one screen to another, so
 * most navigation runs through get.
 */
package dev.ixdaren.flaretokens.menu;

import dev.ixdaren.flaretokens.FlareTokens;
import dev.ixdaren.flaretokens.config.ConfigWriter;
import dev.ixdaren.flaretokens.feature.Quests;
import dev.ixdaren.flaretokens.util.Compat;
import dev.ixdaren.flaretokens.util.ItemSpec;
import dev.ixdaren.flaretokens.util.Num;
import dev.ixdaren.flaretokens.util.Sched;
import dev.ixdaren.flaretokens.visual.Boards;
import dev.ixdaren.flaretokens.visual.Need;
import dev.ixdaren.flaretokens.visual.Tooltips;
import dev.ixdaren.flaretokens.visual.VisualsCommand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Catalog of the settings sub-menus (see {@link SettingsMenu} for the section
 * lists). Resolves an id to its back-link, its on/off status and the list of
 * options it owns. Every option goes through {@link Opt}, so validation, warnings
 * and language keys behave the same here as on the section lists.
 */
final class Options {
    /**
     * Every member is static; the private constructor keeps the class from being instantiated.
     */
    private Options() {
    }

    /**
     * Short names for the secondary files, passed to Opt.in, Sub.statusFile and
     * ConfigWriter.block. CFG, declared near the end of the class, holds the main config.yml and
     * is compared against in pairs().
     */
    private static final String V = "visuals.yml";
    private static final String Q = "quests.yml";
    private static final String D = "drops.yml";

    /** A whole-number amount, or a {@code min-max} range. */
    private static final Predicate<String> AMOUNT = t -> t.trim().matches("\\d+(-\\d+)?");

    /**
     * Sub-menu descriptor — its options are built lazily, so values are read when it
     * opens. {@code need} describes what the feature requires on the client, see
     * {@link Need}.
     */
    static final class Sub {
        /**
         * Besides the language keys, key supplies the default title in title() when name is null.
         * Several dynamic kinds share one key (every quest is q-one, every drop entry drop-one),
         * so the key alone does not identify a screen.
         */
        final String key; // lang suffix: gui.opt.<key>.{name,desc}
        /**
         * Material name worn by the opener row that leads here; when an id does not resolve,
         * opener uses BARRIER instead.
         */
        final String icon;

        /**
         * Only key and icon are fixed at construction; get and dynamic assign the other fields
         * afterwards, and any a screen leaves alone stay null or false.
         */
        Sub(String key, String icon) {
            this.key = key;
            this.icon = icon;
        }

        /**
         * Literal display name that takes the place of the language lookup. Dynamic screens set it
         * to the style, board, quest or entry name, and opener passes it to its row through
         * named().
         */
        String name;
        /**
         * The client feature this screen depends on; opener copies it onto the row that opens the
         * screen, so both carry the same requirement.
         */
        Need need;
        /**
         * True for the screens whose values go into the resource pack (the tooltip list and each
         * tooltip style); opener copies it to the opener row.
         */
        boolean pack;
        /**
         * Where the back button leads: a SettingsMenu section for first-level screens, another
         * OptionsMenu id for nested ones such as a single quest or style.
         */
        Consumer<Player> back;
        /**
         * Called every time the rows are needed. Lists that scan config keys (milestone days,
         * quests, drop entries, styles, boards) therefore show entries added since the screen was
         * last built.
         */
        Supplier<List<Opt>> opts;
        /** Path of the on/off key, read from {@link #statusFile}. */
        String status;
        /**
         * Most screens keep config.yml; the ones whose switch lives in visuals.yml, quests.yml or
         * drops.yml replace it.
         */
        String statusFile = CFG;

        /** The sub-menu's name with all colour codes and tags stripped. */
        String title(FlareTokens p) {
            // Uses the literal name when one is set, otherwise the raw language text for
            // gui.opt.<key>.name.
            String n = name != null ? name : p.lang().raw("gui.opt." + key + ".name");
            // The {color} and {color!} placeholders go first, then anything in angle brackets, &#
            // hex colours and single & codes. For example "&6Daily <b>rewards</b>{color}" comes
            // out as "Daily rewards".
            return n.replaceAll("\\{color!?\\}", "").replaceAll("<[^>]*>|&#[0-9a-fA-F]{6}|&[0-9a-fk-orA-FK-OR]", "");
        }
    }

    /**
     * Returns a callback instead of opening anything, so a Sub can store its back target without a
     * menu being built until the button is used.
     */
    private static Consumer<Player> section(FlareTokens plugin, SettingsMenu.Section s) {
        return p -> new SettingsMenu(plugin, p, s).openLater();
    }

    /**
     * Same pattern as section, but the callback leads to another OptionsMenu id, e.g. sub(plugin,
     * "drops") for the drop sub-screens.
     */
    private static Consumer<Player> sub(FlareTokens plugin, String id) {
        return p -> new OptionsMenu(plugin, p, id).openLater();
    }

    /**
     * The row that opens a sub-menu from another list: it wears the sub-menu's
     * icon, name and status, and inherits its needs.
     */
    static Opt opener(FlareTokens plugin, String id) {
        // The target descriptor is resolved here, so opening a parent list runs get or dynamic for
        // every linked id, including the config reads dynamic does for quests. An unknown id still
        // yields a row, keyed by the raw id with a BARRIER icon and no status path.
        Sub s = get(plugin, id);
        // The row uses the sub-menu's own key, so its name and description come from the same
        // gui.opt.<key> strings as the screen title; the target id is passed separately.
        Opt o = Opt.open(s == null ? id : s.key, s == null ? "BARRIER" : s.icon, id,
                s == null ? null : s.status);
        if (s != null) {
            // The row reads its on/off state from the same file and path as the target screen's
            // switch, so both always agree.
            o.file = s.statusFile;
            o.need = s.need;
            o.pack = s.pack;
            o.def = false; // the sub-menu names its own default
            // Only dynamic screens carry a literal name; static ones leave it null and the row
            // keeps its language name.
            if (s.name != null) o.named(s.name);
        }
        // This replaces whatever action Opt.open set, so a click always builds a new OptionsMenu
        // for the viewer who clicked, whatever g the row is shown in.
        o.action = (g, e) -> new OptionsMenu(plugin, g.viewer, id).openLater();
        return o;
    }

    /**
     * Every screen's master switch shares the key "on" and the LIME_DYE icon, so one gui.opt.on
     * name and description serve all of them; only path and default differ.
     */
    private static Opt on(String path, boolean def) {
        return Opt.toggle("on", "LIME_DYE", path, def);
    }

    /**
     * Delegates to Gui.mat with a preferred material and a fallback. Callers such as the fade-out
     * and label-height rows compare the result with the preferred name to learn which one came
     * back.
     */
    private static String mat(String pref, String fb) {
        return Gui.mat(pref, fb);
    }

    /**
     * Builds a fresh Sub on every call. An id with a colon past its first character goes to
     * dynamic, split at the first colon, so "tip:a:b" gives kind tip and name "a:b". Other ids are
     * matched against the fixed cases, and unknown ones return null.
     */
    static Sub get(FlareTokens plugin, String id) {
        // Dynamic ids: kind:name
        int colon = id.indexOf(':');
        // colon > 0 keeps an id that starts with a colon, such as ":x", out of dynamic; it falls
        // through to the switch and matches nothing there.
        if (colon > 0) return dynamic(plugin, id.substring(0, colon), id.substring(colon + 1));
        switch (id) {
            case "interest" -> {
                Sub s = new Sub("interest", "SUNFLOWER");
                s.status = "economy.interest.enabled";
                s.back = section(plugin, SettingsMenu.Section.ECONOMY);
                // Interest percent defaults to 1.0. The cap of 1,000 tokens is marked zeroOff,
                // while the minimum balance of 100 has no range attached here.
                s.opts = () -> Arrays.asList(
                        on("economy.interest.enabled", false),
                        Opt.percent("interest-percent", "GOLD_NUGGET", "economy.interest.percent", 1.0),
                        Opt.number("interest-max", "GOLD_INGOT", "economy.interest.max", 1_000, "tokens").zeroOff(),
                        Opt.number("interest-min", "IRON_NUGGET", "economy.interest.min-balance", 100, "tokens"));
                return s;
            }
            case "wealth-tax" -> {
                Sub s = new Sub("wealth-tax", "ANVIL");
                s.status = "economy.wealth-tax.enabled";
                s.back = section(plugin, SettingsMenu.Section.ECONOMY);
                // The tax threshold is limited to at least 1 token, so 0 cannot be entered; the
                // percentage goes through Opt.percent like every other rate.
                s.opts = () -> Arrays.asList(
                        on("economy.wealth-tax.enabled", false),
                        Opt.number("wealth-above", "GOLD_BLOCK", "economy.wealth-tax.above", 100_000, "tokens").range(1, Long.MAX_VALUE),
                        Opt.percent("wealth-percent", "IRON_INGOT", "economy.wealth-tax.percent", 1.0));
                return s;
            }
            case "format" -> {
                Sub s = new Sub("format", "PAPER");
                s.back = section(plugin, SettingsMenu.Section.LOOK);
                // Opt.choice takes the default after the path and then the allowed values; in each
                // call here the default is one of those values, e.g. "," among auto, comma, dot,
                // space, apostrophe and none.
                s.opts = () -> Arrays.asList(
                        Opt.choice("format-thousands", "IRON_NUGGET", "format.thousands", ",",
                                "auto", ",", ".", " ", "'", "none"),
                        Opt.text("format-symbol", "GOLD_NUGGET", "format.symbol", ""),
                        Opt.choice("format-position", "COMPASS", "format.symbol-position", "after", "before", "after"),
                        Opt.list("format-suffixes", "PAPER", "format.suffixes"),
                        Opt.choice("format-small-caps", "NAME_TAG", "format.small-caps", "auto", "auto", "true", "false"));
                return s;
            }

            case "pay" -> {
                Sub s = new Sub("pay", "EMERALD");
                s.status = "pay.enabled";
                s.back = section(plugin, SettingsMenu.Section.PAYMENTS);
                // The last row resolves dialog-pay, so the payment dialog page is reached both
                // from here and from the dialogs screen. The minimum is at least 1 and the
                // cooldown is marked zeroOff.
                s.opts = () -> Arrays.asList(
                        on("pay.enabled", true),
                        Opt.toggle("pay-offline", "ENDER_PEARL", "pay.allow-offline", true),
                        Opt.number("pay-min", "GOLD_INGOT", "pay.min-amount", 1, "tokens").range(1, Long.MAX_VALUE),
                        Opt.number("pay-cooldown", "CLOCK", "pay.cooldown-seconds", 0, "seconds").zeroOff(),
                        Opt.percent("pay-tax", "IRON_INGOT", "pay.tax-percent", 0.0),
                        Opt.toggle("pay-toggle", "LEVER", "pay.allow-toggle", false),
                        // The payment dialog's own settings
                        opener(plugin, "dialog-pay"));
                return s;
            }

            case "cheques" -> {
                Sub s = new Sub("cheques", "PAPER");
                s.status = "cheque.enabled";
                s.back = section(plugin, SettingsMenu.Section.PAYMENTS);
                // The material row accepts a [head] value as well as what ICON accepts. The shown
                // text swaps head data for a language placeholder, and the tooltip-style row needs
                // the tooltip feature and belongs to the pack.
                s.opts = () -> Arrays.asList(
                        on("cheque.enabled", true),
                        Opt.number("cheque-min", "GOLD_NUGGET", "cheque.min-amount", 1, "tokens").range(1, Long.MAX_VALUE),
                        Opt.text("cheque-material", "PLAYER_HEAD", "cheque.item.material", "PAPER").valid(t -> {
                                    // The [head] check ignores case after trimming. ICON is
                                    // declared further down the class, but this lambda only reads
                                    // it when a value is validated, long after class
                                    // initialisation.
                                    String v = t.trim();
                                    return v.toLowerCase(Locale.ROOT).startsWith("[head]") || ICON.test(v);
                                }).shown(p -> {
                                    // Values starting with [head] or texture: are shown as the
                                    // gui.opt.cheque-material.head text instead of the raw value;
                                    // anything else, including a head: value, is shown as stored.
                                    String v = plugin.getConfig().getString("cheque.item.material", "PAPER");
                                    return v.trim().toLowerCase(Locale.ROOT).startsWith("[head]")
                                            || v.trim().toLowerCase(Locale.ROOT).startsWith("texture:")
                                            ? plugin.lang().raw("gui.opt.cheque-material.head") : v;
                                }),
                        Opt.text("cheque-name", "NAME_TAG", "cheque.item.display_name", ""),
                        Opt.lines("cheque-lore", "BOOK", "cheque.item.lore"),
                        Opt.toggle("cheque-glow", "GLOWSTONE_DUST", "cheque.item.glow", false),
                        Opt.text("cheque-style", "PAINTING", "cheque.item.tooltip-style", "cheque")
                                .need(Need.TOOLTIP).pack());
                return s;
            }

            case "requests" -> {
                // A bell icon where the server has one, otherwise a name tag; the same pair of
                // materials recurs in the other reminder and announcement rows.
                Sub s = new Sub("requests", mat("BELL", "NAME_TAG"));
                s.status = "requests.enabled";
                s.back = section(plugin, SettingsMenu.Section.PAYMENTS);
                // Request expiry runs from 10 seconds to 86,400, which is one day.
                s.opts = () -> Arrays.asList(
                        on("requests.enabled", false),
                        Opt.number("request-expire", "CLOCK", "requests.expire-seconds", 120, "seconds").range(10, 86_400));
                return s;
            }

            case "exchange" -> {
                Sub s = new Sub("exchange", "GOLD_INGOT");
                s.status = "exchange.enabled";
                s.back = section(plugin, SettingsMenu.Section.PAYMENTS);
                // Prices use Opt.decimal with the default first and 1e12 after it; buy defaults to
                // 100.0 and sell to 0.0. The two XP conversions default to 0 and are marked
                // zeroOff.
                s.opts = () -> Arrays.asList(
                        on("exchange.enabled", false),
                        Opt.decimal("exchange-buy", "EMERALD", "exchange.buy-price", 100.0, 1e12, "money"),
                        Opt.decimal("exchange-sell", "GOLD_NUGGET", "exchange.sell-price", 0.0, 1e12, "money"),
                        Opt.number("exchange-min", "IRON_NUGGET", "exchange.min-amount", 1, "tokens").range(1, Long.MAX_VALUE),
                        Opt.number("xp-to-tokens", "EXPERIENCE_BOTTLE", "exchange.xp-to-tokens", 0, "xp").zeroOff(),
                        Opt.number("tokens-to-xp", mat("LAPIS_LAZULI", "BOOK"), "exchange.tokens-to-xp", 0, "xp").zeroOff());
                return s;
            }

            case "signs" -> {
                Sub s = new Sub("signs", "OAK_SIGN");
                s.status = "signs.enabled";
                s.back = section(plugin, SettingsMenu.Section.PAYMENTS);
                // The header must be non-blank and at most 15 characters. Blankness is checked on
                // the trimmed text but length on the text as typed, so surrounding spaces count:
                // "[Tokens]" (8) passes and a 16-character header fails.
                s.opts = () -> Arrays.asList(
                        on("signs.enabled", true),
                        Opt.text("sign-header", "NAME_TAG", "signs.header", "[Tokens]")
                                .valid(t -> !t.trim().isEmpty() && t.length() <= 15));
                return s;
            }


            case "daily-milestones" -> {
                // One row per milestone day, plus a row to add a new day.
                Sub s = new Sub("daily-milestones", "CAKE");
                s.back = sub(plugin, "daily");
                // The rows come from days() on each build, so a day added from this screen shows
                // up the next time the list opens.
                s.opts = () -> {
                    List<Opt> l = new ArrayList<>();
                    for (String day : days(plugin)) l.add(opener(plugin, "dm:" + day).count(day));
                    // The typed text goes through askName first, so it must pass
                    // VisualsCommand.validId before the numeric test below sees it.
                    l.add(Opt.action("dm-new", "ANVIL", (g, e) -> askName(plugin, g, "settings.ask-day", day -> {
                        // Between 1 and 4 digits with a value of at least 1: "7" and "0365" pass,
                        // while "0", "12345" and "7d" send name-bad and reopen this list.
                        if (!day.matches("\\d{1,4}") || Integer.parseInt(day) < 1) {
                            plugin.lang().send(g.viewer, "settings.name-bad", "{input}", day);
                            g.openLater();
                            return;
                        }
                        if (plugin.getConfig().contains("daily.milestones." + day)) {
                            new OptionsMenu(plugin, g.viewer, "dm:" + day).openLater();
                            return;
                        }
                        // The day goes in as a quoted key so YAML keeps it a string, and the new
                        // entry starts with no actions and with broadcast and toast off.
                        ConfigWriter.block(plugin, CFG, "daily.milestones." + day, Arrays.asList(
                                "\"" + day + "\":", "  actions: []",
                                "  broadcast: false", "  toast: false", "  toast-text: \"\""));
                        // The config is applied again before dm:<day> opens, because that screen's
                        // rows read daily.milestones.<day> from the main config.
                        plugin.applyConfig();
                        new OptionsMenu(plugin, g.viewer, "dm:" + day).openLater();
                    })));
                    return l;
                };
                return s;
            }

            case "toast-daily" -> {
                Sub s = new Sub("toast-daily", "CAKE");
                s.need = Need.TOAST;
                s.back = sub(plugin, "toasts");
                // One toast switch per milestone day comes first, then the shared icon, frame and
                // text in visuals.yml, and finally a link to the day list itself.
                s.opts = () -> {
                    List<Opt> l = new ArrayList<>();
                    for (String day : days(plugin)) l.add(dayToast(plugin, day));
                    // The daily toast icon must pass Opt.MATERIAL; the frame choice is task, goal
                    // or challenge, with goal as the default.
                    l.add(Opt.text("toast-daily-icon", "ITEM_FRAME", "toasts.daily.icon", "CLOCK").in(V).valid(Opt.MATERIAL));
                    l.add(Opt.choice("toast-daily-frame", "PAINTING", "toasts.daily.frame", "goal", "task", "goal", "challenge").in(V));
                    l.add(Opt.text("toast-daily-text", "NAME_TAG", "toasts.daily.text", "").in(V));
                    l.add(opener(plugin, "daily-milestones"));
                    return l;
                };
                return s;
            }

            case "shop-more" -> {
                Sub s = new Sub("shop-more", "COMPARATOR");
                s.back = section(plugin, SettingsMenu.Section.SHOPS);
                // Open-command aliases allow only letters, digits, underscore and hyphen. Update
                // ticks run 1 to 1,200, the click cooldown 0 to 5,000 ms, and link lifetime 5 to
                // 10,080 minutes, which is one week.
                s.opts = () -> Arrays.asList(
                        Opt.list("shop-commands", "COMMAND_BLOCK", "shop.open-command")
                                .valid(t -> t.matches("[A-Za-z0-9_-]+")),
                        Opt.number("shop-update", "REPEATER", "shop.update-ticks", 20, "ticks").range(1, 1_200),
                        Opt.number("shop-click", "STONE_BUTTON", "shop.click-cooldown-ms", 200, "ms").range(0, 5_000),
                        Opt.toggle("editor-toolbar", "BOOK", "editor.toolbar", true),
                        Opt.toggle("web-editor", "FILLED_MAP", "web-editor.enabled", true),
                        Opt.number("web-minutes", "CLOCK", "web-editor.link-minutes", 120, "minutes").range(5, 10_080));
                return s;
            }

            case "daily" -> {
                Sub s = new Sub("daily", "CLOCK");
                s.status = "daily.enabled";
                s.back = section(plugin, SettingsMenu.Section.REWARDS);
                // Each reward entry is cut at its first hyphen before Num.parse, so "5-10" is
                // checked as 5. The timezone may be empty, an ID the JDK reports back unchanged
                // (TimeZone.getTimeZone returns GMT for unknown names, so "America/New_York"
                // passes and "New York" fails) or an offset such as UTC+2 or gmt-05:30.
                s.opts = () -> Arrays.asList(
                        on("daily.enabled", true),
                        Opt.list("daily-rewards", "CHEST", "daily.rewards")
                                .valid(t -> Num.parse(t.replaceAll("-.*", "")) >= 0),
                        Opt.toggle("daily-repeat", "REPEATER", "daily.repeat-last", false),
                        Opt.toggle("daily-remind", mat("BELL", "NAME_TAG"), "daily.remind-on-join", false),
                        // The streak-milestone rows
                        opener(plugin, "daily-milestones"),
                        Opt.text("daily-timezone", "COMPASS", "daily.timezone", "")
                                .valid(t -> t.isEmpty() || TimeZone.getTimeZone(t).getID().equals(t)
                                        || t.matches("(?i)(UTC|GMT)[+-]\\d{1,2}(:\\d{2})?")));
                return s;
            }

            case "playtime" -> {
                Sub s = new Sub("playtime", mat("RECOVERY_COMPASS", "COMPASS"));
                s.status = "playtime.enabled";
                s.back = section(plugin, SettingsMenu.Section.REWARDS);
                // The amount accepts a whole number or a range such as "5-10". playtime.ranks is
                // edited through mapOpt with values of that same form, no key prefix and no
                // suffix.
                s.opts = () -> Arrays.asList(
                        on("playtime.enabled", false),
                        Opt.number("playtime-every", "CLOCK", "playtime.every-minutes", 30, "minutes").range(1, 1_440),
                        Opt.text("playtime-amount", "GOLD_NUGGET", "playtime.amount", "10").valid(t -> t.matches("\\d+(-\\d+)?")),
                        Opt.number("playtime-afk", "COBWEB", "playtime.afk-minutes", 5, "minutes").zeroOff(),
                        Opt.choice("playtime-afk-check", "OBSERVER", "playtime.afk-check", "strict", "strict", "simple"),
                        Opt.choice("playtime-message", "OAK_SIGN", "playtime.message", "actionbar", "actionbar", "chat", "none"),
                        mapOpt(plugin, "playtime-ranks", "DIAMOND", CFG, "playtime.ranks",
                                "\\d+(-\\d+)?", "", ""));
                return s;
            }

            case "votes" -> {
                Sub s = new Sub("votes", "WRITABLE_BOOK");
                s.status = "votes.enabled";
                s.back = section(plugin, SettingsMenu.Section.REWARDS);
                s.opts = () -> Arrays.asList(
                        on("votes.enabled", false),
                        Opt.text("votes-tokens", "GOLD_NUGGET", "votes.tokens", "5").valid(t -> t.matches("\\d+(-\\d+)?")),
                        Opt.number("votes-bonus-votes", "CHEST", "votes.daily-bonus-votes", 0, "votes").zeroOff(),
                        Opt.text("votes-bonus-tokens", "GOLD_INGOT", "votes.daily-bonus-tokens", "10").valid(t -> t.matches("\\d+(-\\d+)?")),
                        Opt.toggle("votes-broadcast", mat("BELL", "NAME_TAG"), "votes.broadcast", true),
                        Opt.list("votes-links", "FILLED_MAP", "votes.links").valid(t -> t.matches("(?i)https?://\\S+")));
                return s;
            }

            case "boosters" -> {
                Sub s = new Sub("boosters", "BLAZE_POWDER");
                s.status = "booster.enabled";
                s.back = section(plugin, SettingsMenu.Section.REWARDS);
                // applies-to entries must be drops, daily or playtime, compared lower-cased. The
                // maximum multiplier is 1 to 1,000, and the colour and style choices match
                // Bukkit's boss bar colour and style names.
                s.opts = () -> Arrays.asList(
                        on("booster.enabled", true),
                        Opt.list("booster-applies", "HOPPER", "booster.applies-to")
                                .valid(t -> List.of("drops", "daily", "playtime").contains(t.toLowerCase(Locale.ROOT))),
                        Opt.number("booster-max", "BLAZE_ROD", "booster.max-multiplier", 10, "times").range(1, 1_000),
                        Opt.toggle("booster-bar", "DRAGON_BREATH", "booster.bossbar.enabled", true),
                        Opt.choice("booster-color", "PURPLE_DYE", "booster.bossbar.color",
                                "PURPLE", "PINK", "BLUE", "RED", "GREEN", "YELLOW", "PURPLE", "WHITE"),
                        Opt.choice("booster-style", "IRON_BARS", "booster.bossbar.style",
                                "SOLID", "SOLID", "SEGMENTED_6", "SEGMENTED_10", "SEGMENTED_12", "SEGMENTED_20"));
                return s;
            }

            case "titles" -> {
                Sub s = new Sub("titles", "OAK_SIGN");
                s.status = "titles.enabled";
                s.back = section(plugin, SettingsMenu.Section.REWARDS);
                // Title timings are in ticks: fade-in and fade-out 0 to 200, stay 1 to 600. The
                // fade-out icon is TINTED_GLASS only when mat hands that name back, otherwise ICE.
                s.opts = () -> Arrays.asList(
                        on("titles.enabled", true),
                        Opt.toggle("title-quest", "WRITTEN_BOOK", "titles.show.quest", true),
                        Opt.toggle("title-daily", "CLOCK", "titles.show.daily", true),
                        Opt.toggle("title-vote", "WRITABLE_BOOK", "titles.show.vote", true),
                        Opt.toggle("title-season", "NETHER_STAR", "titles.show.season", true),
                        Opt.toggle("title-playtime", "COMPASS", "titles.show.playtime", false),
                        Opt.number("title-fade-in", "GLASS", "titles.fade-in", 6, "ticks").range(0, 200),
                        Opt.number("title-stay", "PAPER", "titles.stay", 40, "ticks").range(1, 600),
                        Opt.number("title-fade-out", "TINTED_GLASS".equals(mat("TINTED_GLASS", "X"))
                                ? "TINTED_GLASS" : "ICE", "titles.fade-out", 12, "ticks").range(0, 200));
                return s;
            }

            case "seasons" -> {
                Sub s = new Sub("seasons", "CLOCK");
                s.status = "seasons.enabled";
                s.back = section(plugin, SettingsMenu.Section.EVENTS);
                // The length is checked by Opt.DURATION (default 30d) and both dates by Opt.DATE.
                // Top size runs 1 to 100 and kept history 1 to 500 seasons. The rewards table is a
                // separate screen reached from the last row.
                s.opts = () -> Arrays.asList(
                        on("seasons.enabled", false),
                        Opt.text("season-name", "NAME_TAG", "seasons.name", "Season {number}")
                                .valid(t -> !t.trim().isEmpty()),
                        Opt.choice("season-mode", "REPEATER", "seasons.mode",
                                "length", "length", "weekly", "monthly", "date"),
                        Opt.text("season-length", "CLOCK", "seasons.length", "30d").valid(Opt.DURATION),
                        Opt.text("season-start", "LIME_BANNER", "seasons.start", "").valid(Opt.DATE),
                        Opt.text("season-end", "RED_BANNER", "seasons.end-date", "").valid(Opt.DATE),
                        Opt.choice("season-ranking", "DIAMOND", "seasons.ranking", "earned", "earned", "balance"),
                        Opt.number("season-top", "GOLD_INGOT", "seasons.top-size", 10, "places").range(1, 100),
                        Opt.toggle("season-announce", mat("BELL", "NAME_TAG"), "seasons.announce", true),
                        Opt.number("season-history", "BOOKSHELF", "seasons.keep-history", 12, "seasons").range(1, 500),
                        Opt.choice("season-reset", "TNT", "seasons.reset", "none", "none", "balances", "percent"),
                        Opt.percent("season-keep", "CHEST", "seasons.keep-percent", 10.0),
                        opener(plugin, "season-rewards"));
                return s;
            }

            case "season-rewards" -> {
                // Place -> prize: one row per ranking place, a row to add one,
                // and the participation reward.
                Sub s = new Sub("season-rewards", "NETHER_STAR");
                s.back = sub(plugin, "seasons");
                // Places come from places(), numbered ones first, then the add row, then the two
                // participation settings.
                s.opts = () -> {
                    List<Opt> l = new ArrayList<>();
                    for (String place : places(plugin)) l.add(placeOpener(plugin, place));
                    // This calls chatInput directly instead of askName, so only the numeric test
                    // applies: 1 to 3 digits and at least 1, so "1" and "100" pass while "0" and
                    // "1000" fail. g::openLater is passed as the second callback.
                    l.add(Opt.action("sr-new", "ANVIL", (g, e) -> plugin.chatInput()
                            .ask(g.viewer, "settings.ask-season-place", "", text -> {
                                String t = text.trim();
                                if (!t.matches("\\d{1,3}") || Integer.parseInt(t) < 1) {
                                    plugin.lang().send(g.viewer, "settings.name-bad", "{input}", t);
                                    g.openLater();
                                    return;
                                }
                                if (plugin.getConfig().contains("seasons.rewards." + t)) {
                                    new OptionsMenu(plugin, g.viewer, "sr:" + t).openLater();
                                    return;
                                }
                                // A new tier starts with 0 tokens, no commands and an empty
                                // message. Its own screen opens after the config is applied again.
                                ConfigWriter.block(plugin, CFG, "seasons.rewards." + t, Arrays.asList(
                                        "\"" + t + "\":", "  tokens: 0", "  commands: []", "  message: \"\""));
                                plugin.applyConfig();
                                new OptionsMenu(plugin, g.viewer, "sr:" + t).openLater();
                            }, g::openLater)));
                    // The participation reward has no range here; its tokens row is marked zeroOff
                    // and defaults to 50, with a minimum earned of 100.
                    l.add(Opt.number("participation-min", "IRON_NUGGET", "seasons.participation.min-earned", 100, "tokens"));
                    l.add(Opt.number("participation-tokens", "GOLD_NUGGET", "seasons.participation.tokens", 50, "tokens").zeroOff());
                    return l;
                };
                return s;
            }

            case "quests" -> {
                // quests.yml: global enabled + rotation caps
                Sub s = new Sub("quests", "WRITTEN_BOOK");
                s.status = "enabled";
                s.statusFile = Q;
                s.back = section(plugin, SettingsMenu.Section.REWARDS);
                // All quest settings live in quests.yml, so the master switch uses the bare path
                // "enabled" together with .in(Q). rotation() builds the three cycle caps.
                s.opts = () -> Arrays.asList(
                        on("enabled", false).in(Q),
                        rotation(plugin, "daily", "CLOCK"),
                        rotation(plugin, "weekly", "COMPASS"),
                        rotation(plugin, "monthly", mat("RECOVERY_COMPASS", "MAP")),
                        opener(plugin, "quest-list"));
                return s;
            }

            case "quest-list" -> {
                // One row per quest, on/off inline; the row opens the quest editor.
                // "q-new" creates a quest.
                Sub s = new Sub("quest-list", "BOOKSHELF");
                s.back = sub(plugin, "quests");
                s.opts = () -> {
                    List<Opt> l = new ArrayList<>();
                    // quests.yml is read once per build. Each quest's icon, status path, default
                    // and name come from its own entry.
                    YamlConfiguration y = OptView.file(plugin, Q);
                    for (String qid : keys(y, "quests")) {
                        Opt o = opener(plugin, "q:" + qid);
                        // iconOf turns head: and texture: values into PLAYER_HEAD and any unknown
                        // material into PAPER.
                        o.icon = iconOf(y.getString("quests." + qid + ".icon", "PAPER"), "PAPER");
                        o.status = "quests." + qid + ".enabled";
                        o.file = Q;
                        // def is set to true here, matching the true default of the "on" switch on
                        // the quest's own screen, while opener left it false.
                        o.def = true;
                        o.named(y.getString("quests." + qid + ".name", qid));
                        l.add(o);
                    }
                    l.add(Opt.action("q-new", "ANVIL", (g, e) -> askName(plugin, g, "settings.ask-quest", typed -> {
                        // The key is lower-cased but the display name keeps the text as typed:
                        // "Zombie_Hunt" becomes key zombie_hunt with name "Zombie_Hunt".
                        String key = typed.toLowerCase(Locale.ROOT);
                        // An existing quest with that key is opened as it is; nothing is written.
                        if (OptView.file(plugin, Q).isConfigurationSection("quests." + key)) {
                            new OptionsMenu(plugin, g.viewer, "q:" + key).openLater();
                            return;
                        }
                        // A new quest starts as a daily kill quest with an amount of 10, no
                        // targets, and a reward of 10 tokens with no commands.
                        ConfigWriter.block(plugin, Q, "quests." + key, Arrays.asList(
                                key + ":", "  name: \"" + typed + "\"", "  description: []", "  icon: PAPER",
                                "  type: kill", "  targets: []", "  amount: 10", "  cycle: daily",
                                "  rewards:", "    tokens: 10", "    commands: []"));
                        // The quest feature reloads itself here instead of applyConfig, since the
                        // entry was written to quests.yml.
                        plugin.quests().load();
                        new OptionsMenu(plugin, g.viewer, "q:" + key).openLater();
                    })));
                    return l;
                };
                return s;
            }

            case "drops" -> {
                // Scalars + map-likes inline; per-mob/block/crop content one level deeper
                Sub s = new Sub("drops", "ROTTEN_FLESH");
                s.status = "enabled";
                s.statusFile = D;
                s.back = section(plugin, SettingsMenu.Section.REWARDS);
                // Multipliers are edited as key and value pairs with decimal values such as 1.5.
                // Keys typed without a dot get the flaretokens.multiplier. prefix when written,
                // and pairs() trims it again for display. Spawn reasons allow only letters and
                // underscores.
                s.opts = () -> Arrays.asList(
                        on("enabled", false).in(D),
                        opener(plugin, "drop-mobs"),
                        opener(plugin, "drop-blocks"),
                        opener(plugin, "drop-farming"),
                        opener(plugin, "drop-fishing"),
                        mapOpt(plugin, "drop-multipliers", "BLAZE_POWDER", D, "multipliers",
                                "\\d+(\\.\\d+)?", "flaretokens.multiplier.", "x"),
                        Opt.list("drop-worlds", "GRASS_BLOCK", "disabled-worlds").in(D),
                        Opt.toggle("drop-spawners", "SPAWNER", "ignore-spawner-mobs", true).in(D),
                        Opt.list("drop-reasons", "EGG", "ignored-spawn-reasons").in(D)
                                .valid(t -> t.matches("[A-Za-z_]+")));
                return s;
            }

            // Mobs / blocks / farming: one row per entry —
            // chance, amount and actions live in the per-entry sub-menu
            case "drop-mobs" -> {
                Sub s = new Sub("drop-mobs", "ZOMBIE_HEAD");
                s.status = "enabled";
                s.statusFile = D;
                s.back = sub(plugin, "drops");
                // Mobs have no switch row of their own; the screen's status is the top-level
                // enabled key in drops.yml, and the entries sit directly under entity.
                s.opts = () -> dropList(plugin, "de", "entity", null);
                return s;
            }
            case "drop-blocks" -> {
                Sub s = new Sub("drop-blocks", "DIAMOND_ORE");
                s.status = "blocks.enabled";
                s.statusFile = D;
                s.back = sub(plugin, "drops");
                s.opts = () -> {
                    List<Opt> l = new ArrayList<>();
                    l.add(on("blocks.enabled", false).in(D));
                    l.add(Opt.toggle("drop-silk", "ENCHANTED_BOOK", "blocks.ignore-silk-touch", true).in(D));
                    // The per-block entries follow the switch and the silk-touch toggle; farming
                    // does the same below, without a silk row.
                    l.addAll(dropList(plugin, "db", "blocks.list", null));
                    return l;
                };
                return s;
            }
            case "drop-farming" -> {
                Sub s = new Sub("drop-farming", "WHEAT");
                s.status = "farming.enabled";
                s.statusFile = D;
                s.back = sub(plugin, "drops");
                s.opts = () -> {
                    List<Opt> l = new ArrayList<>();
                    l.add(on("farming.enabled", false).in(D));
                    l.addAll(dropList(plugin, "df", "farming.list", null));
                    return l;
                };
                return s;
            }
            case "drop-fishing" -> {
                // Fishing has a single entry, edited inline.
                Sub s = new Sub("drop-fishing", "FISHING_ROD");
                s.status = "fishing.enabled";
                s.statusFile = D;
                s.back = sub(plugin, "drops");
                // Fishing has no per-entry screen; chance, amount and actions sit under fishing
                // directly, and the amount uses AMOUNT like the per-entry screens.
                s.opts = () -> Arrays.asList(
                        on("fishing.enabled", false).in(D),
                        Opt.percent("drop-chance", "RABBIT_FOOT", "fishing.chance", 30.0).in(D),
                        Opt.text("drop-amount", "GOLD_NUGGET", "fishing.amount", "1-3").in(D).valid(AMOUNT),
                        Opt.lines("drop-actions", "COMMAND_BLOCK", "fishing.actions").in(D));
                return s;
            }

            case "bounty" -> {
                Sub s = new Sub("bounty", "IRON_SWORD");
                s.status = "bounty.enabled";
                s.back = section(plugin, SettingsMenu.Section.EVENTS);
                // The minimum bounty is at least 1. The maximum, total, active-count, cooldown and
                // expiry rows are all marked zeroOff, with active bounties capped at 1,000 and
                // expiry at 3,650 days. The tag is stored raw.
                s.opts = () -> Arrays.asList(
                        on("bounty.enabled", false),
                        Opt.number("bounty-min", "GOLD_INGOT", "bounty.min-amount", 100, "tokens").range(1, Long.MAX_VALUE),
                        Opt.number("bounty-max", "GOLD_BLOCK", "bounty.max-amount", 0, "tokens").zeroOff(),
                        Opt.number("bounty-max-total", "DIAMOND_BLOCK", "bounty.max-total", 0, "tokens").zeroOff(),
                        // Posting limits (0 = off)
                        Opt.number("bounty-max-active", "PLAYER_HEAD", "bounty.max-active", 0, "players").zeroOff().range(0, 1_000),
                        Opt.number("bounty-cooldown", "CLOCK", "bounty.cooldown-seconds", 0, "seconds").zeroOff(),
                        Opt.number("bounty-expire", "COMPASS", "bounty.expire-days", 0, "days").zeroOff().range(0, 3_650),
                        Opt.percent("bounty-tax", "IRON_INGOT", "bounty.tax-percent", 0.0),
                        Opt.toggle("bounty-online", "ENDER_EYE", "bounty.only-online", false),
                        Opt.toggle("bounty-announce", "BELL", "bounty.announce", true),
                        Opt.toggle("bounty-ip", "TRIPWIRE_HOOK", "bounty.block-same-ip", true),
                        Opt.text("bounty-tag", "NAME_TAG", "bounty.tag", " &c☠ {amount}").raw());
                return s;
            }

            case "lottery" -> {
                Sub s = new Sub("lottery", "FIREWORK_STAR");
                s.status = "lottery.enabled";
                s.back = section(plugin, SettingsMenu.Section.EVENTS);
                // Draw times must be one or two digits, a colon and two digits, e.g. 20:00.
                // Tickets per player run 1 to 100,000, and the minimum player count runs 1 to
                // 1,000.
                s.opts = () -> Arrays.asList(
                        on("lottery.enabled", false),
                        Opt.number("lottery-price", "PAPER", "lottery.ticket-price", 100, "tokens").range(1, Long.MAX_VALUE),
                        Opt.number("lottery-max", "BOOK", "lottery.max-tickets", 10, "tickets").range(1, 100_000),
                        Opt.list("lottery-times", "CLOCK", "lottery.draw-times").valid(t -> t.matches("\\d{1,2}:\\d{2}")),
                        Opt.number("lottery-players", "PLAYER_HEAD", "lottery.min-players", 2, "players").range(1, 1_000),
                        Opt.number("lottery-pot", "GOLD_BLOCK", "lottery.start-pot", 0, "tokens"),
                        Opt.percent("lottery-cut", "SHEARS", "lottery.house-cut-percent", 0.0),
                        // Runs the draw command for the viewer
                        Opt.action("lottery-draw", "FIREWORK_ROCKET", (g, e) ->
                                Sched.next(g.viewer, () -> {
                                    // The work is handed to Sched.next rather than done inside the
                                    // click handler, and the inventory is closed before the
                                    // command is dispatched.
                                    g.viewer.closeInventory();
                                    // Dispatched with the viewer as sender, so the command runs
                                    // under the viewer's own permissions.
                                    Bukkit.dispatchCommand(g.viewer, "flaretokens lottery draw");
                                })));
                return s;
            }

            case "top" -> {
                Sub s = new Sub("top", "DIAMOND");
                s.back = section(plugin, SettingsMenu.Section.PLAYERS);
                // The first row opens the top menu itself through the plugin's menu registry.
                // Saving hide-zero triggers refreshTop so the board reflects the change; size runs
                // 1 to 100 and refresh 10 to 86,400 seconds.
                s.opts = () -> Arrays.asList(
                        // The board these settings control, one click away
                        Opt.action("top-open", "ENDER_EYE",
                                (g, e) -> plugin.menus().openLater(g.viewer, "top", null)),
                        Opt.number("top-size", "GOLD_INGOT", "top.size", 10, "places").range(1, 100),
                        Opt.number("top-refresh", "CLOCK", "top.refresh-seconds", 60, "seconds").range(10, 86_400),
                        Opt.toggle("top-hide-zero", "BARRIER", "top.hide-zero", true)
                                .after(() -> plugin.tokens().refreshTop()),
                        Opt.toggle("top-count-commands", "COMMAND_BLOCK", "top.count-commands", true));
                return s;
            }

            case "history" -> {
                Sub s = new Sub("history", "WRITABLE_BOOK");
                s.status = "history.enabled";
                s.back = section(plugin, SettingsMenu.Section.PLAYERS);
                s.opts = () -> Arrays.asList(
                        on("history.enabled", true),
                        Opt.number("history-days", "CLOCK", "history.keep-days", 90, "days").range(1, 3_650),
                        Opt.toggle("history-logs", "BOOK", "logs.transactions", true));
                return s;
            }

            case "toasts" -> {
                Sub s = new Sub("toasts", "GOLD_INGOT");
                s.status = "toasts.enabled";
                s.statusFile = V;
                s.need = Need.TOAST;
                s.back = section(plugin, SettingsMenu.Section.VISUALS);
                // Everything is stored in visuals.yml. The milestone switch shows a warning
                // whenever toasts report off, and the amounts row edits its list through
                // askMilestones and shows it through milestones().
                s.opts = () -> Arrays.asList(
                        on("toasts.enabled", false).in(V),
                        Opt.toggle("toast-milestones", "GOLD_BLOCK", "toasts.milestones.enabled", true).in(V)
                                .warn(() -> plugin.visuals().toasts().on() ? null
                                        : plugin.lang().raw("gui.opt-common.toasts-off")),
                        Opt.action("toast-amounts", "CHEST", (g, e) -> askMilestones(plugin, g))
                                .shown(p -> milestones(plugin)),
                        Opt.text("toast-icon", "ITEM_FRAME", "toasts.milestones.icon", "GOLD_INGOT").in(V).valid(Opt.MATERIAL),
                        Opt.choice("toast-frame", "PAINTING", "toasts.milestones.frame", "goal", "task", "goal", "challenge").in(V),
                        Opt.text("toast-text", "NAME_TAG", "toasts.milestones.text", "").in(V),
                        Opt.text("toast-header", "OAK_SIGN", "toasts.header.text", "").in(V).packLang(),
                        Opt.choice("toast-header-frame", mat("GLOW_ITEM_FRAME", "ARMOR_STAND"),
                                "toasts.header.frame", "goal", "task", "goal", "challenge").in(V),
                        // The daily streak toasts
                        opener(plugin, "toast-daily"),
                        // Shows a sample milestone toast to the viewer
                        Opt.action("toast-test", "ENDER_EYE", (g, e) -> {
                            // With toasts off, the viewer gets the toast-off message and no sample
                            // is shown.
                            if (!plugin.visuals().toasts().on()) {
                                plugin.lang().send(g.viewer, "visuals.toast-off");
                                return;
                            }
                            // The sample uses the configured icon, text and frame, falling back to
                            // the same defaults the rows use, with {milestone} and {balance} both
                            // filled in as 1,000.
                            plugin.visuals().toasts().show(g.viewer,
                                    plugin.visuals().config().getString("toasts.milestones.icon", "GOLD_INGOT"),
                                    plugin.visuals().config().getString("toasts.milestones.text", "&#FFC83DYou have {milestone} tokens"),
                                    plugin.visuals().config().getString("toasts.milestones.frame", "goal"),
                                    "{milestone}", "1,000", "{balance}", "1,000");
                        }).need(Need.TOAST));
                return s;
            }

            case "tooltips" -> {
                // The switch, the players' default, one row per style, a new-style
                // row and the pack files.
                Sub s = new Sub("tooltips", "PAINTING");
                s.status = "tooltips.enabled";
                s.statusFile = V;
                s.need = Need.TOOLTIP;
                s.pack = true;
                s.back = section(plugin, SettingsMenu.Section.VISUALS);
                // Style rows stop once the list holds 19 rows. Since the switch and the players
                // row come first, at most 17 styles are listed; the new-style and pack rows are
                // always added after them.
                s.opts = () -> {
                    List<Opt> l = new ArrayList<>();
                    l.add(on("tooltips.enabled", false).in(V));
                    // players-have-pack is either auto or always, with auto as the default.
                    l.add(Opt.choice("tip-players", "PLAYER_HEAD", "tooltips.players-have-pack",
                            "auto", "auto", "always").in(V));
                    ConfigurationSection styles =
                            plugin.visuals().config().getConfigurationSection("tooltips.styles");
                    if (styles != null) {
                        for (String name : styles.getKeys(false)) {
                            if (l.size() < 19) l.add(opener(plugin, "tip:" + name));
                        }
                    }
                    l.add(Opt.action("tip-new", "ANVIL", (g, e) ->
                            askName(plugin, g, "settings.ask-style-name", name -> {
                                // A new style starts as a copy of the cheque style. copyStyle
                                // writes it and reloads visuals before the style's screen opens,
                                // and if no cheque style exists the new entry is empty.
                                copyStyle(plugin, "tooltips.styles", "cheque", name);
                                new OptionsMenu(plugin, g.viewer, "tip:" + name).openLater();
                            })));
                    l.add(packFiles(plugin));
                    return l;
                };
                return s;
            }

            case "dialogs" -> {
                // On/off plus the payment and purchase dialogs.
                Sub s = new Sub("dialogs", "WRITABLE_BOOK");
                s.status = "dialogs.enabled";
                s.statusFile = V;
                s.need = Need.DIALOG;
                s.back = section(plugin, SettingsMenu.Section.VISUALS);
                // The switch comes first, then the two dialog pages and a button that tries the
                // payment dialog on the viewer.
                s.opts = () -> Arrays.asList(
                        on("dialogs.enabled", false).in(V),
                        opener(plugin, "dialog-pay"),
                        opener(plugin, "dialog-buy"),
                        // Opens the payment dialog for the viewer
                        Opt.action("dialog-try", "ENDER_EYE", (g, e) -> {
                            // A false result from flows().pay means the dialog did not open, and
                            // the viewer gets the dialog-off message instead.
                            if (!plugin.visuals().flows().pay(g.viewer, null)) {
                                plugin.lang().send(g.viewer, "settings.dialog-off");
                            }
                        }).need(Need.DIALOG));
                return s;
            }

            // The payment and purchase dialogs share one page builder.
            case "dialog-pay", "dialog-buy" -> { return dialog(plugin, id.substring(7)); }

            case "leaderboards" -> {
                Sub s = new Sub("leaderboards", "ITEM_FRAME");
                s.status = "leaderboards.enabled";
                s.statusFile = V;
                s.need = Need.DISPLAY;
                s.back = section(plugin, SettingsMenu.Section.VISUALS);
                // Caps keep the screen bounded. After the two fixed rows, style openers are added
                // while the list is under 9 (at most 7 styles), then the new-style row, then
                // boards while it is under 20. For example, 7 styles bring it to 10, leaving room
                // for 10 boards.
                s.opts = () -> {
                    List<Opt> l = new ArrayList<>();
                    l.add(on("leaderboards.enabled", false).in(V));
                    l.add(Opt.number("lb-refresh", "CLOCK", "leaderboards.refresh-seconds", 30, "seconds").range(5, 3_600).in(V));
                    for (String style : styles(plugin, "leaderboards")) {
                        if (l.size() < 9) l.add(opener(plugin, "lbs:" + style));
                    }
                    l.add(Opt.action("lbs-new", "ANVIL", (g, e) -> askName(plugin, g, "settings.ask-style-name", name -> {
                        copyStyle(plugin, "leaderboards.styles", "default", name);
                        new OptionsMenu(plugin, g.viewer, "lbs:" + name).openLater();
                    })));
                    // Each board row takes its icon from the board's ranking through byRanking,
                    // with balance as the default ranking.
                    for (String b : plugin.visuals().boards().ids("leaderboards")) {
                        if (l.size() < 20) l.add(byRanking(opener(plugin, "lb:" + b),
                                plugin.visuals().config().getString("leaderboards.boards." + b + ".ranking", "balance")));
                    }
                    // Create: runs the create command with the typed name
                    l.add(Opt.action("lb-new", "ANVIL", (g, e) -> askName(plugin, g, "settings.ask-board-name", name -> {
                        // Creation goes through the leaderboard create command run as the viewer;
                        // afterwards the list opens again, so the new board appears if the command
                        // made it.
                        g.viewer.performCommand("flaretokens leaderboard create " + name);
                        new OptionsMenu(plugin, g.viewer, "leaderboards").openLater();
                    })));
                    return l;
                };
                return s;
            }

            case "podiums" -> {
                Sub s = new Sub("podiums", "ARMOR_STAND");
                s.status = "podiums.enabled";
                s.statusFile = V;
                s.need = Need.MANNEQUIN;
                s.back = section(plugin, SettingsMenu.Section.VISUALS);
                // After the switch, style openers are added while the list is under 8 (at most 7
                // styles), then the new-style row, then podium boards while the list is under 20.
                s.opts = () -> {
                    List<Opt> l = new ArrayList<>();
                    l.add(on("podiums.enabled", false).in(V));
                    for (String style : styles(plugin, "podiums")) {
                        if (l.size() < 8) l.add(opener(plugin, "pds:" + style));
                    }
                    l.add(Opt.action("pds-new", "ANVIL", (g, e) -> askName(plugin, g, "settings.ask-style-name", name -> {
                        copyStyle(plugin, "podiums.styles", "default", name);
                        new OptionsMenu(plugin, g.viewer, "pds:" + name).openLater();
                    })));
                    // Ranking sets the icon only; the order stays as configured.
                    for (String b : plugin.visuals().boards().ids("podiums")) {
                        if (l.size() < 20) l.add(byRanking(opener(plugin, "pd:" + b),
                                plugin.visuals().config().getString("podiums.boards." + b + ".ranking", "balance")));
                    }
                    // Create: runs the create command with the typed name
                    l.add(Opt.action("pd-new", "ANVIL", (g, e) -> askName(plugin, g, "settings.ask-podium-name", name -> {
                        // Like leaderboards, a podium is created through its command run as the
                        // viewer, and then the podium list reopens.
                        g.viewer.performCommand("flaretokens podium create " + name);
                        new OptionsMenu(plugin, g.viewer, "podiums").openLater();
                    })));
                    return l;
                };
                return s;
            }

            case "auto-install" -> {
                // One toggle per plugin that can be installed automatically
                Sub s = new Sub("auto-install", "DISPENSER");
                s.status = "auto-install.enabled";
                s.back = section(plugin, SettingsMenu.Section.SYSTEM);
                // Each plugin has its own toggle under auto-install.plugins, independent of the
                // master switch; the first defaults to on and the second to off.
                s.opts = () -> Arrays.asList(
                        on("auto-install.enabled", false),
                        Opt.toggle("install-papi", "PAPER",
                                "auto-install.plugins.PlaceholderAPI.enabled", true),
                        Opt.toggle("install-vault", "GOLD_INGOT",
                                "auto-install.plugins.Vault.enabled", false));
                return s;
            }

            case "storage" -> {
                Sub s = new Sub("storage", mat("BARREL", "CHEST"));
                s.back = section(plugin, SettingsMenu.Section.SYSTEM);
                // Table names are 1 to 48 letters, digits or underscores, and refresh runs 0 to
                // 3,600 seconds. The host, database and user must be non-blank, the port is 1 to
                // 65,535, and every connection row is marked restart.
                s.opts = () -> Arrays.asList(
                        Opt.text("storage-table", "NAME_TAG", "storage.table", "flaretokens")
                                .raw()
                                .valid(t -> t.matches("[A-Za-z0-9_]{1,48}")).restart(),
                        Opt.number("storage-refresh", "CLOCK", "storage.refresh-seconds", 60, "seconds")
                                .range(0, 3_600),
                        // MySQL connection; changes need a restart.
                        Opt.text("mysql-host", "COMPASS", "storage.mysql.host", "localhost")
                                .valid(t -> !t.trim().isEmpty()).restart(),
                        Opt.number("mysql-port", "IRON_DOOR", "storage.mysql.port", 3_306, "")
                                .range(1, 65_535).plain().restart(),
                        Opt.text("mysql-database", "BOOKSHELF", "storage.mysql.database", "minecraft")
                                .valid(t -> !t.trim().isEmpty()).restart(),
                        Opt.text("mysql-user", "PLAYER_HEAD", "storage.mysql.username", "root")
                                .valid(t -> !t.trim().isEmpty()).restart(),
                        Opt.secret("mysql-password", "TRIPWIRE_HOOK", "storage.mysql.password").restart(),
                        Opt.text("mysql-flags", "COMPARATOR", "storage.mysql.flags",
                                "useSSL=false&characterEncoding=utf8").raw().restart());
                return s;
            }

            case "network" -> {
                // Synced-network settings: each server's identity and how fast it
                // picks up changes made on another.
                Sub s = new Sub("network", "ENDER_EYE");
                s.back = section(plugin, SettingsMenu.Section.SYSTEM);
                // The server name may be empty or up to 32 letters, digits, underscores or
                // hyphens. Sync runs from 1 to 300 seconds.
                s.opts = () -> Arrays.asList(
                        Opt.text("server-name", "NAME_TAG", "network.server-name", "")
                                .valid(t -> t.matches("[A-Za-z0-9_-]{0,32}")),
                        Opt.number("network-sync", "CLOCK", "network.sync-seconds", 1, "seconds")
                                .range(1, 300),
                        Opt.toggle("network-notify", mat("BELL", "NAME_TAG"), "network.notify-changes", true));
                return s;
            }

            case "discord" -> {
                Sub s = new Sub("discord", "LIGHT_BLUE_DYE");
                s.status = "discord.enabled";
                s.back = section(plugin, SettingsMenu.Section.SYSTEM);
                // The webhook may be empty; otherwise it must match the https webhook URL pattern
                // in the regex, with an optional subdomain. The colour must pass COLOR_REQUIRED,
                // and the purchase threshold is marked zeroOff.
                s.opts = () -> Arrays.asList(
                        on("discord.enabled", false),
                        Opt.secret("discord-webhook", "TRIPWIRE_HOOK", "discord.webhook-url")
                                .valid(t -> t.isEmpty() || t.matches("(?i)https://(\\w+\\.)?discord(app)?\\.com/api/webhooks/\\S+")),
                        Opt.text("discord-name", "NAME_TAG", "discord.username", "FlareTokens"),
                        Opt.text("discord-color", "PURPLE_DYE", "discord.color", "#B57BFF").valid(Opt.COLOR_REQUIRED),
                        Opt.toggle("discord-sale", "EMERALD", "discord.sale", true),
                        Opt.toggle("discord-booster", "BLAZE_POWDER", "discord.booster", true),
                        Opt.number("discord-min", "GOLD_INGOT", "discord.purchase-min", 1_000, "tokens").zeroOff());
                return s;
            }

            // Unknown fixed ids yield null; opener turns that into a BARRIER row keyed by the id.
            default -> { return null; }
        }
    }

    /** Runs the pack-generation command for the viewer. */
    private static Opt packFiles(FlareTokens plugin) {
        // Each click builds a new VisualsCommand and runs its pack step for the viewer.
        return Opt.action("pack-files", "CHEST", (g, e) -> new VisualsCommand(plugin).pack(g.viewer));
    }

    /** The pack-generation row, for use outside this catalog. */
    static Opt packFilesItem(FlareTokens plugin) {
        return packFiles(plugin);
    }

    /** One payment or purchase dialog's page: the look first, then the buttons. */
    private static Sub dialog(FlareTokens plugin, String which) {
        // which is the text after "dialog-" in the id, since get passes id.substring(7);
        // "dialog-pay" gives pay and every path then starts with dialogs.pay.
        String b = "dialogs." + which + ".";
        // The payment page wears an emerald and every other page a chest.
        Sub s = new Sub("dialog-" + which, which.equals("pay") ? "EMERALD" : "CHEST");
        s.status = b + "enabled";
        s.statusFile = V;
        s.need = Need.DIALOG;
        s.back = sub(plugin, "dialogs");
        s.opts = () -> {
            List<Opt> l = new ArrayList<>();
            l.add(on(b + "enabled", true).in(V));
            l.add(Opt.text("d-title", "NAME_TAG", b + "title", "").in(V));
            if (!which.equals("pay")) { // the item half belongs to a purchase
                l.add(Opt.toggle("d-show-item", "ITEM_FRAME", b + "show-item", true).in(V));
                l.add(Opt.lines("d-item-text", "PAPER", b + "item-text").in(V));
            }
            l.add(Opt.lines("d-body", "BOOK", b + "body").in(V));
            l.add(Opt.number("d-width", "IRON_BARS", b + "width", 240, "pixels").range(100, 1_024).in(V));
            // The payment page gets recipient and amount labels, the amount input settings and
            // send/cancel buttons. The purchase page uses confirm/cancel with a tooltip on each
            // button.
            if (which.equals("pay")) {
                l.add(Opt.text("d-player-label", "PLAYER_HEAD", b + "player-label", "").in(V));
                l.add(Opt.text("d-amount-label", "GOLD_NUGGET", b + "amount-label", "").in(V));
                // How the amount is entered: auto, slider or box
                l.add(Opt.choice("d-amount-input", "LEVER", b + "amount-input",
                        "auto", "auto", "slider", "box").in(V));
                // The slider's ceiling ("balance" or a number) and step
                l.add(Opt.text("d-slider-max", "GOLD_BLOCK", b + "slider-max", "balance").in(V)
                        .valid(t -> t.equalsIgnoreCase("balance") || Num.parse(t) > 0));
                // The slider step runs 1 to 1,000,000 tokens. The ceiling row just above accepts
                // "balance" in any case or a number that Num.parse reads as greater than 0.
                l.add(Opt.number("d-slider-step", "REPEATER", b + "slider-step", 1, "tokens")
                        .range(1, 1_000_000).in(V));
                // The start amount is digits with an optional percent sign, e.g. "10%" or "250".
                l.add(Opt.text("d-start", "CLOCK", b + "start-amount", "10%").in(V)
                        .valid(t -> t.matches("\\d+%?")));
                l.add(Opt.text("d-yes", "LIME_DYE", b + "send", "").in(V));
                l.add(Opt.text("d-yes-tooltip", "PAPER", b + "send-tooltip", "").in(V));
                l.add(Opt.text("d-no", "RED_DYE", b + "cancel", "").in(V));
            } else {
                l.add(Opt.text("d-yes", "LIME_DYE", b + "confirm", "").in(V));
                l.add(Opt.text("d-yes-tooltip", "PAPER", b + "confirm-tooltip", "").in(V));
                l.add(Opt.text("d-no", "RED_DYE", b + "cancel", "").in(V));
                l.add(Opt.text("d-no-tooltip", "PAPER", b + "cancel-tooltip", "").in(V));
            }
            // Button width runs 40 to 1,024 pixels, while the dialog width above runs 100 to
            // 1,024.
            l.add(Opt.number("d-button-width", "STONE_BUTTON", b + "button-width", 150, "pixels").range(40, 1_024).in(V));
            l.add(Opt.toggle("d-escape", "BARRIER", b + "close-with-escape", true).in(V));
            return l;
        };
        return s;
    }

    /**
     * The ids that only exist as menu rows — styles, boards, and each list entry
     * once it has a screen of its own. Everything else is static.
     */
    private static Sub dynamic(FlareTokens plugin, String kind, String name) {
        // Each case builds config paths from name without checking that the entry exists, so an id
        // for an entry that is gone still yields a screen. An unknown kind returns null.
        switch (kind) {
            case "tip" -> {
                // One tooltip style: background, opacity, borders, inner line,
                // corners, a try button and the pack files.
                String b = "tooltips.styles." + name + ".";
                // Every tooltip style shares the tip-style language key, and the literal style
                // name becomes the title.
                Sub s = new Sub("tip-style", "PAINTING");
                s.name = name;
                s.need = Need.TOOLTIP;
                s.pack = true;
                s.back = sub(plugin, "tooltips");
                // Backgrounds and borders must pass COLOR_REQUIRED, while the inner line and
                // corners use Opt.COLOR. Opacities run 0 to 100 percent and border width 1 to 3
                // pixels. The pack row and the delete row follow the try button.
                s.opts = () -> Arrays.asList(
                        Opt.text("tip-bg-top", "PURPLE_STAINED_GLASS", b + "background-top", "#2A0C45")
                                .in(V).valid(Opt.COLOR_REQUIRED),
                        Opt.text("tip-bg-bottom", "BLACK_STAINED_GLASS", b + "background-bottom", "#160528")
                                .in(V).valid(Opt.COLOR_REQUIRED),
                        Opt.number("tip-opacity", "GLASS", b + "opacity", 96, "percent").range(0, 100).in(V),
                        Opt.text("tip-border-top", "GOLD_INGOT", b + "border-top", "#FFD75A")
                                .in(V).valid(Opt.COLOR_REQUIRED),
                        Opt.text("tip-border-bottom", "GOLD_NUGGET", b + "border-bottom", "#E3B039")
                                .in(V).valid(Opt.COLOR_REQUIRED),
                        Opt.number("tip-border-width", "IRON_BARS", b + "border-width", 1, "pixels").range(1, 3).in(V),
                        Opt.text("tip-inner", "RED_DYE", b + "inner-line", "").in(V).valid(Opt.COLOR),
                        Opt.number("tip-inner-opacity", "WHITE_STAINED_GLASS", b + "inner-opacity", 67, "percent").range(0, 100).in(V),
                        Opt.text("tip-corners", "GLOWSTONE_DUST", b + "corners", "").in(V).valid(Opt.COLOR),
                        // Gives the viewer a sample item wearing this style;
                        // refused while tooltips are off.
                        Opt.action("tip-try", "PAPER", (g, e) -> {
                            // The switch in the visuals config is read directly; when it is off
                            // the viewer gets a message and no item.
                            if (!plugin.visuals().config().getBoolean("tooltips.enabled", false)) {
                                plugin.lang().send(g.viewer, "visuals.tooltips-off");
                                return;
                            }
                            // Build the sample for this viewer, then restore the previous one.
                            Player before = Tooltips.viewer(g.viewer);
                            // Tooltips.viewer is pointed at the clicking player while the sample
                            // is built. Its previous value, held in before, is put back in
                            // finally, so it returns even if building throws.
                            ItemStack sample;
                            try {
                                sample = ItemSpec.simple("PAPER",
                                                plugin.lang().raw("gui.opt.tip-try.sample").replace("{style}", name),
                                                plugin.lang().lines("gui.opt.tip-try.sample-lore"))
                                        .tooltipStyle(name)
                                        .buildReal(value -> value);
                            } finally {
                                Tooltips.viewer(before);
                            }
                            // The sample goes into the viewer's inventory only after the previous
                            // tooltip viewer has been restored.
                            g.viewer.getInventory().addItem(sample);
                        }).need(Need.TOOLTIP),
                        packFiles(plugin),
                        Opt.action("tip-delete", "TNT", (g, e) -> confirmDelete(plugin, g, name, () -> {
                            // null goes in place of lines for the style's block, then visuals
                            // reload and the tooltip list reopens. The decline callback reopens
                            // this style.
                            ConfigWriter.block(plugin, V, "tooltips.styles." + name, null);
                            plugin.visuals().load();
                            new OptionsMenu(plugin, g.viewer, "tooltips").openLater();
                        }, () -> new OptionsMenu(plugin, g.viewer, "tip:" + name).openLater())));
                return s;
            }
            case "q" -> {
                // Every quest field in one place: identity, type, targets, amount,
                // rewards, claim mode, worlds and permission.
                String b = "quests." + name + ".";
                // quests.yml is read once when the Sub is built, for the screen's icon and title.
                YamlConfiguration y = OptView.file(plugin, Q);
                Sub s = new Sub("q-one", iconOf(y.getString(b + "icon", "PAPER"), "PAPER"));
                // The title is the quest's configured name, or the key when no name is set.
                s.name = y.getString(b + "name", name);
                s.status = b + "enabled";
                s.statusFile = Q;
                s.back = sub(plugin, "quest-list");
                // Type and cycle choices come from Quests.TYPES and Quests.CYCLES, with labels
                // from language keys. Targets allow letters, digits, underscores and colons. The
                // amount runs from 1 to one billion, and a permission may be empty or use letters,
                // digits, _ . * and -.
                s.opts = () -> Arrays.asList(
                        Opt.toggle("on", "LIME_DYE", b + "enabled", true).in(Q),
                        Opt.text("q-name", "NAME_TAG", b + "name", name).in(Q).valid(t -> !t.trim().isEmpty()),
                        Opt.lines("q-description", "BOOK", b + "description").in(Q),
                        Opt.text("q-icon", "ITEM_FRAME", b + "icon", "PAPER").in(Q).valid(ICON),
                        Opt.choice("q-type", "DIAMOND_SWORD", b + "type", "kill", Quests.TYPES.toArray(new String[0])).in(Q)
                                .labels("gui.opt.q-type.choice"),
                        Opt.list("q-targets", "TARGET", b + "targets").in(Q)
                                .valid(t -> t.matches("[A-Za-z0-9_:]+"))
                                // Saving the target list drops the old single "target" key
                                .after(() -> {
                                    // After the target list is saved, a leftover single target key
                                    // in the same quest is written away and quests reload; when
                                    // there is none, nothing happens.
                                    if (OptView.file(plugin, Q).contains(b + "target")) {
                                        ConfigWriter.block(plugin, Q, b + "target", null);
                                        plugin.quests().load();
                                    }
                                }),
                        Opt.number("q-amount", "REPEATER", b + "amount", 1, "times").range(1, 1_000_000_000).in(Q),
                        Opt.choice("q-cycle", "CLOCK", b + "cycle", "daily", Quests.CYCLES.toArray(new String[0])).in(Q)
                                .labels("gui.opt.q-cycle.choice"),
                        Opt.number("q-tokens", "GOLD_INGOT", b + "rewards.tokens", 0, "tokens").in(Q),
                        Opt.lines("q-commands", "COMMAND_BLOCK", b + "rewards.commands").in(Q),
                        Opt.text("q-message", "OAK_SIGN", b + "rewards.message", "").in(Q),
                        Opt.choice("q-claim", "HOPPER", b + "claim", "auto", "auto", "click").in(Q)
                                .labels("gui.opt.q-claim.choice"),
                        Opt.list("q-worlds", "GRASS_BLOCK", b + "worlds").in(Q),
                        Opt.text("q-permission", "IRON_DOOR", b + "permission", "").in(Q)
                                .valid(t -> t.trim().isEmpty() || t.trim().matches("[A-Za-z0-9_.*-]+")),
                        // Removes the quest from quests.yml after a confirm
                        Opt.action("q-delete", "TNT", (g, e) -> confirmDelete(plugin, g, text(s.name), () -> {
                            ConfigWriter.block(plugin, Q, "quests." + name, null);
                            plugin.quests().load();
                            new OptionsMenu(plugin, g.viewer, "quest-list").openLater();
                        }, () -> new OptionsMenu(plugin, g.viewer, "q:" + name).openLater())));
                return s;
            }
            case "de", "db", "df" -> {
                // One mob/block/crop: chance, amount, actions and a delete.
                String parent = kind.equals("de") ? "entity" : kind.equals("db") ? "blocks.list" : "farming.list";
                String list = kind.equals("de") ? "drop-mobs" : kind.equals("db") ? "drop-blocks" : "drop-farming";
                String b = parent + "." + name + ".";
                // The screen icon comes from dropIcon, so mobs wear their spawn egg and blocks
                // their own material.
                Sub s = new Sub("drop-one", dropIcon(kind, name));
                s.name = pretty(name);
                s.back = sub(plugin, list);
                // Chance defaults to 100 percent and amount to "1", checked by AMOUNT, so "1" and
                // "1-3" pass.
                s.opts = () -> Arrays.asList(
                        Opt.percent("drop-chance", "RABBIT_FOOT", b + "chance", 100.0).in(D),
                        Opt.text("drop-amount", "GOLD_NUGGET", b + "amount", "1").in(D).valid(AMOUNT),
                        Opt.lines("drop-actions", "COMMAND_BLOCK", b + "actions").in(D),
                        Opt.action("drop-delete", "TNT", (g, e) -> confirmDelete(plugin, g, s.name, () -> {
                            // The whole entry under its parent is written away and the drop
                            // feature reloads before the list screen opens.
                            ConfigWriter.block(plugin, D, parent + "." + name, null);
                            plugin.drops().load();
                            new OptionsMenu(plugin, g.viewer, list).openLater();
                        }, () -> new OptionsMenu(plugin, g.viewer, kind + ":" + name).openLater())));
                return s;
            }
            case "sr" -> {
                // One ranked reward tier in config.yml: tokens, commands and message.
                String b = "seasons.rewards." + name + ".";
                // Places 1 to 3 get podium-coloured icons and default gets a chest; see placeIcon.
                Sub s = new Sub("sr-place", placeIcon(name));
                s.name = placeName(plugin, name);
                s.back = sub(plugin, "season-rewards");
                s.opts = () -> {
                    List<Opt> l = new ArrayList<>();
                    l.add(Opt.number("sr-tokens", "GOLD_INGOT", b + "tokens", 0, "tokens"));
                    l.add(Opt.lines("sr-commands", "COMMAND_BLOCK", b + "commands"));
                    l.add(Opt.text("sr-message", "OAK_SIGN", b + "message", ""));
                    // The default tier cannot be deleted; numbered places can.
                    if (!name.equals("default")) {
                        // Deleting writes the tier's block away and applies the config again
                        // before the rewards list reopens.
                        l.add(Opt.action("sr-delete", "TNT", (g, e) -> confirmDelete(plugin, g, s.name, () -> {
                            ConfigWriter.block(plugin, CFG, "seasons.rewards." + name, null);
                            plugin.applyConfig();
                            new OptionsMenu(plugin, g.viewer, "season-rewards").openLater();
                        }, () -> new OptionsMenu(plugin, g.viewer, "sr:" + name).openLater())));
                    }
                    return l;
                };
                return s;
            }
            case "dm" -> {
                // One streak milestone day in config.yml.
                String b = "daily.milestones." + name + ".";
                Sub s = new Sub("dm-day", "CAKE");
                // The title is the day language text with {n} replaced, e.g. "Day 7" if that is
                // how gui.opt-common.day reads.
                s.name = plugin.lang().raw("gui.opt-common.day").replace("{n}", name);
                s.back = sub(plugin, "daily-milestones");
                // dayToast names its row after the day; named(null) is applied over that here,
                // where the screen title already carries the day. The toast text row needs the
                // toast feature, and the delete row applies the config again after writing.
                s.opts = () -> Arrays.asList(
                        Opt.lines("dm-actions", "COMMAND_BLOCK", b + "actions"),
                        Opt.toggle("dm-broadcast", mat("BELL", "NAME_TAG"), b + "broadcast", false),
                        dayToast(plugin, name).named(null),
                        Opt.text("dm-toast-text", "NAME_TAG", b + "toast-text", "").need(Need.TOAST),
                        Opt.action("dm-delete", "TNT", (g, e) -> confirmDelete(plugin, g, s.name, () -> {
                            ConfigWriter.block(plugin, CFG, "daily.milestones." + name, null);
                            plugin.applyConfig();
                            new OptionsMenu(plugin, g.viewer, "daily-milestones").openLater();
                        }, () -> new OptionsMenu(plugin, g.viewer, "dm:" + name).openLater())));
                return s;
            }
            case "lbs", "pds" -> {
                // A style: its look, text and (leaderboards) colour pages, plus
                // copy and delete.
                boolean lb = kind.equals("lbs");
                // parent is the visuals.yml top-level key that holds both styles and boards for
                // this kind.
                String parent = lb ? "leaderboards" : "podiums";
                Sub s = new Sub(lb ? "lb-style" : "pd-style", "PAINTING");
                s.name = name;
                s.need = lb ? Need.DISPLAY : Need.MANNEQUIN;
                s.back = sub(plugin, parent);
                s.opts = () -> {
                    List<Opt> l = new ArrayList<>();
                    // Leaderboard styles get look, text and colour pages; podium styles only look
                    // and text.
                    if (lb) {
                        l.add(opener(plugin, "lbs-look:" + name));
                        l.add(opener(plugin, "lbs-text:" + name));
                        l.add(opener(plugin, "lbs-color:" + name));
                    } else {
                        l.add(opener(plugin, "pds-look:" + name));
                        l.add(opener(plugin, "pds-text:" + name));
                    }
                    // Copy: seeds a new style from this one
                    l.add(Opt.action("style-copy", "ANVIL", (g, e) -> askName(plugin, g, "settings.ask-style-name", to -> {
                        // The copy is written under parent.styles.<to> and that style's own screen
                        // opens; the typed name has already passed validId in askName.
                        copyStyle(plugin, parent + ".styles", name, to);
                        new OptionsMenu(plugin, g.viewer, kind + ":" + to).openLater();
                    })));
                    // "default" cannot be deleted.
                    if (!name.equals("default")) {
                        l.add(Opt.action("style-delete", "TNT", (g, e) -> confirmDelete(plugin, g, name, () -> {
                            // Deleting writes the style's block away, reloads visuals and returns
                            // to the parent list.
                            ConfigWriter.block(plugin, V, parent + ".styles." + name, null);
                            plugin.visuals().load();
                            new OptionsMenu(plugin, g.viewer, parent).openLater();
                        }, () -> new OptionsMenu(plugin, g.viewer, kind + ":" + name).openLater())));
                    }
                    return l;
                };
                return s;
            }
            case "lbs-look" -> {
                String b = "leaderboards.styles." + name + ".";
                Sub s = new Sub("lbs-look", "PAINTING");
                s.need = Need.DISPLAY;
                s.back = sub(plugin, "lbs:" + name);
                // Layout is columns or lines; scale defaults to 1.4 with 6.0 after it, view range
                // to 1.0 with 10.0 after it. Opacity runs 0 to 100 percent, border size 1 to 8
                // pixels and padding 0 to 40. The view-range icon is SPYGLASS only when mat
                // returns that name.
                s.opts = () -> Arrays.asList(
                        Opt.choice("lb-layout", "ITEM_FRAME", b + "layout", "columns", "columns", "lines").in(V),
                        Opt.decimal("lb-scale", "SLIME_BALL", b + "scale", 1.4, 6.0, "times").in(V),
                        Opt.choice("lb-billboard", "COMPASS", b + "billboard", "fixed", "fixed", "vertical", "center").in(V),
                        Opt.text("lb-background", "PURPLE_STAINED_GLASS", b + "background", "#220B3D").in(V).valid(Opt.COLOR_REQUIRED),
                        Opt.number("lb-opacity", "GLASS", b + "background-opacity", 100, "percent").range(0, 100).in(V),
                        Opt.text("lb-border", "GOLD_INGOT", b + "border", "#D9A02A").in(V).valid(Opt.COLOR),
                        Opt.number("lb-border-size", "IRON_BARS", b + "border-size", 3, "pixels").range(1, 8).in(V),
                        Opt.text("lb-separator", "STRING", b + "separator", "#B46CFF").in(V).valid(Opt.COLOR),
                        Opt.toggle("lb-shadow", "BLACK_DYE", b + "shadow", true).in(V),
                        Opt.toggle("lb-through", "ENDER_EYE", b + "see-through", false).in(V),
                        Opt.decimal("lb-range", "SPYGLASS".equals(mat("SPYGLASS", "COMPASS")) ? "SPYGLASS" : "COMPASS",
                                b + "view-range", 1.0, 10.0, "times").in(V),
                        Opt.number("lb-padding", "WHITE_CARPET", b + "padding", 8, "pixels").range(0, 40).in(V));
                return s;
            }
            case "lbs-text" -> {
                String b = "leaderboards.styles." + name + ".";
                Sub s = new Sub("lbs-text", "OAK_SIGN");
                s.need = Need.DISPLAY;
                s.back = sub(plugin, "lbs:" + name);
                // Header and footer are multi-line, rank and name carry placeholders, the amount
                // format is full or short, and bold-top runs 0 to 30 places.
                s.opts = () -> Arrays.asList(
                        Opt.lines("lb-header", "NAME_TAG", b + "header").in(V),
                        Opt.lines("lb-footer", "PAPER", b + "footer").in(V),
                        Opt.text("lb-rank", "GOLD_NUGGET", b + "rank", "#{rank}").in(V),
                        Opt.text("lb-name", "PLAYER_HEAD", b + "name", "{name}").in(V),
                        Opt.text("lb-amount", "GOLD_INGOT", b + "amount", "").in(V),
                        // full figure or the short form
                        Opt.choice("lb-amount-format", "COMPARATOR", b + "amount-format",
                                "full", "full", "short").in(V),
                        Opt.text("lb-empty", "GRAY_DYE", b + "empty", "&8—").in(V),
                        Opt.text("lb-line", "BOOK", b + "line-format", "").in(V),
                        Opt.number("lb-bold", "ANVIL", b + "bold-top", 3, "places").range(0, 30).in(V));
                return s;
            }
            case "lbs-color" -> {
                String b = "leaderboards.styles." + name + ".";
                Sub s = new Sub("lbs-color", "MAGENTA_DYE");
                s.need = Need.DISPLAY;
                s.back = sub(plugin, "lbs:" + name);
                // Column gaps run 0 to 60 pixels and the group gap 0 to 120.
                s.opts = () -> Arrays.asList(
                        // Rank and name colours per place, with one colour for
                        // every place past the list.
                        Opt.list("lb-rank-colors", "GOLD_INGOT", b + "rank-colors").in(V).valid(Opt.COLOR_REQUIRED),
                        Opt.text("lb-other-rank", "IRON_NUGGET", b + "other-rank-color", "#A898C0").in(V).valid(Opt.COLOR_REQUIRED),
                        Opt.list("lb-name-colors", "PLAYER_HEAD", b + "name-colors").in(V).valid(Opt.COLOR_REQUIRED),
                        Opt.text("lb-other-name", "WHITE_DYE", b + "other-name-color", "#FFFFFF").in(V).valid(Opt.COLOR_REQUIRED),
                        // The gaps between the columns, in pixels
                        Opt.number("lb-gap-name", "WHITE_CARPET", b + "gap-name", 7, "pixels").range(0, 60).in(V),
                        Opt.number("lb-gap-amount", "LIGHT_GRAY_CARPET", b + "gap-amount", 14, "pixels").range(0, 60).in(V),
                        Opt.number("lb-gap-groups", "GRAY_CARPET", b + "gap-groups", 24, "pixels").range(0, 120).in(V));
                return s;
            }
            case "pds-look" -> {
                String b = "podiums.styles." + name + ".";
                Sub s = new Sub("pds-look", "ARMOR_STAND");
                s.need = Need.MANNEQUIN;
                s.back = sub(plugin, "pds:" + name);
                // Heights and scales are decimals, each given a default and an upper figure, e.g.
                // title height 3.6 with 30.0. Hand items accept an empty entry, "-" or anything
                // Opt.MATERIAL accepts; armour colours use Opt.COLOR.
                s.opts = () -> Arrays.asList(
                        Opt.choice("pd-statue", "ARMOR_STAND", b + "statue", "auto", "auto", "armor-stand").in(V),
                        Opt.text("pd-title", "NAME_TAG", b + "title.text", "").in(V),
                        Opt.decimal("pd-title-height", "LADDER", b + "title.height", 3.6, 30.0, "blocks").in(V),
                        Opt.decimal("pd-title-scale", "SLIME_BALL", b + "title.scale", 1.8, 6.0, "times").in(V),
                        Opt.decimal("pd-label-height", "SCAFFOLDING".equals(mat("SCAFFOLDING", "X")) ? "SCAFFOLDING" : "OAK_FENCE",
                                b + "label.height", 2.1, 10.0, "blocks").in(V),
                        Opt.decimal("pd-label-scale", "MAGMA_CREAM", b + "label.scale", 1.15, 6.0, "times").in(V),
                        Opt.text("pd-label-background", "PURPLE_STAINED_GLASS", b + "label.background", "#220B3D").in(V).valid(Opt.COLOR_REQUIRED),
                        Opt.number("pd-label-opacity", "GLASS", b + "label.background-opacity", 70, "percent").range(0, 100).in(V),
                        Opt.toggle("pd-label-shadow", "BLACK_DYE", b + "label.shadow", true).in(V),
                        Opt.choice("pd-empty", "GRAY_DYE", b + "empty-place", "hide", "hide", "steve").in(V),
                        Opt.list("pd-armor", "LEATHER_CHESTPLATE", b + "armor-stand.armor-colors").in(V).valid(Opt.COLOR),
                        Opt.list("pd-hands", "GOLDEN_SWORD", b + "hand-items").in(V)
                                .valid(t -> t.isEmpty() || t.equals("-") || Opt.MATERIAL.test(t)));
                return s;
            }
            case "pds-text" -> {
                String b = "podiums.styles." + name + ".";
                Sub s = new Sub("pds-text", "OAK_SIGN");
                s.need = Need.MANNEQUIN;
                s.back = sub(plugin, "pds:" + name);
                // The colours per place must all pass COLOR_REQUIRED, as must the colour used for
                // every place past the list.
                s.opts = () -> Arrays.asList(
                        Opt.lines("pd-label-lines", "NAME_TAG", b + "label.lines").in(V),
                        // The label for a place nobody holds yet
                        Opt.lines("pd-empty-label", "GRAY_DYE", b + "empty-label").in(V),
                        Opt.list("pd-rank-colors", "GOLD_INGOT", b + "rank-colors").in(V).valid(Opt.COLOR_REQUIRED),
                        Opt.text("pd-other-rank", "IRON_NUGGET", b + "other-rank-color", "#A898C0").in(V).valid(Opt.COLOR_REQUIRED));
                return s;
            }
            case "lb" -> {
                // One board: ranking, size, style (a choice of the existing
                // styles), columns, and move / teleport / delete.
                String b = "leaderboards.boards." + name + ".";
                Sub s = new Sub("lb-board", "ITEM_FRAME");
                s.name = name;
                s.status = b + "enabled";
                s.statusFile = V;
                s.need = Need.DISPLAY;
                s.back = sub(plugin, "leaderboards");
                // Ranking, size, style and columns each call redraw(name) after a save, so the
                // board in the world is drawn again. Style choices come from styles(), which
                // always offers at least "default".
                s.opts = () -> Arrays.asList(
                        on(b + "enabled", true).in(V),
                        Opt.choice("board-ranking", "DIAMOND", b + "ranking",
                                "balance", "balance", "daily", "yesterday", "weekly", "last-week",
                                "monthly", "last-month", "yearly", "last-year", "alltime", "season").in(V)
                                .after(() -> plugin.visuals().boards().redraw(name)),
                        Opt.number("board-size", "GOLD_INGOT", b + "size", 10, "places").range(1, 100).in(V)
                                .after(() -> plugin.visuals().boards().redraw(name)),
                        Opt.choice("board-style", "PAINTING", b + "style", "default",
                                styles(plugin, "leaderboards")).in(V)
                                .after(() -> plugin.visuals().boards().redraw(name)),
                        // Columns: "auto" or a fixed number
                        Opt.choice("board-columns", "BOOKSHELF", b + "columns", "auto", "auto", "1", "2", "3", "4").in(V)
                                .after(() -> plugin.visuals().boards().redraw(name)),
                        Opt.action("board-move", "ENDER_PEARL", (g, e) -> {
                            // The move command runs as the viewer, and the menu reopens right
                            // away.
                            g.viewer.performCommand("flaretokens leaderboard move " + name);
                            g.openLater();
                        }),
                        Opt.action("board-tp", "COMPASS", (g, e) -> teleport(g.viewer,
                                plugin.visuals().config().getString(b + "location", ""))),
                        Opt.action("board-delete", "TNT", (g, e) -> confirmDelete(plugin, g, name, () -> {
                            // The board is removed through the delete command run as the viewer,
                            // and the leaderboard list reopens afterwards.
                            g.viewer.performCommand("flaretokens leaderboard delete " + name);
                            new OptionsMenu(plugin, g.viewer, "leaderboards").openLater();
                        }, () -> new OptionsMenu(plugin, g.viewer, "lb:" + name).openLater())));
                return s;
            }
            case "pd" -> {
                // One podium: ranking, style, placing, title, teleport and delete.
                String b = "podiums.boards." + name + ".";
                Sub s = new Sub("pd-board", "ARMOR_STAND");
                s.name = name;
                s.status = b + "enabled";
                s.statusFile = V;
                s.need = Need.MANNEQUIN;
                s.back = sub(plugin, "podiums");
                // The teleport row further down goes to the stored location of place 1, since
                // podium boards keep one location per place under places.
                s.opts = () -> Arrays.asList(
                        on(b + "enabled", true).in(V),
                        Opt.choice("board-ranking", "DIAMOND", b + "ranking",
                                "balance", "balance", "daily", "yesterday", "weekly", "last-week",
                                "monthly", "last-month", "yearly", "last-year", "alltime", "season").in(V)
                                .after(() -> plugin.visuals().boards().redraw(name)),
                        Opt.choice("board-style", "PAINTING", b + "style", "default",
                                styles(plugin, "podiums")).in(V)
                                .after(() -> plugin.visuals().boards().redraw(name)),
                        // Asks which place, then runs the place command; the row
                        // shows the places already set.
                        Opt.action("pd-place", "ARMOR_STAND", (g, e) ->
                                askName(plugin, g, "settings.ask-place", place -> {
                                    // The place name has passed validId in askName before it is
                                    // appended to the podium place command.
                                    g.viewer.performCommand("flaretokens podium place " + name + " " + place);
                                    new OptionsMenu(plugin, g.viewer, "pd:" + name).openLater();
                                })).shown(p -> places(plugin, name)),
                        // Closes the menu and hands out the placing tool
                        Opt.action("pd-tool", "BLAZE_ROD", (g, e) -> {
                            // Closing is left to Sched.next, while the placing tool is handed out
                            // straight away inside this click.
                            Sched.next(g.viewer, () -> g.viewer.closeInventory());
                            new VisualsCommand(plugin).tool(g.viewer, name);
                        }),
                        Opt.action("pd-unplace", "SHEARS", (g, e) ->
                                askName(plugin, g, "settings.ask-place", place -> {
                                    // Unplacing asks for the place the same way as placing and
                                    // reopens this podium afterwards.
                                    g.viewer.performCommand("flaretokens podium unplace " + name + " " + place);
                                    new OptionsMenu(plugin, g.viewer, "pd:" + name).openLater();
                                })),
                        // Sets the title where the viewer stands, or back to automatic
                        Opt.action("pd-title-here", "NAME_TAG", (g, e) -> {
                            // These two commands set the title where the viewer stands or back to
                            // automatic, and the menu reopens immediately in both cases.
                            g.viewer.performCommand("flaretokens podium title " + name);
                            g.openLater();
                        }),
                        Opt.action("pd-title-auto", "LADDER", (g, e) -> {
                            g.viewer.performCommand("flaretokens podium title " + name + " auto");
                            g.openLater();
                        }),
                        Opt.action("board-tp", "COMPASS", (g, e) -> teleport(g.viewer,
                                plugin.visuals().config().getString(b + "places.1", ""))),
                        Opt.action("board-delete", "TNT", (g, e) -> confirmDelete(plugin, g, name, () -> {
                            g.viewer.performCommand("flaretokens podium delete " + name);
                            new OptionsMenu(plugin, g.viewer, "podiums").openLater();
                        }, () -> new OptionsMenu(plugin, g.viewer, "pd:" + name).openLater())));
                return s;
            }
            default -> { return null; }
        }
    }

    /** The icon a board wears in the menu, by its ranking. */
    private static Opt byRanking(Opt o, String ranking) {
        // Only four rankings get their own icon; balance, yesterday, last-week, alltime, null and
        // any other value wear GOLD_BLOCK. For example weekly gives CLOCK, last-week gives
        // GOLD_BLOCK.
        o.icon = switch (ranking == null ? "" : ranking) {
            case "daily" -> "SUNFLOWER";
            case "weekly" -> "CLOCK";
            case "monthly" -> "FILLED_MAP";
            case "season" -> "NETHER_STAR";
            default -> "GOLD_BLOCK";
        };
        return o;
    }

    /** The milestone days, numerically ascending; non-numeric keys compare as text. */
    private static List<String> days(FlareTokens plugin) {
        // Reads from the plugin's live configuration; when the section is missing the list is
        // empty, so the milestone screen shows only its add row.
        ConfigurationSection m = plugin.getConfig().getConfigurationSection("daily.milestones");
        List<String> out = new ArrayList<>();
        if (m != null) out.addAll(m.getKeys(false));
        // Both keys are parsed as whole numbers, and if either fails the pair is compared as text.
        // So "10", "2", "7" sort to 2, 7, 10, while "7" against "x" uses text order.
        out.sort((a, b) -> {
            try {
                return Integer.compare(Integer.parseInt(a.trim()), Integer.parseInt(b.trim()));
            } catch (NumberFormatException e) {
                return a.compareTo(b);
            }
        });
        return out;
    }

    /** A milestone day's toast switch, named "Day {n}". */
    private static Opt dayToast(FlareTokens plugin, String day) {
        // The row counts with the day, needs the toast feature, shows the toasts-off warning while
        // toasts report off, and calls toasts().prepare() after a save.
        return Opt.toggle("dm-toast", "CLOCK", "daily.milestones." + day + ".toast", false)
                .count(day)
                .named(plugin.lang().raw("gui.opt-common.day").replace("{n}", day))
                .need(Need.TOAST)
                .warn(() -> plugin.visuals().toasts().on() ? null : plugin.lang().raw("gui.opt-common.toasts-off"))
                .after(() -> plugin.visuals().toasts().prepare());
    }

    /** The style names under {@code <kind>.styles}, or just "default" when there are none. */
    private static String[] styles(FlareTokens plugin, String kind) {
        // Keys are read from <kind>.styles in the visuals config. With none, the result is just
        // {"default"}, so every style choice has at least one value.
        ConfigurationSection st = plugin.visuals().config().getConfigurationSection(kind + ".styles");
        List<String> names = st == null ? new ArrayList<>() : new ArrayList<>(st.getKeys(false));
        if (names.isEmpty()) names.add("default");
        return names.toArray(new String[0]);
    }

    /** A podium's set places as its row shows them — '-' when none are set. */
    private static String places(FlareTokens plugin, String id) {
        ConfigurationSection p = plugin.visuals().config()
                .getConfigurationSection("podiums.boards." + id + ".places");
        // With places 1, 2 and 3 set the row reads "1, 2, 3"; with a missing or empty places
        // section it reads "-".
        return p == null || p.getKeys(false).isEmpty() ? "-" : String.join(", ", p.getKeys(false));
    }

    /** Teleports to a stored place, asynchronously where the server offers it. */
    private static void teleport(Player p, String place) {
        // When Boards.place returns null nothing is scheduled and the menu stays open.
        Location l = Boards.place(place);
        if (l != null) Sched.next(p, () -> {
            p.closeInventory();
            try {
                // teleportAsync is looked up by reflection because not every server's Player type
                // declares it. Any failure, a missing method included, falls back to the plain
                // teleport.
                p.getClass().getMethod("teleportAsync", Location.class).invoke(p, l);
            } catch (Throwable ignored) {
                p.teleport(l);
            }
        });
    }

    /**
     * Same stripping as Sub.title but without the {color} placeholders; null becomes an empty
     * string, e.g. "&c<b>Zombie Hunt" gives "Zombie Hunt".
     */
    private static String text(String s) {
        return s == null ? "" : s.replaceAll("<[^>]*>|&#[0-9a-fA-F]{6}|&[0-9a-fk-orA-FK-OR]", "");
    }

    /**
     * What the icon field accepts: a material, or a head given as
     * {@code head:<name>} / {@code texture:<base64>}.
     */
    private static final Predicate<String> ICON = t -> {
        // The head prefixes are checked case-insensitively after trimming. Material.matchMaterial
        // also takes lower-case and minecraft:-prefixed names, so "paper" and "minecraft:paper"
        // both pass.
        String v = t.trim();
        return v.toLowerCase(Locale.ROOT).startsWith("head:")
                || v.toLowerCase(Locale.ROOT).startsWith("texture:")
                || Material.matchMaterial(v) != null;
    };

    /** The material name for an icon value: heads become PLAYER_HEAD, unknown or non-item values the fallback. */
    static String iconOf(String icon, String fallback) {
        // A null icon gives the fallback straight away; head: and texture: values of any case give
        // PLAYER_HEAD.
        if (icon == null) return fallback;
        String v = icon.trim();
        if (v.toLowerCase(Locale.ROOT).startsWith("head:") || v.toLowerCase(Locale.ROOT).startsWith("texture:")) {
            return "PLAYER_HEAD";
        }
        Material m = Material.matchMaterial(v);
        // Compat.isItem decides on the match, a null one included, whether the material's name or
        // the fallback is returned.
        return Compat.isItem(m) ? m.name() : fallback;
    }

    private static List<String> keys(ConfigurationSection c, String path) {
        // Always returns a new mutable list, empty when the path is not a section, so callers such
        // as places() can sort it in place.
        ConfigurationSection s = c.getConfigurationSection(path);
        return s == null ? new ArrayList<>() : new ArrayList<>(s.getKeys(false));
    }

    /** A cycle's rotation cap — 0 = every quest of the cycle joins. */
    private static Opt rotation(FlareTokens plugin, String cycle, String icon) {
        // Stored at rotation.<cycle> in quests.yml and limited to 0 to 1,000. The row shows the
        // "all" language text for 0 or below and the number otherwise, e.g. 3 shows "3".
        return Opt.number("q-rotation-" + cycle, icon, "rotation." + cycle, 0, "quests")
                .range(0, 1_000).in(Q)
                .shown(p -> {
                    long v = OptView.file(plugin, Q).getLong("rotation." + cycle, 0);
                    return v <= 0 ? plugin.lang().raw("gui.opt-common.all") : String.valueOf(v);
                });
    }

    // ---------- drop tables -----------------------------------------

    /** One row per entry under {@code parent} in drops.yml, plus a row to add an entry. */
    private static List<Opt> dropList(FlareTokens plugin, String kind, String parent, String empty) {
        // kind is the id prefix (de, db or df) for each entry's screen and for the add row's key,
        // and parent is the drops.yml section holding the entries.
        List<Opt> l = new ArrayList<>();
        YamlConfiguration y = OptView.file(plugin, D);
        for (String k : keys(y, parent)) {
            Opt o = opener(plugin, kind + ":" + k);
            o.icon = dropIcon(kind, k);
            o.named(pretty(k));
            // The row text is the chance formatted by OptView.trimDecimal, a percent sign, a
            // middle dot and the amount. The amount falls back to a drop_value key, then to "1"; a
            // missing section shows "-".
            o.shown(p -> {
                ConfigurationSection c = OptView.file(plugin, D).getConfigurationSection(parent + "." + k);
                if (c == null) return "-";
                return OptView.trimDecimal(c.getDouble("chance", 100.0)) + "% · "
                        + c.getString("amount", c.getString("drop_value", "1"));
            });
            l.add(o);
        }
        // The prompt matches the kind: mob, block or crop.
        String prompt = kind.equals("de") ? "settings.ask-mob"
                : kind.equals("db") ? "settings.ask-block" : "settings.ask-crop";
        l.add(Opt.action(kind + "-new", "ANVIL", (g, e) -> plugin.chatInput().ask(g.viewer, prompt, "", text -> {
            // The input is trimmed, upper-cased, has its spaces turned into underscores and loses
            // its namespace. For example " minecraft:iron ore" becomes "MINECRAFT:IRON_ORE" and
            // then "IRON_ORE"; since upper-casing comes first, the prefix is removed in any case.
            String n = text.trim().toUpperCase(Locale.ROOT).replace(' ', '_').replace("MINECRAFT:", "");
            // Mobs must be a living EntityType constant; blocks and crops accept anything
            // Material.matchMaterial recognises. A failure sends the hint and reopens the list.
            boolean ok = kind.equals("de") ? entity(n) : Material.matchMaterial(n) != null;
            if (!ok) {
                plugin.lang().send(g.viewer, "settings.option-invalid", "{input}", text.trim(),
                        "{hint}", plugin.lang().raw(kind.equals("de") ? "gui.opt.de-new.hint" : "gui.opt-common.hint-item"));
                g.openLater();
                return;
            }
            if (!kind.equals("de")) n = Material.matchMaterial(n).name(); // canonical key
            // An entry that already exists is left as it is; either way its own screen opens next.
            if (!OptView.file(plugin, D).isConfigurationSection(parent + "." + n)) {
                // A new entry starts at a 100 percent chance with an amount of "1", quoted so it
                // stays a string like a range would.
                ConfigWriter.block(plugin, D, parent + "." + n,
                        Arrays.asList(n + ":", "  chance: 100", "  amount: \"1\""));
                plugin.drops().load();
            }
            new OptionsMenu(plugin, g.viewer, kind + ":" + n).openLater();
        }, g::openLater)));
        return l;
    }

    /** True for a known living entity type. */
    private static boolean entity(String n) {
        try {
            // valueOf needs the exact constant name, which the upper-casing in dropList supplies;
            // types that exist but are not alive, such as ARROW, also return false.
            return EntityType.valueOf(n).isAlive();
        } catch (IllegalArgumentException e) {
            return false; // unknown type name
        }
    }

    /** The spawn egg where one exists, a fallback icon where not. */
    private static String dropIcon(String kind, String name) {
        if (kind.equals("de")) {
            // For example ZOMBIE gives ZOMBIE_SPAWN_EGG. A mob without an egg gets a skull, the
            // wither skeleton skull when its name contains WITHER.
            Material egg = Material.matchMaterial(name + "_SPAWN_EGG");
            if (egg != null) return egg.name();
            return name.contains("WITHER") ? mat("WITHER_SKELETON_SKULL", "SKULL_ITEM")
                    : mat("ZOMBIE_HEAD", "SKULL_ITEM");
        }
        // Blocks and crops use their own material through iconOf, with STONE or WHEAT as the
        // fallback.
        return iconOf(name, kind.equals("df") ? "WHEAT" : "STONE");
    }

    /** CHICKEN → Chicken, IRON_ORE → Iron ore. */
    private static String pretty(String key) {
        // For example IRON_ORE becomes "iron ore" and then "Iron ore"; an empty key is returned
        // unchanged, since there is no first character to raise.
        String s = key.toLowerCase(Locale.ROOT).replace('_', ' ');
        return s.isEmpty() ? key : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    private static void askName(FlareTokens plugin, Gui g, String title, Consumer<String> then) {
        // Wraps chatInput.ask with trimming and VisualsCommand.validId. Invalid text sends
        // name-bad and reopens g, valid text goes to then, and g::openLater is passed as the
        // second callback.
        plugin.chatInput().ask(g.viewer, title, "", typed -> {
            String id = typed.trim();
            if (!VisualsCommand.validId(id)) {
                plugin.lang().send(g.viewer, "settings.name-bad", "{input}", id);
                g.openLater();
                return;
            }
            then.accept(id);
        }, g::openLater);
    }

    /** A map-like entry → key/value rows (nested paths flattened to dotted keys), optional {@code prefix} trimmed on display. */
    static Opt mapOpt(FlareTokens plugin, String key, String icon, String file, String path,
                      String valuePattern, String prefix, String suffix) {
        // Created with a null handler; the display text and the real handler are attached below.
        // The file is recorded on the row.
        Opt o = Opt.action(key, icon, null);
        o.file = file;
        o.shown(p -> {
            // Pairs are joined with commas and every "=" turned into a space, each value followed
            // by the suffix, e.g. vip=2 and mvp=3 show "vip 2x, mvp 3x"; an empty map shows "-".
            List<String> pairs = pairs(plugin, file, path, prefix);
            return pairs.isEmpty() ? "-" : String.join(suffix + ", ", pairs).replace("=", " ") + suffix;
        });
        o.action = (g, e) -> {
            // The current map seeds the prompt in the same "key value, key value" form the parser
            // below reads, so it can be edited and sent back as it is.
            String now = String.join(", ", pairs(plugin, file, path, prefix)).replace("=", " ");
            plugin.chatInput().ask(g.viewer, "settings.ask-map", now, text -> {
                String t = text.trim();
                List<String> block = new ArrayList<>();
                // The first line is the last segment of the path. "-" or empty input writes it as
                // an empty map, e.g. path playtime.ranks gives "ranks: {}".
                block.add(path.substring(path.lastIndexOf('.') + 1) + ":" + (t.equals("-") || t.isEmpty() ? " {}" : ""));
                if (!t.equals("-") && !t.isEmpty()) {
                    for (String part : t.split(",")) {
                        String[] kv = part.trim().split("\\s+");
                        // Each comma-separated part must be exactly two whitespace-separated
                        // tokens: a key of letters, digits and _ . * -, and a value matching
                        // valuePattern. One bad part aborts the whole edit before anything is
                        // written.
                        if (kv.length != 2 || !kv[0].matches("[A-Za-z0-9_.*-]+") || !kv[1].matches(valuePattern)) {
                            plugin.lang().send(g.viewer, "settings.option-invalid", "{input}", part.trim(),
                                    "{hint}", plugin.lang().raw("gui.opt." + key + ".hint"));
                            g.openLater();
                            return;
                        }
                        // The prefix is added unless it is empty or the key already contains a
                        // dot. With flaretokens.multiplier., "vip 2" is written as
                        // flaretokens.multiplier.vip, while "my.perm 1.5" stays my.perm.
                        String name = prefix.isEmpty() || kv[0].contains(".") ? kv[0] : prefix + kv[0];
                        // Values containing a hyphen, such as the range 5-10, are quoted so YAML
                        // keeps them as strings; plain numbers are written bare.
                        block.add("  \"" + name + "\": " + (kv[1].contains("-") ? "\"" + kv[1] + "\"" : kv[1]));
                    }
                }
                // Reload and the changed message follow only when block reports success; the menu
                // reopens either way.
                if (ConfigWriter.block(plugin, file, path, block)) {
                    OptView.reload(plugin, file);
                    // The message shows "-" when the map was emptied and the trimmed input
                    // otherwise.
                    plugin.lang().send(g.viewer, "settings.changed", "{option}",
                            plugin.lang().raw("gui.opt." + key + ".name"),
                            "{value}", "&f" + (block.size() <= 1 ? "-" : t));
                }
                g.openLater();
            }, g::openLater, new String[]{"{option}", plugin.lang().raw("gui.opt." + key + ".name"),
                    "{hint}", plugin.lang().raw("gui.opt." + key + ".hint")});
        };
        return o;
    }

    /** The map's entries as {@code key=value} pairs, sections flattened to dotted names, prefix trimmed. */
    private static List<String> pairs(FlareTokens plugin, String file, String path, String prefix) {
        // config.yml is read through the plugin's live configuration, every other file through
        // OptView.file.
        ConfigurationSection c = CFG.equals(file)
                ? plugin.getConfig() : OptView.file(plugin, file);
        ConfigurationSection m = c.getConfigurationSection(path);
        List<String> out = new ArrayList<>();
        if (m == null) return out;
        // getKeys(true) lists every depth. Section keys are skipped so only leaves remain, under
        // dotted names: a nested group containing vip: 2 gives "group.vip=2".
        for (String k : m.getKeys(true)) {
            if (m.isConfigurationSection(k)) continue;
            // The prefix is removed only from keys that start with it: flaretokens.multiplier.vip
            // becomes vip, while other.perm is left unchanged.
            String n = prefix.isEmpty() || !k.startsWith(prefix) ? k : k.substring(prefix.length());
            out.add(n + "=" + m.getString(k));
        }
        return out;
    }

    /**
     * Main config name; pairs compares the file argument against it to choose the plugin's live
     * configuration.
     */
    static final String CFG = "config.yml";

    /** Places with rewards configured. */
    private static List<String> places(FlareTokens plugin) {
        // The keys are already a fresh mutable list from keys(), so they can be sorted in place.
        List<String> out = keys(plugin.getConfig(), "seasons.rewards");
        // Numbered places in order, then the named ones
        out.sort((a, b) -> {
            // Numbered keys come first in numeric order, then named keys in text order: default,
            // 10, 2, 1 sorts to 1, 2, 10, default.
            boolean na = !a.matches("\\d+"), nb = !b.matches("\\d+");
            if (na || nb) return na == nb ? a.compareTo(b) : na ? 1 : -1;
            return Integer.compare(Integer.parseInt(a), Integer.parseInt(b));
        });
        return out;
    }

    private static Opt placeOpener(FlareTokens plugin, String place) {
        // The row opens sr:<place>, wears placeIcon and carries placeName as its literal name.
        Opt o = opener(plugin, "sr:" + place);
        o.icon = placeIcon(place);
        o.named(placeName(plugin, place));
        // Numbered places show as a count; default reads by name
        if (place.matches("\\d+")) o.count(place);
        // The row shows the tokens unit text with {n} replaced by the tier's tokens formatted by
        // Num.commas, 0 when unset.
        o.shown(p -> plugin.lang().raw("gui.opt-common.unit.tokens")
                .replace("{n}", Num.commas(plugin.getConfig().getLong("seasons.rewards." + place + ".tokens", 0))));
        return o;
    }

    /** Gold, iron and copper for the podium places, a chest for the default tier. */
    private static String placeIcon(String place) {
        // Places 1 and 2 get gold and iron blocks, place 3 a copper block or BRICKS through
        // Gui.mat, default a chest, and every other place an iron ingot.
        return switch (place) {
            case "1" -> "GOLD_BLOCK"; case "2" -> "IRON_BLOCK";
            case "3" -> Gui.mat("COPPER_BLOCK", "BRICKS");
            case "default" -> "CHEST";
            default -> "IRON_INGOT";
        };
    }

    private static String placeName(FlareTokens plugin, String place) {
        // Any key that is not all digits gets the default tier's name, not only default itself.
        return place.matches("\\d+") ? plugin.lang().raw("gui.opt.sr-place.place").replace("{n}", place)
                : plugin.lang().raw("gui.opt.sr-place.default");
    }

    /** Asks for the toast milestone amounts and rewrites the amounts block, keeping each kept amount's text. */
    private static void askMilestones(FlareTokens plugin, Gui g) {
        // The section is captured once, when the prompt opens, and supplies both the prompt seed
        // and the text kept for existing amounts.
        ConfigurationSection a = plugin.visuals().config().getConfigurationSection("toasts.milestones.amounts");
        // The current amounts seed the prompt
        List<String> now = a == null ? new ArrayList<>() : new ArrayList<>(a.getKeys(false));
        // The prompt is seeded with the current keys joined by spaces, which the parser below also
        // accepts.
        plugin.chatInput().ask(g.viewer, "settings.ask-option", String.join(" ", now), text -> {
            List<Long> amounts = new ArrayList<>();
            // Splits on whitespace and commas and keeps only positive values seen for the first
            // time: "1000, 500 1000 0" gives 1000 and 500, and sorting makes that 500, 1000.
            for (String part : text.trim().split("[\\s,]+")) {
                long v = Num.parse(part);
                if (v > 0 && !amounts.contains(v)) amounts.add(v);
            }
            Collections.sort(amounts);
            List<String> b = new ArrayList<>();
            // With no amounts left, the block is written as "amounts: {}".
            b.add("amounts:" + (amounts.isEmpty() ? " {}" : ""));
            // Amounts that already existed keep their own text or section
            for (long v : amounts) {
                String key = String.valueOf(v);
                // An amount that already has a section keeps all its keys; one with plain text
                // keeps that text; a new amount gets an empty string.
                ConfigurationSection own = a == null ? null : a.getConfigurationSection(key);
                if (own != null) {
                    b.add("  \"" + key + "\":");
                    // The kept section is written back through yaml, so lists, nested sections,
                    // numbers and booleans keep their types.
                    yaml(own, "    ", b);
                    continue;
                }
                String t = a == null ? "" : a.getString(key, "");
                b.add("  \"" + key + "\": \"" + (t == null ? "" : t.replace("\"", "\\\"")) + "\"");
            }
            // Visuals reload and the changed message follow only when the write succeeds; the menu
            // reopens either way.
            if (ConfigWriter.block(plugin, V, "toasts.milestones.amounts", b)) {
                plugin.visuals().load();
                plugin.lang().send(g.viewer, "settings.changed", "{option}",
                        plugin.lang().raw("gui.opt.toast-amounts.name"), "{value}", "&f" + milestones(plugin));
            }
            g.openLater();
        }, g::openLater, new String[]{"{option}", plugin.lang().raw("gui.opt.toast-amounts.name"),
                "{hint}", plugin.lang().raw("gui.opt-common.hint-list")});
    }

    /** Copies one whole styles entry under a new name. */
    private static void copyStyle(FlareTokens plugin, String parent, String from, String to) {
        // The source is read from the live visuals config; a missing source gives a block holding
        // only "to:".
        if (plugin.visuals().config().contains(parent + "." + to)) return;
        ConfigurationSection src = plugin.visuals().config().getConfigurationSection(parent + "." + from);
        List<String> b = new ArrayList<>();
        b.add(to + ":");
        if (src != null) yaml(src, "  ", b);
        // The copy is written to visuals.yml and visuals reload at once, so callers can open the
        // new style's screen right after.
        ConfigWriter.block(plugin, V, parent + "." + to, b);
        plugin.visuals().load();
    }

    /** Nested section → indented yaml lines for ConfigWriter.block. */
    private static void yaml(ConfigurationSection sec, String indent, List<String> out) {
        // Recursive. Nested sections go two spaces deeper, list items become quoted "- " lines,
        // strings are quoted, and numbers and booleans are written bare.
        for (String k : sec.getKeys(false)) {
            Object v = sec.get(k);
            if (v instanceof ConfigurationSection cs) {
                out.add(indent + k + ":");
                yaml(cs, indent + "  ", out);
            } else if (v instanceof List<?> ll) {
                // An empty list gets "[]" on its own key line so it stays a list.
                out.add(indent + k + ":" + (ll.isEmpty() ? " []" : ""));
                for (Object i : ll) out.add(indent + "  - " + quote(String.valueOf(i)));
            } else {
                // For example a border string, a size of 3 and an empty list at two spaces give:
                // border in quotes, "size: 3" and "lines: []".
                out.add(indent + k + ": " + (v instanceof String s ? quote(s) : String.valueOf(v)));
            }
        }
    }

    private static String quote(String v) {
        // Backslashes are escaped before quotes, so the backslashes added for quotes are not
        // doubled: a"b becomes "a\"b" and a\b becomes "a\\b".
        return "\"" + v.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** The configured milestone amounts — "-" when none are set. */
    private static String milestones(FlareTokens plugin) {
        ConfigurationSection a = plugin.visuals().config().getConfigurationSection("toasts.milestones.amounts");
        // A missing or empty amounts section shows "-".
        if (a == null || a.getKeys(false).isEmpty()) return "-";
        List<String> out = new ArrayList<>();
        // Keys are listed in section order, each read by Num.parse and formatted by Num.commas.
        for (String k : a.getKeys(false)) out.add(Num.commas(Num.parse(k)));
        return String.join(", ", out);
    }

    /** Opens the delete confirmation for {@code name}. */
    private static void confirmDelete(FlareTokens plugin, Gui g, String name, Runnable yes, Runnable no) {
        // The TNT item shows the name after &c; it is built only to be shown on the confirm
        // screen.
        ItemStack thing = ItemSpec.simple("TNT", "&c" + name, new ArrayList<>())
                .build(x -> x);
        // yes and no go to ConfirmMenu as its two outcomes, with the name filled into {name} in
        // the gui.delete-confirm text.
        new ConfirmMenu(plugin, g.viewer, "gui.delete-confirm", thing,
                new String[]{"{name}", name}, yes, no).openLater();
    }
}
