package dev.ixdaren.flaretokens.data;

import static dev.ixdaren.flaretokens.JobServer.id;
import static dev.ixdaren.flaretokens.JobServer.join;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dev.ixdaren.flaretokens.FlareTokens;
import standin.Main;
import standin.StandInServer;

/**
 * Jobs 89 and 90 on MariaDB: the server "lobby" and another server (a second storage on the same
 * tables) see each other's changes and players; a change made while the database is down waits in
 * data/pending-writes.txt and is saved when it is back, also across a restart.
 */
class NetworkJobsTest {

    private static final UUID ALEX = id("Alex");
    private static final UUID BOB = id("Bob");

    @Test
    void changesAndPlayersAreSeenAcrossServers(@TempDir File dir) throws Exception {
        String table = "n" + Long.toHexString(System.nanoTime());
        StorageSetup.mysqlConfig(dir, StorageSetup.db(), "mysql", table, "  server-name: \"\"", "  server-name: \"lobby\"");
        StandInServer server = Main.startInProcess(dir, true);
        SqlStorage other = StorageSetup.storage(StorageSetup.db(), table);
        try {
            FlareTokens plugin = FlareTokens.get();
            join("Alex");
            server.ticks(60); // the first poll of the change feed
            server.run("tokens give Alex 100");
            // the other server sees the change, and its own change reaches Alex here with a notice
            assertTrue(server.until(() -> Long.valueOf(100).equals(get(other)), 200));
            other.add(ALEX, "Alex", 25, 0, "op-" + table);
            assertTrue(server.until(() -> plugin.tokens().balance(ALEX) == 125, 200), server.output().toString());
            assertTrue(server.until(() -> server.output().contains("[Alex] Tokens » You received 25 tokens."), 40), server.output().toString());

            // where a player is: this server's heartbeat, and the other server's record (fresh or stale)
            assertTrue(server.until(() -> meta(other, "online-" + ALEX).startsWith("lobby|Alex|"), 100));
            other.meta("online-" + BOB, "survival|Bob|" + System.currentTimeMillis());
            assertEquals("survival", wait(server, plugin.network().where(BOB)));
            other.meta("online-" + BOB, "survival|Bob|" + (System.currentTimeMillis() - 80_000));
            assertNull(wait(server, plugin.network().where(BOB)));
            server.run("quit Alex");
            assertTrue(server.until(() -> meta(other, "online-" + ALEX).isEmpty(), 100));
        } finally {
            other.close();
            server.stop();
        }
    }

    @Test
    void failedWritesWaitForTheDatabase(@TempDir File dir) throws Exception {
        // a database of its own, as this job stops and starts it
        File own = new File(dir, "db");
        java.util.Map<String, String> db = StorageSetup.connection(StorageSetup.script(own));
        String table = "flaretokens";
        StorageSetup.mysqlConfig(dir, db, "mysql", table);
        File journal = new File(dir, "plugins/FlareTokens/data/pending-writes.txt");
        StandInServer server = Main.startInProcess(dir, true);
        SqlStorage check = StorageSetup.storage(db, table);
        try {
            FlareTokens plugin = FlareTokens.get();
            join("Alex");
            server.run("tokens give Alex 100");
            assertTrue(server.until(() -> Long.valueOf(100).equals(get(check)), 200));
            StorageSetup.script(own, "stop");
            // the player keeps playing from memory while the change waits in the journal
            server.run("tokens give Alex 50");
            assertTrue(server.until(journal::isFile, 600), server.output().toString());
            assertEquals(150, plugin.tokens().balance(ALEX));
            StorageSetup.script(own);
            assertTrue(server.until(() -> server.output().stream().anyMatch(l -> l.contains("The database is back: 1 waiting balance change(s) saved.")), 400), server.output().toString());
            assertFalse(journal.isFile());

            // across a restart: the journal is kept at the stop and replayed at the next start
            StorageSetup.script(own, "stop");
            server.run("tokens remove Alex 20");
            assertTrue(server.until(journal::isFile, 600), server.output().toString());
        } finally {
            server.stop();
            StorageSetup.script(own);
        }
        assertTrue(Files.readString(journal.toPath()).contains("|A|" + ALEX + "|-20||Alex"));
        StandInServer again = Main.startInProcess(dir, true);
        try {
            assertTrue(again.until(() -> !journal.isFile(), 200), again.output().toString());
            assertEquals(130L, check.get(ALEX));
        } finally {
            check.close();
            again.stop();
            StorageSetup.script(own, "stop");
        }
    }

    private static Long get(SqlStorage s) {
        try {
            return s.get(ALEX); // null while the database is away
        } catch (Exception e) {
            return null;
        }
    }

    private static String meta(SqlStorage s, String key) {
        try {
            String v = s.meta(key);
            return v == null ? "" : v;
        } catch (Exception e) {
            return "";
        }
    }

    private static String wait(StandInServer server, CompletableFuture<String> f) {
        assertTrue(server.until(f::isDone, 100));
        return f.join();
    }
}
