/*
 * Exercises the booster and sale commands on a server with Alex and Bob that both tests share.
 * Each step checks the chat output and, where it matters, the plugin's state. Commands without a
 * prefix come from the console, and "as Bob" sends them as that player. Expiry is tested with
 * three-second durations and generous waits.
 */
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

/** Jobs 37-41: booster status, start and stop, its effect, boss bar and expiry; sale status, start, stop and expiry. */
class BoosterAndSaleJobsTest {

    private static StandInServer server;
    private static FlareTokens plugin;

    @BeforeAll
    static void start() throws Exception {
        server = JobServer.start(Files.createTempDirectory("booster-jobs").toFile(), "Alex", "Bob");
        plugin = FlareTokens.get();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void boostersStartMultiplyShowAndEnd() {
        say("as Bob tokens booster");
        assertTrue(printed("[Bob] Tokens » No booster is running."));
        say("as Bob tokens booster 2x 1m");
        // Without the permission, Bob's start attempt only shows the status, and no global booster
        // exists afterwards.
        assertTrue(printed("[Bob] Tokens » No booster is running.") && plugin.boosters().global() == null, "no perm: " + server.output());
        say("tokens booster 50x 1m");
        // 50x is above the 10x cap, so only the usage is shown.
        assertTrue(printed("Usage: /tokens booster <multiplier> <time> [player] (max 10x)"));
        say("tokens booster 2x");
        assertTrue(printed("Usage: /tokens booster"));

        // a global 2x for three seconds: announced, shown on a boss bar, doubles the daily reward, then ends
        say("tokens booster 2x 3s");
        assertTrue(printed("[Alex] Tokens » A 2x token booster is on for 3s!"), "start: " + server.output());
        say("tokens booster 1.5x 1m");
        // While 2x runs, a weaker 1.5x is refused, and the message names the stronger booster.
        assertTrue(printed("A stronger booster (2x, "));
        say("as Alex tokens daily");
        // A balance of 20 means the daily reward of 10 was doubled.
        assertTrue(server.until(() -> plugin.tokens().balance(id("Alex")) == 20, 200), "daily x2: " + server.output());
        assertTrue(server.until(() -> printed("[Alex] (boss bar) Token booster 2x"), 60), "bar: " + server.output());
        // The wait is long enough to cover the three-second run and the boss bar being removed.
        assertTrue(server.until(() -> printed("[Bob] Tokens » The token booster has ended.") && printed("[Bob] (boss bar gone)"), 1000), "end: " + server.output());

        // a personal one, stopped by command
        say("tokens booster 3x 1m Bob");
        assertTrue(server.until(() -> printed("[Bob] Tokens » Your 3x booster is on for 1m.") && printed("Gave Bob a 3x booster for 1m."), 200), "personal: " + server.output());
        say("as Bob tokens booster");
        assertTrue(printed("[Bob] Tokens » Your booster: 3x for"));
        // A personal 3x turns a daily 10 into 30, but a vote reward stays at 10.
        assertEquals(30, plugin.boosters().apply(server.getPlayerExact("Bob"), "daily", 10));
        assertEquals(10, plugin.boosters().apply(server.getPlayerExact("Bob"), "vote", 10));
        say("tokens booster stop Bob");
        assertTrue(server.until(() -> printed("[Bob] Tokens » Your personal booster has ended."), 200));
        say("tokens booster stop");
        // Stopping when nothing runs just reports that.
        assertTrue(printed("No booster is running."));
    }

    @Test
    void salesDiscountShopsAndEnd() {
        say("as Bob tokens sale");
        assertTrue(printed("[Bob] Tokens » No sale is running."));
        say("as Bob tokens sale 20% 1h");
        assertTrue(printed("[Bob] Tokens » You do not have permission."));
        say("tokens sale 120% 1h");
        // 120% is out of range, so only the usage is shown.
        assertTrue(printed("Usage: /tokens sale <percent> <time> [shop]"));
        say("tokens sale 20% 1h nosuchshop");
        assertTrue(printed("There is no shop named nosuchshop."));

        say("tokens sale 20% 3s main");
        assertTrue(printed("[Bob] Tokens » A 20% sale is on in main for 3s!"), "start: " + server.output());
        say("as Bob tokens sale");
        assertTrue(printed("[Bob] Tokens » Sale: 20% off in main,"));
        say("as Bob tokens shop main");
        // 100 less 20% gives 80.
        assertTrue(printed("Price: 80 tokens"), "sale price: " + server.output());
        // Clearing the output makes the later "Price: 100" line come from the menu redrawn after
        // expiry, not from earlier output.
        server.output().clear();
        assertTrue(server.until(() -> printed("[Bob] Tokens » The sale has ended."), 1000), "expiry: " + server.output());
        assertTrue(server.until(() -> printed("Price: 100 tokens"), 100), "menu redrawn: " + server.output());
        server.run("close Bob");

        say("tokens sale 50% 1h");
        // With no shop named, the shop "items" is also discounted.
        assertTrue(plugin.sales().percent("items") == 50);
        say("tokens sale stop");
        assertTrue(printed("[Alex] Tokens » The sale has ended.") && !plugin.sales().active());
        say("tokens sale end");
        // The sale was already stopped, so end only reports that none is running.
        assertTrue(printed("No sale is running."));
    }
}
