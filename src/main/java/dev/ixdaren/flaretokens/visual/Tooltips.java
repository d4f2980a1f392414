/*
 * Keeps each item's tooltip style in an item tag and shows or hides the real style for each
 * viewer. It also draws the style sprites that go into the generated pack. load() fills the shared
 * set of known style names and the always flag from the config; apply() and adapt() then ask
 * shownTo(), which checks those two and the PACK set kept by packLoaded(). Rendering code
 * registers the viewer with viewer() on its thread, so apply() can tell whom the item is built
 * for. files() draws a background and a frame PNG with nine-slice metadata for each configured
 * style, and write() puts them, with pack.mcmeta and a README, into a folder and a zip.
 */
package dev.ixdaren.flaretokens.visual;

import dev.ixdaren.flaretokens.FlareTokens;
import dev.ixdaren.flaretokens.util.ItemTags;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * A resource pack made by the plugin itself. The styles of the tooltip are drawn from the colors of
 * visuals.yml and written in assets/, and every item is marked with its style in the tag "tip": the
 * style name is set for players who have the pack and taken off for the others.
 */
public final class Tooltips {

    /**
     * Namespace for plain style names: key() turns "gold" into flaretokens:gold, which matches the
     * assets/flaretokens path that files() writes.
     */
    static final String NAMESPACE = "flaretokens";

    private final FlareTokens plugin;
    private final Visuals visuals;
    /**
     * Lower-cased style names from the last load(). It is replaced by a whole new set rather than
     * changed in place, so readers on other threads see either the old set or the new one. It is
     * empty when tooltips are disabled, which makes shownTo() false for everyone.
     */
    private static volatile Set<String> known = Collections.emptySet();

    Tooltips(FlareTokens plugin, Visuals visuals) {
        this.plugin = plugin;
        this.visuals = visuals;
    }

    /**
     * Must run before adapt() or apply() rely on the new config, since both read known and always
     * through shownTo().
     */
    void load() {
        // Only the word "always", in any case, turns the flag on; the default "auto" and every
        // other value leave it off, so players are then judged by PACK.
        always = "always".equalsIgnoreCase(visuals.config().getString("tooltips.players-have-pack", "auto"));
        ConfigurationSection s = visuals.config().getConfigurationSection("tooltips.styles");
        Set<String> names = new HashSet<>();
        // Style names are collected only when tooltips.enabled is true; otherwise known becomes
        // empty.
        if (s != null && visuals.config().getBoolean("tooltips.enabled", false)) {
            for (String k : s.getKeys(false)) names.add(k.toLowerCase(Locale.ROOT));
        }
        known = names;
    }

    /** The player whose view is being built on this thread. */
    private static final ThreadLocal<Player> VIEWER = new ThreadLocal<>();
    /**
     * UUIDs of players reported as having the pack; it is a concurrent set because packLoaded()
     * and shownTo() may run on different threads.
     */
    private static final Set<UUID> PACK = ConcurrentHashMap.newKeySet();
    /**
     * Set by load(); when true, shownTo() ignores PACK and answers true for every non-null player
     * while any style is known.
     */
    static volatile boolean always;

    /** Who stands on this thread while the meta turns; returns who was there before. */
    public static Player viewer(Player p) {
        // Callers keep the returned player and pass it back afterwards to restore the earlier
        // viewer; passing null clears the slot instead of storing null.
        Player before = VIEWER.get();
        if (p == null) VIEWER.remove();
        else VIEWER.set(p);
        return before;
    }

    /** The name goes to whoever has our pack, or to everyone when players are set to always have it. */
    public static boolean shownTo(Player p) {
        // Example: with known = {gold} and always false, a player whose UUID is in PACK gets true
        // and the others get false; with known empty every player gets false.
        return p != null && !known.isEmpty() && (always || PACK.contains(p.getUniqueId()));
    }

    /** Records whether the player has the pack loaded. */
    static void packLoaded(Player p, boolean loaded) {
        // PACK is a set, so adding a UUID twice or removing one that is absent has no effect.
        if (loaded) PACK.add(p.getUniqueId());
        else PACK.remove(p.getUniqueId());
    }

    /** Writes the style in the item, and puts the right name depending on who will see it. */
    public static void apply(ItemMeta meta, String style) {
        // Returns without touching the item when the tooltip feature check fails, so not even the
        // tag is written.
        if (meta == null || style == null || !Need.TOOLTIP.ok()) return;
        // Example: "  Gold " becomes "gold"; "none", "false" or a blank value leave the item
        // untouched.
        String s = style.trim().toLowerCase(Locale.ROOT);
        if (s.isEmpty() || s.equals("none") || s.equals("false")) return;
        // The tag always keeps the style, but the visible style is set only for a viewer allowed
        // to see it. With no viewer on this thread shownTo() is false, so the style is cleared,
        // and adapt() can restore it later from the tag.
        ItemTags.set(meta, "tip", s);
        set(meta, shownTo(VIEWER.get()) ? s : null);
    }

    private static String spriteName(String style) {
        return style.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_");
    }

    /** A plain name is one of ours; one with a colon is from another pack and is used as it is. */
    private static NamespacedKey key(String s) {
        if (s == null) return null;
        // A colon after the first character, as in "other:fancy", is parsed as a full key; a name
        // that starts with a colon falls through to the known-name check.
        if (s.indexOf(':') > 0) return NamespacedKey.fromString(s);
        // A plain name that is not in known gives null, which set() applies as no style.
        return known.contains(s) ? new NamespacedKey(NAMESPACE, spriteName(s)) : null;
    }

    /**
     * Compares the current style with the wanted one and writes only when they differ, returning
     * true only on a real change; adapt() uses this to skip writing back items that did not
     * change.
     */
    private static boolean set(ItemMeta meta, String style) {
        try {
            NamespacedKey want = key(style);
            // The getter and setter are looked up by reflection. On a server API that lacks them
            // getMethod throws, and the catch below turns that into false.
            Object now = ItemMeta.class.getMethod("getTooltipStyle").invoke(meta);
            if (now == null ? want == null : now.equals(want)) return false;
            ItemMeta.class.getMethod("setTooltipStyle", NamespacedKey.class).invoke(meta, want);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Removes the name, or puts it back, from everything that owns one in the inventory. */
    public static void adapt(Player p, Inventory inv) {
        if (inv == null || !Need.TOOLTIP.ok()) return;
        // Worked out once for the whole inventory, since the viewer is the same for every slot.
        boolean show = shownTo(p);
        ItemStack[] items = inv.getContents();
        for (int i = 0; i < items.length; i++) {
            ItemStack it = items[i];
            // Empty slots and items without meta cannot carry the tag, so they are skipped.
            if (it == null || !it.hasItemMeta()) continue;
            ItemMeta meta = it.getItemMeta();
            String style = ItemTags.get(meta, "tip");
            // Items never given a style through apply() have no tag and are left alone.
            if (style == null) continue;
            // A hidden style is cleared to null; a shown one is rebuilt from the tag through
            // key(), so a name no longer in known is also cleared.
            if (set(meta, show ? style : null)) {
                // The changed meta is set on the stack and the stack is put back in slot i, so the
                // inventory holds the new meta.
                it.setItemMeta(meta);
                inv.setItem(i, it);
            }
        }
    }

    /** assets/flaretokens/textures/gui/sprites/tooltip/<style>_background.png and _frame.png, from config. */
    Map<String, byte[]> files() {
        // Insertion order keeps the four files of each style together and in the same order on
        // every run.
        Map<String, byte[]> out = new LinkedHashMap<>();
        ConfigurationSection s = visuals.config().getConfigurationSection("tooltips.styles");
        // With no styles section the map stays empty and the pack gets no tooltip sprites.
        if (s == null) return out;
        for (String name : s.getKeys(false)) {
            ConfigurationSection c = s.getConfigurationSection(name);
            if (c == null) continue;
            // Example: "Gold Star!" becomes "gold_star_", because every character outside a-z,
            // 0-9, underscore, dot and dash turns into an underscore.
            String n = spriteName(name);
            // the sprite names the client looks up for a tooltip style, each drawn as a nine-slice
            String base = "assets/flaretokens/textures/gui/sprites/tooltip/" + n;
            try {
                // Each image is followed by its metadata file, which has the image's name with
                // .mcmeta added.
                out.put(base + "_background.png", png(background(c)));
                // The background uses a border of 9 and the frame a border of 10, both measured on
                // the 100 by 100 images drawn below.
                out.put(base + "_background.png.mcmeta", scaling(9, true));
                out.put(base + "_frame.png", png(frame(c)));
                out.put(base + "_frame.png.mcmeta", scaling(10, true));
            } catch (IOException e) {
                // A style whose drawing fails is logged and the loop goes on with the next style.
                plugin.getLogger().warning("Could not draw the tooltip style " + name + ": " + e.getMessage());
            }
        }
        return out;
    }

    private static byte[] scaling(int border, boolean stretchInner) {
        // The JSON is built by hand. Its width and height of 100 match the images from
        // background() and frame(); both callers pass true, which adds "stretch_inner": true.
        return ("{\n  \"gui\": {\n    \"scaling\": {\n      \"type\": \"nine_slice\",\n"
                + "      \"width\": 100,\n      \"height\": 100,\n      \"border\": " + border
                + (stretchInner ? ",\n      \"stretch_inner\": true" : "")
                + "\n    }\n  }\n}\n").getBytes(StandardCharsets.UTF_8);
    }

    private static BufferedImage background(ConfigurationSection c) {
        int top = rgb(c.getString("background-top", "#2A0C45"), 0x2A0C45);
        int bottom = rgb(c.getString("background-bottom", "#160528"), 0x160528);
        // Opacity is a percent; the default 96 gives an alpha of 245.
        int alpha = alpha(c.getInt("opacity", 96));
        // Pixels outside the 8..91 square keep the zero value of a new ARGB image, which is fully
        // transparent.
        BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
        for (int y = 8; y < 92; y++) {
            // t runs from 0 at y = 8 to 1 at y = 91 (83 / 83), so the first row gets the top color
            // and the last row the bottom color.
            int col = mix(top, bottom, (y - 8) / 83.0);
            for (int x = 8; x < 92; x++) {
                // Alpha goes in the top byte; col holds only the 24 RGB bits from mix().
                img.setRGB(x, y, (alpha << 24) | col);
            }
        }
        return img;
    }

    private static BufferedImage frame(ConfigurationSection c) {
        int top = rgb(c.getString("border-top", "#FFD75A"), 0xFFD75A);
        int bottom = rgb(c.getString("border-bottom", "#E3B039"), 0xE3B039);
        String innerRaw = c.getString("inner-line", "#9F475C");
        String cornersRaw = c.getString("corners", "#FFEC96");
        // The default of 67 percent gives an alpha of 171.
        int innerAlpha = alpha(c.getInt("inner-opacity", 67));
        // The border width is clamped to 1..3; for example, 5 becomes 3 and 0 becomes 1.
        int width = Math.max(1, Math.min(3, c.getInt("border-width", 1)));

        BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);

        // outer line, vertical gradient
        for (int w = 0; w < width; w++) {
            // Each extra width steps outward. Width 1 draws only the square at 9..90, while width
            // 3 draws squares at 7..92, 8..91 and 9..90, so the innermost line stays at 9 whatever
            // the width.
            int a = 9 - (width - 1) + w;
            int b = 99 - a;
            for (int y = a; y <= b; y++) {
                // The gradient runs over each square's own height, so t is 0 on its top row and 1
                // on its bottom row.
                int col = 0xFF000000 | mix(top, bottom, (double) (y - a) / (b - a));
                img.setRGB(a, y, col);
                img.setRGB(b, y, col);
                // The top and bottom rows are filled across in their single color, which closes
                // the square.
                if (y == a || y == b) {
                    for (int x = a; x <= b; x++) img.setRGB(x, y, col);
                }
            }
        }

        // inner line, slightly transparent
        if (innerRaw != null && !innerRaw.trim().isEmpty()) {
            int inner = (innerAlpha << 24) | rgb(innerRaw, 0x9F475C);
            // The inner line is the square at 10..89, right inside the innermost outer line at
            // 9..90.
            for (int i = 10; i <= 89; i++) {
                img.setRGB(10, i, inner);
                img.setRGB(89, i, inner);
                img.setRGB(i, 10, inner);
                img.setRGB(i, 89, inner);
            }
        }

        // two pixels at every corner where the two lines meet
        if (cornersRaw != null && !cornersRaw.trim().isEmpty()) {
            int corner = 0xFF000000 | rgb(cornersRaw, 0xFFEC96);
            // a sits one pixel outside the outermost outer line. For width 1, a = 8 and b = 90, so
            // each 2 by 2 block covers 8..9 or 90..91 on each axis.
            int a = 9 - (width - 1) - 1;
            int b = 99 - a - 1;
            for (int dx = 0; dx < 2; dx++) {
                for (int dy = 0; dy < 2; dy++) {
                    img.setRGB(a + dx, a + dy, corner);
                    img.setRGB(b + dx, a + dy, corner);
                    img.setRGB(a + dx, b + dy, corner);
                    img.setRGB(b + dx, b + dy, corner);
                }
            }
        }

        return img;
    }

    static int rgb(String hex, int def) {
        if (hex == null) return def;
        // Every "&" and "#" is removed, so "#FFD75A" and "&FFD75A" both parse.
        String h = hex.trim().replace("&", "").replace("#", "");
        // With eight digits, the first two are dropped and the last six are used as the color.
        if (h.length() == 8) h = h.substring(2);
        try {
            // Any length other than six, or a digit that is not hex, gives def.
            return h.length() == 6 ? Integer.parseInt(h, 16) : def;
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static int alpha(int percent) {
        // The percent is clamped to 0..100 and scaled to 0..255; for example, 50 gives 127.5,
        // which rounds to 128.
        return Math.max(0, Math.min(255, Math.round(Math.max(0, Math.min(100, percent)) * 2.55f)));
    }

    private static int mix(int from, int to, double t) {
        // t is clamped to 0..1, so a value outside that range yields one of the two end colors.
        t = Math.max(0.0, Math.min(1.0, t));
        // Each channel is mixed on its own. Example: 0x000000 and 0xFFFFFF at t = 0.5 give 127.5
        // per channel, which rounds to 128, so the result is 0x808080.
        int red = (int) Math.round(((from >> 16) & 0xFF) * (1.0 - t) + ((to >> 16) & 0xFF) * t);
        int green = (int) Math.round(((from >> 8) & 0xFF) * (1.0 - t) + ((to >> 8) & 0xFF) * t);
        int blue = (int) Math.round((from & 0xFF) * (1.0 - t) + (to & 0xFF) * t);
        // The result holds only RGB bits; callers add the alpha.
        return (red << 16) | (green << 8) | blue;
    }

    private static byte[] png(BufferedImage img) throws IOException {
        // The PNG is made in memory so the same bytes can go both to disk and into the zip.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** Writes the files in the resourcepack folder and in a zip to send as a pack. */
    static File write(FlareTokens plugin, Map<String, byte[]> files) {
        File dir = new File(plugin.getDataFolder(), "resourcepack");
        File zip = new File(plugin.getDataFolder(), "FlareTokens-pack.zip");
        try {
            // The folder is emptied first, so styles removed from the config leave no files
            // behind.
            deleteTree(dir);
            Map<String, byte[]> all = new LinkedHashMap<>();
            all.put("pack.mcmeta", ("{\n  \"pack\": {\n"
                    + "    \"description\": \"FlareTokens: tooltip styles and toast header\",\n"
                    + "    \"pack_format\": 42,\n"
                    + "    \"supported_formats\": [42, 999],\n"
                    + "    \"min_format\": 42,\n"
                    + "    \"max_format\": 999\n"
                    + "  }\n}\n").getBytes(StandardCharsets.UTF_8));
            all.put("README.txt", ("These files are made by FlareTokens from visuals.yml (tooltip styles, toast header).\n\n"
                    + "Easiest: send FlareTokens-pack.zip as the pack of the server (server.properties resource-pack=<link to the zip>,\n"
                    + "resource-pack-sha1=<the SHA-1 that /tokens pack shows>).\n\n"
                    + "Into a pack you already send:\n"
                    + "- copy assets/flaretokens/ as it is (the pictures of the tooltip styles);\n"
                    + "- if you set a toast header: do NOT copy assets/minecraft/lang/*.json over the files of your pack; open them and\n"
                    + "  add the line \"advancements.toast....\" to the files your pack already has (same file names).\n\n"
                    + "These files are written again at every /tokens reload: change visuals.yml, not these files.\n")
                    .getBytes(StandardCharsets.UTF_8));
            // Style and lang files come after the two fixed files; their keys are paths relative
            // to the folder and to the zip root.
            all.putAll(files);

            for (Map.Entry<String, byte[]> e : all.entrySet()) {
                File f = new File(dir, e.getKey());
                // Parent folders are created for each path, since the tree was just deleted.
                f.getParentFile().mkdirs();
                try (OutputStream stream = new FileOutputStream(f)) {
                    stream.write(e.getValue());
                }
            }
            // Entries are written in the LinkedHashMap order, which together with the fixed entry
            // times keeps the zip bytes the same for the same input.
            try (ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(zip))) {
                for (Map.Entry<String, byte[]> e : all.entrySet()) {
                    ZipEntry zipEntry = new ZipEntry(e.getKey());
                    zipEntry.setTime(0L); // always the same bytes: always the same SHA-1
                    zipOut.putNextEntry(zipEntry);
                    zipOut.write(e.getValue());
                    zipOut.closeEntry();
                }
            }
        } catch (IOException e) {
            // On failure a warning is logged and the zip File is still returned, whether or not it
            // was fully written.
            plugin.getLogger().warning("Could not write the resource pack files: " + e.getMessage());
        }
        return zip;
    }

    private static void deleteTree(File f) {
        // Children are deleted first so each folder is empty when its own turn comes; for a plain
        // file or a missing path listFiles() gives null and only the path itself is removed.
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteTree(c);
        if (f.exists()) f.delete();
    }
}
