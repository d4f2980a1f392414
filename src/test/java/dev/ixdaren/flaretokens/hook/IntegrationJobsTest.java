/*
 * Starts a server whose config text is edited before start: first-join tokens become 25, the
 * exchange is turned on with a buy price of 2.5 and a sell price of 1, and menu skins are turned
 * on. The tests then check the %flaretokens_...% expansion and the plugin's own {placeholders},
 * money through Vault for the exchange and the money actions, shop menus drawn with a skin through
 * FlareCore, and the loading and unloading of a player's data on join and quit. All tests share
 * the one server. Players joined in one test keep their balances for the rest.
 */
package dev.ixdaren.flaretokens.hook;

import static dev.ixdaren.flaretokens.JobServer.join;
import static dev.ixdaren.flaretokens.JobServer.printed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dev.ixdaren.flaretokens.FlareTokens;
import dev.ixdaren.flaretokens.JobServer;
import dev.ixdaren.flaretokens.action.Actions;
import dev.ixdaren.flaretokens.util.Placeholders;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import standin.Main;
import standin.StandInServer;

/**
 * Jobs 94-96, 100 and 110: the %flaretokens_...% expansion, the plugin's own {placeholders} with
 * other expansions passed on, Vault money for the exchange and the money actions, the FlareCore menu
 * skins, and the join / quit lifecycle.
 */
class IntegrationJobsTest {

    private static StandInServer server;
    private static FlareTokens plugin;

    @BeforeAll
    static void start() throws Exception {
        // Each pair of text arguments gives a piece of the default config and the text that takes
        // its place.
        server = Main.startInProcess(JobServer.withConfig("integration-jobs", "first-join-tokens: 0", "first-join-tokens: 25",
                "exchange:\n  enabled: false\n  # Money for one token.\n  buy-price: 0\n  sell-price: 0",
                "exchange:\n  enabled: true\n  buy-price: 2.5\n  sell-price: 1",
                "menu-skins:\n  enabled: false", "menu-skins:\n  enabled: true"), true);
        plugin = FlareTokens.get();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void expansionAndOwnPlaceholdersPassOthersOn() {
        // Each new player starts with 25 tokens, so Alex ends at 25 + 1234 = 1259 and Bob at 25 +
        // 50 = 75.
        UUID alex = join("Alex");
        join("Bob");
        server.run("tokens give Alex 1234");
        server.run("tokens give Bob 50");
        // the top list is refreshed once a minute; here at once, until the writes have landed
        assertTrue(server.until(() -> {
            // Forces the cached top list to be rebuilt on every poll until both balances show,
            // with Alex first at 1259.
            plugin.tokens().refreshTop(true);
            return plugin.tokens().top().size() >= 2 && plugin.tokens().top().get(0).tokens == 1259;
        }, 200), String.valueOf(plugin.tokens().top().size()));
        // Cleared so that the checks below match only lines printed from here on.
        server.output().clear();
        // job 94: papi parse as an admin types it
        server.run("papi parse Alex %flaretokens_tokens% %flaretokens_tokens_commas% %flaretokens_formatted% "
                + "%flaretokens_position% %flaretokens_top_1_name% %flaretokens_top_2_tokens% %flaretokens_top_9_name% "
                + "%flaretokens_top_x_name% %flaretokens_booster% %flaretokens_nothing%");
        // The expected line reads as follows: 1259 raw, 1,259 with commas, 1.3k shortened,
        // position 1, top 1 named Alex, top 2 holding 75 and a dash for both a ninth place nobody
        // holds and a place written as x. The booster is 1, and an unknown parameter is left as
        // typed.
        assertTrue(printed("INFO]: 1259 1,259 1.3k 1 Alex 75 - - 1 %flaretokens_nothing%"), server.output().toString());
        server.run("papi parse Bob %flaretokens_position% %flaretokens_bounties% %flaretokens_sale%");
        // Bob, at 75, is second, and he has no bounties or sale, which show as 0.
        assertTrue(printed("INFO]: 2 0 0"), server.output().toString());

        // job 95: own {placeholders} first, then another plugin's %...% through PlaceholderAPI
        new PlaceholderExpansion() {
            @Override public String getIdentifier() { return "other"; }
            @Override public String getAuthor() { return "test"; }
            @Override public String getVersion() { return "1"; }
            @Override public String onRequest(OfflinePlayer p, String params) { return p.getName() + "-" + params; }
        }.register();
        Player p = Bukkit.getPlayer(alex);
        // {missing:2k} gives 2000 - 1259 = 741. {who} is filled from the extra key and value
        // passed in. %unknown_x% belongs to no expansion and stays as written.
        assertEquals("Alex has 1,259 (1259), needs 741, x1, to Bob, Alex-thing, rank 1, %unknown_x%",
                Placeholders.apply("{player} has {tokens_commas} ({tokens}), needs {missing:2k}, x{booster}, to {who}, %other_thing%, "
                        + "rank %flaretokens_position%, %unknown_x%", p, "{who}", "Bob"));
        // With no player, nothing is replaced, not even the plugin's own {tokens}.
        assertEquals("{tokens} %other_thing%", Placeholders.apply("{tokens} %other_thing%", null));
    }

    @Test
    void vaultMoneyForExchangeAndActions() {
        join("Vic");
        Player vic = Bukkit.getPlayerExact("Vic");
        // Vic starts with 25 tokens from the first join and 100 money.
        server.run("money Vic 100");
        server.run("as Vic tokens exchange buy 10");
        server.run("as Vic tokens exchange buy 1000");
        server.run("as Vic tokens exchange sell 4");
        // At 2.5 each, 10 tokens cost $25.00 and 1,000 would cost $2,500.00, which is refused.
        // Selling 4 at 1 each pays $4.00.
        assertTrue(printed("[Vic] Tokens » Bought 10 tokens for $25.00.") && printed("[Vic] Tokens » You need $2,500.00 to buy 1,000 tokens.")
                && printed("[Vic] Tokens » Sold 4 tokens for $4.00."), server.output().toString());
        // Money is 100 - 25 + 4 = 79, and tokens are 25 + 10 - 4 = 31.
        assertEquals(79.0, VaultHook.balance(vic));
        assertEquals(25 + 10 - 4, plugin.tokens().balance(vic.getUniqueId()));

        // shop actions and conditions pay with money
        Bukkit.getScheduler().runTask(plugin, () -> Actions.run(vic,
                List.of("[money_give] 21", "[buy(money)] 50", "[tokens_give] 5", "[buy(money)] 500", "[tokens_give] 1000"),
                new Actions.Context("test", null)));
        server.ticks(2);
        assertEquals(50.0, VaultHook.balance(vic));
        assertEquals(36, plugin.tokens().balance(vic.getUniqueId()));
        assertTrue(printed("[Vic] Tokens » You need $500.00 money."), server.output().toString());
        // has_money passes at the exact balance of 50 and fails one cent above it.
        assertTrue(Actions.condition(vic, "[has_money] 50", null) && !Actions.condition(vic, "[has_money] 50.01", null));
    }

    @Test
    void skinnedMenusThroughFlareCore() throws Exception {
        // One row gives the 9 slots seen below. The skin section names the glyph drawn in front of
        // the title. The reload makes the shop read this file.
        Files.write(new File(plugin.getDataFolder(), "shops/main.yml").toPath(), ("title: \"&8Token Shop\"\nrows: 1\n"
                + "skin:\n  glyph: \"\\uE001\"\n  format: 2\nitems: {}\n").getBytes(StandardCharsets.UTF_8));
        server.run("tokens reload");
        // no pack yet: the player gets the plain menu
        join("Sam");
        server.run("as Sam tokens shop main");
        // Until the pack is set up, the menu title has no glyph.
        assertTrue(printed("[Sam] menu \"Token Shop\" (9 slots)"), server.output().toString());
        server.run("close Sam");
        // FlareCore builds the pack; a player who joins then is sent it and sees the drawn menu
        assertTrue(dev.ixdaren.flaretokens.menu.SkinGate.setupPack(line -> { }));
        server.ticks(2);
        join("Tia");
        server.run("as Tia tokens shop main");
        // A player who joins after the pack is ready sees the glyph in front of the title.
        assertTrue(printed("[Tia] menu \"\uE001Token Shop\" (9 slots)"), server.output().toString());
        server.run("close Tia");
        // A player can turn skins off for themselves and gets the plain title again.
        server.run("as Tia flare skin off");
        server.run("as Tia tokens shop main");
        assertTrue(printed("[Tia] menu \"Token Shop\" (9 slots)"), server.output().toString());
        server.run("close Tia");
        // FlareCore going away turns the skins off until it is back
        org.bukkit.plugin.Plugin core = Bukkit.getPluginManager().getPlugin("FlareCore");
        // Disabling and enabling are both scheduled on the main thread, and one tick lets each
        // take effect before the check.
        Bukkit.getScheduler().runTask(plugin, () -> Bukkit.getPluginManager().disablePlugin(core));
        server.ticks(1);
        assertFalse(dev.ixdaren.flaretokens.menu.SkinGate.active());
        Bukkit.getScheduler().runTask(plugin, () -> Bukkit.getPluginManager().enablePlugin(core));
        server.ticks(1);
        assertTrue(dev.ixdaren.flaretokens.menu.SkinGate.active(), server.output().toString());
    }

    @Test
    void joinLoadsAndQuitUnloads() {
        UUID nia = join("Nia");
        // Nia is new, so she receives the 25 first-join tokens; with the gift of 5 her balance is
        // 30.
        assertTrue(server.until(() -> printed("[Nia] Tokens » Welcome! You got 25 tokens to start."), 100), server.output().toString());
        server.run("tokens give Nia 5");
        server.run("as Nia tokens shop main");
        // Quitting unloads the balance and closes the shop menu she had open.
        server.run("quit Nia");
        assertFalse(plugin.tokens().isLoaded(nia));
        assertTrue(printed("Token Shop\" closed"), server.output().toString());
        server.output().clear();
        join("Nia");
        // Rejoining reads back the 30 and pays no first-join tokens a second time.
        assertEquals(30, plugin.tokens().balance(nia));
        assertFalse(printed("Welcome!"), "first-join tokens only once");
    }
}
