/*
 * Starts one server from the "pay-jobs" config folder for the class and checks paying, refusing
 * payments, cheques and the money and XP exchange through commands and the printed replies. Each
 * test joins new players with a starting balance through join, which returns their UUID, and reads
 * balances through bal, which first lets the server run. All tests share the server and the plugin
 * config, so a setting changed by one test stays for later tests unless it is set back.
 */
package dev.ixdaren.flaretokens.command;

import static dev.ixdaren.flaretokens.JobServer.join;
import static dev.ixdaren.flaretokens.JobServer.say;
import static dev.ixdaren.flaretokens.JobServer.seen;
import static dev.ixdaren.flaretokens.JobServer.shown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dev.ixdaren.flaretokens.FlareTokens;
import dev.ixdaren.flaretokens.JobServer;
import dev.ixdaren.flaretokens.api.TokensChangeEvent;
import standin.Main;
import standin.StandInServer;

/**
 * Jobs 11-16: pay (and its dialog), paytoggle, cheques made and redeemed once, and the money and XP
 * exchange. Lookups are held to one a second per player, so each check that looks up an account
 * uses a player of its own.
 */
class PayChequeExchangeJobsTest {

    private static StandInServer server;
    private static FlareTokens plugin;

    @BeforeAll
    static void start() throws Exception {
        // FlareTokens.get() is only read after the server has started in-process.
        server = Main.startInProcess(JobServer.withConfig("pay-jobs"), true);
        plugin = FlareTokens.get();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void payByCommandDialogAndToOfflinePlayers() {
        // join takes a name and a starting balance: Alex starts with 500, Bob with 0.
        UUID alex = join("Alex", 500), bob = join("Bob", 0);
        say("as Alex tokens pay Bob 25", 10);
        assertTrue(seen("[Alex] Tokens » Sent 25 tokens to Bob.") && seen("[Bob] Tokens » Alex sent you 25 tokens."), "job 11: " + server.output());
        // 500 - 25 = 475 for Alex, and Bob gets the 25.
        assertEquals(475, bal(alex));
        assertEquals(25, bal(bob));
        // "<amount> <player>" is read the same way
        say("as Bob tokens pay 10 Alex", 10);
        // The amount first and the player second, so Bob now holds 15.
        assertTrue(seen("[Bob] Tokens » Sent 10 tokens to Alex."), server.output().toString());
        // Each pair is a command and the exact reply for it: a negative amount, paying oneself,
        // and a missing amount.
        for (String[] bad : new String[][]{{"pay Bob -5", "-5 is not a valid amount."}, {"pay Alex 5", "You cannot pay yourself."},
                {"pay Bob", "Usage: /tokens pay <player> <amount>"}}) {
            say("as Alex tokens " + bad[0], 10);
            assertTrue(seen("[Alex] Tokens » " + bad[1]), bad[0] + ": " + server.output());
        }
        // Cara, Kim and Dan are fresh players, so their lookups are not throttled by Alex's
        // earlier ones.
        join("Cara", 0);
        say("as Cara tokens pay Nobody 5", 10);
        assertTrue(seen("[Cara] Tokens » Player Nobody was not found."), server.output().toString());
        join("Kim", 30);
        say("as Kim tokens pay Bob 99999", 10);
        // The amount in the reply is printed with a thousands separator.
        assertTrue(seen("[Kim] Tokens » You do not have 99,999 tokens."), server.output().toString());
        join("Dan", 30);

        // a tax keeps a part; an offline receiver hears of it at the next join
        plugin.getConfig().set("pay.tax-percent", 10);
        // Bob goes offline before the taxed payment, so the credit goes to storage instead of an
        // online player.
        server.run("quit Bob");
        say("as Dan tokens pay Bob 20", 10);
        // The tax is set back right after the one payment: 10% of 20 is 2, so Bob gets 18.
        plugin.getConfig().set("pay.tax-percent", 0);
        assertTrue(seen("[Dan] Tokens » Bob got 18; a tax of 2 (10%) was taken."), server.output().toString());
        // the offline credit is written on the storage thread; a read queued behind it ends after it
        java.util.concurrent.CompletableFuture<Long> stored = plugin.tokens().fetch(bob);
        assertTrue(server.until(stored::isDone, 200));
        // Bob's stored total is 15 from before plus the 18 after tax.
        assertEquals(33, stored.join());
        say("join Bob", 10);
        // The join notice for the credit may come later, so the test polls for it.
        assertTrue(server.until(() -> shown("[Bob] Tokens » While you were away you received 18 tokens"), 200), server.output().toString());
        // Joining adds nothing more, because the credit was already in the stored total.
        assertEquals(33, bal(bob));

        // visuals.yml dialogs on: /tokens pay without an amount asks in a dialog
        plugin.visuals().config().set("dialogs.enabled", true);
        try {
            join("Eve", 100);
            say("as Eve tokens pay Bob", 10);
            assertTrue(seen("[Eve] (dialog) Pay tokens"), "dialog: " + server.output());
            // Answering the dialog with amount=40 completes the payment that the command started.
            say("dialog Eve 1 amount=40", 10);
            assertTrue(seen("[Eve] Tokens » Sent 40 tokens to Bob."), "dialog pay: " + server.output());
            // 33 + 40 = 73.
            assertEquals(73, bal(bob));
        } finally {
            plugin.visuals().config().set("dialogs.enabled", false);
        }
    }

    @Test
    void payToggleRefusesPayments() {
        UUID gus = join("Gus", 0);
        join("Hal", 50);
        say("as Gus tokens paytoggle", 10);
        // pay.allow-toggle is off by default, so paytoggle is refused.
        assertTrue(seen("[Gus] Tokens » Turning payments off is not allowed here."), server.output().toString());
        plugin.getConfig().set("pay.allow-toggle", true);
        try {
            say("as Gus tokens paytoggle", 10);
            assertTrue(seen("[Gus] Tokens » You now refuse payments."), "job 12: " + server.output());
            // Once Gus refuses payments, Hal's payment is rejected and Gus keeps 0.
            say("as Hal tokens pay Gus 5", 10);
            assertTrue(seen("[Hal] Tokens » Gus does not accept payments."), server.output().toString());
            assertEquals(0, bal(gus));
        } finally {
            plugin.getConfig().set("pay.allow-toggle", false);
        }
    }

    @Test
    void chequeRedeemsOnceAndCopiesOrForgeriesNever() {
        // Ivy starts with 500; p is used to place, read and clear cheque items in her inventory.
        UUID ivy = join("Ivy", 500);
        Player p = server.getPlayerExact("Ivy");
        // Each pair is a bad withdraw and its reply: zero, more than the balance, and no amount.
        for (String[] bad : new String[][]{{"withdraw 0", "0 is not a valid amount."}, {"withdraw 9999", "You do not have 9,999 tokens."},
                {"withdraw", "Usage: /tokens withdraw <amount>"}}) {
            say("as Ivy tokens " + bad[0], 10);
            assertTrue(seen("[Ivy] Tokens » " + bad[1]), bad[0] + ": " + server.output());
        }
        say("as Ivy tokens withdraw 100", 10);
        assertTrue(seen("[Ivy] Tokens » You made a cheque of 100 tokens."), "job 13: " + server.output());
        // 500 - 100 = 400, and the cheque lands in slot 0, reading as 100.
        assertEquals(400, bal(ivy));
        ItemStack cheque = p.getInventory().getItem(0);
        assertEquals(100, plugin.cheques().read(cheque));
        // a copy of the item, and one whose amount was raised
        p.getInventory().setItem(1, cheque.clone());
        ItemStack forged = cheque.clone();
        ItemMeta meta = forged.getItemMeta();
        // The forged copy stores 1000 under the cheque key, and it must still be refused when
        // used.
        meta.getPersistentDataContainer().set(new NamespacedKey(plugin, "token-cheque"), PersistentDataType.INTEGER, 1000);
        forged.setItemMeta(meta);
        p.getInventory().setItem(2, forged);

        // Using the held cheque in slot 0 pays 100 and removes the item, so slot 0 becomes empty.
        say("use Ivy", 10);
        assertTrue(seen("[Ivy] Tokens » Redeemed a cheque of 100 tokens."), "job 14: " + server.output());
        assertEquals(500, bal(ivy));
        assertNull(p.getInventory().getItem(0));
        // Both the plain copy in slot 1 and the raised one in slot 2 are refused, and the balance
        // stays 500.
        for (String slot : new String[]{"1", "2"}) {
            server.run("hold Ivy " + slot);
            say("use Ivy", 10);
            assertTrue(seen("[Ivy] Tokens » This cheque is not valid or was already redeemed."), "slot " + slot + ": " + server.output());
            assertEquals(500, bal(ivy));
        }

        // a credit that another plugin refuses leaves a new cheque of that value, which pays once, later
        AtomicBoolean refuse = new AtomicBoolean();
        // The listener cancels every TokensChangeEvent while refuse is set; it is registered under
        // another plugin looked up from the manager by name.
        server.getPluginManager().registerEvent(TokensChangeEvent.class, new Listener() { }, EventPriority.NORMAL,
                (l, e) -> ((TokensChangeEvent) e).setCancelled(refuse.get()), server.getPluginManager().getPlugin("Votifier"), false);
        say("as Ivy tokens withdraw 50", 10);
        // The new 50 cheque goes into the emptied slot 0, and holding that slot makes it the item
        // used next.
        server.run("hold Ivy 0");
        refuse.set(true);
        say("use Ivy", 10);
        refuse.set(false);
        // The refused credit leaves Ivy at 500 - 50 = 450, and slot 0 again holds a cheque worth
        // 50.
        assertEquals(450, bal(ivy));
        assertEquals(50, plugin.cheques().read(p.getInventory().getItem(0)), server.output().toString());
        // With refuse cleared, the cheque pays once: 450 + 50 = 500, and the item is gone.
        say("use Ivy", 10);
        assertTrue(seen("[Ivy] Tokens » Redeemed a cheque of 50 tokens."), server.output().toString());
        assertEquals(500, bal(ivy));
        assertNull(p.getInventory().getItem(0));
    }

    @Test
    void exchangeMoneyAndLevels() {
        UUID joe = join("Joe", 100);
        Player p = server.getPlayerExact("Joe");
        say("as Joe tokens exchange buy 10", 10);
        // exchange.enabled is false by default.
        assertTrue(seen("[Joe] Tokens » The exchange is turned off."), server.output().toString());
        plugin.getConfig().set("exchange.enabled", true);
        // Buying costs $2 per token and selling pays $1; a level gives 5 tokens and costs 10.
        plugin.getConfig().set("exchange.buy-price", 2);
        plugin.getConfig().set("exchange.sell-price", 1);
        plugin.getConfig().set("exchange.xp-to-tokens", 5);
        plugin.getConfig().set("exchange.tokens-to-xp", 10);
        try {
            // Joe starts with $50, as the $60 result below shows: 50 - 20 + 30.
            server.run("money Joe 50");
            say("as Joe tokens exchange buy 10", 10);
            // 10 tokens × $2 = $20.
            assertTrue(seen("[Joe] Tokens » Bought 10 tokens for $20.00."), "job 15: " + server.output());
            say("as Joe tokens exchange buy 100", 10);
            // 100 × $2 = $200, and Joe has only $30 left.
            assertTrue(seen("[Joe] Tokens » You need $200.00 to buy 100 tokens."), server.output().toString());
            say("as Joe tokens exchange sell 30", 10);
            // 30 tokens × $1 = $30; Joe's tokens go 100 + 10 - 30 = 80.
            assertTrue(seen("[Joe] Tokens » Sold 30 tokens for $30.00."), server.output().toString());
            say("money Joe", 10);
            assertTrue(seen("Joe has $60.00"), server.output().toString());
            assertEquals(80, bal(joe));

            p.setLevel(12);
            say("as Joe tokens exchange xp 20", 10);
            // 20 levels is more than the 12 Joe has.
            assertTrue(seen("[Joe] Tokens » You need 20 levels."), server.output().toString());
            say("as Joe tokens exchange xp 4", 10);
            // 4 levels × 5 = 20 tokens, leaving level 8 and 100 tokens.
            assertTrue(seen("[Joe] Tokens » Got 20 tokens for 4 levels."), "job 16: " + server.output());
            say("as Joe tokens exchange levels 3", 10);
            // 3 levels × 10 = 30 tokens, leaving level 11 and 70 tokens.
            assertTrue(seen("[Joe] Tokens » Got 3 levels for 30 tokens."), "job 16: " + server.output());
            assertEquals(11, p.getLevel());
            assertEquals(70, bal(joe));

            // selling may never pay what buying costs, nor a level sell for what it costs
            plugin.getConfig().set("exchange.sell-price", 2);
            plugin.getConfig().set("exchange.xp-to-tokens", 10);
            say("as Joe tokens exchange sell 5", 10);
            assertTrue(seen("[Joe] Tokens » Selling tokens is turned off."), server.output().toString());
            say("as Joe tokens exchange levels 1", 10);
            assertTrue(seen("[Joe] Tokens » Trading tokens for levels is turned off."), server.output().toString());
            assertEquals(70, bal(joe));
        } finally {
            plugin.getConfig().set("exchange.enabled", false);
        }
    }

    /**
     * The condition is never true, so until simply lets the server run to its limit of 10 before
     * the balance is read, giving queued changes time to apply.
     */
    private static long bal(UUID id) {
        server.until(() -> false, 10);
        return plugin.tokens().balance(id);
    }
}
