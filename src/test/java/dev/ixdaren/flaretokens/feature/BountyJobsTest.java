package dev.ixdaren.flaretokens.feature;

import static dev.ixdaren.flaretokens.JobServer.cfg;
import static dev.ixdaren.flaretokens.JobServer.id;
import static dev.ixdaren.flaretokens.JobServer.printed;
import static dev.ixdaren.flaretokens.JobServer.say;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dev.ixdaren.flaretokens.FlareTokens;
import dev.ixdaren.flaretokens.JobServer;
import standin.StandInServer;

/** Jobs 20-23: the bounty board, a bounty paid on the kill, exemption and names, expiry refunds. */
class BountyJobsTest {

    private static StandInServer server;
    private static FlareTokens plugin;
    private static File dir;

    @BeforeAll
    static void start() throws Exception {
        // Kept in a field because the second test writes bounties.yml under this folder.
        dir = Files.createTempDirectory("bounty-jobs").toFile();
        server = JobServer.start(dir, "Alex", "Bob", "Cara", "Dan");
        plugin = FlareTokens.get();
        // 5000 covers the 1000 bounty that is paid, with plenty left over for the refused tries.
        server.run("tokens set Alex 5000");
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void placeShowAndCollectBounties() {
        // Turned off first, so the refusal is checked before any amount rule applies.
        cfg("bounty.enabled", false);
        say("as Alex tokens bounty Bob 500");
        assertTrue(printed("[Alex] Tokens » Bounties are turned off."));
        cfg("bounty.enabled", true);
        cfg("bounty.tax-percent", 10);
        cfg("bounty.max-amount", 3000);

        say("as Alex tokens bounty Bob 50");
        // The minimum of 100 is not set by this test.
        assertTrue(printed("The smallest bounty is 100."));
        say("as Alex tokens bounty Bob 9000");
        assertTrue(printed("The largest bounty is 3,000."));
        say("as Alex tokens bounty Alex 200");
        assertTrue(printed("You cannot put a bounty on yourself."));
        say("as Alex tokens bounty Nobody 200");
        // The unknown name is only answered later, so it is waited for with until instead of
        // checked at once.
        assertTrue(server.until(() -> printed("Player Nobody was not found."), 200));

        long alex = plugin.tokens().balance(id("Alex"));
        say("as Alex tokens bounty Bob 1000");
        // The line shows Cara getting the announcement, so it reaches other players, with 1000
        // less 10% = 900 on Bob.
        assertTrue(server.until(() -> printed("[Cara] Tokens » Alex put a bounty of 900 on Bob! Total: 900"), 200), "place: " + server.output());
        assertEquals(alex - 1000, plugin.tokens().balance(id("Alex")));
        say("as Cara tokens bounties");
        assertTrue(printed("[Cara] 1. Bob - 900"), "list: " + server.output());
        say("as Cara tokens bounty Bob");
        assertTrue(server.until(() -> printed("[Cara] Tokens » Bounty on Bob: 900"), 200));

        // a suicide and a kill from the same address pay nothing; then the killer takes the pot
        say("kill Bob Bob");
        say("kill Cara Bob");
        // Neither the self-kill nor Cara's kill (same-address blocking still on) took the pot, so
        // all 900 stays on Bob.
        assertEquals(900, plugin.social().bounties().on(id("Bob")));
        // Turning off the address check lets the same kill pay.
        cfg("bounty.block-same-ip", false);
        long cara = plugin.tokens().balance(id("Cara"));
        say("kill Cara Bob");
        assertTrue(server.until(() -> printed("[Alex] Tokens » Cara claimed the bounty of 900 on Bob!"), 200), "kill: " + server.output());
        // Cara receives the whole 900 and the bounty on Bob drops to 0.
        assertEquals(cara + 900, plugin.tokens().balance(id("Cara")));
        assertEquals(0, plugin.social().bounties().on(id("Bob")));
    }

    @Test
    void exemptionIsRememberedAndOldBountiesAreRefunded() throws Exception {
        cfg("bounty.enabled", true);
        // an exempt player stays exempt while offline: the join recorded it
        server.run("perm Dan flaretokens.bounty.exempt");
        server.run("quit Dan");
        server.run("join Dan");
        server.run("quit Dan");
        say("as Alex tokens bounty Dan 200");
        assertTrue(server.until(() -> printed("[Alex] Tokens » Dan cannot have a bounty."), 200), "exempt: " + server.output());

        // a bounty from the file, eight days old, with its target's name lost
        cfg("bounty.expire-days", 7);
        // Saved before the reload so that the reload keeps expire-days 7.
        plugin.saveConfig();
        // The entry is 8 days old (8 × 86,400,000 ms), one day past the 7-day expiry, and its
        // target name is stored as '?'.
        Files.writeString(new File(dir, "plugins/FlareTokens/bounties.yml").toPath(), String.join("\n",
                "bounties:", "  " + id("Cara") + ":", "    name: '?'", "    entries:",
                "    - {by: " + id("Alex") + ", by-name: Alex, amount: 300, at: " + (System.currentTimeMillis() - 8 * 86_400_000L) + "}", ""));
        server.run("tokens reload");
        // Rejoining lets the join record Cara's real name, which the list then shows instead of
        // '?'.
        server.run("quit Cara");
        server.run("join Cara");
        say("tokens bounties");
        assertTrue(printed("1. Cara - 300"), "name healed: " + server.output());

        long alex = plugin.tokens().balance(id("Alex"));
        // Cleared so that only an expiry message printed from now on can satisfy the wait.
        server.output().clear();
        // The expiry pass refunds the 300 to the placer, Alex, and clears the bounty on Cara.
        assertTrue(server.until(() -> printed("[Alex] Tokens » The bounty of 300 on Cara has expired."), 1300), "expiry: " + server.output());
        assertEquals(alex + 300, plugin.tokens().balance(id("Alex")));
        assertEquals(0, plugin.social().bounties().on(id("Cara")));
    }
}
