/*
 * Checks that balances survive a restart on each storage backend. changeBalances starts a server,
 * takes Alex to 70 and stops it. readBalances starts again on the same folder and must report the
 * expected type and read 70 while Alex is not loaded in memory. The sqlite part also checks
 * pruning of old rows and the fallback for an unknown type. The remote part covers mariadb through
 * the MySQL driver, and a database that cannot be reached.
 */
package dev.ixdaren.flaretokens.data;

import static dev.ixdaren.flaretokens.JobServer.id;
import static dev.ixdaren.flaretokens.JobServer.join;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dev.ixdaren.flaretokens.FlareTokens;
import standin.Main;
import standin.StandInServer;

/** Job 88: each storage backend (sqlite, yaml, mysql, mariadb) keeps the balances across a restart. */
class StorageBackendJobsTest {

    @Test
    void sqliteAndYamlKeepBalancesAcrossARestart(@TempDir File dir) throws Exception {
        File sqlite = new File(dir, "sqlite");
        StorageSetup.config(sqlite);
        changeBalances(sqlite, "sqlite");
        assertTrue(new File(sqlite, "plugins/FlareTokens/data/data.db").isFile());
        // an old history row and an old day bucket go at the next open; a season bucket stays
        UUID alex = id("Alex");
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(sqlite, "plugins/FlareTokens/data/data.db"));
             Statement st = c.createStatement()) {
            // The history row is timestamped 1000 ms after the epoch, so it counts as old; the
            // earned rows are an old day bucket and a season bucket.
            st.executeUpdate("INSERT INTO flaretokens_history (at, uuid, player, kind, amount, balance, cause, server) VALUES (1000, '" + alex + "', 'Alex', 'GIVE', 1, 1, 'old', 'x')");
            st.executeUpdate("INSERT INTO flaretokens_earned (uuid, period, amount) VALUES ('" + alex + "', 'd2000-01-01', 5), ('" + alex + "', 's1', 6)");
        }
        // an unknown type falls back to sqlite, with a warning, and finds the same balances
        StorageSetup.config(sqlite, "  type: sqlite", "  type: mongo");
        // Mongo is unknown, so the expected type is still sqlite.
        StandInServer server = readBalances(sqlite, "sqlite");
        server.stop();
        assertTrue(server.output().stream().anyMatch(l -> l.contains("Unknown storage.type 'mongo', using sqlite.")), server.output().toString());
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(sqlite, "plugins/FlareTokens/data/data.db"));
             Statement st = c.createStatement()) {
            assertEquals("s1", one(st, "SELECT group_concat(period) FROM flaretokens_earned WHERE period IN ('d2000-01-01', 's1')"));
            // The three remaining rows are Alex's first join, the give and the removal.
            assertEquals("3", one(st, "SELECT count(*) FROM flaretokens_history"), "the old history row is pruned");
        }

        File yaml = new File(dir, "yaml");
        StorageSetup.config(yaml, "  type: sqlite", "  type: yaml");
        changeBalances(yaml, "yaml");
        // The yaml backend stores the balance as plain text in data.yml.
        assertTrue(Files.readString(new File(yaml, "plugins/FlareTokens/data/data.yml").toPath()).contains("tokens: 70"));
        readBalances(yaml, "yaml").stop();
    }

    @Test
    void mysqlAndMariadbKeepBalancesAcrossARestart(@TempDir File dir) throws Exception {
        // A table name unique to this run, plus an m or a suffix, keeps the two backends and
        // earlier runs from sharing rows.
        String table = "b" + Long.toHexString(System.nanoTime());
        File mysql = new File(dir, "mysql");
        StorageSetup.mysqlConfig(mysql, StorageSetup.db(), "mysql", table + "m");
        changeBalances(mysql, "mysql");
        readBalances(mysql, "mysql").stop();

        // without the MariaDB driver on the server (as on Paper), mariadb goes through the MySQL one
        File mariadb = new File(dir, "mariadb");
        StorageSetup.mysqlConfig(mariadb, StorageSetup.db(), "mariadb", table + "a");
        // The expected type depends on whether the MariaDB driver is on the classpath.
        String scheme = driver("org.mariadb.jdbc.Driver") ? "mariadb" : "mysql";
        changeBalances(mariadb, scheme);
        readBalances(mariadb, scheme).stop();

        // a database that does not answer: the plugin says so and disables itself
        int closed;
        // Binding port 0 gets a free port, and closing the socket at once leaves nothing listening
        // on it.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        File down = new File(dir, "down");
        StorageSetup.mysqlConfig(down, StorageSetup.db(), "mysql", table, "    port: " + StorageSetup.db().get("PORT"), "    port: " + closed);
        StandInServer server = Main.startInProcess(down, true);
        try {
            // A null instance means the plugin disabled itself at start.
            assertNull(FlareTokens.get());
            assertTrue(server.output().stream().anyMatch(l -> l.contains("Could not open the storage (mysql)")), server.output().toString());
        } finally {
            server.stop();
        }
    }

    /** Alex joins, gets 100, loses 30; the server stops. */
    private static void changeBalances(File dir, String type) {
        StandInServer server = Main.startInProcess(dir, true);
        try {
            FlareTokens plugin = FlareTokens.get();
            assertEquals(type, plugin.tokens().storage().type(), server.output().toString());
            UUID alex = join("Alex");
            server.run("tokens give Alex 100");
            server.run("tokens remove Alex 30");
            assertTrue(server.until(() -> plugin.tokens().balance(alex) == 70, 200));
        } finally {
            server.stop();
        }
    }

    /** A new start reads 70 for Alex from the storage; the caller stops the server. */
    private static StandInServer readBalances(File dir, String type) {
        StandInServer server = Main.startInProcess(dir, true);
        assertEquals(type, FlareTokens.get().tokens().storage().type());
        // Not loaded means the 70 printed below must come from storage, not from memory.
        assertFalse(FlareTokens.get().tokens().isLoaded(id("Alex")));
        server.run("tokens balance Alex");
        assertTrue(server.until(() -> server.output().stream().anyMatch(l -> l.endsWith("Tokens » Alex has 70 tokens.")), 200), server.output().toString());
        return server;
    }

    /**
     * Returns the first column of the first row as text, or null when there are no rows.
     */
    private static String one(Statement st, String sql) throws Exception {
        try (java.sql.ResultSet rs = st.executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /**
     * True only if the named class can be loaded.
     */
    private static boolean driver(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
