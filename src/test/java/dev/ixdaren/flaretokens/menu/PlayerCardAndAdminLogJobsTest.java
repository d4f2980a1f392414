/*
 * Walks an operator through Bob's player card, reached from the settings hub's players section,
 * and then through the admin log that records those changes. Setup starts the server in process
 * with the player-card config and switches bounty.enabled on in the live config. Only then do the
 * players join, and Alex is opped. The one test clicks a card button, answers in chat where asked,
 * and calls onCard before each next step, because every change reopens the card.
 */
package dev.ixdaren.flaretokens.menu;

import static dev.ixdaren.flaretokens.JobServer.id;
import static dev.ixdaren.flaretokens.JobServer.join;
import static dev.ixdaren.flaretokens.JobServer.say;
import static dev.ixdaren.flaretokens.JobServer.says;
import static dev.ixdaren.flaretokens.JobServer.shown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dev.ixdaren.flaretokens.FlareTokens;
import dev.ixdaren.flaretokens.JobServer;
import standin.Main;
import standin.StandInServer;

/** Jobs 66 and 72: the player card reached from the players section, and the admin log viewer. */
class PlayerCardAndAdminLogJobsTest {

    private static StandInServer server;
    private static FlareTokens plugin;

    @BeforeAll
    static void start() throws Exception {
        server = Main.startInProcess(JobServer.withConfig("player-card"), true);
        plugin = FlareTokens.get();
        // Set only in the in-memory config, not written to config.yml, so the bounty command works
        // for this run.
        plugin.getConfig().set("bounty.enabled", true);
        for (String name : new String[]{"Alex", "Bob"}) join(name);
        server.run("op Alex");
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void playerCardThenAdminLog() {
        assertTrue(says("tokens give Alex 500", "Gave 500 tokens to Alex"));
        // Alex pays 100 of his 500 for the bounty, leaving 400 until removing it refunds him.
        assertTrue(says("as Alex tokens bounty Bob 100", "[Alex] Tokens » Alex put a bounty of 100 on Bob! Total: 100"), server.output().toString());
        // From settings, slots 25 and then 31 reach a players list where Bob's head is in slot 11,
        // and clicking it opens his card.
        say("as Alex tokens settings", 5);
        say("click Alex 25", 5);
        assertTrue(says("click Alex 31", "slot 11: PLAYER_HEAD x1 \"Bob\""), server.output().toString());
        assertTrue(says("click Alex 11", "[Alex] menu \"FlareTokens » Player Bob\"", "slot 25: IRON_SWORD x1 \"Bounty\""), server.output().toString());

        onCard();
        say("click Alex 19", 5);
        // Bob starts at 0, so giving 50 leaves him at 50, and both players are told.
        assertTrue(says("chat Alex 50", "[Alex] Tokens » Gave 50 tokens to Bob. Balance: 50", "[Bob] Tokens » You received 50 tokens."), server.output().toString());
        onCard();
        say("click Alex 20", 5);
        // A negative amount is refused, and the card still has to reopen before the next click.
        assertTrue(says("chat Alex -3", "[Alex] Tokens » -3 is not a valid amount."));
        onCard();
        say("click Alex 21", 5);
        // Set replaces the balance instead of adding to it: 50 becomes 7.
        assertTrue(says("chat Alex 7", "[Alex] Tokens » Set the balance of Bob to 7."));
        assertEquals(7, plugin.tokens().balance(id("Bob")));

        onCard();
        say("click Alex 24", 5);
        // A bare multiplier with no duration is refused; "2 10m" then gives a 2x booster for ten
        // minutes.
        assertTrue(says("chat Alex 2", "[Alex] Tokens » 2 is not valid."), server.output().toString());
        onCard();
        say("click Alex 24", 5);
        assertTrue(says("chat Alex 2 10m", "[Alex] Tokens » Gave Bob a 2x booster for 10m."), server.output().toString());
        assertNotNull(plugin.boosters().personal(id("Bob")));
        onCard();
        // A right click on the same slot clears the booster and reopens the 54-slot card.
        assertTrue(says("click Alex 24 right", "[Alex] Tokens » Cleared the booster of Bob.", "[Alex] menu \"FlareTokens » Player Bob\" (54 slots)"));
        assertNull(plugin.boosters().personal(id("Bob")));

        // the bounty is taken off Bob and paid back to Alex, after a confirmation
        onCard();
        // Slot 25 opens a confirmation whose slot 10 confirms; the 100 goes back to Alex, so 400 +
        // 100 = 500.
        say("click Alex 25", 5);
        assertTrue(says("click Alex 10", "[Alex] Tokens » Removed the bounty of 100 on Bob."), server.output().toString());
        assertEquals(0, plugin.social().bounties().on(id("Bob")));
        assertEquals(500, plugin.tokens().balance(id("Alex")));
        // The bounty button turns grey once the removal is read back.
        assertTrue(server.until(() -> shown("slot 25: GRAY_DYE x1 \"Bounty\""), 100));
        onCard();
        assertTrue(says("click Alex 25", "[Alex] Tokens » Bob has no bounty."));

        // Each pair is a card slot and the message its confirmed reset prints; Bob has no shop
        // limits, so that reset reports 0.
        for (String[] reset : new String[][]{{"30", "Reset the daily reward of Bob."}, {"31", "Reset 0 shop limits of Bob."},
                {"32", "Reset the quests of Bob."}}) {
            onCard();
            say("click Alex " + reset[0], 5);
            assertTrue(says("click Alex 10", "[Alex] Tokens » " + reset[1]), server.output().toString());
        }
        onCard();
        // The history lists the earlier set as "Set =7".
        assertTrue(says("click Alex 23", "[Alex] menu \"History (1/1)\"", "\"Set =7\""), server.output().toString());

        // job 72: every change above is in the log, newest first, and the filter narrows it
        say("as Alex tokens settings", 5);
        // Slot 34 of settings opens the admin log with its filter at All.
        assertTrue(says("click Alex 34", "[Alex] menu \"FlareTokens » Admin log\"", "slot 4: HOPPER x1 \"Filter: All\""), server.output().toString());
        for (String what : new String[]{"\"Gave tokens\"", "\"Set a balance\"", "▪ ᴛᴀʀɢᴇᴛ Bob"}) assertTrue(shown(what), what + ": " + server.output());
        // Each click on the hopper steps the filter from All to Tokens to Settings; under Settings
        // the resets and the bounty removal remain and the token gift drops out.
        assertTrue(says("click Alex 4", "slot 4: HOPPER x1 \"Filter: Tokens\""), server.output().toString());
        assertTrue(says("click Alex 4", "slot 4: HOPPER x1 \"Filter: Settings\"", "\"Reset quests\"", "\"Removed a bounty\""), server.output().toString());
        assertFalse(shown("\"Gave tokens\""), server.output().toString());
    }

    /** Waits until the player card is open again (it reopens with fresh figures, read behind the change's storage writes). */
    private static void onCard() {
        // The card is detected by the open top inventory's holder being a PlayerMenu rather than
        // by printed text, so an earlier printout of the card cannot satisfy the wait.
        assertTrue(server.until(() -> server.getPlayerExact("Alex").getOpenInventory().getTopInventory().getHolder() instanceof PlayerMenu, 400),
                server.output().toString());
    }
}
