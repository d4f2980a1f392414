/*
 * Draws one settings section as a six-row page: the section card in the top row, up to 21 options
 * per page in the middle rows, page arrows in the bottom corners, and reload, back and close
 * buttons in the bottom middle. The section is looked up again by its id on every build and every
 * title, so a reload that drops it shows a placeholder instead of failing. The page index lives on
 * the instance and is clamped on each build, because the option list is re-read each time and may
 * have shrunk. Each option slot hands both its drawing and its clicks to OptView.
 */
package dev.ixdaren.flaretokens.menu;

import dev.ixdaren.flaretokens.FlareTokens;
import dev.ixdaren.flaretokens.feature.Showcase;
import dev.ixdaren.flaretokens.util.Sched;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

/**
 * A full-screen page of one settings section.
 *
 * <p>The options sit in a centred block in the middle three rows. The number
 * of rows it uses depends on how many options it has.
 */
final class OptionsMenu extends Gui {

    /** Centred columns for a row holding 0 to 7 options. */
    private static final int[][] SPREAD = {
            {}, {4}, {3, 5}, {3, 4, 5}, {2, 3, 5, 6}, {2, 3, 4, 5, 6}, {1, 2, 3, 5, 6, 7}, {1, 2, 3, 4, 5, 6, 7}
    };

    private final String id;
    private int page;

    OptionsMenu(FlareTokens plugin, Player viewer, String id) {
        super(plugin, viewer);
        this.id = id;
    }

    /**
     * Returns null when no section with this id is known any more; title and build both handle
     * that case.
     */
    private Options.Sub sub() {
        return Options.get(plugin, id);
    }

    @Override
    protected String title() {
        Options.Sub s = sub();
        // The title template's page placeholder is swapped for the section name, since this page
        // shows one section rather than a page count.
        String raw = lang().raw("gui.settings.title");
        String name = s == null ? id : s.title(plugin);
        String full = raw.replace("{page}/{pages}", name);
        // Strips angle-bracket tags and ampersand colour codes so that only visible characters are
        // measured.
        String plain = full.replaceAll("<[^>]*>|&#[0-9a-fA-F]{6}|&[0-9a-fk-orA-FK-OR]", "");
        // When the visible text passes 30 characters, the template is dropped and only the
        // coloured section name is shown.
        return plain.length() > 30 ? "&#9A95B0" + name : full;
    }

    @Override
    protected int rows() {
        return 6;
    }

    /** Where on screen a block of {@code n} options sits, in the middle three rows. */
    static int[] slots(int n) {
        // Worked examples: n=3 gives one row at 21, 22, 23; n=9 gives 5 then 4; n=10 gives 20 to
        // 24 then 29 to 33; n=21 fills 19 to 25, 28 to 34 and 37 to 43.
        int rows = n <= 7 ? 1 : n <= 14 ? 2 : 3;
        // Anything past 21 is left out, and build never passes more than 21.
        int[] out = new int[Math.min(n, 21)];
        int at = 0;
        int left = Math.min(n, 21);
        for (int r = 0; r < rows; r++) {
            // With two rows the first takes the rounded-up half, so an odd count puts the extra
            // option on top; with three rows each takes up to 7 in turn.
            int inRow = rows == 3 ? Math.min(7, left) : r == 0 ? (left + (rows - r) - 1) / (rows - r) : left;
            // Row r sits on screen row 2 + r, and SPREAD centres the count within columns 1 to 7.
            for (int i = 0; i < inRow; i++) out[at++] = (2 + r) * 9 + SPREAD[inRow][i];
            left -= inRow;
        }
        return out;
    }

    @Override
    protected void build() {
        Options.Sub s = sub();
        if (s == null) {
            set(22, button("BARRIER", "gui.opt-common.gone"));
            // Passing null makes the back button fall back to the settings menu.
            bottom(null);
            fill();
            return;
        }

        // The section card in the top row.
        List<String> lore = new ArrayList<>();
        for (String l : lang().lines("gui.opt." + s.key + ".info")) lore.add("&#CFCADF" + l);
        // The lines for each unmet requirement are added to the card.
        if (s.need != null) lore.addAll(s.need.missing(plugin));
        // The pack note is shown only once there is no requirement or the requirement is met.
        if (s.pack && (s.need == null || s.need.ok())) lore.add(lang().raw("gui.need.pack"));
        List<String> help = Help.lore(plugin, s.key);
        lore.addAll(help);
        String name = s.name != null ? s.name : lang().raw("gui.opt." + s.key + ".name");
        if (help.isEmpty()) {
            set(4, symbol(item(s.icon, "{color!}" + name, lore, false), s.icon, "gui.settings.opt." + s.key));
        } else {
            String title = s.title(plugin);
            set(4, symbol(item(s.icon, "{color!}" + name, lore, false), s.icon, "gui.settings.opt." + s.key),
                    e -> Sched.next(viewer, () -> {
                        viewer.closeInventory();
                        Help.chat(plugin, viewer, s.key, title);
                    }));
        }

        // The options are read fresh on every build.
        List<Opt> all = s.opts.get();
        // A ceiling division with at least one page: 0 options give 1 page, 21 give 1, and 22 give
        // 2.
        int pages = Math.max(1, (all.size() + 20) / 21);
        // Pulls a stale page index back into range after the list shrinks, e.g. from page 2 to 0.
        page = Math.max(0, Math.min(page, pages - 1));
        // At most 21 options, which matches the cap in slots, so opts.get(i) stays in range.
        List<Opt> opts = all.subList(page * 21, Math.min(all.size(), page * 21 + 21));
        if (page > 0) set(45, button("ARROW", "gui.common.previous"), e -> { page--; refresh(); });
        if (page < pages - 1) set(53, button("ARROW", "gui.common.next"), e -> { page++; refresh(); });

        int[] slots = slots(opts.size());
        for (int i = 0; i < slots.length; i++) {
            Opt o = opts.get(i);
            // Each option is given its section's title on every build, before it is rendered.
            o.owner = s.title(plugin);
            set(slots[i], OptView.render(this, plugin, o), e -> OptView.click(this, plugin, o, e));
        }

        bottom(s);
        fill();
    }

    /** Reload, back and close, the same on every page. */
    private void bottom(Options.Sub s) {
        set(48, button("LIME_DYE", "gui.settings.reload"), e -> Sched.next(viewer, () -> {
            // The deny check runs inside the deferred task, so a denied viewer keeps the menu open
            // and nothing reloads.
            if (Showcase.deny(viewer)) return;
            if (!plugin.reloadAll()) {
                viewer.closeInventory();
                lang().send(viewer, "general.config-broken");
                return;
            }
            lang().send(viewer, "general.reloaded", "{shops}", String.valueOf(plugin.menus().size()));
            // Reopening rebuilds the page, which looks the section up again by id from the
            // reloaded data.
            open();
        }));
        set(49, button("DARK_OAK_DOOR", "gui.common.back"), e -> {
            // A section can supply its own way back; otherwise a new settings menu opens.
            if (s != null && s.back != null) s.back.accept(viewer);
            else new SettingsMenu(plugin, viewer).openLater();
        });
        set(50, button("BARRIER", "gui.common.close"), e -> Sched.next(viewer, () -> viewer.closeInventory()));
    }
}
