package dev.ixdaren.flaretokens.feature;

import static dev.ixdaren.flaretokens.JobServer.id;
import static dev.ixdaren.flaretokens.JobServer.printed;
import static dev.ixdaren.flaretokens.JobServer.say;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dev.ixdaren.flaretokens.FlareTokens;
import dev.ixdaren.flaretokens.JobServer;
import standin.StandInServer;

/** Jobs 17-19: redeem codes, manage codes (admin), token requests between players. */
class CodesAndRequestsJobsTest {

    private static StandInServer server;
    private static FlareTokens plugin;

    @BeforeAll
    static void start() throws Exception {
        // The temporary folder is not kept, because neither test reads files.
        server = JobServer.start(Files.createTempDirectory("codes-jobs").toFile(), "Alex", "Bob", "Cara");
        plugin = FlareTokens.get();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void createRedeemAndDeleteCodes() {
        say("tokens code create summer 500 1 7");
        assertTrue(printed("Created code SUMMER: 500 tokens, 1 uses, 7 days."), "create: " + server.output());
        say("tokens code create SUMMER 10");
        assertTrue(printed("The code SUMMER already exists."));
        // A name with '!' is refused with the usage text.
        say("tokens code create bad! 10");
        assertTrue(printed("Usage: /tokens code create"));
        say("tokens code list");
        assertTrue(printed("SUMMER - 500 tokens, 1 uses, 7 days"), "list: " + server.output());
        // Bob lacks the permission to list codes.
        say("as Bob tokens code list");
        assertTrue(printed("[Bob] Tokens » You do not have permission."));

        // one redemption pays and uses the code up; a second try is slowed down, then refused as used
        long t0 = System.currentTimeMillis(), alex = plugin.tokens().balance(id("Alex")), bob = plugin.tokens().balance(id("Bob"));
        say("as Alex tokens redeem summer");
        assertTrue(server.until(() -> printed("[Alex] Tokens » Code SUMMER redeemed: +500 tokens."), 200), "redeem: " + server.output());
        assertEquals(alex + 500, plugin.tokens().balance(id("Alex")));
        // Tried again at once, the redeem hits the slow-down check before the already-used check.
        say("as Alex tokens redeem summer");
        assertTrue(printed("[Alex] Tokens » Slow down a little."));
        // Waits until more than 2.1 s have passed since t0, so the next try gets past the
        // slow-down; the result is ignored.
        server.until(() -> System.currentTimeMillis() - t0 > 2100, 1000);
        say("as Alex tokens redeem summer");
        assertTrue(server.until(() -> printed("[Alex] Tokens » You have already used this code."), 200));
        say("as Bob tokens redeem summer");
        // The single use is spent by Alex, so Bob is refused and his balance is unchanged.
        assertTrue(server.until(() -> printed("[Bob] Tokens » This code has no uses left."), 200), "used up: " + server.output());
        assertEquals(bob, plugin.tokens().balance(id("Bob")));

        say("tokens code delete summer");
        assertTrue(printed("Deleted code SUMMER."));
        say("as Cara tokens redeem summer");
        assertTrue(printed("[Cara] Tokens » There is no such code."));
    }

    @Test
    void requestsAreSentAcceptedAndDenied() {
        // Set directly on the config rather than through cfg, and set back to true right after the
        // check.
        plugin.getConfig().set("requests.enabled", false);
        say("as Alex tokens request Bob 50");
        assertTrue(printed("[Alex] Tokens » Requests are turned off."), "disabled: " + server.output());
        plugin.getConfig().set("requests.enabled", true);

        say("tokens set Bob 300");
        say("as Alex tokens request Bob 50");
        assertTrue(printed("[Alex] Tokens » Asked Bob for 50 tokens.") && printed("[Bob] Tokens » Alex asks you for 50 tokens"), "sent: " + server.output());
        // A second request to the same player is refused while the first is pending, so Alex's
        // pending amount stays 50.
        say("as Alex tokens request Bob 60");
        assertTrue(printed("[Alex] Tokens » You already asked Bob"));
        say("as Alex tokens request Alex 5");
        assertTrue(printed("[Alex] Tokens » You cannot ask yourself."));
        say("as Cara tokens request Bob -5");
        assertTrue(printed("[Cara] Tokens » -5 is not a valid amount."));
        // Cara's 70 request is left pending for the deny below.
        say("as Cara tokens request Bob 70");

        // accepting runs Bob's own pay command; denying only tells both sides
        long alex = plugin.tokens().balance(id("Alex"));
        say("as Bob tokens request accept Alex");
        // Accepting pays through Bob's pay command, so Alex's gain of 50 is waited for.
        assertTrue(server.until(() -> plugin.tokens().balance(id("Alex")) == alex + 50, 200), "accept: " + server.output());
        assertEquals(250, plugin.tokens().balance(id("Bob")));
        say("as Bob tokens request deny Cara");
        assertTrue(printed("[Bob] Tokens » You refused the request of Cara.") && printed("[Cara] Tokens » Bob refused your request for 70 tokens."));
        // The deny removed Cara's request, so a second deny finds none.
        say("as Bob tokens request deny Cara");
        assertTrue(printed("[Bob] Tokens » There is no request from Cara."));
    }
}
