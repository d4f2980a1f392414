package dev.ixdaren.flaretokens.feature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dev.ixdaren.flaretokens.FlareTokens;
import standin.Main;
import standin.StandInServer;

/** Jobs 17-19: redeem codes, manage codes (admin), token requests between players. */
class CodesAndRequestsJobsTest {

    private static StandInServer server;
    private static FlareTokens plugin;

    @BeforeAll
    static void start() throws Exception {
        File dir = Files.createTempDirectory("codes-jobs").toFile();
        server = Main.startInProcess(dir, true);
        plugin = FlareTokens.get();
        for (String name : new String[]{"Alex", "Bob", "Cara"}) {
            server.run("join " + name);
            assertTrue(server.until(() -> plugin.tokens().isLoaded(id(name)), 200), name + "'s account did not load");
        }
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void createRedeemAndDeleteCodes() {
        say("tokens code create summer 500 1 7");
        assertTrue(shown("Created code SUMMER: 500 tokens, 1 uses, 7 days."), "create: " + server.output());
        say("tokens code create SUMMER 10");
        assertTrue(shown("The code SUMMER already exists."));
        say("tokens code create bad! 10");
        assertTrue(shown("Usage: /tokens code create"));
        say("tokens code list");
        assertTrue(shown("SUMMER - 500 tokens, 1 uses, 7 days"), "list: " + server.output());
        say("as Bob tokens code list");
        assertTrue(shown("[Bob] Tokens » You do not have permission."));

        // one redemption pays and uses the code up; a second try is slowed down, then refused as used
        long t0 = System.currentTimeMillis(), alex = plugin.tokens().balance(id("Alex")), bob = plugin.tokens().balance(id("Bob"));
        say("as Alex tokens redeem summer");
        assertTrue(server.until(() -> shown("[Alex] Tokens » Code SUMMER redeemed: +500 tokens."), 200), "redeem: " + server.output());
        assertEquals(alex + 500, plugin.tokens().balance(id("Alex")));
        say("as Alex tokens redeem summer");
        assertTrue(shown("[Alex] Tokens » Slow down a little."));
        server.until(() -> System.currentTimeMillis() - t0 > 2100, 1000);
        say("as Alex tokens redeem summer");
        assertTrue(server.until(() -> shown("[Alex] Tokens » You have already used this code."), 200));
        say("as Bob tokens redeem summer");
        assertTrue(server.until(() -> shown("[Bob] Tokens » This code has no uses left."), 200), "used up: " + server.output());
        assertEquals(bob, plugin.tokens().balance(id("Bob")));

        say("tokens code delete summer");
        assertTrue(shown("Deleted code SUMMER."));
        say("as Cara tokens redeem summer");
        assertTrue(shown("[Cara] Tokens » There is no such code."));
    }

    @Test
    void requestsAreSentAcceptedAndDenied() {
        plugin.getConfig().set("requests.enabled", false);
        say("as Alex tokens request Bob 50");
        assertTrue(shown("[Alex] Tokens » Requests are turned off."), "disabled: " + server.output());
        plugin.getConfig().set("requests.enabled", true);

        say("tokens set Bob 300");
        say("as Alex tokens request Bob 50");
        assertTrue(shown("[Alex] Tokens » Asked Bob for 50 tokens.") && shown("[Bob] Tokens » Alex asks you for 50 tokens"), "sent: " + server.output());
        say("as Alex tokens request Bob 60");
        assertTrue(shown("[Alex] Tokens » You already asked Bob"));
        say("as Alex tokens request Alex 5");
        assertTrue(shown("[Alex] Tokens » You cannot ask yourself."));
        say("as Cara tokens request Bob -5");
        assertTrue(shown("[Cara] Tokens » -5 is not a valid amount."));
        say("as Cara tokens request Bob 70");

        // accepting runs Bob's own pay command; denying only tells both sides
        long alex = plugin.tokens().balance(id("Alex"));
        say("as Bob tokens request accept Alex");
        assertTrue(server.until(() -> plugin.tokens().balance(id("Alex")) == alex + 50, 200), "accept: " + server.output());
        assertEquals(250, plugin.tokens().balance(id("Bob")));
        say("as Bob tokens request deny Cara");
        assertTrue(shown("[Bob] Tokens » You refused the request of Cara.") && shown("[Cara] Tokens » Bob refused your request for 70 tokens."));
        say("as Bob tokens request deny Cara");
        assertTrue(shown("[Bob] Tokens » There is no request from Cara."));
    }

    private static void say(String line) {
        server.output().clear();
        server.run(line);
    }

    private static boolean shown(String text) {
        return server.output().stream().anyMatch(l -> l.contains(text));
    }

    private static UUID id(String name) {
        return server.getPlayerExact(name).getUniqueId();
    }
}
