/*
 * Reverses one history line chosen in a menu: click builds a confirm dialog, and confirmed claims
 * a one-time key for that line. Once the key is won, run applies the inverse mutation to the
 * target and, for payments, adjusts the other party through otherAdjust. Key derivation (key),
 * display text (line) and the reversibility test (undoable) are shared by these steps. The order
 * is fixed: confirm, then claim, then mutate, then message, admin log and server log, then reopen
 * the history.
 */
package dev.ixdaren.flaretokens.menu;

import dev.ixdaren.flaretokens.FlareTokens;
import dev.ixdaren.flaretokens.data.AdminLog;
import dev.ixdaren.flaretokens.data.Storage;
import dev.ixdaren.flaretokens.util.ItemSpec;
import dev.ixdaren.flaretokens.util.Num;
import dev.ixdaren.flaretokens.util.Placeholders;
import dev.ixdaren.flaretokens.util.Sched;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

// Reversible history-line actions. A take is undone by re-giving (and, when it was a payment to
// another account, by taking the net amount back from the recipient); a give by taking from the
// target (and, when it was a payment from another account, giving the amount back to the payer).
// Every undo goes through the confirm menu, a one-time claim under a key derived from the line, and
// an admin-log entry. Lines whose cause starts with "undo"/"import" are never undoable.
final class Undo {

    // Payment causes: "pay to <name>" (plus "(tax n)" when taxed) and "pay from <name>".
    private static final Pattern PAY_TO = Pattern.compile("^pay to (\\S+)(?: \\(tax (\\d+)\\))?$");
    private static final Pattern PAY_FROM = Pattern.compile("^pay from (\\S+)$");

    private Undo() {
    }

    // Admins or holders of the undo permission.
    static boolean allowed(Player viewer) {
        return viewer.hasPermission("flaretokens.admin") || viewer.hasPermission("flaretokens.command.undo");
    }

    // Only actual take/give mutations with a positive amount are reversible; nested (undo) and
    // bulk (import) actions are excluded.
    static boolean undoable(Storage.Tx t) {
        // A null action becomes the empty string, so such a line never counts as take or give and
        // is never undoable.
        String a = t.action == null ? "" : t.action.toLowerCase(Locale.ROOT);
        String cause = t.cause == null ? "" : t.cause.toLowerCase(Locale.ROOT);
        // Zero or negative amounts are rejected, and because the cause is lowercased, a cause of
        // "Undo: ..." or "IMPORT x" is excluded too.
        return (a.equals("take") || a.equals("give")) && t.amount > 0 && !cause.startsWith("undo") && !cause.startsWith("import");
    }

    // Per-line key: the target plus the [time, action, amount] tuple identifies one history line.
    private static String key(Storage.Tx t) {
        // Two history lines of the same target with equal time, action and amount yield the same
        // key, so once one is undone the other reports as already undone.
        return "undo-" + t.uuid + "-" + t.time + "-" + t.action + "-" + t.amount;
    }

    static void click(MenuSession s, Storage.Tx t) {
        FlareTokens plugin = FlareTokens.get();
        Player admin = s.player;
        // Formats with the JVM default time zone and fixed ROOT month names, giving for example
        // "05 Mar 2024 14:30" style output.
        String when = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.ROOT).format(new Date(t.time));
        String line = line(t);
        // Flat placeholder/value pairs, used both for the item text and passed to ConfirmMenu for
        // its own lines.
        String[] sub = {"{target}", s.targetName == null ? "?" : s.targetName, "{line}", line,
                "{date}", when, "{cause}", t.cause == null ? "-" : t.cause, "{amount}", Num.commas(t.amount)};
        Runnable yes = () -> confirmed(plugin, s, t);
        // Cancelling returns to the history view only while the admin is still online.
        Runnable no = () -> { if (admin.isOnline()) plugin.menus().reopen(admin, s); };
        ItemStack disc = ItemSpec.simple("PAPER",
                plugin.lang().raw("gui.undo-confirm.item.name"),
                plugin.lang().lines("gui.undo-confirm.item.lore")).build(x -> Placeholders.apply(x, admin, sub));
        new ConfirmMenu(plugin, admin, "gui.undo-confirm", disc, sub, yes, no).openLater();
    }

    private static void confirmed(FlareTokens plugin, MenuSession s, Storage.Tx t) {
        Player admin = s.player;
        String key = key(t);
        // Only a result of exactly TRUE moves tokens; an exception sends the error message and any
        // other result (false or null) sends the already-undone message.
        plugin.tokens().claim(admin.getUniqueId(), key).whenComplete((won, err) -> {
            if (err != null) { plugin.lang().send(admin, "undo.error"); return; }
            if (!Boolean.TRUE.equals(won)) { plugin.lang().send(admin, "undo.already"); return; }
            run(plugin, admin, s.target, s.targetName, t);
            // Back to the target's history.
            Sched.later(admin, 5L, () -> { if (admin.isOnline()) plugin.menus().reopen(admin, s); });
        });
    }

    // The reversed-mutation confirmation line (also used in the success message).
    private static String line(Storage.Tx t) {
        String a = t.action == null ? "" : t.action.toLowerCase(Locale.ROOT);
        // For example a take of 1500 with cause "shop" renders as "-" + Num.commas(1500) + " ·
        // shop"; every non-take action is shown with "+".
        return (a.equals("take") ? "-" : "+") + Num.commas(t.amount) + " \u00b7 " + (t.cause == null ? "-" : t.cause);
    }

    private static void run(FlareTokens plugin, Player admin, UUID target, String targetName, Storage.Tx t) {
        // Anything other than "take" is handled as a give here, and action must be non-null.
        String action = t.action.toLowerCase(Locale.ROOT);
        String cause = t.cause == null ? "" : t.cause;
        // The note starts with "undo", so the history lines these mutations write are themselves
        // rejected by undoable.
        String note = "undo: " + cause + " (by " + admin.getName() + ")";

        if (action.equals("take")) {
            // The target had this amount taken: give it back. If the cause records a payment, the
            // coins went to another account too — take the net amount back from that account.
            plugin.tokens().give(target, targetName, t.amount, note);
            // Matched against the cause with its original case, so only the lowercase "pay to"
            // form triggers the recipient adjustment.
            Matcher m = PAY_TO.matcher(cause);
            if (m.matches()) {
                // Example: amount 1000 with cause "pay to Bob (tax 50)" gives 1000 back to the
                // target and takes 950 from Bob.
                long returned = t.amount - (m.group(2) == null ? 0L : Long.parseLong(m.group(2)));
                otherAdjust(plugin, admin, m.group(1), returned, false, note);
            }
        } else { // give -> take it back from the target
            plugin.tokens().take(target, targetName, t.amount, false, note);
            Matcher m = PAY_FROM.matcher(cause);
            // The payer gets the full amount back, since a "pay from" cause carries no tax.
            if (m.matches()) otherAdjust(plugin, admin, m.group(1), t.amount, true, note); // the payer gets it back
        }
        // These run right after the calls above are issued, before otherAdjust's lookup completes,
        // so success is reported even when the other account is later not found.
        plugin.lang().send(admin, "undo.done", "{line}", line(t), "{target}", targetName);
        AdminLog.log(admin, "undo", targetName, t.amount, line(t));
        plugin.getLogger().info(admin.getName() + " undid a history line of " + targetName + ": " + line(t));
    }

    private static void otherAdjust(FlareTokens plugin, Player admin, String name, long amount, boolean give, String note) {
        // A null account sends a message and skips the adjustment; the target side has already
        // been reversed by then.
        plugin.tokens().find(name).thenAccept(acc -> {
            if (acc == null) { plugin.lang().send(admin, "undo.other-missing", "{target}", name); return; }
            if (give) plugin.tokens().give(acc.uuid, acc.name, amount, note);
            else plugin.tokens().take(acc.uuid, acc.name, amount, false, note);
            // Falls back to the name parsed from the cause when the stored account name is null.
            plugin.lang().send(admin, "undo.other", "{target}", acc.name == null ? name : acc.name,
                    "{amount}", (give ? "+" : "-") + Num.commas(amount));
        });
    }
}
