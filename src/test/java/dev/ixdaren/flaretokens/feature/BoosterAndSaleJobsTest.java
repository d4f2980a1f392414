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

/** Jobs 37-41: booster status, start and stop, its effect, boss bar and expiry; sale status, start, stop and expiry. */
class BoosterAndSaleJobsTest {

    private static StandInServer server;
    private static FlareTokens plugin;

    @BeforeAll
    static void start() throws Exception {
        File dir = Files.createTempDirectory("booster-jobs").toFile();
        server = Main.startInProcess(dir, true);
        plugin = FlareTokens.get();
        for (String name : new String[]{"Alex", "Bob"}) {
            server.run("join " + name);
            assertTrue(server.until(() -> plugin.tokens().isLoaded(id(name)), 200), name + "'s account did not load");
        }
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void boostersStartMultiplyShowAndEnd() {
        say("as Bob tokens booster");
        assertTrue(shown("[Bob] Tokens » No booster is running."));
        say("as Bob tokens booster 2x 1m");
        assertTrue(shown("[Bob] Tokens » No booster is running.") && plugin.boosters().global() == null, "no perm: " + server.output());
        say("tokens booster 50x 1m");
        assertTrue(shown("Usage: /tokens booster <multiplier> <time> [player] (max 10x)"));
        say("tokens booster 2x");
        assertTrue(shown("Usage: /tokens booster"));

        // a global 2x for three seconds: announced, shown on a boss bar, doubles the daily reward, then ends
        say("tokens booster 2x 3s");
        assertTrue(shown("[Alex] Tokens » A 2x token booster is on for 3s!"), "start: " + server.output());
        say("tokens booster 1.5x 1m");
        assertTrue(shown("A stronger booster (2x, "));
        say("as Alex tokens daily");
        assertTrue(server.until(() -> plugin.tokens().balance(id("Alex")) == 20, 200), "daily x2: " + server.output());
        assertTrue(server.until(() -> shown("[Alex] (boss bar) Token booster 2x"), 60), "bar: " + server.output());
        assertTrue(server.until(() -> shown("[Bob] Tokens » The token booster has ended.") && shown("[Bob] (boss bar gone)"), 1000), "end: " + server.output());

        // a personal one, stopped by command
        say("tokens booster 3x 1m Bob");
        assertTrue(server.until(() -> shown("[Bob] Tokens » Your 3x booster is on for 1m.") && shown("Gave Bob a 3x booster for 1m."), 200), "personal: " + server.output());
        say("as Bob tokens booster");
        assertTrue(shown("[Bob] Tokens » Your booster: 3x for"));
        assertEquals(30, plugin.boosters().apply(server.getPlayerExact("Bob"), "daily", 10));
        assertEquals(10, plugin.boosters().apply(server.getPlayerExact("Bob"), "vote", 10));
        say("tokens booster stop Bob");
        assertTrue(server.until(() -> shown("[Bob] Tokens » Your personal booster has ended."), 200));
        say("tokens booster stop");
        assertTrue(shown("No booster is running."));
    }

    @Test
    void salesDiscountShopsAndEnd() {
        say("as Bob tokens sale");
        assertTrue(shown("[Bob] Tokens » No sale is running."));
        say("as Bob tokens sale 20% 1h");
        assertTrue(shown("[Bob] Tokens » You do not have permission."));
        say("tokens sale 120% 1h");
        assertTrue(shown("Usage: /tokens sale <percent> <time> [shop]"));
        say("tokens sale 20% 1h nosuchshop");
        assertTrue(shown("There is no shop named nosuchshop."));

        say("tokens sale 20% 3s main");
        assertTrue(shown("[Bob] Tokens » A 20% sale is on in main for 3s!"), "start: " + server.output());
        say("as Bob tokens sale");
        assertTrue(shown("[Bob] Tokens » Sale: 20% off in main,"));
        say("as Bob tokens shop main");
        assertTrue(shown("Price: 80 tokens"), "sale price: " + server.output());
        server.output().clear();
        assertTrue(server.until(() -> shown("[Bob] Tokens » The sale has ended."), 1000), "expiry: " + server.output());
        assertTrue(server.until(() -> shown("Price: 100 tokens"), 100), "menu redrawn: " + server.output());
        server.run("close Bob");

        say("tokens sale 50% 1h");
        assertTrue(plugin.sales().percent("items") == 50);
        say("tokens sale stop");
        assertTrue(shown("[Alex] Tokens » The sale has ended.") && !plugin.sales().active());
        say("tokens sale end");
        assertTrue(shown("No sale is running."));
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
