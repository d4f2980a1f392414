/*
 * A single test drives the lottery on a server with Alex, Bob and Cara. It starts with the lottery
 * turned off, then buys tickets and tries a draw that is refused. It ends with a draw that the
 * minute timer runs when a draw time equals the current minute. Lottery settings are set directly
 * on the plugin's config.
 */
package dev.ixdaren.flaretokens.feature;

import static dev.ixdaren.flaretokens.JobServer.id;
import static dev.ixdaren.flaretokens.JobServer.printed;
import static dev.ixdaren.flaretokens.JobServer.say;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dev.ixdaren.flaretokens.FlareTokens;
import dev.ixdaren.flaretokens.JobServer;
import standin.StandInServer;

/** Jobs 24-25: lottery info and tickets, the draw by command and at a draw time. */
class LotteryJobsTest {

    private static StandInServer server;
    private static FlareTokens plugin;

    @BeforeAll
    static void start() throws Exception {
        server = JobServer.start(Files.createTempDirectory("lottery-jobs").toFile(), "Alex", "Bob", "Cara");
        plugin = FlareTokens.get();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void buyTicketsThenDrawByCommandAndByTime() {
        say("as Alex tokens lottery");
        assertTrue(printed("[Alex] Tokens » The lottery is turned off."));
        // Start pot 50, a 10% house cut, and a draw time three hours ahead so no timed draw fires
        // while tickets are bought.
        plugin.getConfig().set("lottery.enabled", true);
        plugin.getConfig().set("lottery.start-pot", 50);
        plugin.getConfig().set("lottery.house-cut-percent", 10);
        plugin.getConfig().set("lottery.draw-times", List.of(LocalTime.now().plusHours(3).format(DateTimeFormatter.ofPattern("HH:mm"))));
        // Cara gets no balance, so her purchase is refused.
        server.run("tokens set Alex 1000");
        server.run("tokens set Bob 1000");

        say("as Alex tokens lottery");
        assertTrue(printed("[Alex] Tokens » Lottery pot: 50 tokens.") && printed("[Alex] You have 0 tickets."), "info: " + server.output());
        say("as Alex tokens lottery buy 3");
        // Three tickets at 100 cost 300, leaving Alex 700 and making the pot 50 + 300 = 350; the
        // ticket price is not set here.
        assertTrue(server.until(() -> printed("[Alex] Tokens » Bought 3 tickets for 300. You have 3. Pot: 350"), 200), "buy: " + server.output());
        assertEquals(700, plugin.tokens().balance(id("Alex")));
        say("as Alex tokens lottery buy 8");
        // 3 held plus 8 would exceed the 10-ticket limit.
        assertTrue(printed("You can hold at most 10 tickets (you have 3)."));
        say("as Alex tokens lottery buy 0");
        assertTrue(printed("0 is not a valid amount."));
        say("as Cara tokens lottery buy 1");
        assertTrue(server.until(() -> printed("[Cara] Tokens » You do not have 100 tokens."), 200));

        // one holder is not enough: the draw by command is moved and the tickets stay
        say("as Alex tokens lottery draw");
        // Without the draw permission Alex only gets the lottery info.
        assertTrue(printed("[Alex] Tokens » Lottery pot: 350"), "no draw perm: " + server.output());
        say("tokens lottery draw");
        // With only Alex holding tickets the draw is moved, and Bob's copy of the message shows it
        // is broadcast.
        assertTrue(printed("[Bob] Tokens » The lottery draw is moved: it needs at least 2 players."), "postponed: " + server.output());

        say("as Bob tokens lottery buy 2");
        // Bob's two tickets cost 200, and the pot reaches 550.
        assertTrue(server.until(() -> plugin.tokens().balance(id("Bob")) == 800, 200));
        // a draw time of this minute: the minute timer draws once, pot 550 less the 10% cut
        plugin.getConfig().set("lottery.draw-times", List.of(LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"))));
        assertTrue(server.until(() -> printed("won the lottery: 495 tokens with"), 1300), "draw: " + server.output());
        // The sum of both balances is checked, so the result holds whichever player wins.
        assertEquals(700 + 800 + 495, plugin.tokens().balance(id("Alex")) + plugin.tokens().balance(id("Bob")));
        say("as Alex tokens lottery");
        // After the draw the pot is back at the start pot of 50 and the tickets are gone.
        assertTrue(printed("[Alex] Tokens » Lottery pot: 50 tokens.") && printed("[Alex] You have 0 tickets."));
    }
}
