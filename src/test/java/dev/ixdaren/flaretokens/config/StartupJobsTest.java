/*
 * Each test prepares a server folder, starts a fresh server in-process, and inspects the files and
 * printed lines, stopping the server in a finally block. A config.yml with a YAML error keeps the
 * plugin from enabling and is backed up unchanged. A broken language file falls back to the
 * built-in messages. An old-layout data folder is converted, with its files kept in backup-3.x. A
 * newer config gets missing options and comments restored, and the tests also check the aliases
 * and the banner. write creates plain files, or a plugin jar when given null text.
 */
package dev.ixdaren.flaretokens.config;

import static dev.ixdaren.flaretokens.JobServer.id;
import static dev.ixdaren.flaretokens.JobServer.printed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import dev.ixdaren.flaretokens.FlareTokens;
import dev.ixdaren.flaretokens.JobServer;
import standin.Main;
import standin.StandInServer;

/**
 * Jobs 102-104 and 109: a broken config.yml refuses to start and is kept, a broken language file
 * gives way to the built-in messages, a 3.x folder migrates,
 * missing options come back with their comments, settings apply without a reload, command aliases
 * and the /tokens ownership warning, and the startup banner.
 */
class StartupJobsTest {

    /** Another plugin that owns /tokens, as TokenEnchant and the like do. */
    public static final class Other extends JavaPlugin {
        /**
         * Always answers with one fixed line, so the test can tell which plugin handled /tokens.
         */
        @Override
        public boolean onCommand(CommandSender s, Command c, String l, String[] a) {
            s.sendMessage("the other tokens");
            return true;
        }
    }

    @Test
    void brokenConfigRefusesToStartAndIsKept() throws Exception {
        // The arguments after the folder name turn the language line into invalid YAML: an
        // indented key followed by an unclosed list.
        File dir = JobServer.withConfig("broken-config", "language: en", "language: en\n  oops: [");
        File config = new File(dir, "plugins/FlareTokens/config.yml");
        byte[] text = Files.readAllBytes(config.toPath());
        StandInServer server = Main.startInProcess(dir, true);
        try {
            // get() returns null because the plugin did not enable.
            assertNull(FlareTokens.get());
            assertTrue(printed("config.yml has a mistake (line 11:"), server.output().toString());
            // Exactly one backup exists, it matches the broken text, and the original file keeps
            // its exact bytes.
            File[] copies = config.getParentFile().listFiles((d, n) -> n.startsWith("config.yml.broken-"));
            assertEquals(1, copies.length);
            assertTrue(java.util.Arrays.equals(text, Files.readAllBytes(copies[0].toPath())));
            assertTrue(java.util.Arrays.equals(text, Files.readAllBytes(config.toPath())), "the file is left as it is");
        } finally {
            server.stop();
        }
    }

    @Test
    void brokenLanguageFileUsesTheBuiltInMessages() throws Exception {
        File dir = JobServer.withConfig("broken-lang");
        // The indented key and unclosed list make the language file invalid.
        write(dir, "plugins/FlareTokens/lang/en.yml", "prefix: \"Mine \"\n  oops: [\n");
        StandInServer server = JobServer.start(dir, "Alex");
        try {
            assertTrue(printed("lang/en.yml has a mistake"), server.output().toString());
            server.run("op Alex");
            server.run("tokens balance Alex");
            server.run("as Alex tokens settings");
            // The default "Tokens »" prefix shows instead of the file's "Mine ", and the settings
            // menu still builds from the built-in texts.
            assertTrue(server.until(() -> printed("Tokens » Alex has 0 tokens.")
                    && printed("[Alex]   slot 19: GOLD_INGOT x1 \"Economy\""), 50), server.output().toString());
        } finally {
            server.stop();
        }
    }

    @Test
    void oldDataFolderMigrates() throws Exception {
        File dir = Files.createTempDirectory("migration").toFile();
        File data = new File(dir, "plugins/FlareTokens");
        // Keys with underscores and the shop and locale folders are the old layout that the
        // migration converts.
        write(data, "config.yml", "select_locale: en\nstorage:\n  type: FILE\n  cache_time: 30\nfirst_join_give_tokens: 50\n"
                + "tokens_cheque:\n  material: PAPER\nshop:\n  main_shop: blocks\n  open_command: tokenshop\n");
        write(data, "shop/blocks.yml", "title: Blocks\nrows: 1\nitems: {}\n");
        write(data, "locale/en.yml", "prefix: old\n");
        // id("Alex") gives the UUID under which Alex's 777 tokens are stored.
        write(data, "data/data.yml", "account:\n  " + id("Alex") + ":\n    name: Alex\n    tokens: 777\n");
        // the new config.yml checks for updates: this test points the check at a local server that has none
        HttpServer none = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        none.createContext("/", x -> { x.sendResponseHeaders(404, -1); x.close(); });
        none.start();
        // The earlier value is kept so finally can put it back, or put a loopback URL on port 1
        // there when there was none.
        String before = System.setProperty("flaretokens.update.url", "http://127.0.0.1:" + none.getAddress().getPort() + "/latest");
        StandInServer server = Main.startInProcess(dir, true);
        try {
            YamlConfiguration now = YamlConfiguration.loadConfiguration(new File(data, "config.yml"));
            // Old keys map to new ones: storage type FILE becomes yaml, first_join_give_tokens
            // becomes first-join-tokens, shop.main_shop becomes shop.main-shop and the cheque
            // material moves under cheque.item, at config version 4.
            assertEquals("yaml", now.getString("storage.type"));
            assertEquals(50, now.getInt("first-join-tokens"));
            assertEquals("blocks", now.getString("shop.main-shop"));
            assertEquals("PAPER", now.getString("cheque.item.material"));
            assertEquals(4, now.getInt("config-version"));
            // The old files are kept under backup-3.x; shop is moved to shops and locale is
            // removed.
            for (String kept : new String[]{"config.yml", "shop/blocks.yml", "locale/en.yml", "data/data.yml"})
                assertTrue(new File(data, "backup-3.x/" + kept).isFile(), kept);
            assertFalse(new File(data, "shop").exists() || new File(data, "locale").exists());
            assertTrue(new File(data, "shops/blocks.yml").isFile());
            // The balance comes from the migrated data file.
            server.run("tokens balance Alex");
            assertTrue(server.until(() -> printed("Tokens » Alex has 777 tokens."), 100), server.output().toString());
        } finally {
            server.stop();
            System.setProperty("flaretokens.update.url", before == null ? "http://127.0.0.1:1/" : before);
            none.stop(0);
        }
    }

    @Test
    void selfUpdateSettingsAliasesAndBanner() throws Exception {
        // The pairs after the folder name edit the bundled config: new alias words and values, the
        // stats and admin-log options removed, a comment of the owner's added, and seasons
        // switched on.
        File dir = JobServer.withConfig("startup-jobs",
                "  # Extra names for /tokens, e.g. [coins, gems].\n  aliases: []", "  # Old words.\n  aliases: [coins, papi]",
                "# Anonymous usage statistics.\nstats: true\n", "", "admin-log:\n  enabled: true\n", "",
                "# Language of the messages", "# My own words.\n# Language of the messages",
                "seasons:\n  enabled: false", "seasons:\n  enabled: true");
        File data = new File(dir, "plugins/FlareTokens");
        // the copy of the bundled file seen last time had the old words
        write(data, ".originals/config.yml", new String(FlareTokens.class.getResourceAsStream("/config.yml").readAllBytes(),
                StandardCharsets.UTF_8).replace("  # Extra names for /tokens, e.g. [coins, gems].", "  # Old words."));
        // Null text makes write build a plugin jar that claims /tokens.
        write(dir, "plugins/TokenEnchant.jar", null);
        StandInServer server = Main.startInProcess(dir, true);
        try {
            FlareTokens plugin = FlareTokens.get();
            // job 102: the missing options come back with their comments, changed comments are brought up to date
            String config = new String(Files.readAllBytes(new File(data, "config.yml").toPath()), StandardCharsets.UTF_8);
            // The removed options come back together with their comments.
            assertTrue(config.contains("# Anonymous usage statistics.\nstats: true") && config.contains("admin-log:\n  enabled: true"), config);
            // The saved copy had the same old alias comment, so the comment is brought up to date
            // while the alias values are kept.
            assertTrue(config.contains("  # Extra names for /tokens, e.g. [coins, gems].\n  aliases: [coins, papi]"), config);
            // A comment the owner added survives the update.
            assertTrue(config.contains("# My own words."), config);
            // job 109: the banner
            assertTrue(printed("Storage   sqlite · 0 accounts") && printed("Features  daily, seasons")
                    && printed("Plugins   ✔ PlaceholderAPI  ✔ Vault  ✘ LuckPerms  ✔ FlareCore"), server.output().toString());
            // job 104: aliases, skipping a name of another plugin; /tokens of another plugin is warned about
            server.run("join Alex");
            server.run("op Alex");
            server.ticks(60);
            assertTrue(printed("command.aliases: /papi belongs to another plugin, skipped.")
                    && printed("/tokens belongs to TokenEnchant: players get that command. FlareTokens still works with /flaretokens."),
                    server.output().toString());
            // /tokens reaches the other plugin, while the coins alias reaches FlareTokens.
            server.run("as Alex tokens");
            server.run("as Alex coins");
            assertTrue(printed("[Alex] the other tokens") && printed("[Alex] Tokens » You have 0 tokens."), server.output().toString());
            // job 103: an alias set in the settings menu works at once, the old one is gone
            server.run("as Alex flaretokens settings");
            // The clicks open the alias option in the settings menu, and the chat line answers its
            // prompt with gems.
            server.run("click Alex 29");
            server.run("click Alex 20");
            server.run("chat Alex gems");
            server.ticks(2);
            // The output is cleared so the checks below see only lines printed after the change.
            server.output().clear();
            server.run("as Alex gems");
            server.run("as Alex coins");
            // gems now works at once, coins is unknown, and the config holds only gems.
            assertTrue(printed("[Alex] Tokens » You have 0 tokens.") && printed("[Alex] Unknown command."), server.output().toString());
            assertEquals(java.util.List.of("gems"), plugin.getConfig().getStringList("command.aliases"));
        } finally {
            server.stop();
        }
    }

    /**
     * Creates missing parent folders, then writes the text as UTF-8, or a jar when text is null.
     */
    private static void write(File dir, String name, String text) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        if (text != null) {
            Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
            return;
        }
        // a plugin jar: only its plugin.yml, its main class is on the test class path
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(f))) {
            jar.putNextEntry(new ZipEntry("plugin.yml"));
            // The descriptor names the plugin, a version, Other as the main class and a tokens
            // command; only this entry goes into the jar.
            jar.write(("name: TokenEnchant\nversion: '1'\nmain: " + Other.class.getName() + "\ncommands:\n  tokens: {}\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
    }
}
