/*
 * Runs the admin side of the tokens command against one test server that every test in the class
 * shares. The server starts with Alex, Bob and Carl, and Carl quits at once so he becomes an
 * offline account. Each test types commands as the console or as a player, waits for the expected
 * lines, then checks balances through the storage future, files in the data folder or plugin
 * state. The tests share balances and files: giveRemoveSet leaves Carl with 25 tokens, which the
 * migration test asserts, and the migration test restarts the server, replacing the static server
 * and plugin that the other tests read.
 */
package dev.ixdaren.flaretokens.command;

import static dev.ixdaren.flaretokens.JobServer.id;
import static dev.ixdaren.flaretokens.JobServer.says;
import static dev.ixdaren.flaretokens.JobServer.shown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dev.ixdaren.flaretokens.FlareTokens;
import dev.ixdaren.flaretokens.JobServer;
import standin.StandInServer;

/** Jobs 53-58: give, remove and set; reload; migrate to yaml and back; import; restoring the menus; the showcase's locked side. */
class AdminCommandJobsTest {

    /**
     * Static because the server starts once for the class; restart replaces both server and
     * plugin, so tests read these fields at use rather than keeping copies.
     */
    private static StandInServer server;
    private static FlareTokens plugin;
    /**
     * dir is the server folder, and data is the plugin's own folder inside it.
     */
    private static File dir, data;

    @BeforeAll
    static void start() throws Exception {
        dir = JobServer.withConfig("admin-commands");
        server = JobServer.start(dir, "Alex", "Bob", "Carl");
        plugin = FlareTokens.get();
        data = plugin.getDataFolder();
        // Quitting after the join keeps Carl's loaded-once account in storage while he is away,
        // for the offline cases.
        server.run("quit Carl");
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void giveRemoveSet() {
        // Silent resets to 0 make the numbers below independent of earlier tests.
        for (String name : new String[]{"Alex", "Bob", "Carl"}) server.run("tokens set " + name + " 0 -s");
        assertTrue(says("tokens give Alex 100", "Tokens » Gave 100 tokens to Alex. Balance: 100", "[Alex] Tokens » You received 100 tokens."), server.output().toString());
        // Alex has 100, so only 100 of the 130 are taken and the balance stops at 0.
        assertTrue(says("tokens remove Alex 130", "Removed 100 tokens from Alex. Balance: 0"), "only what was there: " + server.output());
        assertTrue(says("tokens give Bob 50 -s", "Gave 50 tokens to Bob"), server.output().toString());
        assertFalse(shown("[Bob]"), "silent: " + server.output());
        assertTrue(says("tokens set Bob 7", "[Bob] Tokens » Your balance was set to 7."), server.output().toString());
        assertTrue(says("tokens give Carl 25", "Gave 25 tokens to Carl. Balance: 25"), "offline: " + server.output());
        // Only online players count: Alex goes from 0 to 10 and Bob from 7 to 17, while the
        // offline Carl stays at 25.
        assertTrue(says("tokens give * 10", "Gave 10 tokens to 2 online players."), server.output().toString());
        // Each player loses at most what they hold: 10 from Alex and 15 from Bob, 25 in all,
        // leaving Alex at 0 and Bob at 2.
        assertTrue(says("tokens remove all 15", "Removed 25 tokens from 2 online players."), "what was taken: " + server.output());
        assertEquals(0, balance("Alex"));
        assertEquals(2, balance("Bob"));
        // the harmless mistakes
        assertTrue(says("tokens set @a 5", "Usage: /tokens set"), "no set for everyone: " + server.output());
        // Zero and negative amounts are refused before any change.
        assertTrue(says("tokens give Alex -5", "-5 is not a valid amount."), server.output().toString());
        assertTrue(says("tokens give Alex 0", "0 is not a valid amount."), server.output().toString());
        assertTrue(says("tokens give Nobody 5", "Player Nobody was not found."), server.output().toString());
        assertTrue(says("as Bob tokens give Bob 500", "[Bob] Tokens » You do not have permission."), server.output().toString());
        // None of the refused commands touched Bob's 2 tokens.
        assertEquals(2, balance("Bob"));
    }

    @Test
    void reloadKeepsTheRunningSettingsOfABrokenFile() throws Exception {
        // files edited by hand are read again: drops.yml and the command aliases of config.yml
        File drops = new File(data, "drops.yml"), config = new File(data, "config.yml");
        // (?m) lets ^ match at each line start, so only a top-level "enabled: false" is switched
        // on.
        Files.writeString(drops.toPath(), Files.readString(drops.toPath()).replaceFirst("(?m)^enabled: false", "enabled: true"));
        String good = Files.readString(config.toPath());
        // The new gems alias only works after a reload reads the file again.
        Files.writeString(config.toPath(), good.replace("aliases: []", "aliases: [gems]"));
        assertTrue(says("tokens reload", "Tokens » Reloaded. 3 shops loaded."), server.output().toString());
        assertTrue(plugin.drops().enabled());
        assertTrue(says("as Bob gems", "[Bob] Tokens » You have"), server.output().toString());
        // An unclosed [ makes the YAML unreadable, so the reload has to refuse as a whole.
        Files.writeString(config.toPath(), good.replace("storage:", "storage: [broken"));
        try {
            assertTrue(says("tokens reload", "The config has a mistake; see the console. Nothing was reloaded."), server.output().toString());
            // The storage type and the gems alias from the good file are still in use.
            assertEquals("sqlite", plugin.getConfig().getString("storage.type"));
            assertTrue(says("as Bob gems", "[Bob] Tokens » You have"), "the running settings stay: " + server.output());
        } finally {
            // The good text goes back, so later reloads and restarts read a valid file.
            Files.writeString(config.toPath(), good);
        }
    }

    @Test
    void migrateToYamlAndBack() throws Exception {
        assertTrue(says("tokens give Alex 42", "Gave 42 tokens to Alex"));
        // the weekly ranking and the history (newest first) come through both moves
        List<String> top = lines("tokens top weekly chat", "Alex - "), history = lines("tokens history Alex", "History of Alex");
        assertTrue(says("tokens migrate sqlite", "The data is already stored in sqlite."), server.output().toString());
        assertTrue(says("tokens migrate foo", "Usage: /tokens migrate <yaml|sqlite|mysql>"), server.output().toString());
        // "file" is accepted for yaml; the 3 accounts are Alex, Bob and the offline Carl.
        assertTrue(says("tokens migrate file", "Copied 3 accounts to yaml."), server.output().toString());
        YamlConfiguration y = YamlConfiguration.loadConfiguration(new File(data, "data/data.yml"));
        long alex = balance("Alex");
        // The yaml file keeps each balance under account.<uuid>.tokens.
        assertEquals(alex, y.getLong("account." + id("Alex") + ".tokens"));
        // 25 is what giveRemoveSet gave the offline Carl.
        assertEquals(25, y.getLong("account." + id("Carl") + ".tokens"));

        // and back: running on yaml, a change, then the copy to sqlite carries it
        restart("type: sqlite", "type: yaml");
        // The restart read the edited type, so accounts now come from the yaml file.
        assertEquals("yaml", plugin.tokens().storage().type());
        assertEquals(top, lines("tokens top weekly chat", "Alex - "));
        assertEquals(history, lines("tokens history Alex", "History of Alex"));
        // "token" is singular for 1, and the balance is alex + 1, for example 43 when Alex had 42.
        assertTrue(says("tokens give Alex 1", "Gave 1 token to Alex. Balance: " + (alex + 1)), server.output().toString());
        top = lines("tokens top weekly chat", "Alex - ");
        history = lines("tokens history Alex", "History of Alex");
        // into a new file, as the copy adds its rows to any already there
        assertTrue(new File(data, "data/data.db").renameTo(new File(data, "data/old.db")));
        assertTrue(says("tokens migrate sqlite", "Copied 3 accounts to sqlite."), server.output().toString());
        // Only Alex and Bob rejoin, so Carl's 25 must come from the copied rows.
        restart("type: yaml", "type: sqlite");
        assertEquals(top, lines("tokens top weekly chat", "Alex - "));
        assertEquals(history, lines("tokens history Alex", "History of Alex"));
        assertEquals(alex + 1, balance("Alex"));
        assertEquals(25, balance("Carl"));
    }

    /** What the console is shown for the line (the log's time left out), once the earned totals are written. */
    private static List<String> lines(String line, String text) {
        // The earned totals are written and the ranking rebuilt first, with ten ticks between for
        // the storage thread, so the shown ranking has the latest changes.
        plugin.tokens().flushEarned();
        server.ticks(10);
        plugin.tokens().refreshTop(true);
        assertTrue(says(line, text), server.output().toString());
        // Ten more ticks let lines that the storage thread sends later arrive.
        server.ticks(10);
        // The regex drops the first bracketed prefix and its colon, so "[time INFO]: Alex - 42"
        // becomes "Alex - 42" and lists from two runs can be compared.
        return server.output().stream().map(l -> l.replaceFirst("^\\[[^]]*\\]: ", "")).collect(Collectors.toList());
    }

    /** Stops the server, changes its config.yml, starts it again and lets Alex and Bob back in. */
    private static void restart(String from, String to) throws Exception {
        server.stop();
        File config = new File(data, "config.yml");
        // A plain text replace: if the from text is not in the file nothing changes, and the type
        // check after the restart fails.
        Files.writeString(config.toPath(), Files.readString(config.toPath()).replace(from, to));
        server = JobServer.start(dir, "Alex", "Bob");
        // FlareTokens.get() now returns the new server's plugin, so the static field is updated.
        plugin = FlareTokens.get();
    }

    @Test
    void importFromOtherPlugins() throws Exception {
        File plugins = data.getParentFile();
        UUID alex = id("Alex"), bob = id("Bob"), carl = id("Carl");
        // Alex by name and Bob by UUID count, 140 tokens; the unreadable key and Carl's -3 are the
        // 2 skipped.
        write(plugins, "TokenManager/data.yml", "Players:\n  Alex: 100\n  " + bob + ": 40\n  \"bad key!\": 5\n  Carl: -3\n");
        sql(new File(plugins, "PlayerPoints/data.db"), "create table playerpoints_points(uuid text, points int)",
                "insert into playerpoints_points values('" + alex + "', 11), ('" + bob + "', 22)");
        // Fractions are cut, not rounded: 12.7 + 3 gives 15.
        sql(new File(plugins, "CoinsEngine/data.db"), "create table coinsengine_users(uuid text, name text, coins real)",
                "insert into coinsengine_users values('" + alex + "', 'Alex', 12.7), ('" + carl + "', 'Carl', 3)");
        write(plugins, "BeastTokens/tokens.yml", bob + ":\n  name: Bob\n  tokens: 9\n");
        // 12.5 counts as 12.
        write(plugins, "TokenEnchant/players/" + alex + ".yml", "name: Alex\nTokens: 12.5\n");
        // Of the two currencies, the preview reads Gem's 44, not the default currency's 1000.
        write(plugins, "GemsEconomy/data.yml", "currencies:\n  c1:\n    singular: Gem\n  c2:\n    singular: Dollar\n    defaultcurrency: true\n"
                + "accounts:\n  " + carl + ":\n    nickname: Carl\n    balances:\n      c1: 44\n      c2: 1000\n");
        // A file given by path: Alex's 99.9 counts as 99 and Bob's nested points as 5, 104 in all.
        write(plugins, "Other/bal.yml", "data:\n  players:\n    " + alex + ": 99.9\n    " + bob + ":\n      points: 5\n");

        String[][] previews = {
                {"tokenmanager", "Found 2 balances in TokenManager data.yml (140 tokens, 2 skipped)"},
                {"playerpoints", "Found 2 balances in PlayerPoints data.db (33 tokens, 0 skipped)"},
                {"coinsengine", "Found 2 balances in CoinsEngine data.db (coinsengine_users.coins) (15 tokens, 0 skipped)"},
                {"beasttokens", "Found 1 balances in BeastTokens tokens.yml (9 tokens, 0 skipped)"},
                {"tokenenchant", "Found 1 balances in TokenEnchant player files (12 tokens, 0 skipped)"},
                {"gemseconomy", "Found 1 balances in GemsEconomy data.yml (Gem) (44 tokens, 0 skipped)"},
                {"file Other/bal.yml", "Found 2 balances in Other/bal.yml (104 tokens, 0 skipped)"}};
        // Without confirm the command answers with a "Found" count; only the confirmed form
        // further down reports "Imported".
        for (String[] p : previews) assertTrue(says("tokens import " + p[0], p[1]), p[0] + ": " + server.output());
        // PlayerPoints' export file is read before its database
        write(plugins, "PlayerPoints/storage.yml", "Points:\n  " + carl + ": 8\nUUIDs:\n  " + carl + ": Carl\n");
        // With both present, Carl's 8 tokens from the yaml export are counted and the database's
        // two rows are not.
        assertTrue(says("tokens import playerpoints", "Found 1 balances in PlayerPoints storage.yml (8 tokens, 0 skipped)"), server.output().toString());
        // A path leading out of the plugins folder is refused.
        assertTrue(says("tokens import file ../players.yml", "the file must be inside the plugins folder"), server.output().toString());
        assertTrue(says("tokens import foo", "The import failed: unknown source"), server.output().toString());
        assertTrue(says("tokens import tokenmanager confirm", "Imported 2 balances from TokenManager data.yml (140 tokens)."), server.output().toString());
        // The import writes through storage, so the balances are polled until they match the file:
        // Alex 100, Bob 40.
        assertTrue(server.until(() -> balance("Alex") == 100 && balance("Bob") == 40, 200));
    }

    @Test
    void menusResetRestoresTheBundledFiles() throws Exception {
        File tokens = new File(data, "menus/tokens.yml");
        String bundled = Files.readString(tokens.toPath());
        // An edited menu, which the reset has to replace.
        Files.writeString(tokens.toPath(), "title: Mine\n");
        assertTrue(says("tokens menus reset", "This puts every menu back to default."), server.output().toString());
        // Without confirm only the warning is shown, and the file is untouched.
        assertEquals("title: Mine\n", Files.readString(tokens.toPath()));
        assertTrue(says("as Bob tokens menus reset confirm", "[Bob] Tokens » You do not have permission."), server.output().toString());
        assertTrue(says("tokens menus reset confirm", "The menus were reset. The old ones are in menus-backup-"), server.output().toString());
        assertEquals(bundled, Files.readString(tokens.toPath()));
        File[] backups = data.listFiles((d, n) -> n.startsWith("menus-backup-"));
        // The backup holds the edited file as it was before the reset.
        assertEquals("title: Mine\n", Files.readString(new File(backups[0], "menus/tokens.yml").toPath()));
    }

    @Test
    void showcaseStaysLocked() {
        // unlocking asks the maker's licence server: never reached here; what stays behind it is checked
        assertTrue(says("tokens showcase status", "Showcase: off", "0 sessions"), server.output().toString());
        assertTrue(says("tokens showcase start Alex", "The showcase is not active."), server.output().toString());
        assertTrue(says("tokens showcase lock", "The showcase is locked."), server.output().toString());
        assertTrue(says("as Bob tokens showcase unlock", "[Bob] Tokens » Only operators can use the showcase."), server.output().toString());
        server.run("op Alex");
        // Alex is an operator now, yet a password typed in the command is refused, and starting
        // from a player is refused too.
        assertTrue(says("as Alex tokens showcase unlock secret", "[Alex] Tokens » Do not type the password in the command."), server.output().toString());
        assertTrue(says("as Alex tokens showcase start Bob", "[Alex] Tokens » Only the console can do this."), server.output().toString());
        server.run("deop Alex");
        // None of the refused steps wrote a key file or unlocked the showcase.
        assertFalse(new File(data, "data/showcase.key").exists());
        assertFalse(plugin.showcase().unlocked());
    }

    /**
     * Creates the parent folders first, as each source sits in a subfolder of plugins.
     */
    private static void write(File root, String path, String text) throws Exception {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static void sql(File db, String... lines) throws Exception {
        db.getParentFile().mkdirs();
        // The SQLite JDBC driver creates the database file on connect, so only the folder has to
        // exist; each line runs as its own update.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db); Statement st = c.createStatement()) {
            for (String l : lines) st.executeUpdate(l);
        }
    }

    private static long balance(String name) {
        // fetch reads the balance from storage; the test thread waits up to 200 ticks for the
        // future, then join returns the value.
        java.util.concurrent.CompletableFuture<Long> f = plugin.tokens().fetch(id(name));
        assertTrue(server.until(f::isDone, 200));
        return f.join();
    }
}
