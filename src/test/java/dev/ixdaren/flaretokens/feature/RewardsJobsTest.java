/*
 * Starts one server with Alex and Bob online and changes plugin config at runtime to check vote
 * pay and the daily vote bonus, first-join tokens and the notice of income received while offline.
 * It also checks playtime pay by permission rank, and season info, end, rollover and winner notes.
 * Token changes are measured with gain, which reads a balance before and after a command line and
 * calls drain in between to wait for the storage thread. The tests share the server, players,
 * balances and season state. Some config changes are put back in finally blocks.
 */
package dev.ixdaren.flaretokens.feature;

import static dev.ixdaren.flaretokens.JobServer.id;
import static dev.ixdaren.flaretokens.JobServer.join;
import static dev.ixdaren.flaretokens.JobServer.printed;
import static dev.ixdaren.flaretokens.JobServer.say;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dev.ixdaren.flaretokens.FlareTokens;
import standin.Main;
import standin.StandInServer;

/** Jobs 28, 29, 31-36: votes, playtime, first-join tokens, the offline income notice, seasons. */
class RewardsJobsTest {

    /**
     * Shared by all three tests; created in start and stopped in stop.
     */
    private static StandInServer server;
    private static FlareTokens plugin;

    @BeforeAll
    static void start() throws Exception {
        File dir = Files.createTempDirectory("rewards-jobs").toFile();
        server = Main.startInProcess(dir, true);
        plugin = FlareTokens.get();
        // Both players join here, so Bob is online to see Alex's vote broadcast and both are
        // online for playtime pay.
        join("Alex");
        join("Bob");
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void votesFirstJoinAndOfflineIncome() {
        // switched off, a vote pays nothing
        assertEquals(0, gain("Alex", "vote Alex"));
        // Config is changed in memory on the running plugin; votes then pay 5 tokens each.
        plugin.getConfig().set("votes.enabled", true);
        plugin.getConfig().set("votes.tokens", "5");
        plugin.getConfig().set("votes.daily-bonus-votes", 2);
        // The site name given after the player, topg, appears in Alex's thanks and in the
        // broadcast that Bob sees.
        assertEquals(5, gain("Alex", "vote Alex topg"));
        assertTrue(printed("[Alex] Tokens » Thanks for voting on topg! +5 tokens.")
                && printed("[Bob] Tokens » Alex voted on topg and got 5 tokens."), "vote: " + server.output());
        // the second vote of the day adds the bonus, once
        assertEquals(15, gain("Alex", "vote Alex"));
        // With daily-bonus-votes at 2, the second vote pays 15: the usual 5 plus the 10 bonus
        // printed here.
        assertTrue(printed("[Alex] Tokens » Daily bonus for 2 votes: +10 tokens!"), "bonus: " + server.output());
        // The third vote of the day pays only the usual 5, because the bonus is given once.
        assertEquals(5, gain("Alex", "vote Alex"));
        // A name that never joined gets no account; only a console line reports the vote.
        say("vote Nobody");
        assertTrue(server.until(() -> printed("Vote of Nobody (console): this player never joined"), 50), "unknown: " + server.output());

        // a new account starts with first-join-tokens
        plugin.getConfig().set("first-join-tokens", 50);
        // reloadSettings follows each change to first-join-tokens so that the token store uses the
        // new value. The finally block sets the value back to 0 for the players who join later.
        plugin.tokens().reloadSettings();
        try {
            join("Dana");
            assertTrue(server.until(() -> printed("[Dana] Tokens » Welcome! You got 50 tokens to start."), 50), "first join: " + server.output());
            assertEquals(50, plugin.tokens().balance(id("Dana")));
        } finally {
            plugin.getConfig().set("first-join-tokens", 0);
            plugin.tokens().reloadSettings();
        }

        // a vote and a payment while away are told once at the next join; an admin gift is not in it
        say("quit Dana");
        // Dana is offline for all three lines. The vote pays 5 and the payment from Alex pays 12,
        // which makes the 17 tokens in 2 payments of the notice. The admin gift of 4 is left out
        // of the count.
        say("vote Dana");
        say("tokens give Dana 4");
        say("as Alex tokens pay Dana 12");
        assertTrue(server.until(() -> printed("[Alex] Tokens » Sent 12 tokens to Dana."), 50), "pay: " + server.output());
        // Waits for the queued writes before Dana rejoins, so her join reads the stored income.
        drain();
        join("Dana");
        assertTrue(server.until(() -> printed("[Dana] Tokens » While you were away you received 17 tokens (2 payments)."), 100), "inbox: " + server.output());
        say("quit Dana");
        join("Dana");
        // Gives the join time to print any notice before checking that the second join shows none.
        server.ticks(60);
        assertFalse(printed("While you were away"), "shown twice");
    }

    @Test
    void playtimePaysEachIntervalByRank() {
        // Playtime pays every minute with AFK checks off (0). The base amount is 3, and the vip
        // rank pays 20 instead.
        plugin.getConfig().set("playtime.enabled", true);
        plugin.getConfig().set("playtime.every-minutes", 1);
        plugin.getConfig().set("playtime.amount", "3");
        plugin.getConfig().set("playtime.afk-minutes", 0);
        plugin.getConfig().set("playtime.message", "chat");
        plugin.getConfig().set("playtime.ranks", Map.of("vip", "20"));
        // Only Alex gets the vip permission, so Alex is paid 20 and Bob the base 3 for the same
        // interval.
        say("perm Alex flaretokens.playtime.vip");
        try {
            assertTrue(server.until(() -> printed("[Alex] Tokens » +20 tokens for 1 minutes of play.")
                    && printed("[Bob] Tokens » +3 tokens for 1 minutes of play."), 2500), "playtime: " + server.output());
        } finally {
            // Turned off again so that later tests do not receive playtime pay on top of the
            // amounts they check.
            plugin.getConfig().set("playtime.enabled", false);
        }
    }

    @Test
    void seasonInfoEndRolloverAndWinnerNotes() {
        say("as Alex tokens season");
        assertTrue(printed("[Alex] Tokens » Seasons are turned off."));
        plugin.getConfig().set("seasons.enabled", true);
        // Seasons start on the main thread, and the season key is polled until a season exists.
        onMain(() -> plugin.seasons().start());
        assertTrue(server.until(() -> plugin.seasons().key() != null, 100), "no season started");

        join("Sam");
        join("Tia");
        join("Uma");
        // Uma goes offline before receiving her tokens, so she is away when the season ends.
        say("quit Uma");
        say("tokens give Sam 300");
        say("tokens give Tia 200");
        say("tokens give Uma 250");
        drain();
        server.ticks(101); // the earned amounts are written every 5 seconds
        drain();

        say("as Sam tokens season");
        // The new season runs 30 days.
        assertTrue(printed("[Sam] Tokens » Season 1 ends in 30d."), "info: " + server.output());
        say("as Sam tokens season history");
        assertTrue(printed("[Sam] Tokens » No past season was found."));
        say("as Tia tokens season end");
        // Tia has no permission to end a season, so only the console line below ends it.
        assertTrue(printed("[Tia] Tokens » You do not have permission."));

        // ending now pays the places, announces the winners and starts the next season
        say("tokens season end");
        assertTrue(server.until(() -> printed("[Tia] Tokens » Season 1 has ended! Season 2 starts now and runs 30d."), 100), "end: " + server.output());
        // Earned amounts rank Sam 300, Uma 250 and Tia 200. Sam's balance is his 300 plus the
        // 1,000 prize for first place, 1,300 in all.
        assertTrue(printed("[Sam] Tokens » Sam finished #1 in Season 1 and won 1,000!") && printed("[Tia] 1. Sam - 300"), "rewards: " + server.output());
        assertEquals(1300, plugin.tokens().balance(id("Sam")));
        say("tokens season winners 1");
        // The winners list of season 1 names Uma second with her 250.
        assertTrue(server.until(() -> printed("Winners of Season 1:") && printed("2. Uma - 250"), 50), "history: " + server.output());

        // the offline winner is told once, at the next join
        join("Uma");
        // Uma was offline at the end, so her second-place note of 500 is shown when she next
        // joins.
        assertTrue(server.until(() -> printed("[Uma] Tokens » Uma finished #2 in Season 1 and won 500!"), 50), "note: " + server.output());
        say("quit Uma");
        join("Uma");
        server.ticks(20);
        assertFalse(printed("finished #2"), "note shown twice");

        // a stored season whose end has passed turns by itself
        long now = System.currentTimeMillis();
        // Season 2 is stored with times 100 seconds and 1 second before now, so its end has
        // already passed.
        plugin.tokens().meta("season", "2|" + (now - 100_000) + "|" + (now - 1000));
        server.ticks(5);
        // Starting again reads the stored season, ends season 2 and opens season 3.
        onMain(() -> plugin.seasons().start());
        assertTrue(server.until(() -> printed("Season 2 has ended! Season 3 starts now"), 200), "rollover: " + server.output());
        assertEquals(3, plugin.seasons().number());

        // with a reset, the places are paid once the balances are back at the start
        say("tokens give Sam 100");
        drain();
        server.ticks(101);
        drain();
        plugin.getConfig().set("seasons.reset", "balances");
        try {
            say("tokens season end");
            assertTrue(server.until(() -> printed("Sam finished #1 in Season 3 and won 1,000!"), 100), "reset: " + server.output());
            // Sam's balance is exactly the 1,000 prize, so his earlier 1,400 was reset before the
            // places were paid.
            assertEquals(1000, plugin.tokens().balance(id("Sam")));
        } finally {
            // Put back so that a reset does not apply to any later season end.
            plugin.getConfig().set("seasons.reset", "none");
        }
    }

    /**
     * Returns the change in the player's balance caused by the line; it can be negative.
     */
    private static long gain(String name, String line) {
        long before = plugin.tokens().balance(id(name));
        say(line);
        drain();
        return plugin.tokens().balance(id(name)) - before;
    }

    /** Waits until the storage thread has done what was queued, three times (a callback may queue more). */
    private static void drain() {
        for (int i = 0; i < 3; i++) {
            // The value read for "barrier" is not used; only the completion of its future matters.
            java.util.concurrent.CompletableFuture<String> f = plugin.tokens().meta("barrier");
            server.until(f::isDone, 200);
        }
    }

    /**
     * Runs the task on the main thread and advances one tick, so it has run when this returns.
     */
    private static void onMain(Runnable r) {
        server.getScheduler().runTask(plugin, r);
        server.ticks(1);
    }
}
