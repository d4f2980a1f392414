/*
 * Parses the /tokens command line, checks permissions and config switches, and hands each
 * subcommand to a handler. Each handler either answers from config and language data or calls into
 * the plugin's services for accounts, menus, boosters, sales, seasons, quests and imports.
 * onCommand first diverts showcase lines and wraps showcase visitors, then run dispatches on the
 * first word; tab completion repeats the same permission and hidden-feature checks. Account
 * lookups return futures, and replies are sent from their callbacks, usually after checking that
 * the player is still online. Two per-player timestamp maps, one for lookups and one for payments,
 * are shared by the handlers and cleared on quit.
 */
package dev.ixdaren.flaretokens.command;

import dev.ixdaren.flaretokens.FlareTokens;
import dev.ixdaren.flaretokens.action.Actions;
import dev.ixdaren.flaretokens.config.Lang;
import dev.ixdaren.flaretokens.data.AdminLog;
import dev.ixdaren.flaretokens.data.Importer;
import dev.ixdaren.flaretokens.data.Periods;
import dev.ixdaren.flaretokens.data.Storage;
import dev.ixdaren.flaretokens.feature.Boosters;
import dev.ixdaren.flaretokens.feature.Quests;
import dev.ixdaren.flaretokens.feature.Sales;
import dev.ixdaren.flaretokens.feature.Showcase;
import dev.ixdaren.flaretokens.feature.UpdateChecker;
import dev.ixdaren.flaretokens.hook.LuckPermsHook;
import dev.ixdaren.flaretokens.hook.VaultHook;
import dev.ixdaren.flaretokens.menu.EditorSession;
import dev.ixdaren.flaretokens.menu.ImportMenu;
import dev.ixdaren.flaretokens.menu.LayoutListMenu;
import dev.ixdaren.flaretokens.menu.MenuDef;
import dev.ixdaren.flaretokens.menu.MenuManager;
import dev.ixdaren.flaretokens.menu.SettingsMenu;
import dev.ixdaren.flaretokens.menu.SkinGate;
import dev.ixdaren.flaretokens.util.Num;
import dev.ixdaren.flaretokens.util.Placeholders;
import dev.ixdaren.flaretokens.util.Sched;
import dev.ixdaren.flaretokens.util.Ver;
import dev.ixdaren.flaretokens.visual.VisualsCommand;
import dev.ixdaren.flaretokens.web.WebEditor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.Plugin;

/**
 * Handles the /tokens command and its aliases.
 */
public final class TokensCommand implements CommandExecutor, TabCompleter, Listener {

    /**
     * The subcommands offered as the first tab-completion word.
     */
    private static final java.util.List<String> SUBS = java.util.Arrays.asList(
            "help", "balance", "daily", "vote", "pay", "paytoggle", "withdraw", "redeem", "request", "bounty",
            "lottery", "code", "leaderboard", "podium", "toast", "pack", "exchange", "booster", "menu",
            "shop", "top", "season", "quests", "history", "give", "remove", "set", "sale", "settings",
            "editor", "layout", "menus", "web", "reload", "migrate", "import", "about", "version");

    private final FlareTokens plugin;
    /**
     * Epoch milliseconds of each player's last charged payment. It is written in sent once the
     * sender's tokens have been taken, and read by pay to enforce pay.cooldown-seconds.
     */
    private final Map<UUID, Long> payCooldown = new HashMap<>();
    // per-player clock on the commands that look up another player's account
    private final Map<UUID, Long> lastLookup = new HashMap<>();
    /**
     * Each flag is set once its price warning has been logged, so a bad exchange config is
     * reported once per instance instead of on every use.
     */
    private boolean warnedPrices, warnedXp;
    // meta key prefix under which a player's "refuse payments" flag is stored
    private static final String PAY_OFF = "payoff-";

    public TokensCommand(FlareTokens plugin) {
        this.plugin = plugin;
    }

    private Lang lang() {
        return plugin.lang();
    }

    /**
     * Limits account lookups to one per second per player. Returns true (after sending the wait
     * message) when the sender has to wait; otherwise records the attempt and returns false.
     */
    private boolean throttled(CommandSender s) {
        // console and staff skip the throttle
        if (!(s instanceof Player) || s.hasPermission("flaretokens.admin")) return false;
        // Only players reach this point, because console and staff already returned false above.
        UUID id = ((Player) s).getUniqueId();
        long now = System.currentTimeMillis();
        Long last = lastLookup.get(id);
        // Example: a lookup at 10,000 ms followed by one at 10,600 ms differs by 600, which is
        // under 1000, so the second is refused. A refused try does not move the clock, so the wait
        // counts from the last accepted lookup.
        if (last != null && now - last < 1000) {
            lang().send(s, "general.wait");
            return true;
        }
        // Only accepted lookups update the clock.
        lastLookup.put(id, now);
        return false;
    }

    /**
     * Once this listener is registered, it runs on player quit and keeps both timestamp maps from
     * holding entries for players who have left.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        forget(e.getPlayer().getUniqueId());
    }

    /**
     * Drops a player's throttle clocks. Called on quit so the maps only hold players who are
     * actually around.
     */
    public void forget(UUID id) {
        // Removing the pay entry also ends any pay cooldown, so a player who rejoins can pay again
        // at once.
        lastLookup.remove(id);
        payCooldown.remove(id);
    }

    // Features gated by a menu the sender must be able to open.
    private static boolean isPlayerFeature(String sub) {
        // These words double as menu ids passed to canOpen in helpShows, so a help row for one of
        // them needs both the permission and access to that menu.
        return sub.equals("menu") || sub.equals("shop") || sub.equals("top") || sub.equals("history")
                || sub.equals("pay") || sub.equals("withdraw");
    }

    // Whether a subcommand is switched off by config, so it is left out of help and tab completion
    private boolean hidden(String sub) {
        // Unknown words fall to false, so any subcommand not listed here always shows. The
        // defaults differ: booster counts as on when its key is missing, most others as off, and
        // vote is hidden only by an empty link list.
        switch (sub) {
            case "paytoggle": return !plugin.getConfig().getBoolean("pay.allow-toggle", false);
            case "request":   return !plugin.getConfig().getBoolean("requests.enabled", false);
            case "bounty":    return !plugin.social().bountiesOn();
            case "lottery":   return !plugin.social().lotteryOn();
            case "daily":     return !plugin.daily().enabled();
            case "vote":      return plugin.getConfig().getStringList("votes.links").isEmpty();
            case "exchange":  return !plugin.getConfig().getBoolean("exchange.enabled", false);
            case "booster":   return !plugin.getConfig().getBoolean("booster.enabled", true);
            case "season":    return !plugin.seasons().enabled();
            case "quests":    return !plugin.quests().enabled();
            default:          return false;
        }
    }

    /** Targets that mean every player (boosters, give/remove for all online players). */
    private static boolean everyone(String who) {
        // "*" must match exactly, while "@a" and "all" match in any case; any other string is
        // treated as a player name by the callers.
        return who.equals("*") || who.equalsIgnoreCase("@a") || who.equalsIgnoreCase("all");
    }

    private static boolean perm(CommandSender s, String node) {
        // flaretokens.admin grants every command node, so each check below passes for its holders.
        // Example: perm(s, "pay") tests flaretokens.command.pay, then flaretokens.admin.
        return s.hasPermission("flaretokens.command." + node) || s.hasPermission("flaretokens.admin");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // showcase is handed to the Showcase feature with the label stripped of any namespace
        if (args.length > 0 && args[0].equalsIgnoreCase("showcase")) {
            // Matched before anything else, so showcase lines skip both the visitor checks and the
            // normal dispatch. Example: the label "flaretokens:tokens" is passed on as "tokens".
            String sl = label.toLowerCase(java.util.Locale.ROOT);
            plugin.showcase().command(sender, sl.contains(":") ? sl.substring(sl.indexOf(':') + 1) : sl, args);
            return true;
        }
        // a bound showcase visitor only gets the subcommands their showcase allows
        if (sender instanceof Player && Showcase.in((Player) sender)) {
            // A visitor's command is either refused outright or runs the normal dispatch wrapped
            // by Showcase.as.
            Player visitor = (Player) sender;
            if (args.length > 0 && blockedForVisitor(args)) {
                Showcase.deny(visitor);
                return true;
            }
            // allowed: runs inside the showcase context
            boolean[] done = new boolean[1];
            Showcase.as(visitor, () -> done[0] = run(sender, command, label, args));
            return done[0];
        }
        return run(sender, command, label, args);
    }

    /**
     * Whether a showcase visitor is refused this command line. Subcommands the showcase does not
     * allow are refused unless the only word names an online player; allowed ones are refused when
     * they carry arguments that act on something other than the visitor's own view.
     */
    private static boolean blockedForVisitor(String[] args) {
        // Lowercased with the root locale so the allow list and the switch below see the same
        // spelling whatever the typed case.
        String sub = args[0].toLowerCase(java.util.Locale.ROOT);
        // A word the showcase does not allow may still pass as a lone online player name, which
        // run's default branch turns into a balance lookup.
        if (!Showcase.allowed(sub)) {
            // Example: "/tokens Steve" with Steve online passes; "/tokens Steve 5", or a name of
            // nobody online, is refused.
            return args.length != 1 || Bukkit.getPlayerExact(args[0]) == null;
        }
        switch (sub) {
            case "booster": case "boosters": case "boost":
                // Any second word, such as a multiplier or "stop", would change boosts, so only
                // the bare form passes.
                return args.length >= 2; // a bare /booster just shows the status
            case "season": case "seasons":
                // Example: "/season top" and "/season history" pass, while "/season end" is
                // refused; a bare "/season" shows info and passes.
                return args.length >= 2
                        && !args[1].equalsIgnoreCase("history") && !args[1].equalsIgnoreCase("top")
                        && !args[1].equalsIgnoreCase("winners");
            case "history": case "log": case "transactions":
                // A numeric second word is kept; anything else, such as a player name, is refused.
                return args.length >= 2 && !args[1].matches("\\d+");
            case "shop": case "shops": case "open": case "menu": case "gui":
                // "/shop <name>" passes, but a third word would open the shop for another player.
                return args.length >= 3; // a trailing target player
            default:
                return false;
        }
    }

    /**
     * Dispatches on the first word, with aliases grouped per case. Every branch returns true, so
     * the server never prints the command's own usage text.
     */
    private boolean run(CommandSender sender, Command command, String label, String[] args) {
        // Locale.ROOT keeps lowercasing independent of the server locale, for example the Turkish
        // dotted i.
        String l = label.toLowerCase(Locale.ROOT);
        // Same namespace stripping as for showcase, so messages show the label the player would
        // type.
        if (l.contains(":")) l = l.substring(l.indexOf(':') + 1);
        // A bare command shows the balance to players allowed to see it, and help to everyone
        // else, the console included.
        if (args.length == 0) {
            if (sender instanceof Player && perm(sender, "balance")) {
                lang().send(sender, "balance.self", "{label}", l);
                lang().send(sender, "balance.hint", "{label}", l);
            } else {
                help(sender, l);
            }
            return true;
        }
        // Each case lists every alias accepted for that subcommand; anything unmatched reaches the
        // default branch at the end.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "help": case "?":
                help(sender, l); return true;
            case "balance": case "bal": case "money":
                balance(sender, l, args); return true;
            case "pay": case "send":
                pay(sender, l, args); return true;
            case "redeem":
                // Checks run in the order permission, player, argument count, and only the first
                // failing one is reported.
                if (!perm(sender, "redeem")) lang().send(sender, "general.no-permission");
                else if (!(sender instanceof Player)) lang().send(sender, "general.players-only");
                else if (args.length < 2) lang().send(sender, "codes.redeem-usage", "{label}", l);
                else plugin.social().redeem((Player) sender, args[1]);
                return true;
            case "leaderboard": case "leaderboards": case "lb": case "podium": case "podiums":
            case "toast": case "pack":
                if (!perm(sender, "visuals")) { lang().send(sender, "general.no-permission"); return true; }
                // A fresh VisualsCommand is made per call. The word picks the method by prefix:
                // anything starting with l (leaderboard, leaderboards, lb) is a leaderboard, po a
                // podium, then toast, and pack is what remains.
                VisualsCommand vc = new VisualsCommand(plugin);
                String what = args[0].toLowerCase(Locale.ROOT);
                if (what.startsWith("l")) vc.leaderboard(sender, l, args);
                else if (what.startsWith("po")) vc.podium(sender, l, args);
                else if (what.equals("toast")) vc.toast(sender, l, args);
                else vc.pack(sender);
                return true;
            case "code": case "codes":
                if (!perm(sender, "code")) lang().send(sender, "general.no-permission");
                else plugin.social().codeCommand(sender, l, args);
                return true;
            case "request":
                if (!perm(sender, "request")) lang().send(sender, "general.no-permission");
                else if (!(sender instanceof Player)) lang().send(sender, "general.players-only");
                else plugin.social().request((Player) sender, l, args);
                return true;
            case "bounty": case "bounties":
                if (!perm(sender, "bounty")) lang().send(sender, "general.no-permission");
                else plugin.social().bounty(sender, l, args);
                return true;
            case "lottery":
                // "draw" is handled here only for holders of lottery.draw; for everyone else the
                // whole line, draw included, goes to the normal lottery handler.
                if (!perm(sender, "lottery")) lang().send(sender, "general.no-permission");
                else if (args.length >= 2 && args[1].equalsIgnoreCase("draw")
                        && perm(sender, "lottery.draw")) plugin.social().draw();
                else plugin.social().lottery(sender, l, args);
                return true;
            case "withdraw": case "cheque":
                withdraw(sender, l, args); return true;
            case "paytoggle": case "togglepay":
                payToggle(sender, l); return true;
            case "daily": case "reward":
                daily(sender, l); return true;
            case "vote": case "votes":
                vote(sender); return true;
            case "exchange": case "convert":
                exchange(sender, l, args); return true;
            case "booster": case "boosters": case "boost":
                booster(sender, l, args); return true;
            case "shop": case "shops": case "open":
                shop(sender, l, args); return true;
            case "season": case "seasons":
                season(sender, l, args); return true;
            case "quests": case "quest": case "missions":
                quests(sender, l, args); return true;
            case "top": case "baltop":
                top(sender, l, args); return true;
            case "give": case "add":
                change(sender, l, args, "give"); return true;
            case "remove": case "take":
                change(sender, l, args, "remove"); return true;
            case "set":
                change(sender, l, args, "set"); return true;
            case "reload":
                if (!perm(sender, "reload")) { lang().send(sender, "general.no-permission"); return true; }
                // A false return from reloadAll is reported as a broken config, and the shop count
                // is not shown.
                if (!plugin.reloadAll()) { lang().send(sender, "general.config-broken"); return true; }
                lang().send(sender, "general.reloaded", "{shops}", String.valueOf(plugin.menus().size()));
                return true;
            case "migrate":
                migrate(sender, l, args, false); return true;
            case "importer": case "import":
                migrate(sender, l, args, true); return true;
            case "version": case "ver": case "about":
                version(sender, l, args); return true;
            case "menu": case "gui": {
                if (!(sender instanceof Player)) { lang().send(sender, "general.players-only"); return true; }
                // Console senders were turned away just above, since a menu needs a player to open
                // for.
                plugin.menus().open((Player) sender, "tokens", true);
                return true;
            }
            case "history": case "log": case "transactions":
                history(sender, l, args); return true;
            case "sale": case "sales":
                sale(sender, l, args); return true;
            case "settings": case "admin":
                if (!perm(sender, "settings")) { lang().send(sender, "general.no-permission"); return true; }
                if (!(sender instanceof Player)) { lang().send(sender, "general.players-only"); return true; }
                new SettingsMenu(plugin, (Player) sender).open();
                return true;
            case "menus":
                // restores the bundled menus; needs "reset confirm", otherwise only warns
                if (!perm(sender, "settings")) { lang().send(sender, "general.no-permission"); return true; }
                if (args.length >= 3 && args[1].equalsIgnoreCase("reset") && args[2].equalsIgnoreCase("confirm")) {
                    try {
                        lang().send(sender, "general.menus-reset-done",
                                "{folder}", plugin.menus().resetDefaults());
                    } catch (Throwable ex) {
                        // caught wide: a failed reset gives a message, never an exception
                        lang().send(sender, "general.menus-reset-failed", "{error}", String.valueOf(ex.getMessage()));
                    }
                } else {
                    lang().send(sender, "general.menus-reset-warn");
                }
                return true;
            case "web":
                // The whole line, label included, is passed on without a permission check in this
                // class.
                plugin.web().handle(sender, l, args);
                return true;
            // Runs the other command as the player, so that command's own permissions apply; a
            // missing second word becomes "status".
            case "skin": case "skins":
                // handed off to the /flare skin command when the skin core is present
                if (!SkinGate.active()) plugin.lang().send(sender, "skin.no-core");
                else if (sender instanceof Player)
                    ((Player) sender).performCommand("flare skin " + (args.length > 1 ? args[1] : "status"));
                else lang().send(sender, "general.players-only");
                return true;
            case "editor": case "layout": case "layouts": case "edit":
                editor(sender, l, args);
                return true;
            default:
                // /<label> <player> shows that player's balance
                if (args.length == 1 && perm(sender, "balance.others")
                        && Bukkit.getPlayerExact(args[0]) != null) {
                    // Only a single word naming an online player gets here, and only with
                    // balance.others; it is rewritten into the two-word form that balance expects.
                    balance(sender, l, new String[]{"balance", args[0]});
                    return true;
                }
                lang().send(sender, "general.unknown-command", "{label}", l);
                return true;
        }
    }

    // The help screen as data: each group starts with {group name}, followed by
    // {lang key under help.lines, permission} rows, shown in this order.
    private static final String[][][] HELP_GROUPS = {
            { {"mine"}, { "balance", "balance" }, { "top", "top" }, { "history", "history" },
                    { "menu", "menu" }, { "season", "season" } },
            { {"earn"}, { "daily", "daily" }, { "vote", "vote" }, { "redeem", "redeem" },
                    { "quests", "quests" } },
            { {"use"}, { "pay", "pay" }, { "paytoggle", "paytoggle" }, { "request", "request" }, { "withdraw", "withdraw" },
                    { "shop", "shop" }, { "exchange", "exchange" }, { "bounty", "bounty" },
                    { "lottery", "lottery" }, { "booster-status", "booster-status" } },
            // staff-facing: these groups go under the staff divider
            { {"balances"}, { "give", "give" }, { "remove", "remove" }, { "set", "set" } },
            { {"events"}, { "booster", "booster" }, { "sale", "sale" }, { "code", "code" } },
            { {"visuals"}, { "leaderboard", "visuals" }, { "podium", "visuals" }, { "toast", "visuals" },
                    { "pack", "visuals" } },
            { {"server"}, { "settings", "settings" }, { "editor", "editor" }, { "web", "web" },
                    { "import", "import" }, { "migrate", "migrate" }, { "reload", "reload" }, { "version", "version" } }
    };

    // group colors: the first tints the section bar and command names, the second the section title
    private static final Map<String, String[]> HELP_COLORS = new HashMap<>();

    static {
        // Colors use the &# hex form the lang lines use. help falls back to the mine pair for any
        // group missing here.
        HELP_COLORS.put("mine",     new String[]{ "&#B57BFF", "&#E3D2FF" }); // purple
        HELP_COLORS.put("earn",     new String[]{ "&#5EE08E", "&#C9F5DA" }); // green
        HELP_COLORS.put("use",      new String[]{ "&#4FC3F7", "&#CDEFFC" }); // blue
        HELP_COLORS.put("balances", new String[]{ "&#FFC83D", "&#FFEBB5" }); // amber
        HELP_COLORS.put("events",   new String[]{ "&#FF8A65", "&#FFD6C8" }); // coral
        HELP_COLORS.put("visuals",  new String[]{ "&#4DD0E1", "&#C8F2F7" }); // cyan
        HELP_COLORS.put("server",   new String[]{ "&#F48FB1", "&#FBD6E3" }); // rose
    }

    /** The staff groups; the divider is inserted before the first of them that shows. */
    private static final java.util.List<String> STAFF_GROUPS = java.util.Arrays.asList(
            "balances", "events", "visuals", "server");

    // argument hints appended after a command name in the help lines
    private static final Map<String, String> HELP_ARGS = new HashMap<>();
    static {
        // Keys are the subcommand words found after /{label} in a help line, not the help row
        // keys, because helpLine looks them up by that word.
        for (String[] x : new String[][]{
                {"balance", "[player]"}, {"top", "[ranking]"}, {"history", "[player]"},
                {"pay", "<player> <amount>"}, {"withdraw", "<amount>"}, {"redeem", "<code>"},
                {"request", "<player> <amount>"}, {"bounty", "[player]"}, {"shop", "[shop]"},
                {"give", "<player> <amount>"}, {"remove", "<player> <amount>"}, {"set", "<player> <amount>"},
                {"booster", "<x> <time>"}, {"sale", "<%> <time>"}, {"toast", "<player>"},
                {"import", "<plugin>"}, {"migrate", "<type>"}, {"code", "<create|delete|list>"},
                {"leaderboard", "<name>"}, {"podium", "<name>"}})
            HELP_ARGS.put(x[0], x[1]);
    }

    // strips colors, bold tags and the decorative bar and pipe from a lang line
    private static String plainHelp(String s) {
        // Example: "&#B57BFF<bold>Mine</bold> |" becomes "Mine". A null line becomes empty, so
        // callers can concatenate the result.
        if (s == null) return "";
        return s.replaceAll("(?i)&#[0-9a-f]{6}|&[0-9a-fk-or]|</?bold>", "")
                .replace("\u258D", "").replace("|", "").trim();
    }

    /**
     * Capture groups: 1 is the click action, 2 the click value, 3 the hover text, 4 the text
     * inside the hover (the usage), and 5 everything after it, past an optional &7 and dash. The
     * lazy group 4 stops at the first closing hover tag.
     */
    private static final Pattern HELP_LINE = Pattern.compile(
            "^\\s*<click:(\\w+):'([^']*)'><hover:show_text:'([^']*)'>(.*?)</hover></click>\\s*(?:&7)?\\s*-?\\s*(.*)$");
    /**
     * Shared between help and helpLine: help sets it for each group before building that group's
     * rows, so helpLine must only run inside that loop.
     */
    private String helpColor; // current group's main color, used by helpLine

    /** Rebuilds one help line from its lang template: same click and hover, restyled command and description. */
    private String helpLine(String key, String raw) {
        Matcher m = HELP_LINE.matcher(raw);
        // A template without the expected click and hover shape is returned unchanged.
        if (!m.matches()) return raw;
        String usage = m.group(4).trim();
        // Example: the usage "&#b57bff/{label} pay" yields sub "pay". A usage with no /{label}
        // word keeps its own text and gets no argument hint.
        Matcher c = Pattern.compile("/\\{label}\\s+([a-z-]+)").matcher(usage);
        String sub = c.find() ? c.group(1) : null;
        // The purple written here is the exact string swapped for the group color a few lines
        // down, so the two must stay identical.
        String shown = sub == null ? usage : "&#b57bff/{label} " + sub;
        String args = sub == null ? "" : HELP_ARGS.getOrDefault(sub, "");
        // the status row of /booster takes no arguments
        if (sub != null && sub.equals("booster") && key.equals("booster-status")) args = "";
        // Strips any leading color codes and a dash from the description. Example: "&f - Send
        // tokens" becomes "Send tokens"; with no dash, nothing is stripped.
        String desc = m.group(5).replaceFirst("^(?:&[0-9a-fk-or])*\\s*-\\s*", "").trim();
        // the hover shows the original usage under its text; straight quotes would end the tag
        String hover = m.group(3) + "<newline>" + usage.replace("'", "\u2019");
        // Without a group color set, the default purple is kept.
        String col = helpColor == null ? "&#b57bff" : helpColor;
        shown = shown.replace("&#b57bff", col);
        // Layout: a dim chevron, the clickable command with its grey argument hint inside the
        // hover, a dot separator, then the description in a light tint.
        return "  &#5F5A70\u203a <click:" + m.group(1) + ":'" + m.group(2) + "'><hover:show_text:'" + hover + "'>"
                + shown + (args.isEmpty() ? "" : " &#8C8799" + args) + "</hover></click>"
                + " &#5F5A70\u00b7 &#CFCADF" + desc;
    }

    /**
     * Tests the permission column, not the key. The two differ only for the visuals rows, so
     * console filtering and permission checks both use the second column.
     */
    private boolean helpShows(CommandSender sender, String key, String perm, boolean console) {
        // rows that need a player are left out for the console
        java.util.List<String> playerOnly = java.util.Arrays.asList("daily", "vote",
                "pay", "paytoggle", "withdraw", "exchange", "redeem", "request", "bounty", "lottery",
                "shop", "quests", "menu", "settings", "editor", "web", "booster-status");
        // Rows listed in playerOnly never reach the console, whatever its permissions.
        if (console && playerOnly.contains(perm)) return false;
        // vote is gated by the balance permission; booster-status only shows to those without the
        // booster admin row
        switch (perm) {
            // Vote shows when the sender may see balances and at least one vote link is
            // configured.
            case "vote": return perm(sender, "balance") && !hidden("vote");
            // Example: a player with balance but without booster sees booster-status; one with
            // booster sees the admin booster row instead, so at most one of the two shows.
            case "booster-status":
                return perm(sender, "balance") && !perm(sender, "booster") && !hidden("booster");
            // Order matters: a hidden feature is dropped before any permission or menu check.
            default:
                // a menu-gated feature shows only when the sender can open its menu
                return !hidden(perm) && perm(sender, perm)
                        && (!isPlayerFeature(perm) || plugin.menus().canOpen(sender, perm));
        }
    }

    /**
     * The help screen: fixed groups in a fixed order, each shown only when at least one of its
     * lines shows. The staff divider stands before the first staff group that shows.
     */
    private void help(CommandSender sender, String label) {
        // Either the help or the balance permission is enough to see the screen.
        if (!perm(sender, "help") && !perm(sender, "balance")) {
            lang().send(sender, "general.no-permission");
            return;
        }
        boolean console = !(sender instanceof Player);
        java.util.List<String> out = new java.util.ArrayList<>();
        boolean staff = false, silentNote = false;
        for (String[][] group : HELP_GROUPS) {
            java.util.List<String> lines = new java.util.ArrayList<>();
            // Group names missing from HELP_COLORS fall back to the mine colors.
            String[] colors = HELP_COLORS.getOrDefault(group[0][0], HELP_COLORS.get("mine"));
            // Set before the rows are built, because helpLine reads it.
            helpColor = colors[0];
            // Each row's template is the lang entry help.lines.<key>, restyled by helpLine in the
            // group's color.
            for (int i = 1; i < group.length; i++)
                if (helpShows(sender, group[i][0], group[i][1], console))
                    lines.add(helpLine(group[i][0], lang().raw("help.lines." + group[i][0])));
            // A group with no visible row is skipped whole, title included.
            if (lines.isEmpty()) continue;
            boolean staffGroup = STAFF_GROUPS.contains(group[0][0]);
            // The divider is added once, before the first staff group with rows. If no staff group
            // shows, there is no divider and help.admin is not sent.
            if (staffGroup && !staff) {
                staff = true;
                out.add("");
                // Each help.staff line is stripped of styling and its own bar characters, then
                // framed by eight bar characters on each side.
                for (String st : lang().lines("help.staff"))
                    out.add(" &#5F5A70\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501 &#FFC83D"
                            + plainHelp(st).replace("\u2501", "").trim()
                            + " &#5F5A70\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501");
            }
            // Becomes true only when the balances group actually showed, since the continue above
            // skips empty groups.
            silentNote |= group[0][0].equals("balances");
            // the group's title, led by a bar in the group's color
            for (String sec : lang().lines("help.sections." + group[0][0]))
                out.add(" " + colors[0] + "\u258D " + colors[1] + plainHelp(sec));
            out.addAll(lines);
        }
        // Header and admin note go through lang send; the built lines go through Lang.chat with
        // the same {label} replacement.
        lang().send(sender, "help.header", "{label}", label);
        if (staff) lang().send(sender, "help.admin", "{label}", label);
        // Lines are sent in build order: staff divider, then section titles, each followed by its
        // rows.
        for (String l : out) Lang.chat(sender, l, "{label}", label);
        // the footer only shows when the balances group was listed
        if (silentNote)
            lang().send(sender, "help.footer", "{label}", label);
    }

    private void balance(CommandSender sender, String label, String[] args) {
        if (!perm(sender, "balance")) { lang().send(sender, "general.no-permission"); return; }
        // Without a name, players see their own balance; the console has none, so it gets the
        // usage.
        if (args.length < 2) {
            if (!(sender instanceof Player)) lang().send(sender, "usage.balance", "{label}", label);
            else lang().send(sender, "balance.self", "{label}", label);
            return;
        }
        // Looking up someone else needs balance.others and counts against the one-per-second
        // throttle.
        if (!perm(sender, "balance.others")) { lang().send(sender, "general.no-permission"); return; }
        String name = args[1];
        if (throttled(sender)) return;
        // A null account means the name matched no known account; the reply is sent from this
        // callback whenever the lookup completes.
        plugin.tokens().find(name).thenAccept(acc -> {
            if (acc == null) {
                lang().send(sender, "general.player-not-found", "{target}", name);
                return;
            }
            // fetched from storage, so offline players' balances can be shown too
            plugin.tokens().fetch(acc.uuid).thenAccept(v -> lang().send(sender, "balance.other",
                    "{target}", nameOf(acc, name),
                    "{amount}", String.valueOf(v),
                    "{amount_commas}", Num.commas(v),
                    "{amount_formatted}", Num.shortFormat(v)));
        });
    }

    /**
     * Path of a payment: local checks here, then the account lookup, an optional network presence
     * check, and the receiver's refusal flag. After that, send checks the limit and the cap,
     * spendAndSend charges the gross, and sent credits the net.
     */
    private void pay(CommandSender sender, String label, String[] args) {
        // Both the pay permission and access to the pay menu are required, and either one missing
        // gives the same reply.
        if (!perm(sender, "pay") || !plugin.menus().canOpen(sender, "pay")) {
            lang().send(sender, "general.no-permission");
            return;
        }
        if (!(sender instanceof Player)) { lang().send(sender, "general.players-only"); return; }
        Player p = (Player) sender;
        if (!plugin.getConfig().getBoolean("pay.enabled", true)) {
            lang().send(p, "pay.disabled"); return;
        }
        // With fewer than three words, the flow receives the single target word or null; a false
        // return means it did not take over.
        if (args.length < 3) {
            // without an amount the pay flow may take over; otherwise the usage line shows
            if (!plugin.visuals().flows().pay(p, args.length == 2 ? args[1] : null))
                lang().send(p, "usage.pay", "{label}", label);
            return;
        }
        String targetName = args[1];
        String amountText = args[2];
        // accept "<amount> <player>" too
        if (Num.parse(targetName) >= 0 && Num.parse(amountText) < 0) {
            // The words swap only when the first parses to zero or more and the second to a
            // negative value, as when the amount is typed before the name.
            targetName = args[2];
            amountText = args[1];
        }
        long amount = Num.parse(amountText);
        // Zero and negative amounts are rejected before the minimum check.
        if (amount <= 0) { lang().send(p, "general.invalid-amount", "{input}", amountText); return; }
        // The configured minimum is raised to at least 1. Example: with pay.min-amount 50, a
        // payment of 49 is refused and the reply shows 50.
        long min = Math.max(1, plugin.getConfig().getLong("pay.min-amount", 1));
        if (amount < min) {
            lang().send(p, "pay.min", "{min}", Num.commas(min));
            return;
        }
        // A cheap name check before any lookup; the uuid check in the callback also catches a name
        // that resolves to the sender's own account.
        if (targetName.equalsIgnoreCase(p.getName())) {
            lang().send(p, "pay.self"); return;
        }
        // per-sender cooldown between payments, in seconds rounded up
        long cd = plugin.getConfig().getLong("pay.cooldown-seconds", 0) * 1000L;
        // The clock is set only in sent, after the sender has been charged, so attempts refused
        // earlier do not start a cooldown.
        Long last = payCooldown.get(p.getUniqueId());
        if (cd > 0 && last != null && System.currentTimeMillis() - last < cd
                && !p.hasPermission("flaretokens.bypass.cooldown")) {
            // Example: a 5 second cooldown (5000 ms) with 1200 ms gone leaves 3800 ms, and (3800 +
            // 999) / 1000 gives 4 seconds.
            long left = (cd - (System.currentTimeMillis() - last) + 999) / 1000;
            lang().send(p, "pay.cooldown", "{seconds}", String.valueOf(left));
            return;
        }
        // Checked after all local validation, so only attempts that reach the lookup use up the
        // one-per-second allowance.
        if (throttled(p)) return;
        // An effectively final copy for the lambda, since targetName may have been reassigned by
        // the swap.
        String finalTarget = targetName;
        plugin.tokens().find(targetName).thenAccept(acc -> {
            // The lookup may finish later; if the sender has left by then, nothing is sent and no
            // money moves.
            if (!p.isOnline()) return;
            if (acc == null) { lang().send(p, "general.player-not-found", "{target}", finalTarget); return; }
            if (acc.uuid.equals(p.getUniqueId())) { lang().send(p, "pay.self"); return; }
            // Whether the receiver is on this server decides whether the network presence check
            // below runs.
            Player online = Bukkit.getPlayer(acc.uuid);
            String targetDisplay = nameOf(acc, finalTarget);
            // a receiver who switched payments off is reported to the sender and nothing moves
            Runnable pay = () -> {
                // with the toggle disabled the flag is not consulted
                if (!plugin.getConfig().getBoolean("pay.allow-toggle", false)) {
                    send(p, acc.uuid, targetDisplay, amount);
                    return;
                }
                // The receiver's flag lives under payoff- plus their uuid, the key that paytoggle
                // writes.
                plugin.tokens().meta(PAY_OFF + acc.uuid).whenComplete((off, error) -> {
                    if (!p.isOnline()) return;
                    // Only the stored value "1" blocks the payment; any other result lets it go
                    // on.
                    if ("1".equals(off)) {
                        lang().send(p, "pay.blocked", "{target}", targetDisplay);
                        Actions.sound(p, "sounds.error");
                    } else send(p, acc.uuid, targetDisplay, amount);
                });
            };
            // with allow-offline off, a receiver who is not on this server must be online elsewhere
            // on the network
            if (online == null && !plugin.getConfig().getBoolean("pay.allow-offline", true)) {
                // Sched.on continues the network lookup on the sender's scheduler; a null server
                // means the receiver was not found online anywhere on the network.
                Sched.on(p, plugin.network().where(acc.uuid)).thenAccept(server -> {
                    if (!p.isOnline()) return;
                    if (server == null) lang().send(p, "pay.offline", "{target}", targetDisplay);
                    else pay.run();
                });
                return;
            }
            // A receiver on this server, or any receiver when offline payments are allowed, goes
            // straight to the refusal check.
            pay.run();
        });
    }

    /**
     * The tax percent the sender pays: {@code pay.tax-percent}, capped at 99, zero if unset or if
     * they carry {@code flaretokens.bypass.tax}.
     */
    private double taxPercent(Player p) {
        double t = plugin.getConfig().getDouble("pay.tax-percent", 0);
        if (t <= 0 || p.hasPermission("flaretokens.bypass.tax")) return 0;
        // Example: pay.tax-percent 150 is capped at 99, and a 2.5 setting is kept as 2.5.
        return Math.min(t, 99);
    }

    /**
     * Computes tax and net, then checks the sending limit and the receiver's balance cap before
     * handing off to spendAndSend.
     */
    private void send(Player p, UUID target, String targetDisplay, long amount) {
        // the tax is rounded down, the receiver gets the rest
        double percent = taxPercent(p);
        // Example: 1000 tokens at 2.5% gives tax floor(25.0) = 25 and net 975; 7 tokens at 10%
        // gives floor(0.7) = 0, so nothing is taxed.
        long tax = percent <= 0 ? 0 : (long) Math.floor(amount * percent / 100.0);
        long net = amount - tax;

        // sending limit, checked before anything moves
        long left = plugin.economy().payLeft(p.getUniqueId());
        // The limit applies to the gross amount, tax included. Example: with 300 left, a payment
        // of 400 is refused even though its net after tax might be lower.
        if (amount > left) {
            lang().send(p, "economy.pay-limit", "{limit}", Num.commas(plugin.economy().payLimit()),
                    "{left}", Num.commas(left));
            Actions.sound(p, "sounds.error");
            return;
        }

        // with a balance cap, a receiver without room for the net is turned down before the
        // sender is charged
        if (plugin.economy().maxBalance() > 0) {
            // A loaded account is read from memory; otherwise the stored balance is fetched.
            CompletableFuture<Long> bal = plugin.tokens().isLoaded(target)
                    ? CompletableFuture.completedFuture(plugin.tokens().balance(target))
                    : plugin.tokens().fetch(target);
            // continues on the sender's thread
            Sched.on(p, bal).whenComplete((b, error) -> {
                if (!p.isOnline()) return;
                // room is compared with the net, since that is what the receiver would get.
                if (error == null && b != null && plugin.economy().room(target, b) < net) {
                    lang().send(p, "economy.receiver-full", "{target}", targetDisplay,
                            "{max}", Num.commas(plugin.economy().maxBalance()));
                    Actions.sound(p, "sounds.error");
                } else spendAndSend(p, target, targetDisplay, amount, tax, net, percent);
            });
            return;
        }
        spendAndSend(p, target, targetDisplay, amount, tax, net, percent);
    }

    /** The money movement itself, past every gate: spend the gross, grant the net. */
    private void spendAndSend(Player p, UUID target, String targetDisplay, long amount,
                              long tax, long net, double percent) {
        // the ledger cause names the tax when one is taken
        plugin.tokens().spend(p, amount,
                tax > 0 ? "pay to " + targetDisplay + " (tax " + tax + ")"
                        : "pay to " + targetDisplay, paid -> sent(p, target, targetDisplay, amount, tax, net, percent, paid));
    }

    /**
     * Callback of spend; paid tells whether the gross was taken. When it was, each later exit
     * either refunds the gross or completes the payment.
     */
    private void sent(Player p, UUID target, String targetDisplay, long amount,
                      long tax, long net, double percent, boolean paid) {
        if (!paid) {
            lang().send(p, "pay.not-enough", "{amount}", String.valueOf(amount),
                    "{amount_commas}", Num.commas(amount));
            Actions.sound(p, "sounds.error");
            return;
        }
        Player online = Bukkit.getPlayer(target);
        // The cooldown clock starts as soon as the charge has gone through.
        payCooldown.put(p.getUniqueId(), System.currentTimeMillis());
        // getNow returns the result only if the credit future has already completed, and 0
        // otherwise, which matches neither refusal code checked next.
        long credited = plugin.tokens().give(target, targetDisplay, net, "pay from " + p.getName()).getNow(0L);
        if (credited == -2L || credited == -3L) {
            // the credit was refused, so the sender gets the full amount back
            plugin.tokens().give(p.getUniqueId(), p.getName(), amount, "refund: pay");
            lang().send(p, "general.cancelled");
            return;
        }
        // counted against the sending limit only once the payment stands
        plugin.economy().paid(p.getUniqueId(), amount);
        // the sender sees the gross paid, the receiver the net received; the tax has its own line
        lang().send(p, "pay.sent", "{target}", targetDisplay, "{amount}", String.valueOf(amount),
                "{amount_commas}", Num.commas(amount));
        // Example: a percent of 5.0 prints as "5", while 2.5 prints as "2.5".
        if (tax > 0) lang().send(p, "pay.tax", "{target}", targetDisplay,
                "{tax}", String.valueOf(tax), "{tax_commas}", Num.commas(tax),
                // whole rates print without decimals, fractional ones as they are
                "{percent}", percent == Math.floor(percent) ? String.valueOf((long) percent) : String.valueOf(percent),
                "{received}", String.valueOf(net), "{received_commas}", Num.commas(net));
        Actions.sound(p, "sounds.pay");
        // The receiver is told only when on this server, and is told the net.
        if (online != null) {
            lang().send(online, "pay.received", "{player}", p.getName(),
                    "{amount}", String.valueOf(net), "{amount_commas}", Num.commas(net));
            Actions.sound(online, "sounds.receive");
        }
    }

    private void daily(CommandSender sender, String label) {
        if (!perm(sender, "daily")) { lang().send(sender, "general.no-permission"); return; }
        if (!(sender instanceof Player)) { lang().send(sender, "general.players-only"); return; }
        // The label is passed on so the daily reply can name the command.
        plugin.daily().claim((Player) sender, label);
    }

    private void vote(CommandSender sender) {
        // vote links are gated by the balance permission
        if (!perm(sender, "balance")) { lang().send(sender, "general.no-permission"); return; }
        // The link list is read from config on every call, so it follows a reload without any
        // caching.
        java.util.List<String> links = plugin.getConfig().getStringList("votes.links");
        if (links.isEmpty()) { lang().send(sender, "votes.no-links"); return; }
        lang().send(sender, "votes.links-header");
        // Each configured line is sent as its own chat line, in config order.
        for (String line : links) Lang.chat(sender, line);
    }

    private void exchange(CommandSender sender, String label, String[] args) {
        if (!perm(sender, "exchange")) { lang().send(sender, "general.no-permission"); return; }
        if (!(sender instanceof Player)) { lang().send(sender, "general.players-only"); return; }
        Player p = (Player) sender;
        if (!plugin.getConfig().getBoolean("exchange.enabled", false)) {
            lang().send(p, "exchange.disabled"); return;
        }

        // Negative config values are clamped to 0, and 0 means that direction is off.
        long xpToTokens = Math.max(0, plugin.getConfig().getLong("exchange.xp-to-tokens", 0));
        long tokensToXp = Math.max(0, plugin.getConfig().getLong("exchange.tokens-to-xp", 0));
        // a level must cost more tokens than it sells for, or levels could be cycled into free
        // tokens; with a bad config, buying levels is switched off
        if (xpToTokens > 0 && tokensToXp > 0 && xpToTokens >= tokensToXp) {
            // Example: xp-to-tokens 60 with tokens-to-xp 50 would let a player buy a level for 50
            // and sell it back for 60; buying is turned off instead. The flag keeps the warning to
            // once per instance.
            if (!warnedXp) plugin.getLogger().warning(
                    "exchange.xp-to-tokens must be lower than exchange.tokens-to-xp: buying levels is off until you fix it.");
            warnedXp = true;
            tokensToXp = 0;
        }

        // experience trades: "xp" sells levels, "levels" buys them
        if (args.length >= 2 && (args[1].equalsIgnoreCase("xp") || args[1].equalsIgnoreCase("levels"))) {
            exchangeXp(p, label, args, xpToTokens, tokensToXp);
            return;
        }

        boolean vault = VaultHook.available();
        // Money trades need the economy hook, but a bare /exchange goes on so experience rates can
        // still be listed.
        if (!vault && args.length >= 2) { lang().send(p, "exchange.no-economy"); return; }

        double buy = Math.max(0, plugin.getConfig().getDouble("exchange.buy-price", 0));
        double sell = Math.max(0, plugin.getConfig().getDouble("exchange.sell-price", 0));

        // selling must pay less than buying costs, or money could be made by cycling; with a bad
        // config, selling is switched off
        if (buy > 0 && sell >= buy) {
            if (!warnedPrices) plugin.getLogger().warning(
                    "exchange.sell-price must be lower than exchange.buy-price: selling tokens is off until you fix it.");
            warnedPrices = true;
            // Example: buy 2.0 with sell 2.0 would allow a zero-cost loop, so equal prices also
            // switch selling off, only for this call.
            sell = 0;
        }

        // without an amount: list the available rates
        if (args.length < 3) {
            // any records whether some rate was listed; with none, the reply depends on whether
            // the economy hook is present.
            boolean any = false;
            if (vault && buy > 0) { lang().send(p, "exchange.info-buy", "{label}", label, "{price}", VaultHook.format(buy)); any = true; }
            if (vault && sell > 0) { lang().send(p, "exchange.info-sell", "{label}", label, "{price}", VaultHook.format(sell)); any = true; }
            if (xpToTokens > 0) { lang().send(p, "exchange.info-xp", "{label}", label, "{tokens}", Num.commas(xpToTokens)); any = true; }
            if (tokensToXp > 0) { lang().send(p, "exchange.info-levels", "{label}", label, "{tokens}", Num.commas(tokensToXp)); any = true; }
            if (!any) lang().send(p, vault ? "exchange.disabled" : "exchange.no-economy");
            return;
        }

        String way = args[1].toLowerCase(Locale.ROOT);
        // "all" counts only for sell, where it means the whole in-memory balance; for buy the word
        // goes through Num.parse like any amount.
        long amount = args[2].equalsIgnoreCase("all") && way.equals("sell")
                ? plugin.tokens().balance(p.getUniqueId()) : Num.parse(args[2]);
        if (amount <= 0) { lang().send(p, "general.invalid-amount", "{input}", args[2]); return; }

        // The minimum is at least 1, as in pay and withdraw.
        long min = Math.max(1, plugin.getConfig().getLong("exchange.min-amount", 1));
        if (amount < min) { lang().send(p, "exchange.min", "{min}", Num.commas(min)); return; }
        String ac = Num.commas(amount);

        if (way.equals("buy")) {
            if (buy <= 0) { lang().send(p, "exchange.buy-off"); return; }
            // Price times amount as a double. Example: 250 tokens at 0.4 cost 100.0.
            double cost = amount * buy;
            // the balance cap is checked before any money is taken
            if (plugin.economy().room(p.getUniqueId(), plugin.tokens().balance(p.getUniqueId())) < amount) {
                lang().send(p, "economy.max-reached", "{max}", Num.commas(plugin.economy().maxBalance()));
                Actions.sound(p, "sounds.error");
                return;
            }
            // For buying, money is taken first and tokens credited after; if the take fails,
            // neither side changes.
            if (!VaultHook.take(p, cost)) {
                lang().send(p, "exchange.not-enough-money", "{money}", VaultHook.format(cost), "{amount_commas}", ac);
                Actions.sound(p, "sounds.error");
                return;
            }
            // getNow reads the credit only if it has completed, else 0. Here -2 and -3 are treated
            // as refused, and in that case the money is deposited back.
            long given = plugin.tokens().give(p.getUniqueId(), p.getName(), amount,
                    "exchange: bought for " + VaultHook.format(cost)).getNow(0L);
            // a refused credit gives the money back
            if (given == -2L || given == -3L) {
                VaultHook.deposit(p, cost);
                lang().send(p, "general.cancelled");
            } else {
                lang().send(p, "exchange.bought", "{amount}", String.valueOf(amount), "{amount_commas}", ac, "{money}", VaultHook.format(cost));
                Actions.sound(p, "sounds.buy");
            }

        } else if (way.equals("sell")) {
            if (sell <= 0) { lang().send(p, "exchange.sell-off"); return; }
            double money = amount * sell;
            // For selling the order is reversed: tokens are spent first, and money is paid only
            // inside the spend callback once the tokens are gone.
            plugin.tokens().spend(p, amount, "exchange: sold for " + VaultHook.format(money), taken -> {
                if (!taken) {
                    lang().send(p, "pay.not-enough", "{amount}", String.valueOf(amount), "{amount_commas}", ac);
                    Actions.sound(p, "sounds.error");
                } else if (!VaultHook.deposit(p, money)) {
                    // money refused: the tokens come back
                    plugin.tokens().give(p.getUniqueId(), p.getName(), amount, "refund: exchange");
                    lang().send(p, "exchange.failed");
                } else {
                    lang().send(p, "exchange.sold", "{amount}", String.valueOf(amount), "{amount_commas}", ac, "{money}", VaultHook.format(money));
                    Actions.sound(p, "sounds.buy");
                }
            });
        } else {
            lang().send(p, "exchange.usage", "{label}", label);
        }
    }

    /**
     * The experience side of {@code /exchange}: "xp" sells levels for tokens, "levels" buys levels
     * with tokens. "all" only works for selling, where it means every level the player has.
     */
    private void exchangeXp(Player p, String label, String[] args, long xpToTokens, long tokensToXp) {
        // "xp" means the player gives levels and receives xpToTokens tokens for each; "levels"
        // means the player pays tokensToXp tokens per level.
        boolean sellLevels = args[1].equalsIgnoreCase("xp");
        // A rate of 0, from config or from the price check in exchange, turns that direction off
        // with its own message.
        long rate = sellLevels ? xpToTokens : tokensToXp;
        if (rate <= 0) {
            lang().send(p, sellLevels ? "exchange.xp-off" : "exchange.levels-off");
            return;
        }
        if (args.length < 3) { lang().send(p, "exchange.usage", "{label}", label); return; }

        // "all" works only when selling and takes every current level; when buying, the word goes
        // through Num.parse.
        long levels = args[2].equalsIgnoreCase("all") && sellLevels ? p.getLevel() : Num.parse(args[2]);
        // bounded so the multiplication below cannot get out of hand
        if (levels <= 0 || levels > 100000) { lang().send(p, "general.invalid-amount", "{input}", args[2]); return; }
        long tokens;
        // multiplyExact throws instead of wrapping around. Example: 100 levels at 50 tokens each
        // is 5,000 tokens.
        try { tokens = Math.multiplyExact(levels, rate); }
        catch (ArithmeticException ex) { lang().send(p, "general.invalid-amount", "{input}", args[2]); return; }
        // buying must keep the level inside the int range
        if (!sellLevels && p.getLevel() + levels > Integer.MAX_VALUE) {
            lang().send(p, "general.invalid-amount", "{input}", args[2]); return;
        }
        String l = Num.commas(levels), t = Num.commas(tokens);

        // selling adds tokens, so the balance cap is checked before any level is taken
        if (sellLevels && plugin.economy().room(p.getUniqueId(),
                plugin.tokens().balance(p.getUniqueId())) < tokens) {
            lang().send(p, "economy.max-reached", "{max}", Num.commas(plugin.economy().maxBalance()));
            return;
        }
        if (sellLevels) {
            // Example: a player at level 12 who tries to sell 20 is refused and keeps all 12.
            if (p.getLevel() < levels) { lang().send(p, "exchange.not-enough-xp", "{levels}", l); Actions.sound(p, "sounds.error"); return; }
            // Levels are taken before the credit and added back if the credit comes back as -2 or -3.
            p.setLevel((int) (p.getLevel() - levels));
            long given = plugin.tokens().give(p.getUniqueId(), p.getName(), tokens, "exchange: " + levels + " levels").getNow(0L);
            // a refused credit gives the levels back
            if (given == -2L || given == -3L) {
                p.setLevel((int) (p.getLevel() + levels));
                lang().send(p, "general.cancelled");
            } else {
                lang().send(p, "exchange.sold-xp", "{levels}", l, "{amount_commas}", t, "{amount}", String.valueOf(tokens));
                Actions.sound(p, "sounds.buy");
            }
            return;
        }

        // the tokens come off first: the levels only move once the tokens are taken
        plugin.tokens().spend(p, tokens, "exchange: bought " + levels + " levels", taken -> {
            if (!taken) { lang().send(p, "pay.not-enough", "{amount}", String.valueOf(tokens), "{amount_commas}", t); Actions.sound(p, "sounds.error"); return; }
            // Capped at the int maximum before the cast, matching the range check made before the
            // spend.
            p.setLevel((int) Math.min(Integer.MAX_VALUE, p.getLevel() + levels));
            lang().send(p, "exchange.bought-xp", "{levels}", l, "{amount_commas}", t, "{amount}", String.valueOf(tokens));
            Actions.sound(p, "sounds.buy");
        });
    }

    private void booster(CommandSender sender, String label, String[] args) {
        Boosters b = plugin.boosters();
        // Only holders of the booster node can start or stop boosts; everyone else sees the status
        // view, whatever they type.
        boolean admin = perm(sender, "booster");
        if (!plugin.getConfig().getBoolean("booster.enabled", true)) {
            lang().send(sender, "booster.disabled"); return;
        }
        if (args.length < 2 || !admin) {
            // Status view: the global boost and the sender's own personal boost, each with its
            // remaining time computed from its until timestamp minus now.
            Boosters.Entry g = b.global();
            long now = System.currentTimeMillis();
            if (g != null) lang().send(sender, "booster.status-global",
                    "{multiplier}", Boosters.format(g.multiplier),
                    "{time}", Sales.format(g.until - now));
            Boosters.Entry own = sender instanceof Player
                    ? b.personal(((Player) sender).getUniqueId()) : null;
            if (own != null) lang().send(sender, "booster.status-personal",
                    "{multiplier}", Boosters.format(own.multiplier),
                    "{time}", Sales.format(own.until - now));
            if (g == null && own == null) lang().send(sender, "booster.none");
            // Admins also get the usage, with the maximum multiplier shown at no less than 1.01.
            if (admin) lang().send(sender, "booster.usage", "{label}", label,
                    "{max}", Boosters.format(Math.max(1.01, plugin.getConfig().getDouble("booster.max-multiplier", 10))));
            return;
        }
        if (args[1].equalsIgnoreCase("stop") || args[1].equalsIgnoreCase("end")) {
            // Stop without a target means everyone, which ends the global boost; a named player
            // loses only their personal boost and is told if online.
            String who = args.length >= 3 ? args[2] : "*";
            if (everyone(who)) {
                if (!b.endGlobal()) lang().send(sender, "booster.none");
                return;
            }
            plugin.tokens().find(who).thenAccept(acc -> {
                if (acc == null) { lang().send(sender, "general.player-not-found", "{target}", who); return; }
                b.clearPersonal(acc.uuid);
                lang().send(sender, "booster.cleared", "{target}", nameOf(acc, who));
                Player online = Bukkit.getPlayer(acc.uuid);
                if (online != null) lang().send(online, "booster.personal-ended");
            });
            return;
        }
        // max-multiplier is floored at 1.01 so some boost above 1 always fits; parseMultiplier
        // takes it as the upper bound.
        double max = Math.max(1.01, plugin.getConfig().getDouble("booster.max-multiplier", 10));
        double mult = Boosters.parseMultiplier(args[1], max);
        // A duration is required: without a third word ms is -1, and the usage is shown.
        long ms = args.length >= 3 ? Sales.duration(args[2]) : -1;
        if (mult <= 0 || ms <= 0) {
            lang().send(sender, "booster.usage", "{label}", label,
                    "{max}", Boosters.format(max)); return;
        }
        // The optional fourth word picks the target; without it the boost is global.
        String who = args.length >= 4 ? args[3] : "*";
        if (everyone(who)) {
            // a global boost that is not started reports the one already running
            if (!b.beginGlobal(mult, ms)) {
                Boosters.Entry g = b.global();
                lang().send(sender, "booster.stronger-active", "{label}", label,
                        "{multiplier}", Boosters.format(g == null ? 1 : g.multiplier),
                        "{time}", g == null ? "-" : Sales.format(g.until - System.currentTimeMillis()));
            }
            return;
        }
        // Personal boosts go through an account lookup, so players with a stored account can get
        // one while offline; unlike stop, only the sender gets a message.
        plugin.tokens().find(who).thenAccept(acc -> {
            if (acc == null) { lang().send(sender, "general.player-not-found", "{target}", who); return; }
            b.givePersonal(acc.uuid, mult, ms);
            lang().send(sender, "booster.given", "{target}", nameOf(acc, who),
                    "{multiplier}", Boosters.format(mult), "{time}", Sales.format(ms));
        });
    }

    private void payToggle(CommandSender sender, String label) {
        if (!perm(sender, "paytoggle")) { lang().send(sender, "general.no-permission"); return; }
        if (!(sender instanceof Player)) { lang().send(sender, "general.players-only"); return; }
        Player p = (Player) sender;
        if (!plugin.getConfig().getBoolean("pay.allow-toggle", false)) {
            lang().send(p, "paytoggle.disabled"); return;
        }
        if (throttled(p)) return;
        // The same payoff-<uuid> key that pay reads for a receiver.
        String key = PAY_OFF + p.getUniqueId();
        plugin.tokens().meta(key).whenComplete((off, error) -> {
            if (!p.isOnline()) return;
            // a failed read is reported instead of flipping the flag blindly
            if (error != null) { lang().send(p, "paytoggle.error"); return; }
            // The flag flips: a missing or other value becomes "1", and an existing "1" is cleared
            // by writing null.
            boolean nowOff = !"1".equals(off);
            plugin.tokens().meta(key, nowOff ? "1" : null);
            lang().send(p, nowOff ? "paytoggle.refused" : "paytoggle.accepted", "{label}", label);
        });
    }

    private void withdraw(CommandSender sender, String label, String[] args) {
        if (!perm(sender, "withdraw") || !plugin.menus().canOpen(sender, "withdraw")) {
            lang().send(sender, "general.no-permission"); return;
        }
        if (!(sender instanceof Player)) { lang().send(sender, "general.players-only"); return; }
        Player p = (Player) sender;
        if (!plugin.getConfig().getBoolean("cheque.enabled", true)) {
            lang().send(p, "withdraw.disabled"); return;
        }
        if (args.length < 2) {
            lang().send(p, "usage.withdraw", "{label}", label); return;
        }
        // "all" takes the whole in-memory balance; anything else is parsed.
        long amount = args[1].equalsIgnoreCase("all") ? plugin.tokens().balance(p.getUniqueId())
                : Num.parse(args[1]);
        if (amount <= 0) { lang().send(p, "general.invalid-amount", "{input}", args[1]); return; }
        long min = Math.max(1, plugin.getConfig().getLong("cheque.min-amount", 1));
        if (amount < min) {
            lang().send(p, "withdraw.min", "{min}", Num.commas(min));
            return;
        }
        // A free slot is required before spending, so the cheque normally fits in the inventory.
        if (p.getInventory().firstEmpty() < 0) {
            lang().send(p, "withdraw.inventory-full"); return;
        }
        // no cheques in creative mode without the bypass permission
        if (p.getGameMode() == GameMode.CREATIVE && !p.hasPermission("flaretokens.redeem.creative")) {
            lang().send(p, "withdraw.creative"); return;
        }
        // Tokens are spent first, and the cheque item is only created in the callback once spend
        // reports success.
        plugin.tokens().spend(p, amount, "withdraw", paid -> {
            if (!paid) {
                lang().send(p, "withdraw.not-enough", "{amount}", String.valueOf(amount), "{amount_commas}", Num.commas(amount));
                Actions.sound(p, "sounds.error");
                return;
            }
            ItemStack cheque = plugin.cheques().create(p, amount);
            // Whatever addItem could not place is dropped at the player's feet rather than lost.
            java.util.Map<Integer, ItemStack> left = p.getInventory().addItem(cheque);
            for (ItemStack it : left.values()) p.getWorld().dropItemNaturally(p.getLocation(), it);
            lang().send(p, "withdraw.done", "{amount}", String.valueOf(amount), "{amount_commas}", Num.commas(amount));
        });
    }

    private void shop(CommandSender sender, String label, String[] args) {
        // Read as (no shop and no openshop permission) or no access to the shop menu; either case
        // gives no-permission.
        if (!perm(sender, "shop") && !perm(sender, "openshop") || !plugin.menus().canOpen(sender, "shop")) {
            lang().send(sender, "general.no-permission"); return;
        }
        // Defaults: the main shop, opened for the sender when the sender is a player.
        String shop = plugin.menus().mainShop();
        Player target = sender instanceof Player ? (Player) sender : null;
        if (args.length >= 2) {
            // accepts "<player> [shop]" as well as "<shop> [player]"
            Player asPlayer = Bukkit.getPlayerExact(args[1]);
            // A word that is not a shop name but is an online player's name becomes the target;
            // otherwise it is the shop. Example: "/tokens shop Steve ores" and "/tokens shop ores
            // Steve" both open ores for Steve.
            if (plugin.menus().get(args[1]) == null && asPlayer != null) {
                target = asPlayer;
                if (args.length >= 3) shop = args[2];
            } else {
                shop = args[1];
                if (args.length >= 3) target = Bukkit.getPlayerExact(args[2]);
            }
            // Only the third word gets this check: a third word naming nobody online is reported
            // as not found.
            if (args.length >= 3 && target == null) {
                lang().send(sender, "general.player-not-found", "{target}", args[2]);
                return;
            }
        }
        // A console sender without a target player has nobody to open the shop for.
        if (target == null) { lang().send(sender, "general.players-only"); return; }
        // The console always counts as opening for someone else.
        boolean forOther = !(sender instanceof Player) || !((Player) sender).getUniqueId().equals(target.getUniqueId());
        // Lacking both others nodes stops player senders only; the console passes on.
        if (forOther && !perm(sender, "shop.others") && !perm(sender, "openshop.others")) {
            if (sender instanceof Player) { lang().send(sender, "general.no-permission"); return; }
        }
        // opening for someone else needs an existing shop
        if (forOther && plugin.menus().def(shop) == null) {
            lang().send(sender, "shop.not-found", "{shop}", shop);
            return;
        }
        final String shopName = shop;
        final Player who = target;
        // Opening runs on the target's scheduler, and the confirmation is sent only if the open
        // succeeded. The last argument to open is true only when a player opens a shop for
        // themselves.
        Sched.run(who, () -> {
            boolean opened = plugin.menus().open(who, shopName, !forOther);
            if (opened && forOther) lang().send(sender, "shop.opened-for",
                    "{shop}", shopName, "{target}", who.getName());
        });
    }

    private void top(CommandSender sender, String label, String[] args) {
        if (!perm(sender, "top") || !plugin.menus().canOpen(sender, "top")) {
            lang().send(sender, "general.no-permission"); return;
        }
        String kind = null;
        boolean chat = false;
        // Every word after the first is read: "chat" switches to the chat list, then "season"
        // (only while a season key exists), then a period kind. "balance" and "all" leave kind
        // null, and anything else lists the valid rankings and stops. The last ranking word wins.
        for (int i = 1; i < args.length; i++) {
            if (args[i].equalsIgnoreCase("chat")) chat = true;
            else if (args[i].equalsIgnoreCase("season") && plugin.seasons().key() != null) kind = "season";
            else if (Periods.kind(args[i]) != null) kind = Periods.kind(args[i]);
            else if (!args[i].equalsIgnoreCase("balance") && !args[i].equalsIgnoreCase("all")) {
                java.util.List<String> names = new java.util.ArrayList<>();
                names.add("balance");
                names.addAll(java.util.Arrays.asList(Periods.KINDS));
                if (plugin.seasons().key() != null) names.add("season");
                lang().send(sender, "visuals.bad-ranking",
                        "{input}", args[i], "{list}", String.join(", ", names));
                return;
            }
        }
        // players get the top menu when it is enabled, unless they asked for the chat list
        if (sender instanceof Player && !chat) {
            MenuDef menu = plugin.menus().builtin("top");
            if (menu != null && menu.enabled()) {
                // A null kind is passed to the menu as "all".
                plugin.menus().openTop((Player) sender, kind == null ? "all" : kind);
                return;
            }
        }
        final String period = kind;
        // The chat list waits for refreshTop to call back, then prints from the snapshot in
        // memory.
        plugin.tokens().refreshTop(false, () -> showTop(sender, label, period));
    }

    /** Prints the top list snapshot already in memory to chat. */
    private void showTop(CommandSender sender, String label,
                             String kind) {
        java.util.List<Storage.Account> top = plugin.tokens().top(kind);
        if (kind != null) lang().send(sender, "top.period-" + kind);
        // Example: 25 entries with top.size 10 show 10; with top.size 0 the size is raised to 1; 3
        // entries show 3.
        int size = Math.min(top.size(), Math.max(1, plugin.getConfig().getInt("top.size", 10)));

        // offline entries shown in the list, so their LuckPerms data can be loaded for placeholders
        List<UUID> offline = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            Storage.Account row = top.get(i);
            // Only rows for players not on this server are collected, since online players need no
            // loading.
            if (row.uuid != null && Bukkit.getPlayer(row.uuid) == null) offline.add(row.uuid);
        }
        // Wrapped so it can run now or after loading; a player sender who has left by then gets
        // nothing.
        Runnable send = () -> {
            if (sender instanceof Player && !((Player) sender).isOnline()) return;
            lang().send(sender, "top.header", "{label}", label);
            if (top.isEmpty()) lang().send(sender, "top.empty");
            else for (int i = 0; i < size; i++) {
                Storage.Account row = top.get(i);
                // A missing or empty stored name shows as "?".
                String[] pairs = { "{position}", String.valueOf(i + 1), "{name}", row.name != null && !row.name.isEmpty() ? row.name : "?",
                        "{amount}", String.valueOf(row.tokens), "{amount_commas}", Num.commas(row.tokens),
                        "{amount_formatted}", Num.shortFormat(row.tokens) };
                // Rows with a uuid go through sendAbout with that player, so placeholders in the
                // line resolve for the listed player.
                if (row.uuid != null) lang().sendAbout(sender, Bukkit.getOfflinePlayer(row.uuid), "top.line", pairs);
                else lang().send(sender, "top.line", pairs);
            }
            lang().send(sender, "top.footer", "{label}", label);
        };

        // only load when the line actually uses placeholders; otherwise print right away
        boolean placeholders = String.join("\n", lang().lines("top.line")).contains("%");
        // If load returns false the list is sent at once; when it returns true, sending is left to
        // the callback.
        if (!placeholders || !LuckPermsHook.load(offline, send)) send.run();
    }

    private void quests(CommandSender sender, String label, String[] args) {
        if (!perm(sender, "quests")) { lang().send(sender, "general.no-permission"); return; }
        if (!plugin.quests().enabled()) { lang().send(sender, "quests.not-enabled", "{label}", label); return; }
        if (!(sender instanceof Player)) { lang().send(sender, "general.players-only"); return; }
        Player p = (Player) sender;
        // claim needs a quest id as the third word; an unknown id and a refused claim give the
        // same reply.
        if (args.length > 2 && args[1].equalsIgnoreCase("claim")) {
            Quests.Quest q = plugin.quests().get(args[2]);
            if (q == null || !plugin.quests().claim(p, q)) lang().send(p, "quests.cannot-claim");
            return;
        }
        // the quests menu opens when available; "list" or a missing menu prints to chat instead
        if (args.length < 2 || !args[1].equalsIgnoreCase("list")) {
            // The menu opens only with access to it and a builtin quests menu; otherwise the chat
            // list below follows.
            if (plugin.menus().canOpen(p, "quests") && plugin.menus().builtin("quests") != null) {
                plugin.menus().open(p, "quests", true);
                return;
            }
        }
        java.util.List<Quests.View> list = plugin.quests().views(p);
        if (list.isEmpty()) { lang().send(p, "quests.none"); return; }
        lang().send(p, "quests.header");
        for (Quests.View v : list) {
            // Claimed is tested before done, so a claimed quest always uses line-claimed.
            String key = v.claimed ? "quests.line-claimed" : v.done ? "quests.line-ready" : "quests.line";
            lang().send(p, key, "{quest}", v.quest.name,
                    "{progress}", Num.commas(v.progress), "{amount}", Num.commas(v.quest.amount),
                    "{tokens}", Num.commas(v.quest.tokens), "{cycle}", v.quest.cycle,
                    "{time}", plugin.quests().timeLeft(v.quest.cycle),
                    "{id}", v.quest.id, "{label}", label);
        }
    }

    private void season(CommandSender sender, String label, String[] args) {
        if (!perm(sender, "season")) { lang().send(sender, "general.no-permission"); return; }
        // Both an enabled seasons feature and a current season key are needed.
        if (!plugin.seasons().enabled() || plugin.seasons().key() == null) {
            lang().send(sender, "seasons.not-enabled", "{label}", label);
            return;
        }
        // A bare /season shows info, and unknown words also fall through to the info view.
        String sub = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "info";
        switch (sub) {
            case "top":
                // players get the top menu, the console the chat list
                if (sender instanceof Player) plugin.menus().openTop((Player) sender, "season");
                else plugin.tokens().refreshTop(false, () -> showTop(sender, label, "season"));
                return;
            case "history": case "winners": {
                // Without a number, the season before the current one is shown. Example: during
                // season 4 the default is 3; during season 1 it is 0, which reports no history.
                int n = args.length > 2 ? (int) Num.parse(args[2]) : plugin.seasons().number() - 1;
                if (n < 1) { lang().send(sender, "seasons.history-none"); return; }
                plugin.seasons().archived(n).thenAccept(f -> {
                    // The archive must be an array of at least four fields: f[0] is the season
                    // shown in the header and f[3] holds the ranking rows.
                    if (f == null || f.length < 4) {
                        lang().send(sender, "seasons.history-none");
                        return;
                    }
                    lang().send(sender, "seasons.history-header", "{season}", f[0]);
                    // Rows are separated by semicolons and each splits into at most three parts,
                    // the second a player and the third an amount. Example: "a:Steve:1500" prints
                    // Steve with the amount 1500.
                    String[] rows = f[3].isEmpty() ? new String[0] : f[3].split(";");
                    // At most ten rows are printed; a row with fewer than three parts is skipped
                    // but still uses up its place number.
                    for (int i = 0; i < rows.length && i < 10; i++) {
                        String[] r = rows[i].split(":", 3);
                        if (r.length >= 3) lang().send(sender, "seasons.history-line",
                                "{place}", String.valueOf(i + 1), "{player}", r[1],
                                "{amount}", Num.commas(Num.parse(r[2])));
                    }
                });
                return;
            }
            case "end":
                // Ending needs the separate seasonadmin node; finish(true) starts it and the
                // sender is told it is ending.
                if (!perm(sender, "seasonadmin")) { lang().send(sender, "general.no-permission"); return; }
                plugin.seasons().finish(true);
                lang().send(sender, "seasons.ending");
                return;
            default: {
                String place = "-";
                long mine = 0;
                if (sender instanceof Player) {
                    Player p = (Player) sender;
                    java.util.List<Storage.Account> top = plugin.tokens().top("season");
                    // Scans the in-memory season ranking for the sender; with no match, place
                    // stays "-" and the amount 0.
                    for (int i = 0; i < top.size(); i++)
                        if (p.getUniqueId().equals(top.get(i).uuid)) { place = "#" + (i + 1); mine = top.get(i).tokens; }
                }
                lang().send(sender, "seasons.info", "{season}", plugin.seasons().name(),
                        "{time}", plugin.seasons().timeLeft(), "{place}", place,
                        "{amount}", Num.commas(mine), "{label}", label);
            }
        }
    }

    /**
     * Shared by give, remove and set: what names the operation, the permission node, the usage key
     * and the lang keys.
     */
    private void change(CommandSender sender, String label, String[] args, String what) {
        if (!perm(sender, what)) { lang().send(sender, "general.no-permission"); return; }

        // a -s flag anywhere makes the change silent: the player is not notified
        java.util.List<String> parts = new java.util.ArrayList<>(java.util.Arrays.asList(args));
        // removeIf returns whether anything was removed, so -s may sit anywhere and repeated
        // copies count once. Example: "/tokens give -s Steve 50" becomes "give Steve 50", silent.
        boolean silent = parts.removeIf(s -> s.equalsIgnoreCase("-s"));

        if (parts.size() < 3) { lang().send(sender, "usage." + what, "{label}", label); return; }
        String targetName = parts.get(1);
        long amount = Num.parse(parts.get(2));
        // Zero is accepted only for set, and negative amounts never.
        if (amount < 0 || (amount == 0 && !what.equals("set"))) {
            lang().send(sender, "general.invalid-amount", "{input}", parts.get(2));
            return;
        }

        String cause = "command by " + sender.getName();
        String ac = Num.commas(amount);
        // every online player; set is not supported for everyone
        if (everyone(targetName)) {
            if (what.equals("set")) { lang().send(sender, "usage.set", "{label}", label); return; }
            int count = 0;
            long total = 0;
            // Only players on this server are reached; count includes every one of them, even
            // those who end up with nothing taken.
            for (Player p : Bukkit.getOnlinePlayers()) {
                count++;
                // a take never goes below zero, so count what was actually there
                long one = amount;
                if (what.equals("give")) plugin.tokens().give(p.getUniqueId(), p.getName(), amount, cause);
                else {
                    // The reported figure for a take is the smaller of the amount and the balance.
                    // Example: removing 100 from a player holding 30 counts 30.
                    one = Math.min(amount, Math.max(0, plugin.tokens().balance(p.getUniqueId())));
                    // The balance is read before take is called, so the figure above is what the
                    // player held beforehand.
                    plugin.tokens().take(p.getUniqueId(), p.getName(), amount, false, cause);
                }
                total += one;
                // Players who received or lost nothing are not notified.
                if (!silent && one > 0) notify(p, what, one);
            }
            // for remove, report the total actually taken
            if (what.equals("remove")) ac = Num.commas(total);
            // The log records the total actually taken for remove, and the per-player amount for
            // give.
            AdminLog.log(sender, what + "-all", "*", what.equals("remove") ? total : amount, count + " online");
            lang().send(sender, what.equals("give") ? "admin.give-all" : "admin.remove-all",
                    "{amount}", String.valueOf(amount), "{amount_commas}", ac, "{count}", String.valueOf(count));
            return;
        }
        plugin.tokens().find(targetName).thenAccept(acc -> {
            if (acc == null) { lang().send(sender, "general.player-not-found", "{target}", targetName); return; }
            String name = nameOf(acc, targetName);
            // for remove, the balance before the change is read so the confirmation reports what was
            // actually taken; an unknown balance is -1
            CompletableFuture<Long> balanceBefore = !what.equals("remove")
                    ? CompletableFuture.completedFuture(0L)
                    : plugin.tokens().isLoaded(acc.uuid)
                    ? CompletableFuture.completedFuture(plugin.tokens().balance(acc.uuid))
                    : plugin.tokens().fetch(acc.uuid);
            balanceBefore.whenComplete((known, error) -> {
                // A null result, as from a failed read, becomes -1, which makes the confirmation
                // fall back to the requested amount.
                long before = known == null ? -1 : known;
                java.util.concurrent.CompletableFuture<Long> f;
                // Each operation yields the balance after it; -2 is answered as cancelled just
                // below.
                if (what.equals("give")) f = plugin.tokens().give(acc.uuid, name, amount, cause);
                else if (what.equals("remove")) f = plugin.tokens().take(acc.uuid, name, amount, false, cause);
                else f = plugin.tokens().set(acc.uuid, name, amount, cause);

                f.thenAccept(after -> {
                    // On a cancel, or a give the economy caps refused (-3), nothing is logged and the
                    // player is not notified.
                    if (after == -2L || after == -3L) {
                        lang().send(sender, "general.cancelled");
                        return;
                    }
                    // Example: remove 500 with 300 before and 0 after shows 300; with the balance
                    // before unknown (-1) it shows 500. The balance after is clamped at 0.
                    long shown = what.equals("remove") && before >= 0
                            ? Math.max(0, Math.min(amount, before - Math.max(0, after))) : amount;
                    // The log entry carries the shown amount, the resulting balance, and a marker
                    // for silent changes.
                    AdminLog.log(sender, what, name, shown, "-> " + Math.max(0, after) + (silent ? " (-s)" : ""));
                    lang().send(sender, "admin." + what,
                            "{target}", name, "{amount}", String.valueOf(shown),
                            "{amount_commas}", Num.commas(shown),
                            "{tokens_after}", Num.commas(Math.max(0, after)));
                    // The player is told only if online here and not silenced; for set they are
                    // told the new balance rather than the amount.
                    Player online = Bukkit.getPlayer(acc.uuid);
                    // no notice for a player setting their own balance
                    if (online != null && !silent
                            && !(sender instanceof Player && ((Player) sender).getUniqueId().equals(acc.uuid)
                            && what.equals("set")))
                        notify(online, what, what.equals("set") ? Math.max(0, after) : shown);
                });
            });
        });
    }

    /** Tells the player how many tokens were given, removed or set. */
    private void notify(Player p, String what, long amount) {
        // The lang key is received.give, received.remove or received.set, and only a give plays a
        // sound.
        lang().send(p, "received." + what, "{amount}", String.valueOf(amount),
                "{amount_commas}", Num.commas(amount), "{amount_formatted}", Num.shortFormat(amount));
        if (what.equals("give")) Actions.sound(p, "sounds.receive");
    }

    /**
     * Shared core of {@code migrate} (copies this server's data between storage backends) and
     * {@code import <source>} (pulls balances from another plugin).
     */
    private void migrate(CommandSender sender, String label, String[] args, boolean importing) {
        // import passes with either the import or the migrate node, while migrate needs its own.
        if (!(importing ? perm(sender, "import") || perm(sender, "migrate") : perm(sender, "migrate"))) {
            lang().send(sender, "general.no-permission"); return;
        }
        if (args.length < 2) {
            // players get the import menu, everyone else the usage
            if (importing && sender instanceof Player)
                new ImportMenu(plugin, (Player) sender).openLater();
            else lang().send(sender, importing ? "usage.import" : "usage.migrate", "{label}", label);
            return;
        }

        // The second word is the backend name for migrate and the source name for import.
        String target = args[1].toLowerCase(Locale.ROOT);
        if (!importing) {
            // Aliases: file means yaml, and mariadb means mysql.
            if (target.equals("file")) target = "yaml";
            if (target.equals("mariadb")) target = "mysql";
            if (!target.equals("yaml") && !target.equals("sqlite") && !target.equals("mysql")) {
                lang().send(sender, "usage.migrate", "{label}", label);
                return;
            }
            String current = plugin.tokens().storage().type();
            // A mariadb backend counts as the same as mysql, so that move is refused as well.
            if (current.equals(target) || (target.equals("mysql") && current.equals("mariadb"))) {
                lang().send(sender, "admin.migrate-same", "{target}", target);
                return;
            }
            // The target storage is created here and handed to migrate, whose callback gets either
            // a count or a string starting with "error: ".
            Storage to = plugin.createStorage(target);
            String t = target;

            lang().send(sender, "admin.migrate-start", "{target}", t);
            plugin.tokens().migrate(to, result -> {
                if (result.startsWith("error: ")) {
                    // substring(7) drops the "error: " prefix, which is seven characters long.
                    lang().send(sender, "admin.migrate-error", "{error}", result.substring(7));
                } else {
                    AdminLog.log(sender, "migrate", t, 0, result + " accounts");
                    lang().send(sender, "admin.migrate-done", "{target}", t, "{count}", result);
                }
            });
            return;
        }

        importFrom(sender, label, args, target);
    }

    /**
     * The import half: reads the named source off the main thread, shows a preview with the total,
     * and only writes when the command ends with "confirm".
     */
    private void importFrom(CommandSender sender, String label, String[] args, String what) {
        // The from and file sources need a path as the third word; the other sources are read
        // without one.
        String file = (what.equals("from") || what.equals("file")) && args.length >= 3 ? args[2] : null;
        if ((what.equals("from") || what.equals("file")) && file == null) {
            lang().send(sender, "import.usage", "{label}", label);
            return;
        }
        // "confirm" as the last argument turns the preview into the import
        boolean confirm = args[args.length - 1].equalsIgnoreCase("confirm");
        // the command that confirms this preview
        String again = "/" + label + " import " + what + (file != null ? " " + file : "") + " confirm";
        // Sent before the read starts, because reading may take a while.
        lang().send(sender, "import.reading");

        // reading runs async; names are resolved and messages sent back on the main thread
        Sched.async(() -> {
            Importer.Result r;
            // The read runs off the main thread, and any throwable becomes an error message sent
            // back through globalNext.
            try { r = Importer.read(plugin, what, file); }
            catch (Throwable ex) {
                // IllegalArgumentException carries a readable message, anything else gets its type
                String msg = ex instanceof IllegalArgumentException
                        ? ex.getMessage() : ex.getClass().getSimpleName() + ": " + ex.getMessage();
                Sched.globalNext(() -> lang().send(sender, "import.error", "{error}",
                        lang().reason(String.valueOf(msg))));
                return;
            }
            Sched.globalNext(() -> {
                // Name resolution and every reply happen on the main thread.
                Importer.resolveNames(r);
                // Up to ten unknown names are listed, together with the full count.
                if (!r.unknownNames.isEmpty()) lang().send(sender, "import.unknown-names",
                        "{count}", String.valueOf(r.unknownNames.size()),
                        "{names}", String.join(", ", r.unknownNames.subList(0,
                                Math.min(10, r.unknownNames.size()))));
                String count = Num.commas(r.values.size()), total = Num.commas(Importer.total(r));
                // Three outcomes: nothing found; a preview with the count, total, skipped rows and
                // the command that confirms it; or, when confirm was given, the import itself.
                if (r.values.isEmpty()) lang().send(sender, "import.empty", "{source}", r.source);
                else if (!confirm) lang().send(sender, "import.found", "{source}", r.source,
                        "{count}", count, "{total}", total, "{skipped}", String.valueOf(r.skipped), "{command}", again);
                else {
                    lang().send(sender, "import.start", "{count}", count);
                    plugin.tokens().importAll(r.names, r.values, result -> {
                        if (result.startsWith("error: ")) {
                            lang().send(sender, "import.error", "{error}", lang().reason(result.substring(7)));
                        } else {
                            // A successful result is parsed as the number of balances imported,
                            // and the log records it with the previewed total.
                            AdminLog.log(sender, "import", r.source, Long.parseLong(result), total);
                            lang().send(sender, "import.done", "{count}", Num.commas(Long.parseLong(result)),
                                    "{source}", r.source, "{total}", total);
                        }
                        // Logged for both outcomes, errors included, with the raw result text.
                        plugin.getLogger().info("Imported " + result + " balances from " + r.source + ".");
                    });
                }
            });
        });
    }

    private void history(CommandSender sender, String label, String[] args) {
        if (!perm(sender, "history")) { lang().send(sender, "general.no-permission"); return; }
        // without a name (or with their own) players open their own history
        boolean other = args.length >= 2 && (!(sender instanceof Player)
                || !args[1].equalsIgnoreCase(sender.getName()));
        if (!other) {
            if (!(sender instanceof Player)) { lang().send(sender, "usage.history", "{label}", label); return; }
            Player p = (Player) sender;
            // A player's own history always opens as a menu.
            plugin.menus().openHistory(p, p.getUniqueId(), p.getName(), null);
            return;
        }
        if (!perm(sender, "history.others")) { lang().send(sender, "general.no-permission"); return; }
        String name = args[1];
        // The page defaults to 1 and is raised to at least 1.
        int page = args.length >= 3 ? Math.max(1, (int) Num.parse(args[2])) : 1;
        if (throttled(sender)) return;
        plugin.tokens().find(name).thenAccept(acc -> {
            if (acc == null) { lang().send(sender, "general.player-not-found", "{target}", name); return; }
            String shown = nameOf(acc, name);
            // players get the history menu, the console a chat page
            if (sender instanceof Player) { plugin.menus().openHistory((Player) sender, acc.uuid, shown, null); return; }
            // Example: page 3 with 10 per page reads from offset 20.
            int size = 10;
            plugin.tokens().history(acc.uuid, (page - 1) * size, size).thenAccept(list -> {
                lang().send(sender, "history.header", "{target}", shown, "{page}", String.valueOf(page));
                if (list.isEmpty()) lang().send(sender, "history.empty");
                // Built inside the callback, one per page: day/month with 24-hour time.
                SimpleDateFormat f = new SimpleDateFormat("dd/MM HH:mm", Locale.ROOT);
                for (Storage.Tx t : list) {
                    // A null action becomes empty, which then shows the "+" sign.
                    String kind = t.action == null ? "" : t.action.toLowerCase(Locale.ROOT);
                    lang().send(sender, "history.line",
                            "{date}", f.format(new Date(t.time)),
                            "{sign}", kind.equals("take") ? "-" : kind.equals("set") ? "=" : "+",
                            "{amount}", Num.commas(t.amount), "{balance}", Num.commas(t.balance),
                            "{cause}", t.cause != null && !t.cause.isEmpty() ? t.cause : "-",
                            "{server}", t.server == null ? "-" : t.server);
                }
            });
        });
    }

    private void sale(CommandSender sender, String label, String[] args) {
        Sales sales = plugin.sales();
        // Without arguments anyone sees the sale status, and holders of the sale node also get the
        // usage.
        if (args.length < 2) {
            if (sales.active()) lang().send(sender, "sale.status",
                    "{percent}", String.valueOf(sales.percentNow()),
                    "{time}", sales.timeLeft(),
                    // a scoped sale names its shop, a global one the "every shop" text
                    "{shop}", sales.scope().equals("*") ? lang().raw("sale.every-shop") : sales.scope());
            else lang().send(sender, "sale.none");
            if (perm(sender, "sale")) lang().send(sender, "sale.usage", "{label}", label);
            return;
        }
        if (!perm(sender, "sale")) { lang().send(sender, "general.no-permission"); return; }
        if (args[1].equalsIgnoreCase("stop") || args[1].equalsIgnoreCase("end")) {
            if (!sales.active()) { lang().send(sender, "sale.none"); return; }
            sales.end(true);
            return;
        }
        // A trailing % is allowed; the percent must be 1 to 100, and a duration is required.
        // Example: "/tokens sale 20% 2h".
        long pct = Num.parse(args[1].replace("%", ""));
        long ms = args.length >= 3 ? Sales.duration(args[2]) : -1;
        if (pct <= 0 || pct > 100 || ms <= 0) {
            lang().send(sender, "sale.usage", "{label}", label);
            return;
        }
        String shop = args.length >= 4 ? args[3] : null;
        // An optional shop name limits the sale and must exist; null means every shop.
        if (shop != null && plugin.menus().get(shop) == null) {
            lang().send(sender, "shop.not-found", "{shop}", shop);
            return;
        }
        sales.begin((int) pct, ms, shop);
    }

    private void editor(CommandSender sender, String label, String[] args) {
        if (!perm(sender, "editor")) { lang().send(sender, "general.no-permission"); return; }
        if (!(sender instanceof Player)) { lang().send(sender, "general.players-only"); return; }
        Player p = (Player) sender;
        // No name opens the layout list; a given name must resolve to a menu definition.
        if (args.length < 2) { new LayoutListMenu(plugin, p).open(); return; }
        MenuDef def = plugin.menus().def(args[1]);
        if (def == null) { lang().send(p, "shop.not-found", "{shop}", args[1]); return; }
        new EditorSession(plugin, p, def).open();
    }

    /**
     * {@code version} / {@code about}: shows the about screen after an update check, or the
     * permission list with {@code version perm...}.
     */
    private void version(CommandSender sender, String label, String[] args) {
        if (!perm(sender, "version")) { lang().send(sender, "general.no-permission"); return; }
        // Any word starting with perm selects the permission list.
        if (args.length > 1 && args[1].toLowerCase(Locale.ROOT).startsWith("perm")) {
            permissions(sender);
            return;
        }
        UpdateChecker u = plugin.updates();
        // admins force a fresh check
        boolean[] answered = {false};
        // The callback may run during check or later. answered lets the lambda report that it
        // already ran, so the checking note is sent only while the result is still pending.
        u.check(sender.hasPermission("flaretokens.admin"), state -> {
            answered[0] = true;
            if (sender instanceof Player && !((Player) sender).isOnline()) return;
            about(sender, label, state);
        });
        // the check did not answer right away: tell the sender it is running
        if (!answered[0]) lang().send(sender, "about.checking");
    }

    private void about(CommandSender sender, String label, UpdateChecker.State state) {
        UpdateChecker u = plugin.updates();
        // Placeholder pairs shared by every about message; an unknown latest version prints as
        // "?".
        String[] base = {"{label}", label, "{version}", u.current(),
                "{latest}", u.latest() == null ? "?" : u.latest(),
                "{url}", UpdateChecker.PAGE};

        // header, the update verdict, then the info block
        lang().send(sender, "about.header", base);
        // Any state other than these three gets the failure message.
        switch (state) {
            case AVAILABLE: lang().send(sender, "about.outdated", base); break;
            case LATEST:    lang().send(sender, "about.latest", base); break;
            case OFF:       lang().send(sender, "about.check-off", base); break;
            default:        lang().send(sender, "about.failed", base); break;
        }

        // hooks as one line of hooked/missing entries joined by the separator
        String sep = lang().raw("about.separator");
        StringBuilder hooks = new StringBuilder();
        // Each hook is a name with its detected state as a string, turned back into a boolean when
        // the line is built.
        String[][] list = {
                {"PlaceholderAPI", String.valueOf(Placeholders.papi())},
                {"LuckPerms", String.valueOf(LuckPermsHook.installed())},
                {"Vault", String.valueOf(VaultHook.available())},
                {"ItemsAdder", String.valueOf(enabled("ItemsAdder"))},
                {"ExecutableItems", String.valueOf(enabled("ExecutableItems"))}
        };
        for (String[] h : list) {
            // The separator goes between entries, never before the first.
            if (hooks.length() > 0) hooks.append(sep);
            hooks.append(lang().raw(Boolean.parseBoolean(h[1]) ? "about.hooked" : "about.missing").replace("{hook}", h[0]));
        }
        lang().send(sender, "about.info", "{label}", label,
                "{version}", u.current(),
                "{server}", Bukkit.getName(), "{minecraft}", Ver.text(),
                "{java}", System.getProperty("java.version", "?"),
                "{storage}", plugin.tokens().storage().type(),
                "{notifier}", lang().raw(u.enabled() ? "about.notifier-on" : "about.notifier-off"),
                "{hooks}", hooks.toString());
    }

    private static boolean enabled(String plugin) {
        Plugin p = Bukkit.getPluginManager().getPlugin(plugin);
        // A plugin counts only when it is both installed and enabled.
        return p != null && p.isEnabled();
    }

    /**
     * {@code version perm...}: lists every permission this plugin declares, read from its
     * description, with its description and default.
     */
    private void permissions(CommandSender sender) {
        lang().send(sender, "about.permissions.header");
        // Lists the permissions declared in the plugin description, in the order they come back.
        for (Permission perm : plugin.getDescription().getPermissions()) {
            String def;
            // Each default maps to a lang text; FALSE and any other value read as nobody.
            switch (perm.getDefault()) {
                case TRUE:     def = lang().raw("about.permissions.everyone"); break;
                case OP:       def = lang().raw("about.permissions.op"); break;
                case NOT_OP:   def = lang().raw("about.permissions.not-op"); break;
                default:       def = lang().raw("about.permissions.nobody"); break;
            }
            String desc = perm.getDescription() == null || perm.getDescription().isEmpty()
                    ? "-" : perm.getDescription();
            lang().send(sender, "about.permissions.line",
                    "{permission}", perm.getName(), "{description}", desc, "{default}", def);
        }
    }

    // the account's stored name, else the server's name for the uuid, else what was typed
    private static String nameOf(Storage.Account acc, String fallback) {
        if (acc.name != null && !acc.name.isEmpty()) return acc.name;
        // Bukkit returns an OfflinePlayer even for an unknown uuid, and its name may then be null.
        OfflinePlayer op = Bukkit.getOfflinePlayer(acc.uuid);
        return op.getName() != null ? op.getName() : fallback;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            List<String> out = new ArrayList<>();
            for (String s : SUBS) {
                // Maps each suggestion to the node perm checks: the visuals words share visuals,
                // layout uses editor, about uses version, and booster and vote use balance; the
                // rest use their own word.
                String need = s.equals("leaderboard") || s.equals("podium")
                        || s.equals("toast") || s.equals("pack") ? "visuals"
                        : s.equals("layout") ? "editor"
                        : s.equals("about") ? "version"
                        : s.equals("booster") || s.equals("vote") ? "balance" : s;
                // help is always offered, and hidden features never are, whatever the permission.
                if (!hidden(s) && (s.equals("help") || perm(sender, need)) && s.startsWith(args[0].toLowerCase(Locale.ROOT)))
                    out.add(s);
            }
            return out;
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        // the web editor's own sub-words
        if (args.length == 2 && sub.equals("web")
                && (sender.hasPermission("flaretokens.admin.web") || sender.hasPermission("flaretokens.admin"))) {
            List<String> w = new ArrayList<>();
            for (String x : WebEditor.words()) if (x.startsWith(args[1].toLowerCase(Locale.ROOT))) w.add(x);
            return w;
        }
        // leaderboard/podium: the action, then the name, then the action's value
        if ((sub.equals("leaderboard") || sub.equals("lb") || sub.equals("podium")) && perm(sender, "visuals")) {
            // Second word: the actions for podiums or for leaderboards.
            if (args.length == 2) return filter(sub.equals("podium")
                    ? java.util.Arrays.asList("create", "place", "unplace", "tool", "title", "ranking", "delete", "list")
                    : java.util.Arrays.asList("create", "move", "ranking", "size", "columns", "style", "delete", "list"), args[1]);
            // Third word: existing ids from the matching section of the boards.
            if (args.length == 3) return filter(plugin.visuals().boards().ids(
                    sub.equals("podium") ? "podiums" : "leaderboards"), args[2]);
            if (args.length == 4 && (args[1].equalsIgnoreCase("create") || args[1].equalsIgnoreCase("ranking")))
                return filter(VisualsCommand.RANKINGS, args[3]);
            if (args.length == 4 && args[1].equalsIgnoreCase("columns") && !sub.equals("podium"))
                return filter(java.util.Arrays.asList("auto", "1", "2", "3", "4"), args[3]);
            // style names come from the visuals config's styles section
            if (args.length == 4 && args[1].equalsIgnoreCase("style")) {
                ConfigurationSection st = plugin.visuals().config()
                        .getConfigurationSection(sub.equals("podium") ? "podiums.styles" : "leaderboards.styles");
                return filter(st == null ? new ArrayList<>() : new ArrayList<>(st.getKeys(false)), args[3]);
            }
            if (args.length == 4 && (args[1].equalsIgnoreCase("place") || args[1].equalsIgnoreCase("unplace")))
                return filter(java.util.Arrays.asList("1", "2", "3", "4", "5"), args[3]);
            return new ArrayList<>();
        }
        // Second-word suggestions by subcommand; anything not listed gets online player names.
        if (args.length == 2) switch (sub) {
            case "shop": case "open": return filter(new ArrayList<>(plugin.menus().names()), args[1]);
            case "editor": case "layout": {
                List<String> all = new ArrayList<>(plugin.menus().names());
                all.addAll(MenuManager.BUILTIN);
                return filter(all, args[1]);
            }
            case "menus":
                return perm(sender, "settings")
                        ? filter(java.util.Collections.singletonList("reset"), args[1]) : Collections.emptyList();
            case "sale":
                return filter(Arrays.asList("10", "20", "50", "stop"), args[1]);
            case "about": case "version": case "ver":
                return perm(sender, "version")
                        ? filter(java.util.Collections.singletonList("permissions"), args[1]) : Collections.emptyList();
            case "migrate":
                return filter(java.util.Arrays.asList("yaml", "sqlite", "mysql"), args[1]);
            case "import": case "importer":
                return filter(java.util.Arrays.asList("tokenmanager", "playerpoints", "coinsengine", "beasttokens",
                        "tokenenchant", "gemseconomy", "file"), args[1]);
            case "withdraw": return Arrays.asList("100", "1000", "all");
            case "exchange": case "convert":
                return filter(java.util.Arrays.asList("buy", "sell", "xp", "levels"), args[1]);
            case "booster": case "boosters": case "boost":
                return perm(sender, "booster")
                        ? filter(Arrays.asList("2", "1.5", "3", "stop"), args[1]) : Collections.emptyList();
            case "daily": case "reward": case "top":
                return filter(java.util.Arrays.asList("daily", "weekly", "monthly", "season", "chat"), args[1]);
            // no arguments to suggest
            case "vote": case "paytoggle": case "reload": case "help": case "menu": case "settings":
                return Collections.emptyList();
            default: {
                // give and take words also get "*" and "all" at the front when the sender may use
                // that command.
                List<String> names = players(args[1]);
                if ((sub.equals("give") || sub.equals("add") || sub.equals("remove") || sub.equals("take"))
                        && perm(sender, sub.equals("add") ? "give" : sub.equals("take") ? "remove" : sub)) {
                    names.add(0, "*");
                    names.add(1, "all");
                }
                return names;
            }
        }
        // Third-word suggestions; amount samples are fixed and not filtered by what was typed.
        if (args.length == 3) switch (sub) {
            case "pay": case "give": case "add": case "remove": case "take": case "set":
                return Arrays.asList("10", "100", "1000");        // amount suggestions
            case "shop": case "open":
                return players(args[2]);
            case "booster": case "boosters": case "boost": {
                if (!perm(sender, "booster")) return Collections.emptyList();
                if (args[1].equalsIgnoreCase("stop")) {           // stop <player|*|all>
                    List<String> names = players(args[2]);
                    names.add(0, "*");
                    names.add(1, "all");
                    return names;
                }
                return filter(Arrays.asList("30m", "1h", "2h", "1d"), args[2]);
            }
            case "sale": return filter(Arrays.asList("30m", "1h", "2h", "1d", "7d"), args[2]);
            case "exchange": case "convert":
                return !args[1].equalsIgnoreCase("sell") && !args[1].equalsIgnoreCase("xp")
                        ? Arrays.asList("10", "100", "1000")
                        // sell and xp also accept "all"
                        : Arrays.asList("10", "100", "1000", "all");
            default: return Collections.emptyList();
        }
        // Fourth word of a boost start: the target, with "*" and "all" first.
        if (args.length == 4 && (sub.equals("booster") || sub.equals("boosters") || sub.equals("boost"))
                && perm(sender, "booster") && !args[1].equalsIgnoreCase("stop")) {
            List<String> names = players(args[3]);
            names.add(0, "*");
            names.add(1, "all");
            return names;  // <x> <time> <who>
        }
        // /sale <%> <time> <shop>: a sale limited to one shop
        if (args.length == 4 && sub.equals("sale"))
            return filter(new ArrayList<>(plugin.menus().names()), args[3]);
        // Fourth word of a balance change: only the silent flag.
        if (args.length == 4 && (sub.equals("give") || sub.equals("remove") || sub.equals("set")
                || sub.equals("add") || sub.equals("take")))
            return Collections.singletonList("-s");
        return Collections.emptyList();
    }

    /** Online player names starting with what has been typed so far. */
    private static List<String> players(String start) {
        // Case-insensitive prefix match that keeps each name's own case.
        List<String> out = new ArrayList<>();
        String s = start.toLowerCase(Locale.ROOT);
        for (Player p : Bukkit.getOnlinePlayers())
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(s)) out.add(p.getName());
        return out;
    }

    /**
     * Case-insensitive prefix filter that keeps the original spelling and order; an empty start
     * keeps every entry.
     */
    private static List<String> filter(List<String> list, String start) {
        List<String> out = new ArrayList<>();
        String s = start.toLowerCase(Locale.ROOT);
        for (String x : list)
            if (x.toLowerCase(Locale.ROOT).startsWith(s)) out.add(x);
        return out;
    }

}
