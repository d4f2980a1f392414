/*
 * Shows the daily or weekly token board with zero earners removed. It totals what they earned and
 * flags unusual amounts through unusual(), using either the configured alert threshold or a rule
 * based on the middle entry. Up to fourteen players appear as heads that open their history. The
 * clock button swaps period by opening a new menu with week flipped.
 */
package dev.ixdaren.flaretokens.menu;

import dev.ixdaren.flaretokens.FlareTokens;
import dev.ixdaren.flaretokens.data.Storage;
import dev.ixdaren.flaretokens.util.Num;
import dev.ixdaren.flaretokens.util.Sched;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

/**
 * The top earners of the day or week, with unusually high earnings flagged.
 */
final class EconomyMenu extends Gui {

    /**
     * Picks the "weekly" board and a seven-times alert threshold.
     */
    private final boolean week;

    EconomyMenu(FlareTokens plugin, Player viewer) {
        this(plugin, viewer, false);
    }

    EconomyMenu(FlareTokens plugin, Player viewer, boolean week) {
        super(plugin, viewer);
        this.week = week;
    }

    @Override
    protected String title() {
        return lang().raw("gui.economy.title");
    }

    @Override
    protected int rows() {
        return 6;
    }

    @Override
    protected void build() {
        // A copy, so removeIf does not change the list returned by top().
        List<Storage.Account> top = new ArrayList<>(plugin.tokens().top(week ? "weekly" : "daily"));
        // only players who have earned something
        top.removeIf(account -> account.tokens <= 0);
        long total = 0;
        for (Storage.Account a : top) total += a.tokens;
        // the middle of the list, and the configured alert threshold for the period
        long middle = top.isEmpty() ? 0 : top.get(top.size() / 2).tokens;
        // A per-day threshold of 1000 gives 7000 for the week. Zero turns the threshold off.
        long alert = plugin.getConfig().getLong("economy.alert-earned-per-day", 0L) * (week ? 7 : 1);
        int strange = 0;
        // Counts flags over all earners, not only the fourteen shown.
        for (Storage.Account a : top) if (unusual(a.tokens, middle, alert, top.size())) strange++;

        set(4, button(mat("SPYGLASS", "COMPASS"), "gui.economy.info",
                "{period}", lang().raw(week ? "gui.economy.week" : "gui.economy.today"),
                "{total}", Num.commas(total),
                "{players}", String.valueOf(top.size()), "{strange}", String.valueOf(strange)));

        // Two rows of seven; earners past the fourteenth are not shown.
        int[] slots = {19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34};
        for (int i = 0; i < slots.length && i < top.size(); i++) {
            Storage.Account a = top.get(i);
            boolean odd = unusual(a.tokens, middle, alert, top.size());
            String name = a.name == null ? "?" : a.name;
            set(slots[i], button("head:" + name, odd ? "gui.economy.player-odd" : "gui.economy.player",
                    "{player}", name, "{place}", String.valueOf(i + 1),
                    "{amount}", Num.commas(a.tokens)),
                    e -> plugin.menus().openHistory(viewer, a.uuid, name, null));
        }
        if (top.isEmpty()) set(22, button("GRAY_DYE", "gui.economy.empty"));

        set(48, button("CLOCK", week ? "gui.economy.show-today" : "gui.economy.show-week"),
                e -> new EconomyMenu(plugin, viewer, !week).openLater());
        set(49, button("DARK_OAK_DOOR", "gui.common.back"), e -> new SettingsMenu(plugin, viewer, SettingsMenu.Section.ECONOMY).openLater());
        set(50, button("BARRIER", "gui.common.close"), e -> Sched.next(viewer, viewer::closeInventory));
        fill();
    }

    /** Whether an amount earned stands out, by the alert threshold if one is set. */
    static boolean unusual(long earned, long middle, long alert, int players) {
        // With a threshold the middle is ignored and earned must strictly exceed it. Without one,
        // five players and a middle of 60 flag earned of 601 or more, since it must exceed 600 and
        // also reach 500.
        if (alert > 0) return earned > alert;
        // without a threshold: at least four players, over ten times the middle and at least 500
        return players >= 4 && middle > 0 && earned > middle * 10 && earned >= 500;
    }
}
