/*
 * Lists every menu, with shipped menus first and then shops, and marks whether each is drawn. It
 * has three modes that all share one paged grid. A plain click sends the viewer to the web editor.
 * A right click lists the backups of that menu file, newest name first, and picking one restores
 * it. A shift click lists drawn menus whose skin block can be copied onto the chosen one. Restores
 * and copies back up the file they overwrite, then close all menus and reload them.
 */
package dev.ixdaren.flaretokens.menu;

import dev.ixdaren.flaretokens.FlareTokens;
import dev.ixdaren.flaretokens.web.WebEditor;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Every menu, which ones have been drawn, the versions of each that still exist
 * on disk, and copying one menu's look onto another.
 */
public final class DrawnMenusMenu extends Gui {

    /**
     * Three rows of seven, so one page holds 21 entries.
     */
    private static final int[] GRID = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34};

    /**
     * LIST shows all menus, VERSIONS shows the backups of target, and COPY_FROM shows possible
     * skin sources for target.
     */
    enum Mode { LIST, VERSIONS, COPY_FROM }

    private final Mode mode;
    /**
     * Null in LIST mode; the other two modes read it.
     */
    private final MenuDef target;
    /**
     * Zero-based page, moved by the arrow buttons.
     */
    private int page;

    public DrawnMenusMenu(FlareTokens plugin, Player viewer) {
        this(plugin, viewer, Mode.LIST, null);
    }

    private DrawnMenusMenu(FlareTokens plugin, Player viewer, Mode mode, MenuDef target) {
        super(plugin, viewer);
        this.mode = mode;
        this.target = target;
    }

    @Override
    protected String title() {
        return switch (mode) {
            case VERSIONS -> lang().raw("gui.drawn.versions-title").replace("{menu}", target.id);
            case COPY_FROM -> lang().raw("gui.drawn.copy-title").replace("{menu}", target.id);
            default -> lang().raw("gui.drawn.title");
        };
    }

    @Override
    protected int rows() {
        return 6;
    }

    /** Shipped menus first, then shops, leaving out the confirm dialog. */
    private List<MenuDef> all() {
        List<MenuDef> out = new ArrayList<>();
        for (String id : MenuManager.BUILTIN) {
            MenuDef d = plugin.menus().builtin(id);
            // Missing built-ins are skipped.
            if (d != null && !d.id.equals("confirm")) out.add(d);
        }
        out.addAll(plugin.menus().shops());
        return out;
    }

    @Override
    protected void build() {
        if (mode == Mode.VERSIONS) versions();
        else menus();

        set(49, button("DARK_OAK_DOOR", "gui.common.back"), e -> {
            // From the list, back goes to the settings PACK section. From the other modes it goes
            // to a fresh list on page 0.
            if (mode == Mode.LIST) new SettingsMenu(plugin, viewer, SettingsMenu.Section.PACK).openLater();
            else new DrawnMenusMenu(plugin, viewer).openLater();
        });
        if (mode == Mode.LIST) set(4, button("KNOWLEDGE_BOOK", "gui.drawn.help"));
        fill();
    }

    private void menus() {
        List<MenuDef> list = all();
        if (mode == Mode.COPY_FROM) {
            // only a drawn menu can lend its look, and only another menu can receive it
            list.removeIf(m -> m.skinGlyph == null || m == target);
            if (list.isEmpty()) {
                set(22, button("BARRIER", "gui.drawn.copy-none"));
                return;
            }
        }
        // Page 1 starts at entry 21, page 2 at entry 42.
        int from = page * GRID.length;
        for (int i = 0; i < GRID.length && from + i < list.size(); i++) {
            MenuDef d = list.get(from + i);
            boolean drawn = d.skinGlyph != null;
            // Flagged newer when the menu was drawn in a format above the current SkinGate format
            // while SkinGate is active.
            boolean newer = drawn && d.skinFormat > SkinGate.format() && SkinGate.active();
            String state = lang().raw(newer ? "gui.drawn.state-newer" : drawn ? "gui.drawn.state-drawn" : "gui.drawn.state-plain");
            String key = mode == Mode.COPY_FROM ? "gui.drawn.source" : "gui.drawn.menu";
            set(GRID[i], button(drawn ? "PAINTING" : "ITEM_FRAME", key,
                    "{menu}", d.id, "{title}", d.title, "{state}", state,
                    "{rows}", String.valueOf(Math.max(1, d.size / 9))), e -> {
                // In copy mode a click copies from d. Otherwise shift opens copy mode with d as
                // target, right click opens its versions, and any other click opens the web
                // editor.
                if (mode == Mode.COPY_FROM) copyFrom(d);
                else if (e.isShiftClick()) new DrawnMenusMenu(plugin, viewer, Mode.COPY_FROM, d).openLater();
                else if (e.isRightClick()) new DrawnMenusMenu(plugin, viewer, Mode.VERSIONS, d).openLater();
                else editOnline(d);
            });
        }
        pages(list.size());
    }

    private void pages(int size) {
        // Previous shows only after the first page. Next shows while entries remain past this
        // page: on page 0 with 22 entries, 21 < 22, so it shows.
        if (page > 0) set(45, button("ARROW", "gui.common.previous"), e -> {
            page--;
            refresh();
        });
        if ((page + 1) * GRID.length < size) set(53, button("ARROW", "gui.common.next"), e -> {
            page++;
            refresh();
        });
    }

    private void editOnline(MenuDef d) {
        viewer.closeInventory();
        // Runs as the viewer after the inventory is closed.
        Bukkit.dispatchCommand(viewer, "flaretokens web " + d.id);
    }

    private String rel(MenuDef d) {
        // Path inside a backup folder, such as "menus/" or "shops/" plus the file name.
        return (d.builtin ? "menus/" : "shops/") + d.file.getName();
    }

    /** The backups that still hold this menu, newest first. */
    private List<File> versionsOf(MenuDef d) {
        List<File> out = new ArrayList<>();
        // Takes every folder named "menus-*", including the restore and copy backups this class
        // writes.
        File[] dirs = new File(plugin.getDataFolder(), "backups")
                .listFiles(file -> file.isDirectory() && file.getName().startsWith("menus-"));
        if (dirs == null) return out;
        // Sorted by whole folder name in descending order; the list is sorted by time below, and
        // this order stays for files written at the same time.
        Arrays.sort(dirs, (a, b) -> b.getName().compareTo(a.getName()));
        String rel = rel(d);
        for (File dir : dirs) {
            File f = new File(dir, rel);
            // Backups that lack this menu's file are skipped.
            if (f.isFile()) out.add(f);
        }
        // Newest first by the time each backup file was written, across all prefixes.
        out.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        return out;
    }

    private void versions() {
        List<File> list = versionsOf(target);
        if (list.isEmpty()) {
            set(22, button("BARRIER", "gui.drawn.versions-none"));
            return;
        }
        int from = page * GRID.length;
        for (int i = 0; i < GRID.length && from + i < list.size(); i++) {
            File f = list.get(from + i);
            String when = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date(f.lastModified()));
            // The backup folder sits two levels above the file because rel has one subfolder; only
            // the "menus-web-" prefix is stripped for display.
            String folder = f.getParentFile().getParentFile().getName().replace("menus-web-", "");
            boolean drawn;
            try {
                drawn = WebEditor.drawn(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            } catch (IOException e) {
                // An unreadable file is shown as plain.
                drawn = false;
            }
            set(GRID[i], button(drawn ? "PAINTING" : "PAPER", "gui.drawn.version",
                    "{when}", when, "{name}", folder,
                    "{state}", lang().raw(drawn ? "gui.drawn.state-drawn" : "gui.drawn.state-plain")), click -> restore(f));
        }
        pages(list.size());
    }

    /** Put a chosen version back, and keep the file it replaces. */
    private void restore(File version) {
        try {
            File now = target.file;
            // The current file is kept in a timestamped menus-restore folder, which later appears
            // in the versions list too.
            File keep = new File(plugin.getDataFolder(), "backups/menus-restore-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + "/" + rel(target));
            keep.getParentFile().mkdirs();
            // If the current file is missing, nothing is kept and the restore still writes.
            if (now.isFile()) Files.copy(now.toPath(), keep.toPath(), StandardCopyOption.REPLACE_EXISTING);
            Files.copy(version.toPath(), now.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // Open menus are closed and the definitions reloaded so the restored file takes
            // effect.
            plugin.menus().closeAll();
            plugin.menus().load();
            lang().send(viewer, "drawn.restored", "{menu}", target.id);
        } catch (IOException ex) {
            lang().send(viewer, "drawn.failed", "{error}", String.valueOf(ex.getMessage()));
        }
        // Reopens the list whether or not the restore worked.
        new DrawnMenusMenu(plugin, viewer).openLater();
    }

    /** Put one menu's skin block on another, keeping a backup of the target first. */
    private void copyFrom(MenuDef source) {
        try {
            String src = new String(Files.readAllBytes(source.file.toPath()), StandardCharsets.UTF_8);
            // Null when the source has no top-level "skin:" line.
            String block = topBlock(src, "skin");
            if (block == null) {
                lang().send(viewer, "drawn.failed", "{error}", lang().reason("@no-skin|" + source.id));
                return;
            }
            // the glyph does not come along; it is left empty in the copy
            block = block.replaceAll("(?m)^(\\s+glyph:).*$", "$1 \"\"");

            File now = target.file;
            String dst = new String(Files.readAllBytes(now.toPath()), StandardCharsets.UTF_8);
            File keep = new File(plugin.getDataFolder(), "backups/menus-copy-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + "/" + rel(target));
            keep.getParentFile().mkdirs();
            // The backup is written before the target; a failure here aborts before any write.
            Files.copy(now.toPath(), keep.toPath(), StandardCopyOption.REPLACE_EXISTING);

            String old = topBlock(dst, "skin");
            // Without a skin block, trailing whitespace is trimmed and the block appended on a new
            // line. Otherwise every occurrence of the old block text is replaced.
            String out = old == null ? dst.replaceAll("\\s*$", "") + "\n" + block : dst.replace(old, block);
            Files.write(now.toPath(), out.getBytes(StandardCharsets.UTF_8));

            plugin.menus().closeAll();
            plugin.menus().load();
            lang().send(viewer, "drawn.copied", "{from}", source.id, "{menu}", target.id);
            viewer.closeInventory();
            // The web editor opens on the target straight after the copy.
            Bukkit.dispatchCommand(viewer, "flaretokens web " + target.id);
        } catch (IOException ex) {
            lang().send(viewer, "drawn.failed", "{error}", String.valueOf(ex.getMessage()));
        }
    }

    /** One whole top-level block lifted out by indent. */
    static String topBlock(String text, String key) {
        // A limit of -1 keeps trailing empty lines.
        String[] lines = text.split("\n", -1);
        StringBuilder b = null;
        for (String line : lines) {
            if (b == null) {
                // The key must start at column 0 and be followed directly by ":".
                if (line.startsWith(key + ":")) {
                    b = new StringBuilder(line).append('\n');
                }
            } else {
                // The block ends at the first non-empty line that is not indented by a space or
                // tab; blank lines inside it are kept.
                if (!line.isEmpty() && !line.startsWith(" ") && !line.startsWith("\t")) {
                    break;
                }
                b.append(line).append('\n');
            }
        }
        if (b == null) return null;
        String s = b.toString();
        while (s.endsWith("\n\n")) s = s.substring(0, s.length() - 1);
        return s;
    }
}
