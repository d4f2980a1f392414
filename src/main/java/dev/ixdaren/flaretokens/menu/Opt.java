/*
 * Describes one menu setting tile as a mutable object. A static factory for each Kind sets the
 * kind, key and icon plus what that kind needs: a config path and default for stored values, a
 * target and status for OPEN, or a click handler for ACTION. Chained setters, each returning this,
 * then add optional flags, limits and hooks. Shared string predicates check typed input such as
 * colours, dates, materials, times and durations.
 */
package dev.ixdaren.flaretokens.menu;

import dev.ixdaren.flaretokens.visual.Need;

import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

// One setting tile in the menu, configured through the chained setters below.
final class Opt {

    // what kind of setting this is
    static enum Kind { TOGGLE, NUMBER, PERCENT, DECIMAL, TEXT, SECRET, LIST, LINES, CHOICE, OPEN, ACTION }

    final Kind kind;
    final String key;
    String icon;

    String file = "config.yml";   // file the setting is stored in
    String path;
    Object def;
    /**
     * The default range has no real upper limit, so a NUMBER is only capped once range() is
     * called; range() does not check that min is at most max.
     */
    long min = 0, max = Long.MAX_VALUE;
    /**
     * Tiles not built through decimal() keep this default of 100, while decimal() overwrites it
     * with its max argument.
     */
    double dmax = 100;
    String unit = "";
    boolean zeroOff;      // a NUMBER of 0 means off
    boolean plain;
    /**
     * An empty array, not null, so a tile that is not a CHOICE still has a usable, empty choices
     * array.
     */
    String[] choices = new String[0];
    Predicate<String> valid;
    Need need;
    boolean pack;
    boolean restart;      // only takes effect after a restart
    String target, status;              // OPEN: which screen it leads to, and the status it shows
    BiConsumer<Gui, InventoryClickEvent> action;  // ACTION: what a press does
    Function<Player, String> shown;     // a custom value readout
    Runnable after;                     // run after a change
    String[] info = new String[0];
    Supplier<String> warn;
    int count = 1;
    String owner, name;
    boolean packLang;
    boolean raw;
    String choiceLang;

    // parses a count, clamped to 1..64; invalid input keeps the current value
    Opt count(String n) {
        // Examples: "80" becomes 64, " 0 " becomes 1, and "abc" leaves count unchanged. n must not
        // be null, because only NumberFormatException is caught.
        try { count = Math.max(1, Math.min(64, Integer.parseInt(n.trim()))); } catch (NumberFormatException ignored) {}
        return this;
    }

    Opt warn(Supplier<String> w) { warn = w; return this; }

    /**
     * Private, so every tile is made through a factory below; kind and key are final and cannot
     * change after construction.
     */
    private Opt(Kind kind, String key, String icon) { this.kind = kind; this.key = key; this.icon = icon; }

    static Opt toggle(String key, String icon, String path, boolean def) {
        Opt o = new Opt(Kind.TOGGLE, key, icon); o.path = path; o.def = def; return o;
    }

    static Opt number(String key, String icon, String path, long def, String unit) {
        Opt o = new Opt(Kind.NUMBER, key, icon); o.path = path; o.def = def; o.unit = unit; return o;
    }

    static Opt percent(String key, String icon, String path, double def) {
        Opt o = new Opt(Kind.PERCENT, key, icon); o.path = path; o.def = def; return o;
    }

    static Opt decimal(String key, String icon, String path, double def, double max, String unit) {
        Opt o = new Opt(Kind.DECIMAL, key, icon); o.path = path; o.def = def; o.dmax = max; o.unit = unit; return o;
    }

    static Opt text(String key, String icon, String path, String def) {
        Opt o = new Opt(Kind.TEXT, key, icon); o.path = path; o.def = def; return o;
    }

    /**
     * A SECRET starts with an empty string as its default rather than a caller-supplied value.
     */
    static Opt secret(String key, String icon, String path) {
        Opt o = new Opt(Kind.SECRET, key, icon); o.path = path; o.def = ""; return o;
    }

    /**
     * LIST and LINES tiles set no default, so def stays null for them.
     */
    static Opt list(String key, String icon, String path) {
        Opt o = new Opt(Kind.LIST, key, icon); o.path = path; return o;
    }

    static Opt lines(String key, String icon, String path) {
        Opt o = new Opt(Kind.LINES, key, icon); o.path = path; return o;
    }

    static Opt choice(String key, String icon, String path, String def, String... choices) {
        Opt o = new Opt(Kind.CHOICE, key, icon); o.path = path; o.def = def; o.choices = choices; return o;
    }

    /**
     * OPEN and ACTION tiles set no path, so path stays null and file keeps whatever value in() or
     * statusIn() last gave it.
     */
    static Opt open(String key, String icon, String target, String status) {
        Opt o = new Opt(Kind.OPEN, key, icon); o.target = target; o.status = status; return o;
    }

    static Opt action(String key, String icon, BiConsumer<Gui, InventoryClickEvent> action) {
        Opt o = new Opt(Kind.ACTION, key, icon); o.action = action; return o;
    }

    Opt in(String file) { this.file = file; return this; }

    Opt range(long min, long max) { this.min = min; this.max = max; return this; }

    Opt plain() { plain = true; return this; }

    Opt zeroOff() { zeroOff = true; return this; }

    Opt valid(Predicate<String> p) { this.valid = p; return this; }

    Opt need(Need n) { this.need = n; return this; }

    Opt pack() { this.pack = true; return this; }

    Opt packLang() { this.packLang = true; return this; }

    Opt restart() { this.restart = true; return this; }

    Opt after(Runnable r) { this.after = r; return this; }

    Opt raw() { raw = true; return this; }

    Opt labels(String langPath) { choiceLang = langPath; return this; }

    Opt named(String n) { name = n; return this; }

    Opt shown(Function<Player, String> f) { shown = f; return this; }

    /**
     * Writes the same file field as in(), so whichever of the two is called last takes effect.
     */
    Opt statusIn(String file) { this.file = file; return this; }

    // shared validators
    // colour may be left empty
    static final Predicate<String> COLOR = s -> s.trim().isEmpty()
            || s.trim().replace("&", "").matches("#?[0-9A-Fa-f]{6}");
    /**
     * Every '&' is stripped before matching, so "&#FF00aa" and "FF00AA" both pass; unlike COLOR,
     * blank input fails.
     */
    static final Predicate<String> COLOR_REQUIRED = s -> s.trim().replace("&", "").matches("#?[0-9A-Fa-f]{6}");
    // date may be left empty
    static final Predicate<String> DATE = s -> s.trim().isEmpty() || s.trim().matches("\\d{4}-\\d{2}-\\d{2}");
    /**
     * Passes only when Bukkit's Material.matchMaterial finds a material for the trimmed name.
     */
    static final Predicate<String> MATERIAL = s -> Material.matchMaterial(s.trim()) != null;
    /**
     * Accepts one or more H:MM or HH:MM times separated by spaces or commas, so "9:00, 17:30"
     * passes; only the digit counts are checked.
     */
    static final Predicate<String> TIMES = s -> s.trim().matches("(\\d{1,2}:\\d{2})([\\s,]+\\d{1,2}:\\d{2})*");
    // one or more number and unit pairs, units s m h d w
    static final Predicate<String> DURATION = s -> s.trim().matches("(\\d+\\s*[smhdw]\\s*)+");
}
