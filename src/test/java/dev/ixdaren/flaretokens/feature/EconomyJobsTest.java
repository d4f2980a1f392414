/*
 * Three economy tests share one server with Alex, Bob and Staff, the last made op so that staff
 * alerts reach them. start writes a drops table in which a zombie kill pays 40 as an earning, and
 * a market shop with two dynamic prices, then reloads. The first two tests set their config keys
 * with cfg and put them back in finally, so a failed assertion does not carry them into another
 * test. Balances are set with tokens set where a test relies on them.
 */
package dev.ixdaren.flaretokens.feature;

import static dev.ixdaren.flaretokens.JobServer.cfg;
import static dev.ixdaren.flaretokens.JobServer.id;
import static dev.ixdaren.flaretokens.JobServer.join;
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
import standin.Main;
import standin.StandInServer;

/** Jobs 85-87: daily interest and wealth tax, earning caps with the staff alert, dynamic product prices. */
class EconomyJobsTest {

    private static StandInServer server;
    private static FlareTokens plugin;

    @BeforeAll
    static void start() throws Exception {
        File dir = Files.createTempDirectory("economy-jobs").toFile();
        server = Main.startInProcess(dir, true);
        plugin = FlareTokens.get();
        // zombies always pay 40 (an earning), and a shop of two moving prices
        Files.writeString(new File(dir, "plugins/FlareTokens/drops.yml").toPath(),
                "enabled: true\nentity:\n  ZOMBIE: {chance: 100, amount: '40'}\n");
        // The apple rises with demand by step 10 (100 to 110 after one buy); the bread has a fixed
        // +50% window, so it shows 150.
        Files.writeString(new File(dir, "plugins/FlareTokens/shops/market.yml").toPath(), String.join("\n",
                "title: Market", "rows: 3", "items:",
                "  apple: {slot: 10, material: APPLE, name: Apple, price: 100, give: ['APPLE 1'], dynamic: {mode: demand, step: 10}}",
                "  bread: {slot: 12, material: BREAD, name: Bread, price: 100, give: ['BREAD 1'],",
                "    dynamic: {windows: [{percent: '+50%'}]}}", ""));
        // Reloaded so both written files take effect.
        server.run("tokens reload");
        for (String name : new String[]{"Alex", "Bob", "Staff"}) join(name);
        server.run("op Staff");
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void interestAndWealthTaxOncePerDay() {
        // Different balances let interest and tax be told apart.
        server.run("tokens set Alex 1000");
        server.run("tokens set Bob 5000");
        cfg("economy.interest.enabled", true);
        cfg("economy.interest.percent", 10);
        cfg("economy.interest.max", 150);
        cfg("economy.wealth-tax.enabled", true);
        cfg("economy.wealth-tax.above", 1000);
        try {
            server.output().clear();
            // Bob: 5000 + 150 (capped) interest, then 1% of the 4150 above 1000 taxed
            assertTrue(server.until(() -> printed("[Bob] Tokens » A wealth tax of 41 tokens was taken (1% above 1,000)."), 1300), "daily: " + server.output());
            assertTrue(printed("[Bob] Tokens » You earned 150 tokens of interest (10%)."));
            assertTrue(server.until(() -> plugin.tokens().balance(id("Bob")) == 5109 && plugin.tokens().balance(id("Alex")) == 1099, 200));
            // After more ticks Bob's balance is unchanged, so the pass runs once for the day.
            server.ticks(1250);
            assertEquals(5109, plugin.tokens().balance(id("Bob")), "a second minute of the same day");
        } finally {
            cfg("economy.interest.enabled", false);
            cfg("economy.wealth-tax.enabled", false);
        }
    }

    @Test
    void earningCapsAndStaffAlert() {
        cfg("economy.daily-earn-limit", 100);
        cfg("economy.alert-earned-per-day", 60);
        cfg("economy.max-balance", 1200);
        try {
            server.run("tokens set Alex 0");
            // Two kills earn 80, past the alert at 60, so Staff is told; a third would make 120
            // but the limit holds Alex at 100.
            say("kill Alex ZOMBIE");
            say("kill Alex ZOMBIE");
            assertTrue(server.until(() -> printed("[Staff] Tokens » Alex earned 80 tokens today (alert at 60)."), 200), "alert: " + server.output());
            say("kill Alex ZOMBIE");
            assertTrue(server.until(() -> printed("[Alex] Tokens » You reached today's earning limit of 100 tokens."), 200), "limit: " + server.output());
            assertEquals(100, plugin.tokens().balance(id("Alex")));

            // 1180 + 40 would be 1220, so Bob is held at the 1200 maximum.
            server.run("tokens set Bob 1180");
            say("kill Bob ZOMBIE");
            assertTrue(server.until(() -> printed("[Bob] Tokens » You cannot hold more than 1,200 tokens."), 200), "max: " + server.output());
            assertEquals(1200, plugin.tokens().balance(id("Bob")));
            // an admin give to a full balance is refused, not reported as given
            say("tokens give Bob 100");
            assertTrue(server.until(() -> printed("The action was cancelled."), 200), "give refused: " + server.output());
            server.run("perm Bob flaretokens.bypass.max-balance");
            server.run("tokens give Bob 100");
            assertEquals(1300, plugin.tokens().balance(id("Bob")));
        } finally {
            cfg("economy.daily-earn-limit", 0);
            cfg("economy.alert-earned-per-day", 0);
            cfg("economy.max-balance", 0);
        }
    }

    @Test
    void demandRaisesPriceAndWindowsAddTheirPercent() {
        server.run("tokens set Alex 1000");
        // A cooldown of 0 lets the two clicks below both buy.
        cfg("shop.click-cooldown-ms", 0);
        say("as Alex tokens shop market");
        assertTrue(printed("slot 10: APPLE x1 \"Apple\" |  / Price: 100 tokens"), "apple: " + server.output());
        assertTrue(printed("slot 12: BREAD x1 \"Bread\" |  / Price: 150 tokens / Trend: ▲ +50%"), "bread: " + server.output());
        say("click Alex 10");
        assertTrue(server.until(() -> printed("Bought Apple for 100 tokens.") && printed("Price: 110 tokens / Trend: ▲ +10%"), 200), "demand: " + server.output());
        say("click Alex 12");
        // The apple at 100 and the bread at 150 leave 1000 - 250 = 750.
        assertTrue(server.until(() -> plugin.tokens().balance(id("Alex")) == 1000 - 100 - 150, 200), "bread: " + server.output());
        server.run("close Alex");
    }
}
