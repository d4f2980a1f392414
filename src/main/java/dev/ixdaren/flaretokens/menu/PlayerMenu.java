/*
 * Admin card for one player, online or not, with buttons that act on them mostly by running
 * flaretokens subcommands as the viewer. open resolves a name to an id, load gathers balance,
 * daily streak, history count and network server together and then draws the card, and build lays
 * out the head and action buttons. Every change goes through a chat prompt or a ConfirmMenu and
 * ends in reopen, which later builds a new instance that loads its figures again. A figure of -1
 * means unknown and shows as a dash.
 */
package dev.ixdaren.flaretokens.menu;

import dev.ixdaren.flaretokens.FlareTokens;
import dev.ixdaren.flaretokens.data.AdminLog;
import dev.ixdaren.flaretokens.feature.Boosters;
import dev.ixdaren.flaretokens.feature.Sales;
import dev.ixdaren.flaretokens.util.Num;
import dev.ixdaren.flaretokens.util.Sched;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Admin panel for one player: balance, booster, bounty and resets.
 */
final class PlayerMenu extends Gui {

    private final UUID id;
    private final String name;
    /**
     * These stay -1 until load finishes, and again whenever their lookup fails or yields null.
     */
    private long balance = -1;
    private long streak = -1;
    private long txs = -1;
    /**
     * Network server the player is on, or null when not found or when the lookup fails.
     */
    private String server;

    private PlayerMenu(FlareTokens plugin, Player viewer, UUID id, String name) {
        super(plugin, viewer);
        this.id = id;
        this.name = name;
    }

    /** Resolve the given name to a profile, offline included. */
    static void open(FlareTokens plugin, Player viewer, String name) {
        // Online players are known at once; anyone else is looked up first,
        // so an unknown name comes back as a message.
        Player online = Bukkit.getPlayerExact(name);
        // An online player is matched by exact name, and their own spelling of it becomes the
        // title.
        if (online != null) {
            new PlayerMenu(plugin, viewer, online.getUniqueId(), online.getName()).load();
            return;
        }
        Sched.on(viewer, plugin.tokens().find(name)).thenAccept(acc -> {
            // A name with no account returns the viewer to the player list with a message.
            if (acc == null) {
                plugin.lang().send(viewer, "general.player-not-found", "{target}", name);
                new PlayerPickMenu(plugin, viewer).openLater();
                return;
            }
            new PlayerMenu(plugin, viewer, acc.uuid,
                    acc.name != null && !acc.name.isEmpty() ? acc.name : name).load();
        });
    }

    /** Gather the figures the card shows, then draw it. */
    private void load() {
        // A balance already loaded is read at once; otherwise it is fetched.
        CompletableFuture<Long> bal = plugin.tokens().isLoaded(id)
                ? CompletableFuture.completedFuture(plugin.tokens().balance(id))
                : plugin.tokens().fetch(id);
        CompletableFuture<Long> st = plugin.daily().streakOf(id);
        CompletableFuture<Long> hc = plugin.tokens().historyCount(id);
        CompletableFuture<String> at = plugin.network().where(id);
        // allOf completes once all four have finished, whether they succeeded or failed, so one
        // failed lookup still draws the card with the others.
        CompletableFuture.allOf(bal, st, hc, at).whenComplete((v, error) -> Sched.next(viewer, () -> {
            // getNow throws for a future that failed, and that case becomes null here as value
            // does with -1.
            try { server = at.getNow(null); } catch (RuntimeException ignored) { server = null; }
            balance = value(bal);
            streak = value(st);
            txs = value(hc);
            // The figures are kept, but nothing opens for a viewer who has left.
            if (!viewer.isOnline()) return;
            // Redraw in place if this menu is already open, otherwise open it.
            if (inventory() != null
                    && viewer.getOpenInventory().getTopInventory().getHolder() == this) refresh();
            else open();
        }));
    }

    private static long value(CompletableFuture<Long> f) {
        // A null result or a failed future both come out as -1.
        try { Long v = f.getNow(null); return v == null ? -1 : v; } catch (RuntimeException e) { return -1; }
    }

    @Override
    protected String title() {
        return lang().raw("gui.players.title").replace("{player}", name);
    }

    @Override
    protected int rows() {
        return 6;
    }

    /** Thousands-separated, or "-" when the figure is unknown. */
    private String n(long v) {
        return v < 0 ? "-" : Num.commas(v);
    }

    @Override
    protected void build() {
        // The player counts as offline only if they are neither on this server nor found on the
        // network; when online here with no network answer, this server's name is used.
        String where = Bukkit.getPlayer(id) == null && server == null
                ? lang().raw("gui.players.offline")
                : lang().raw("gui.players.online").replace("{server}",
                server == null ? plugin.tokens().serverName() : server);
        long bounty = plugin.social().bounties().on(id);
        Boosters.Entry boost = plugin.boosters().personal(id);
        // A booster counts only while its end time lies ahead.
        boolean boosted = boost != null && boost.until > System.currentTimeMillis();
        // Placeholder and value pairs, built once per build and shared by every button's text.
        String[] pairs = {
                "{player}", name, "{tokens}", n(balance), "{state}", where,
                "{history}", n(txs), "{streak}", n(streak),
                "{bounty}", Num.commas(bounty),
                "{booster}", boosted
                        ? Boosters.format(boost.multiplier) + "x · " + Sales.format(boost.until - System.currentTimeMillis())
                        : lang().raw("gui.common.off"),
                "{uuid}", id.toString()
        };
        set(4, button("head:" + name, "gui.players.head", pairs));

        // Balance.
        set(19, button("GOLD_INGOT", "gui.players.give", pairs), e -> amount("give"));
        set(20, button("REDSTONE", "gui.players.take", pairs), e -> amount("remove"));
        set(21, button("ANVIL", "gui.players.set", pairs), e -> amount("set"));
        set(23, button("BOOK", "gui.players.history", pairs), e -> Sched.next(viewer, () -> {
            // When the history cannot be opened, the viewer is told they lack permission.
            if (!plugin.menus().openHistory(viewer, id, name, null))
                lang().send(viewer, "general.no-permission");
        }));

        // Booster and bounty.
        set(24, button(boosted ? "BLAZE_POWDER" : "GRAY_DYE", "gui.players.booster", pairs), e -> {
            // A right click stops the booster with no prompt.
            if (e.isRightClick()) {
                command("booster stop " + name);
                reopen();
                return;
            }
            plugin.chatInput().ask(viewer, "settings.ask-booster", "", text -> {
                // The input must be exactly two words, which are passed on in order ahead of the
                // player's name.
                String[] p = text.trim().split("\\s+");
                if (p.length == 2) command("booster " + p[0] + " " + p[1] + " " + name);
                else lang().send(viewer, "settings.option-invalid", "{input}", text,
                        "{hint}", lang().raw("gui.players.booster-hint"));
                reopen();
            }, this::openLater, new String[]{"{player}", name});
        });
        set(25, button(bounty > 0 ? "IRON_SWORD" : "GRAY_DYE", "gui.players.bounty", pairs), e -> {
            // The bounty is read at build time, so a bounty of zero gives a message and no
            // confirmation.
            if (bounty <= 0) {
                lang().send(viewer, "players.no-bounty", "{target}", name);
                return;
            }
            confirm("gui.players.bounty", pairs, () -> {
                // Cancelling returns the total, which is logged and reported as refunded.
                long total = plugin.social().bounties().cancel(id, true, viewer.getName());
                AdminLog.log(viewer, "bounty-remove", name, total, "refunded");
                lang().send(viewer, "players.bounty-removed", "{target}", name, "{amount}", Num.commas(total));
            });
        });

        // Resets, each confirmed first.
        set(30, button("CLOCK", "gui.players.daily", pairs), e -> confirm("gui.players.daily", pairs, () -> {
            plugin.daily().reset(id);
            AdminLog.log(viewer, "daily-reset", name, 0, "");
            lang().send(viewer, "players.daily-reset", "{target}", name);
        }));
        set(31, button("CHEST", "gui.players.limits", pairs), e -> confirm("gui.players.limits", pairs, () ->
                Sched.on(viewer, plugin.tokens().resetBought(id.toString())).thenAccept(count -> {
                    AdminLog.log(viewer, "limits-reset", name, 0, count + " rows");
                    lang().send(viewer, "players.limits-reset", "{target}", name, "{count}", String.valueOf(count));
                })));
        set(32, button("WRITTEN_BOOK", "gui.players.quests", pairs), e -> confirm("gui.players.quests", pairs, () -> {
            plugin.quests().reset(id);
            AdminLog.log(viewer, "quests-reset", name, 0, "");
            lang().send(viewer, "players.quests-reset", "{target}", name);
        }));

        // Refresh, back and close.
        set(48, button("LIME_DYE", "gui.players.refresh"), e -> load());
        set(49, button("DARK_OAK_DOOR", "gui.common.back"), e -> new PlayerPickMenu(plugin, viewer).openLater());
        set(50, button("BARRIER", "gui.common.close"), e -> Sched.next(viewer, () -> viewer.closeInventory()));
        fill();
    }

    /** Ask for an amount, then act on it. Reopens the menu either way. */
    private void amount(String what) {
        plugin.chatInput().ask(viewer, "settings.ask-player-" + what, "", text -> {
            // Commas, dots and spaces are removed first, so "1,000 000" becomes "1000000".
            String a = text.trim().replace(",", "").replace(".", "").replace(" ", "");
            // Up to 18 digits, which stays below the largest long value.
            if (!a.matches("\\d{1,18}")) {
                lang().send(viewer, "general.invalid-amount", "{input}", text.trim());
                openLater();
                return;
            }
            // For example, "give" with input 500 runs "flaretokens give" with the name and 500.
            command(what + " " + name + " " + a);
            reopen();
        }, this::openLater, new String[]{"{player}", name});
    }

    /** Run a flaretokens subcommand as the viewer. */
    private void command(String args) {
        // The viewer is the sender, so the command runs with the viewer's own permissions.
        Bukkit.dispatchCommand(viewer, "flaretokens " + args);
    }

    /** Rebuild from fresh figures after a short delay. */
    private void reopen() {
        // A new instance starts again from unknown figures and loads them after a delay of 10.
        Sched.later(viewer, 10, () -> new PlayerMenu(plugin, viewer, id, name).load());
    }

    /** Ask for confirmation, then run {@code yes} and reload the figures. */
    private void confirm(String path, String[] pairs, Runnable yes) {
        ItemStack thing = button("head:" + name, path, pairs);
        // The confirm screen uses the button's path plus "-confirm"; declining reopens this menu
        // as it was.
        new ConfirmMenu(plugin, viewer, path + "-confirm", thing, pairs, () -> {
            // The action runs before reopen, so the reload comes after the change.
            yes.run();
            reopen();
        }, this::openLater).openLater();
    }
}
