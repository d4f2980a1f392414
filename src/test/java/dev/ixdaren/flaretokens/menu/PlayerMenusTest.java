/*
 * Covers the player-facing menus on a fresh temporary data folder: the tokens menu and its
 * buttons, the top list's period cycle, and paged history with staff undo. Setup clears the shop
 * click cooldown, joins three players and ops only Op. Alex gets 30 gives of 1 to 30 so his
 * history spills onto a second page, and Bob gets 700. Setup then polls until the balances read
 * 465 and 700. The tests share this state, and historyPagesAndUndo changes Alex's balance.
 */
package dev.ixdaren.flaretokens.menu;

import static dev.ixdaren.flaretokens.JobServer.join;
import static dev.ixdaren.flaretokens.JobServer.say;
import static dev.ixdaren.flaretokens.JobServer.shown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dev.ixdaren.flaretokens.FlareTokens;
import standin.Main;
import standin.StandInServer;

/** Jobs 43, 49, 50, 51: the tokens menu, the top menu's periods, the history pages and undoing a history line. */
class PlayerMenusTest {

    private static StandInServer server;
    private static FlareTokens plugin;

    @BeforeAll
    static void start() throws Exception {
        File dir = Files.createTempDirectory("player-menus").toFile();
        server = Main.startInProcess(dir, true);
        plugin = FlareTokens.get();
        // A zero cooldown lets the tests' menu clicks follow each other without being throttled.
        plugin.getConfig().set("shop.click-cooldown-ms", 0);
        for (String name : new String[]{"Alex", "Bob", "Op"}) join(name);
        server.run("op Op");
        // 30 gives: more than the 28 entry slots of one history page
        for (int i = 1; i <= 30; i++) server.run("tokens give Alex " + i);
        server.run("tokens give Bob 700");
        // Alex's total is 1 + 2 + ... + 30 = 30 × 31 / 2 = 465.
        assertTrue(server.until(() -> balance("Alex") == 465 && balance("Bob") == 700, 200));
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void tokensMenuButtonsAndAccess() {
        say("as Bob tokens menu", 10);
        // The head in slot 4 shows Bob's balance of 700.
        assertTrue(shown("[Bob] menu \"Tokens\"") && shown("slot 4: PLAYER_HEAD x1 \"700 tokens\""), "job 43: " + server.output());
        say("click Bob 10", 10);
        assertTrue(shown("[Bob] menu \"Token Shop\""), "shop button: " + server.output());
        // Slot 22 leaves the shop, and tokens gui then reaches the menu whose slot 14 opens Bob's
        // history.
        say("click Bob 22", 10);
        say("as Bob tokens gui", 10);
        say("click Bob 14", 10);
        assertTrue(server.until(() -> shown("[Bob] menu \"History (1/1)\""), 100), "history button: " + server.output());
        // Slot 49 in history goes back to the Tokens menu it came from, and slot 22 there closes
        // it.
        say("click Bob 49", 10);
        assertTrue(shown("[Bob] menu \"Tokens\""), "back: " + server.output());
        say("click Bob 22", 10);
        assertTrue(shown("[Bob] menu \"Tokens\" closed"), "close: " + server.output());

        // Access is turned off in memory around this one command only and is restored before the
        // assertion, so a failure still leaves it on for the other tests.
        plugin.getConfig().set("player-access.menu", false);
        say("as Bob tokens menu", 10);
        plugin.getConfig().set("player-access.menu", true);
        assertTrue(shown("[Bob] Tokens » You do not have permission."), server.output().toString());
    }

    @Test
    void topMenuCyclesPeriods() {
        // the lists are read every top.refresh-seconds; do now what that timer does
        plugin.tokens().refreshTop(true);
        // Waits until the refreshed all-time list holds two entries.
        assertTrue(server.until(() -> plugin.tokens().top(null).size() == 2, 200));
        say("as Bob tokens top", 10);
        // Bob ranks first with 700, ahead of Alex with 465.
        assertTrue(shown("[Bob] menu \"Top (All time)\"") && shown("slot 4: PLAYER_HEAD x1 \"#1 Bob\" | 700 tokens")
                && shown("slot 12: PLAYER_HEAD x1 \"#2 Alex\""), "job 49: " + server.output());
        // Slot 40 steps through the periods in this order and wraps from This month back to All
        // time, and its clock names the current period.
        for (String period : new String[]{"Today", "This week", "This month", "All time"}) {
            say("click Bob 40", 10);
            assertTrue(shown("[Bob] menu \"Top (" + period + ")\"") && shown("slot 40: CLOCK x1 \"" + period + "\""), period + ": " + server.output());
        }
        // With no menu opened before the top list, back in slot 36 closes it instead.
        say("click Bob 36", 10);
        assertTrue(shown("[Bob] menu \"Top (All time)\" closed"), "back without a menu before: " + server.output());
    }

    @Test
    void historyPagesAndUndo() {
        say("as Alex tokens history", 10);
        // The newest line comes first, so slot 10 holds the +30 with the final balance 465; 30
        // lines over 28 slots make two pages.
        assertTrue(server.until(() -> shown("[Alex] menu \"History (1/2)\""), 100) && shown("slot 10: LIME_DYE x1 \"Received +30\" | Balance: 465"), "job 50: " + server.output());
        // Alex sees no undo hint, and a shift-right click on his own line opens no confirmation.
        assertFalse(shown("Shift-right-click to undo"), "only staff may undo");
        say("click Alex 10 shift_right", 10);
        assertFalse(shown("Undo this change?"), server.output().toString());
        say("click Alex 53", 10);
        // Page 2 holds the two oldest lines, +2 and +1.
        assertTrue(server.until(() -> shown("[Alex] menu \"History (2/2)\"") && shown("\"Received +2\""), 100), "next page: " + server.output());
        // Next on the last page opens no third page.
        say("click Alex 53", 10);
        assertFalse(shown("History ("), "no page 3: " + server.output());
        say("click Alex 45", 10);
        assertTrue(server.until(() -> shown("[Alex] menu \"History (1/2)\"") && shown("\"Received +30\""), 100), "previous page: " + server.output());
        say("close Alex", 10);

        // job 51: staff shift-right-click a line, confirm, and the change is reversed once
        say("as Op tokens history Alex", 10);
        // Op viewing Alex's history sees the reason of the give and the undo hint.
        assertTrue(server.until(() -> shown("\"Received +30\" | Balance: 465 / Why: command by CONSOLE") && shown("Shift-right-click to undo"), 100), server.output().toString());
        say("click Op 10 shift_right", 10);
        assertTrue(shown("[Op] menu \"FlareTokens » Undo this change?\""), "undo confirm: " + server.output());
        // Slot 10 confirms, and the +30 is reversed: 465 - 30 = 435.
        say("click Op 10", 10);
        assertTrue(server.until(() -> shown("[Op] Tokens » Undone for Alex: +30 · command by CONSOLE"), 100), "undo: " + server.output());
        assertEquals(435, balance("Alex"));
        // the history is shown again: the undo line is first and cannot itself be undone
        assertTrue(server.until(() -> shown("slot 10: RED_DYE x1 \"Spent -30\""), 100), server.output().toString());
        // The reversal adds a "Spent -30" line at slot 10 and pushes the original +30 to slot 11;
        // undoing that original again is refused and the balance stays 435.
        say("click Op 11 shift_right", 10);
        say("click Op 10", 10);
        assertTrue(server.until(() -> shown("[Op] Tokens » This was already undone."), 100), "twice: " + server.output());
        assertEquals(435, balance("Alex"));
    }

    private static long balance(String name) {
        // Looks up the balance by the online player's UUID, so the named player has to be online.
        return plugin.tokens().balance(server.getPlayerExact(name).getUniqueId());
    }
}
