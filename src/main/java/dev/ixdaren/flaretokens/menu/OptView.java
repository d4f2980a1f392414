/*
 * Turns each settings option into a menu item and applies the player's clicks and typed input back
 * to the YAML file behind it. config and file pick the configuration an option reads, caching
 * extra files by a modification stamp, while value, render, contents and hints build the displayed
 * text from that configuration and from language keys. click sends each option kind to a flip, a
 * cycle, a reset or a chat prompt in ask. Every change goes through write, or ConfigWriter.putList
 * for lists, and only on success does after reload the owning subsystem, run the option's
 * follow-up and tell the player the new value.
 */
package dev.ixdaren.flaretokens.menu;

import dev.ixdaren.flaretokens.FlareTokens;
import dev.ixdaren.flaretokens.config.ConfigWriter;
import dev.ixdaren.flaretokens.util.Num;
import dev.ixdaren.flaretokens.util.Text;
import dev.ixdaren.flaretokens.util.TitleColors;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Display and editing logic for single-option settings cells: current value,
 * icons, hints, lore, and the click handling that writes changes back.
 */
final class OptView {
    /**
     * Only static helpers live here, so the private constructor keeps the class from being
     * instantiated.
     */
    private OptView() {}

    /* ---- Config access & live state ---- */

    /** The configuration an option reads from. */
    static ConfigurationSection config(FlareTokens plugin, Opt o) {
        // visuals.yml is read from the visuals subsystem's own loaded configuration, config.yml or
        // a null file from the plugin's main config, and any other name through the stamped file
        // cache below.
        if ("visuals.yml".equals(o.file)) return plugin.visuals().config();
        return "config.yml".equals(o.file) || o.file == null
                ? plugin.getConfig() : file(plugin, o.file);
    }

    /** Cached extra files like {@code quests.yml}, reloaded when the file changes on disk. */
    private static final Map<String, Object[]> FILES = new ConcurrentHashMap<>();

    /**
     * Each cache entry is a two-element array of stamp and parsed file. A change in modification
     * time or size gives a new stamp and forces a reparse: a file growing from 120 to 130 bytes
     * with the same time shifts the stamp by 10. A missing file reports 0 for both, so its stamp
     * is 0 until it appears.
     */
    static YamlConfiguration file(FlareTokens plugin, String name) {
        File f = new File(plugin.getDataFolder(), name);
        long stamp = f.lastModified() * 31 + f.length();
        Object[] c = FILES.get(name);
        if (c == null || (long) c[0] != stamp) {
            c = new Object[]{stamp, YamlConfiguration.loadConfiguration(f)};
            FILES.put(name, c);
        }
        return (YamlConfiguration) c[1];
    }

    /** Reloads the subsystem an option wrote to. */
    static void reload(FlareTokens plugin, String file) {
        // Only these three files have their own loaders; every other name, config.yml included,
        // falls through to applyConfig.
        if ("visuals.yml".equals(file)) plugin.visuals().load();
        else if ("quests.yml".equals(file)) plugin.quests().load();
        else if ("drops.yml".equals(file)) plugin.drops().load();
        else plugin.applyConfig();
    }

    /** Whether the option's boolean (or an opener's status path) is on. */
    static boolean on(FlareTokens plugin, Opt o) {
        // Openers read their status path instead of the option path, and a null path always counts
        // as off. The fallback is true only when def is the Boolean true.
        String path = o.kind == Opt.Kind.OPEN ? o.status : o.path;
        return path != null && config(plugin, o).getBoolean(path,
                o.def instanceof Boolean b && b);
    }

    /** A raw GUI language value. */
    private static String lang(FlareTokens plugin, String path) { return plugin.lang().raw(path); }

    /** Localised on/off text. */
    static String onOff(FlareTokens plugin, boolean v) {
        return lang(plugin, v ? "gui.common.on" : "gui.common.off");
    }

    /** A localised unit around a number; the singular form is used for exactly 1. */
    static String unit(FlareTokens plugin, String unit, String n) {
        // With unit "second" and n "1" the key is gui.opt-common.unit.second-one, while "2" uses
        // gui.opt-common.unit.second. Because trimDecimal turns 1.0 into "1", decimals of exactly
        // one also get the singular form.
        if (unit == null || unit.isEmpty()) return n;
        String key = "gui.opt-common.unit." + unit + ("1".equals(n) ? "-one" : "");
        String text = lang(plugin, key);
        // Fall back to the general form when no singular form exists.
        if (text.startsWith("&cMissing")) text = lang(plugin, "gui.opt-common.unit." + unit);
        return text.replace("{n}", n);
    }

    /** A stable label value: 0.25 remains 0.25, while 1.0 becomes 1. */
    static String trimDecimal(double v) {
        // Whole values below 1e15 print through a long, so 3.0 gives "3". Larger whole values and
        // infinities keep the double form, so 2e15 prints as 2.0E15 rather than going through a
        // long cast.
        return v == Math.floor(v) && Math.abs(v) < 1e15 ? String.valueOf((long) v) : String.valueOf(v);
    }

    /**
     * A summary of the current value; {@code null} means the row shows none.
     */
    static String value(FlareTokens plugin, Opt o, Player viewer) {
        // A custom shown function replaces every kind-specific summary below.
        if (o.shown != null) return o.shown.apply(viewer);
        ConfigurationSection c = config(plugin, o);
        return switch (o.kind) {
            case TOGGLE -> onOff(plugin, on(plugin, o));
            case OPEN -> o.status == null ? null : onOff(plugin, on(plugin, o));
            case NUMBER -> {
                // The default counts only when def is a Number, otherwise 0. With zeroOff, a
                // stored 0 or below reads as the localised off text, and plain skips Num.commas
                // grouping.
                long v = c.getLong(o.path, o.def instanceof Number n ? n.longValue() : 0);
                yield o.zeroOff && v <= 0 ? onOff(plugin, false)
                        : unit(plugin, o.unit, o.plain ? String.valueOf(v) : Num.commas(v));
            }
            // A stored 12.5 shows as "12.5%" and 50.0 as "50%".
            case PERCENT -> trimDecimal(c.getDouble(o.path, o.def instanceof Number n
                    ? n.doubleValue() : 0)) + "%";
            case DECIMAL -> unit(plugin, o.unit, trimDecimal(c.getDouble(o.path,
                    o.def instanceof Number n ? n.doubleValue() : 0)));
            case SECRET -> {
                // The stored text itself is never shown: an empty value reads "-" and anything
                // else the localised hidden marker.
                String v = c.getString(o.path, "");
                yield v == null || v.isEmpty() ? "-" : lang(plugin, "gui.opt-common.hidden");
            }
            // LINES shows only a count, with the singular key for one line. LIST joins the entries
            // and marks blank ones, so ["a", "", "b"] shows "a, -, b".
            case LIST, LINES -> {
                List<String> l = c.getStringList(o.path);
                if (l.isEmpty()) yield "-";
                if (o.kind == Opt.Kind.LINES) yield lang(plugin, l.size() == 1
                        ? "gui.opt-common.line" : "gui.opt-common.lines")
                        .replace("{n}", String.valueOf(l.size()));
                List<String> shown = new ArrayList<>();
                for (String i : l) shown.add(i == null || i.trim().isEmpty() ? "-" : i);
                yield String.join(", ", shown);
            }
            case CHOICE -> {
                // The current value becomes a lookup key in lower case with spaces turned to
                // hyphens, so "Top Left" looks up the choice prefix plus ".top-left".
                String v = String.valueOf(c.get(o.path, o.def));
                // Keep an empty separator visible; untranslated choices show their raw value.
                if (v.trim().isEmpty()) yield lang(plugin, "gui.opt-common.choice.space");
                String named = lang(plugin, (o.choiceLang != null
                        ? o.choiceLang : "gui.opt-common.choice")
                        + "." + v.toLowerCase(Locale.ROOT).replace(' ', '-'));
                yield named.startsWith("&cMissing") ? v : named;
            }
            case TEXT -> {
                // An unset path falls back to def as text, or to empty when def is null.
                String v = c.getString(o.path, o.def == null ? "" : String.valueOf(o.def));
                if (v == null || v.trim().isEmpty()) yield "-";
                // Raw text shows its & literally; otherwise &r stops its colours leaking into what follows.
                yield o.raw ? v.replace("&", "\uFF06")
                        : v + "&r";
            }
            // Buttons and anything else show no value.
            default -> null;
        };
    }

    /* ---- Rendering ---- */

    static ItemStack render(Gui g, FlareTokens plugin, Opt o) {
        // Greyed rows are toggles that are off and zero-off numbers at 0 or below. This check
        // reads the number with a fallback of 0, not def.
        String base = "gui.opt." + o.key;
        boolean grey = (o.kind == Opt.Kind.TOGGLE && !on(plugin, o))
                || (o.kind == Opt.Kind.NUMBER && o.zeroOff
                && config(plugin, o).getLong(o.path, 0) <= 0);
        // An unmet requirement also swaps the icon for the grey dye, even when the option is on.
        boolean missing = o.need != null && !o.need.ok();
        String material = grey || missing ? "GRAY_DYE" : o.icon;
        List<String> lore = new ArrayList<>();
        for (String l : plugin.lang().lines(base + ".info")) {
            lore.add("&#CFCADF" + l);
        }
        // LINES options preview at most six stored lines, each led by &r so one line's colours
        // start fresh.
        if (o.kind == Opt.Kind.LINES) {
            List<String> l = config(plugin, o).getStringList(o.path);
            for (int i = 0; i < Math.min(6, l.size()); i++) {
                lore.add("&#5F5A70| &r" + l.get(i));
            }
        }
        // A null value, as for plain buttons, leaves out the blank separator and the status line
        // entirely.
        String v = value(plugin, o, g.viewer);
        if (v != null) {
            // Toggles and openers speak in on/off, so "Status" not "Current".
            lore.add(""); // visually separate the current state
            String label = lang(plugin, o.kind == Opt.Kind.TOGGLE
                    || (o.kind == Opt.Kind.OPEN && o.status != null)
                    ? "gui.opt-common.status" : "gui.opt-common.current");
            lore.add("&#9A95B0<sc>" + label + "</sc> &#F4F1FF" + v);
        }
        if (o.warn != null) {
            String w = o.warn.get();
            if (w != null) lore.add(w);
        }
        // The notes are added in a fixed order below the value: warning, restart note, missing
        // requirements, pack notes, opener contents, then click hints.
        if (o.restart) lore.add(lang(plugin, "gui.opt-common.restart"));
        if (o.need != null) lore.addAll(o.need.missing(plugin));
        // The pack note appears only when the requirement is met; otherwise the
        // missing-requirement lines above already explain the state.
        if (o.pack && (o.need == null || o.need.ok()))
            lore.add(lang(plugin, "gui.need.pack"));
        if (o.packLang) lore.add(lang(plugin, "gui.need.pack-lang"));
        if (o.kind == Opt.Kind.OPEN && o.target != null) {
            Options.Sub sub = Options.get(plugin, o.target);
            if (sub != null) {
                // The children are copied into a new list so removeIf does not change the list the
                // supplier returned.
                List<Opt> children = new ArrayList<>(sub.opts.get());
                // An opener with a status already shows it; the sub-page's
                // "on" row would just repeat the same answer underneath.
                children.removeIf(c -> "on".equals(c.key) && o.status != null);
                // Contents overview: what this opens to, so players don't have
                // to click in (and out again) to know where a setting leads.
                List<String> inside = contents(plugin, children, g.viewer);
                if (!inside.isEmpty()) { lore.add(""); lore.addAll(inside); }
            }
        }
        for (String h : hints(plugin, o)) {
            lore.add("&#7D7893[<sc>" + h + "</sc>]");
        }
        String name = "{color}" + (o.name != null ? o.name
                : lang(plugin, base + ".name"));
        ItemStack item = g.item(material, name, lore, false);
        // A count above 1 shows as the stack size; 1 or less keeps the item's own amount.
        if (o.count > 1) item.setAmount(o.count);
        // The symbol key uses the same "gui.settings.opt." prefix that contents passes to
        // TitleColors, so both look up the option by one string.
        return Gui.symbol(item, material, "gui.settings.opt." + o.key);
    }

    /**
     * One compact line per setting inside an under-menu: symbol, name and
     * current value, at most 16 lines.
     */
    static List<String> contents(FlareTokens plugin, List<Opt> opts, Player viewer) {
        List<String> out = new ArrayList<>();
        // The plain on and off texts are computed once so each row's value can be compared without
        // its formatting.
        String on = Text.plain(onOff(plugin, true)).trim();
        String off = Text.plain(onOff(plugin, false)).trim();
        for (Opt c : opts) {
            // Rows past the sixteenth are dropped, so a sub-page of 20 options lists only its
            // first 16.
            if (out.size() >= 16) break; // an overview, not the menu itself
            String path = "gui.settings.opt." + c.key;
            String glyph = TitleColors.symbol(path);
            // The name is appended to the path, so rows that share a key still pass different
            // seeds.
            String color = TitleColors.symbolColor(c.icon, path + (c.name == null ? "" : c.name));
            String name = label(plugin, c);
            StringBuilder line = new StringBuilder(color)
                    .append(glyph == null ? "▪" : glyph)
                    .append(" &#A9A4BC").append(name);
            String v;
            try {
                // Buttons without a shown state have no value; a failing value
                // must not abort the whole overview.
                v = c.kind == Opt.Kind.ACTION && c.shown == null ? null
                        : value(plugin, c, viewer);
            } catch (RuntimeException e) { v = null; }
            if (v != null) {
                // On/off get fixed colours, anything else the row's colour.
                String plain = Text.plain(v).trim();
                // A 30-character value keeps its first 27 characters plus an ellipsis, 28 in all.
                if (plain.length() > 28) plain = plain.substring(0, 27) + "…";
                String vc = plain.equalsIgnoreCase(on) ? "&#5EE08E"
                        : plain.equalsIgnoreCase(off) ? "&#FF6B6B" : color;
                // Values carrying their own formatting keep it.
                boolean ownColors = !v.trim().equals(plain) && plain.length() <= 28
                        && !plain.equalsIgnoreCase(on) && !plain.equalsIgnoreCase(off);
                if (ownColors) line.append(" &#5F5A70· &r").append(v.trim());
                else line.append(" &#5F5A70· ").append(vc).append(plain.replace("&", "\uFF06"));
            }
            out.add(line.toString());
        }
        return out;
    }

    /** Click instructions shown under an option. */
    private static List<String> hints(FlareTokens plugin, Opt o) {
        // The default branch covers the kinds that click either resets on right click or edits by
        // chat, so its two hints match that split.
        return switch (o.kind) {
            case TOGGLE -> Arrays.asList(lang(plugin, "gui.opt-common.click-toggle"));
            case OPEN -> Arrays.asList(lang(plugin, "gui.opt-common.click-open"));
            case CHOICE -> Arrays.asList(lang(plugin, "gui.opt-common.click-next"),
                    lang(plugin, "gui.opt-common.right-previous"));
            case ACTION -> {
                // An action may own its instruction; otherwise the generic one is used.
                String h = plugin.lang().raw("gui.opt." + o.key + ".click");
                yield Arrays.asList(h.startsWith("&cMissing")
                        ? lang(plugin, "gui.opt-common.click-do") : h);
            }
            default -> Arrays.asList(lang(plugin, "gui.opt-common.click-change"),
                    lang(plugin, "gui.opt-common.right-reset"));
        };
    }

    /**
     * The editor's input instruction: a typed hint for colours, items, dates and
     * durations, otherwise one by option kind.
     */
    static String hint(FlareTokens plugin, Opt o) {
        // Validators are compared by identity, so only the exact shared COLOR, COLOR_REQUIRED,
        // MATERIAL, DATE and DURATION instances get a typed hint. LIST options look up a "-list"
        // variant, and only COLOR and DATE have the or-none text appended.
        String kind = o.valid == Opt.COLOR || o.valid == Opt.COLOR_REQUIRED
                ? "color" : o.valid == Opt.MATERIAL ? "item"
                : o.valid == Opt.DATE ? "date" : o.valid == Opt.DURATION ? "duration" : null;
        // If the typed hint key is absent, the kind-based hint below is used instead.
        if (kind != null) {
            String h = lang(plugin, "gui.opt-common.hint-" + kind + (o.kind == Opt.Kind.LIST ? "-list" : ""));
            if (!h.startsWith("&cMissing")) return h + (o.valid == Opt.COLOR || o.valid == Opt.DATE
                    ? lang(plugin, "gui.opt-common.hint-or-none") : "");
        }
        return switch (o.kind) {
            // A max of Long.MAX_VALUE reads as an infinity sign rather than a 19-digit number.
            case NUMBER -> lang(plugin, "gui.opt-common.hint-number")
                    .replace("{min}", Num.commas(o.min))
                    .replace("{max}", o.max == Long.MAX_VALUE ? "∞" : Num.commas(o.max));
            case PERCENT -> lang(plugin, "gui.opt-common.hint-percent");
            case DECIMAL -> lang(plugin, "gui.opt-common.hint-decimal");
            case LIST -> lang(plugin, "gui.opt-common.hint-list");
            case LINES -> lang(plugin, "gui.opt-common.hint-lines");
            default -> {
                // Other kinds use the option's own hint key when it exists, otherwise the generic
                // text hint.
                String own = plugin.lang().raw("gui.opt." + o.key + ".hint");
                yield own.startsWith("&cMissing") ? lang(plugin, "gui.opt-common.hint-text") : own;
            }
        };
    }

    /* ---- Interaction ---- */

    static void click(Gui g, FlareTokens plugin, Opt o, InventoryClickEvent e) {
        ConfigurationSection c = config(plugin, o);
        switch (o.kind) {
            case TOGGLE -> {
                // The flip is written first and the menu refreshed after, so the redrawn row reads
                // the new value back.
                boolean now = on(plugin, o);
                write(g, plugin, o, !now, onOff(plugin, !now));
                g.refresh();
            }
            // Openers and buttons both just run their action.
            case OPEN, ACTION -> {
                if (o.action != null) o.action.accept(g, e);
            }
            case CHOICE -> {
                String now = String.valueOf(c.get(o.path, o.def));
                // An unknown current value gives index -1. With choices [a, b, c], current b goes
                // to c on left click and a on right click; c wraps to a on left click, and an
                // unknown value goes to a on left click and c on right click.
                int i = Arrays.asList(o.choices).indexOf(now);
                int next = e.isRightClick()
                        ? (i <= 0 ? o.choices.length - 1 : i - 1)
                        : (i + 1) % o.choices.length;
                String v = o.choices[next];
                // "true" and "false" are stored as booleans so YAML keeps their type; reading back
                // through String.valueOf still matches them to the choice strings.
                Object stored = v.equals("true") || v.equals("false") ? Boolean.valueOf(v) : v;
                write(g, plugin, o, stored, v);
                g.refresh();
            }
            default -> {
                // Right click resets at once, while left click opens the chat prompt, which
                // reopens the menu itself.
                if (e.isRightClick()) {
                    reset(g, plugin, o);
                    g.refresh();
                } else {
                    ask(g, plugin, o);
                }
            }
        }
    }

    private static void reset(Gui g, FlareTokens plugin, Opt o) {
        // Lists reset to the default section's list when one exists, otherwise to an empty list.
        // They go through putList and send their own message, then return so write is never
        // reached.
        if (o.kind == Opt.Kind.LIST || o.kind == Opt.Kind.LINES) {
            List<String> def = new ArrayList<>();
            ConfigurationSection d = config(plugin, o).getDefaultSection();
            if (d != null && d.isList(o.path)) def = d.getStringList(o.path);
            if (ConfigWriter.putList(plugin, o.file, o.path, def)) {
                after(plugin, o);
                plugin.lang().send(g.viewer, "settings.changed", "{option}", label(plugin, o),
                        "{value}", "&f" + (def.isEmpty() ? "-" : String.join(", ", def)));
            }
            return;
        }
        Object def = o.def;
        ConfigurationSection d = config(plugin, o).getDefaultSection();
        // A default present in the configuration's default section wins over def; with neither, an
        // empty string is written and "-" is reported.
        if (d != null && d.isSet(o.path)) def = d.get(o.path);
        write(g, plugin, o, def == null ? "" : def, def == null ? "-" : String.valueOf(def));
    }

    /**
     * An option's label for display and messages. Sub-page "on" rows carry
     * their owner's name first.
     */
    static String label(FlareTokens plugin, Opt o) {
        // The regex removes angle-bracket tags, &# six-digit colours and single & codes, so
        // "&aSpeed <b>x</b>" becomes "Speed x". The owner prefix is added only for "on" rows that
        // have an owner.
        String own = o.owner != null && "on".equals(o.key) ? o.owner + " · " : "";
        // Strip tags and colour codes so only the visible text remains.
        return own + (o.name != null ? o.name : lang(plugin, "gui.opt." + o.key + ".name"))
                .replaceAll("<[^>]*>|&#[0-9a-fA-F]{6}|&[0-9a-fk-orA-FK-OR]", "");
    }

    private static void ask(Gui g, FlareTokens plugin, Opt o) {
        ConfigurationSection c = config(plugin, o);
        // The prefill mirrors how input is split later: LIST entries joined by spaces, LINES by "
        // | ". SECRET starts empty so the stored text is never put in the prompt, and doubles are
        // trimmed so 5.0 prefills as "5".
        String current = o.kind == Opt.Kind.SECRET ? ""
                : o.kind == Opt.Kind.LIST ? String.join(" ", c.getStringList(o.path))
                : o.kind == Opt.Kind.LINES ? String.join(" | ", c.getStringList(o.path))
                : (c.get(o.path, o.def) == null ? ""
                : c.get(o.path, o.def) instanceof Double d
                ? trimDecimal(d) : String.valueOf(c.get(o.path, o.def)));
        // The second callback reopens the menu as well, so the player always comes back to it.
        plugin.chatInput().ask(g.viewer, "settings.ask-option", current, text -> {
            String t = text.trim();
            Object value = null;
            String shown = t;
            switch (o.kind) {
                case NUMBER -> {
                    // Any number outside min to max, inclusive, leaves value null and ends in the
                    // invalid-input message.
                    long v = Num.parse(t);
                    if (v >= o.min && v <= o.max) {
                        value = v;
                        shown = o.zeroOff && v == 0 ? onOff(plugin, false)
                                : unit(plugin, o.unit, Num.commas(v));
                    }
                }
                case PERCENT, DECIMAL -> {
                    // A comma is accepted as the decimal point and a % sign is ignored, so "12,5%"
                    // becomes 12.5. The fallback of -1 always fails the range check, and PERCENT
                    // is capped at 100 while DECIMAL uses dmax.
                    double v = Num.parseDouble(t.replace("%", "").replace(",", "."), -1);
                    double max = o.kind == Opt.Kind.PERCENT ? 100 : o.dmax;
                    if (v >= 0 && v <= max && !Double.isNaN(v)) {
                        value = v;
                        // Strip .0 so the shown value stays a clean number.
                        shown = trimDecimal(v) + (o.kind == Opt.Kind.PERCENT ? "%" : "");
                    }
                }
                case LIST, LINES -> {
                    List<String> items = new ArrayList<>();
                    // A lone "-" clears the list. Inside a list a "-" part becomes an empty entry,
                    // so LINES input "Hi there | - | Bye" gives ["Hi there", "", "Bye"], and LIST
                    // input "a, b c" gives [a, b, c].
                    if (!t.equals("-")) {
                        // LINES split on | so each line can hold spaces.
                        for (String part : t.split(o.kind == Opt.Kind.LINES ? "\\s*\\|\\s*" : "[\\s,]+")) {
                            if (!part.isEmpty()) items.add(part.equals("-") ? "" : part);
                        }
                    }
                    boolean ok = true;
                    if (o.valid != null) {
                        // Every entry must pass the validator, so one bad entry rejects the whole
                        // input and nothing is written.
                        for (String i : items) ok &= o.valid.test(i);
                    }
                    if (ok) {
                        if (ConfigWriter.putList(plugin, o.file, o.path, items)) {
                            after(plugin, o);
                            plugin.lang().send(g.viewer, "settings.changed", "{option}", label(plugin, o),
                                    "{value}", "&f" + (items.isEmpty() ? "-" : String.join(
                                    o.kind == Opt.Kind.LINES ? " | " : ", ", items)));
                        }
                    } else {
                        plugin.lang().send(g.viewer, "settings.option-invalid", "{input}", t, "{hint}", hint(plugin, o));
                    }
                    g.openLater();
                    return;
                }
                default -> {
                    // "-" clears the value. The validator sees the cleared value, and a failure
                    // breaks out with value still null, which leads to the invalid-input message.
                    String v = t.equals("-") ? "" : t;
                    if (o.valid != null && !o.valid.test(v)) break;
                    if (o.valid == Opt.COLOR || o.valid == Opt.COLOR_REQUIRED) {
                        // normalize to an upper-case value with a single leading "#"
                        v = v.isEmpty() ? "" : "#" + v.replace("&", "")
                                .replace("#", "").toUpperCase(Locale.ROOT);
                    } else if (o.valid == Opt.MATERIAL) {
                        v = v.toUpperCase(Locale.ROOT);
                    }
                    value = v;
                    shown = o.kind == Opt.Kind.SECRET ? lang(plugin, "gui.opt-common.hidden") : (v.isEmpty() ? "-" : v);
                }
            }
            // Only a null value counts as invalid; an empty string is a valid value to write.
            if (value == null) {
                plugin.lang().send(g.viewer, "settings.option-invalid",
                        "{input}", t, "{hint}", hint(plugin, o));
            } else {
                write(g, plugin, o, value, shown);
            }
            g.openLater();
        }, g::openLater, "{option}", label(plugin, o), "{hint}", hint(plugin, o));
    }

    private static void write(Gui g, FlareTokens plugin, Opt o, Object value, String shown) {
        // When put fails, nothing is reloaded and no message is sent.
        if (ConfigWriter.put(plugin, o.file, o.path, value)) {
            after(plugin, o);
            plugin.lang().send(g.viewer, "settings.changed", "{option}", label(plugin, o), "{value}", "&f" + shown);
        }
    }

    private static void after(FlareTokens plugin, Opt o) {
        // The subsystem is reloaded before the option's own follow-up runs, so that follow-up sees
        // the reloaded state.
        reload(plugin, o.file);
        if (o.after != null) o.after.run();
    }
}
