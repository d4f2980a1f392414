/*
 * Tests the transaction history, the transactions.log file, the admin audit log and the
 * earned-by-period rankings on one server shared by every test. @BeforeAll leaves Alex at 110 and
 * Bea at 5: 100−30+40 for Alex and 50→45−40 for Bea. The tests run in a fixed order, and each one
 * counts rows left by the earlier ones. For example, the give of 500 in the ranking test shows up
 * in the history count of the second test and in the audit totals of the third. Settings that a
 * test switches off are switched back on before it returns.
 */
package dev.ixdaren.flaretokens.data;

import static dev.ixdaren.flaretokens.JobServer.printed;
import static dev.ixdaren.flaretokens.JobServer.say;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import dev.ixdaren.flaretokens.FlareTokens;
import dev.ixdaren.flaretokens.JobServer;
import dev.ixdaren.flaretokens.config.ConfigWriter;
import standin.StandInServer;

/** Jobs 91-93: the transaction log and history, the admin audit log, the earned-by-period rankings. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LogJobsTest {

    /**
     * The temporary server folder, kept so the log file can be read from disk.
     */
    private static File dir;
    private static StandInServer server;
    private static FlareTokens plugin;

    @BeforeAll
    static void start() throws Exception {
        dir = Files.createTempDirectory("log-jobs").toFile();
        server = JobServer.start(dir, "Alex", "Bea");
        plugin = FlareTokens.get();
        server.run("op Alex");
        server.run("tokens give Alex 100");
        server.run("tokens give Bea 50");
        server.run("tokens remove Alex 30");
        server.run("tokens set Bea 45");
        // a payment moves tokens but earns nothing
        server.run("as Bea tokens pay Alex 40");
        // The payment finishes asynchronously, so the setup waits for Alex's balance to reach 110
        // before any test reads it.
        assertTrue(server.until(() -> plugin.tokens().balance(server.getPlayerExact("Alex").getUniqueId()) == 110, 200), server.output().toString());
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    @Order(2)
    void historyAndTransactionLog() throws Exception {
        say("tokens history Alex");
        assertTrue(server.until(() -> printed("INFO]: History of Alex (page 1)"), 100), server.output().toString());
        // History rows carry the server name, so filtering on it keeps only the row lines.
        List<String> lines = server.output().stream().filter(l -> l.contains(" server-25565")).toList();
        // Four rows, newest first: the payment, the removal, the give of 100, and the first join
        // at 0.
        assertEquals(4, lines.size(), server.output().toString());
        assertTrue(lines.get(0).contains("+40 -> 110 (pay from Bea)") && lines.get(1).contains("-30 -> 70 (command by CONSOLE)")
                && lines.get(3).contains("+0 -> 0 (first join)"), lines.toString());
        // Page 2 of a four-row history is empty.
        say("tokens history Alex 2");
        assertTrue(server.until(() -> printed("Tokens » No history yet."), 100), server.output().toString());
        say("tokens history Nobody");
        assertTrue(server.until(() -> printed("Tokens » Player Nobody was not found."), 100));
        // Bea is not op, so she is refused.
        say("as Bea tokens history Alex");
        assertTrue(server.until(() -> printed("[Bea] Tokens » You do not have permission."), 100));

        String log = Files.readString(new File(dir, "plugins/FlareTokens/logs/transactions.log").toPath());
        // A set logs the new value on both sides of the arrow, and the payer's side of a payment
        // is logged as a TAKE.
        assertTrue(log.contains("] SET Bea 45 -> 45 (command by CONSOLE)\n") && log.contains("] TAKE Bea 40 -> 5 (pay to Alex)\n"), log);

        // switched off: no history row and no log line
        plugin.getConfig().set("history.enabled", false);
        plugin.getConfig().set("logs.transactions", false);
        plugin.tokens().reloadSettings();
        server.run("tokens give Bea 1");
        CompletableFuture<Long> count = plugin.tokens().historyCount(server.getPlayerExact("Bea").getUniqueId());
        assertTrue(server.until(count::isDone, 100));
        // The give of 1 made while history was off adds no row, so the count stays at five.
        assertEquals(5L, count.join()); // created, given 50, set 45, paid 40, given 500
        // The log file must be byte-for-byte the same as before the give.
        assertEquals(log, Files.readString(new File(dir, "plugins/FlareTokens/logs/transactions.log").toPath()));
        plugin.getConfig().set("history.enabled", true);
        plugin.getConfig().set("logs.transactions", true);
        plugin.tokens().reloadSettings();
    }

    @Test
    @Order(3)
    void adminActionsAndSettingChangesAreAudited() {
        // After this, Bea has 506+5=511.
        say("as Alex tokens give Bea 5");
        // a setting changed in a menu is written under the admin's name; one changed elsewhere is not
        AdminLog.as("Alex", () -> ConfigWriter.set(plugin, "config.yml", "pay.min-amount", 3));
        ConfigWriter.set(plugin, "config.yml", "pay.min-amount", 4);
        List<Storage.AdminEntry> log = adminLog();
        // Entries come newest first; for a setting the amount is 0 and the detail holds the value
        // written.
        assertEquals("Alex setting pay.min-amount 0 3", line(log.get(0)));
        assertEquals("Alex give Bea 5 -> 511", line(log.get(1)));
        assertEquals("CONSOLE give Bea 1 -> 506", line(log.get(2)));
        assertEquals("CONSOLE set Bea 45 -> 45", line(log.get(log.size() - 4)));
        assertEquals("CONSOLE give Alex 100 -> 100", line(log.get(log.size() - 1)));
        // The eight entries are the five console changes from setup and the first test, the give
        // of 1, Alex's give, and the setting.
        assertEquals(8, log.size());

        plugin.getConfig().set("admin-log.enabled", false);
        say("tokens give Bea 5");
        // With admin-log off, the give of 5 adds nothing; the count is read without a settings
        // reload.
        assertEquals(8, adminLog().size());
        plugin.getConfig().set("admin-log.enabled", true);
    }

    @Test
    @Order(1)
    void earnedRankingsLeavePaymentsOut() {
        // Alex earned 100 today: the removal does not lower earnings, and the payment of 40 is not
        // counted, so the ranking shows 100 although his balance is 110.
        server.ticks(100); // the earnings are flushed every 5 seconds
        plugin.tokens().refreshTop(true); // as every top.refresh-seconds; a list is kept for 5 real seconds
        say("tokens top daily");
        assertTrue(server.until(() -> printed("INFO]: Today"), 100), server.output().toString());
        assertTrue(printed("INFO]: 1. Alex - 100") && printed("INFO]: 2. Bea - 50"), server.output().toString());
        say("tokens top alltime");
        assertTrue(server.until(() -> printed("INFO]: All time"), 100));
        assertTrue(printed("INFO]: 1. Alex - 100"), server.output().toString());
        say("tokens top yesterday");
        assertTrue(server.until(() -> printed("Tokens » Nobody has tokens yet."), 100), server.output().toString());
        say("tokens top fortnight");
        // An unknown period is rejected with the list of valid ranking names.
        assertTrue(printed("Tokens » fortnight is not a ranking. Use: balance, daily, yesterday, weekly, last-week, monthly, last-month, yearly, last-year, alltime"), server.output().toString());

        // top.count-commands off: what a command gives is not counted
        plugin.getConfig().set("top.count-commands", false);
        UUID bea = server.getPlayerExact("Bea").getUniqueId();
        server.run("tokens give Bea 500");
        server.ticks(100);
        java.util.concurrent.atomic.AtomicBoolean refreshed = new java.util.concurrent.atomic.AtomicBoolean();
        // The callback form lets the test wait until this refresh has actually finished, instead
        // of guessing a delay.
        plugin.tokens().refreshTop(true, () -> refreshed.set(true));
        assertTrue(server.until(refreshed::get, 200));
        // The give of 500 did reach the balance (5+500)…
        assertEquals(505, plugin.tokens().balance(bea));
        // …but Bea, second behind Alex, still shows 50 earned today.
        assertEquals(50, plugin.tokens().top("daily").get(1).tokens);
        plugin.getConfig().set("top.count-commands", true);
    }

    /**
     * Fetches the first page of up to 50 audit entries and waits for the storage future to
     * complete.
     */
    private static List<Storage.AdminEntry> adminLog() {
        CompletableFuture<List<Storage.AdminEntry>> f = plugin.tokens().adminLog(0, 50);
        assertTrue(server.until(f::isDone, 100));
        return f.join();
    }

    private static String line(Storage.AdminEntry e) {
        // Joins the entry fields with single spaces, in the form the assertions compare against.
        return e.admin + " " + e.action + " " + e.target + " " + e.amount + " " + e.detail;
    }
}
