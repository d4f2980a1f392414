/*
 * Starts one server for the whole class and drives it with player and console commands, checking
 * the printed lines: balance lookups, help, tab completion, history, top lists, version and
 * permission listing, vote links, menu-skin switches and chat prompts. start() points the update
 * check at a local HTTP server, then starts the job server with three players. It makes Op an
 * operator and leaves Alex with 90 tokens and Bob with 50; the later tests read those figures. All
 * tests share the server, its output and the plugin config, so a setting changed in one test stays
 * visible to later ones unless it is set back.
 */
package dev.ixdaren.flaretokens.command;

import static dev.ixdaren.flaretokens.JobServer.say;
import static dev.ixdaren.flaretokens.JobServer.seen;
import static dev.ixdaren.flaretokens.JobServer.shown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import dev.ixdaren.flaretokens.FlareTokens;
import dev.ixdaren.flaretokens.JobServer;
import dev.ixdaren.flaretokens.menu.SkinGate;
import standin.StandInServer;

/** Jobs 1-10: balances, lookups, help, tab completion, history, top, version, vote links, skin passthrough, prompt cancel. */
class LookupJobsTest {

    /**
     * Answers every request with a release tagged v9.9.9, so the version command has a newer
     * release to report.
     */
    private static HttpServer releases;
    /**
     * Holds what System.setProperty returned, the earlier value of the update URL property or null
     * if it had none, so stop() can put it back.
     */
    private static String updateUrl;
    private static StandInServer server;
    private static FlareTokens plugin;

    @BeforeAll
    static void start() throws Exception {
        // the update check asks this local server instead of GitHub
        releases = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The context "/" matches every path, so the /latest path in the update URL is served
        // here; the body length goes in the headers before the body is written, and close ends the
        // exchange.
        releases.createContext("/", x -> {
            byte[] body = "{\"tag_name\":\"v9.9.9\"}".getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        releases.start();
        // Port 0 at creation lets the system choose a free port, which is read back here; the
        // property is set before the job server starts.
        updateUrl = System.setProperty("flaretokens.update.url", "http://127.0.0.1:" + releases.getAddress().getPort() + "/latest");
        File dir = Files.createTempDirectory("lookup-jobs").toFile();
        // Alex and Bob are looked up by name in the tests, so they must be among these players.
        server = JobServer.start(dir, "Alex", "Bob", "Op");
        plugin = FlareTokens.get();
        // Op needs operator status for the settings menu used in the last test.
        server.run("op Op");
        server.run("tokens give Alex 100");
        server.run("tokens give Bob 50");
        // Alex gets +100 then -10, ending at 90, and Bob gets 50; the history and weekly top
        // checks depend on these two entries for Alex.
        server.run("tokens take Alex 10");
        // The commands may apply a little later, so setup polls the balance up to the 200 limit
        // and fails if it never reaches 90.
        assertTrue(server.until(() -> plugin.tokens().balance(server.getPlayerExact("Alex").getUniqueId()) == 90, 200));
    }

    @AfterAll
    static void stop() {
        server.stop();
        releases.stop(0);
        // With no earlier value the property is removed rather than set to null.
        if (updateUrl == null) System.clearProperty("flaretokens.update.url");
        else System.setProperty("flaretokens.update.url", updateUrl);
    }

    @Test
    void balanceLookupAndHelp() {
        // A bare "tokens" from a player shows that player's own balance.
        say("as Alex tokens", 10);
        assertTrue(seen("[Alex] Tokens » You have 90 tokens."), "job 1: " + server.output());
        say("as Alex tokens bal Bob", 10);
        // Without flaretokens.command.balance.others, looking up another player is refused.
        assertTrue(seen("[Alex] Tokens » You do not have permission."), "job 2 without perm: " + server.output());
        server.run("perm Alex flaretokens.command.balance.others");
        say("as Alex tokens bal Bob", 10);
        assertTrue(seen("[Alex] Tokens » Bob has 50 tokens."), "job 2: " + server.output());
        // one lookup a second; the console is not held back and may look up offline names
        say("as Alex tokens Bob", 10);
        // "tokens Bob" counts as a lookup too, and it comes right after the previous one, so Alex
        // hits the throttle.
        assertTrue(seen("[Alex] Tokens » Please wait a second."), "throttle: " + server.output());
        // The console skips the throttle, and an unknown name is reported as not found.
        say("tokens bal Nobody", 10);
        assertTrue(seen("Tokens » Player Nobody was not found."), "unknown: " + server.output());

        say("as Bob tokens help", 10);
        assertTrue(seen("[Bob]   › /tokens pay <player> <amount> · Send tokens"), "job 3: " + server.output());
        // Bob is not an operator, so his help has no staff section.
        assertFalse(shown("Staff"), "players see no staff rows: " + server.output());
        // a menu feature whose player access is off leaves help and is refused
        plugin.getConfig().set("player-access.withdraw", false);
        // The finally block sets withdraw access back on, because the shared config would
        // otherwise hide withdraw from later checks.
        try {
            say("as Bob tokens help", 10);
            assertFalse(shown("/tokens withdraw"), server.output().toString());
            say("as Bob tokens withdraw 5", 10);
            assertTrue(seen("[Bob] Tokens » You do not have permission."), server.output().toString());
        } finally {
            plugin.getConfig().set("player-access.withdraw", true);
        }
        // The console sending a bare "tokens" gets the help page, which includes the staff section
        // and give.
        say("tokens", 10);
        assertTrue(seen("━━━━━━━━ Staff ━━━━━━━━") && seen("/tokens give <player> <amount>"), "console help: " + server.output());
    }

    @Test
    void tabCompletionFollowsPermissionsAndSwitches() {
        // Bob, without staff permissions, gets the player commands only.
        List<String> words = tab("Bob", "tokens ");
        assertTrue(words.contains("pay") && words.contains("top"), "job 4: " + words);
        // give is a staff command, and exchange stays hidden while exchange.enabled is false, as
        // the check below shows by enabling it.
        assertFalse(words.contains("give") || words.contains("exchange"), "job 4: " + words);
        assertTrue(tab("console", "tokens ").contains("give"));
        // The arguments after exchange are offered in this exact order even while the exchange is
        // off.
        assertEquals(List.of("buy", "sell", "xp", "levels"), tab("Bob", "tokens exchange "));
        plugin.getConfig().set("exchange.enabled", true);
        try {
            assertTrue(tab("Bob", "tokens ex").contains("exchange"));
        } finally {
            plugin.getConfig().set("exchange.enabled", false);
        }
    }

    @Test
    void historyAndTopLists() {
        say("tokens history Alex", 10);
        // Each history entry shows the change, the balance after it and its source: +100 to 100,
        // then -10 to 90, both from the console.
        assertTrue(seen("History of Alex (page 1)") && seen("-10 -> 90 (command by CONSOLE)")
                && seen("+100 -> 100 (command by CONSOLE)"), "job 5: " + server.output());
        // Reading another player's history needs a permission that Bob does not have.
        say("as Bob tokens history Alex", 10);
        assertTrue(seen("[Bob] Tokens » You do not have permission."), server.output().toString());
        // With no name, a player's own history opens as a menu; its rows fill in later, so the
        // next check polls for them.
        say("as Alex tokens history", 10);
        assertTrue(seen("[Alex] menu \"History (1/1)\""), "own history menu: " + server.output());
        assertTrue(server.until(() -> shown("\"Spent -10\""), 200), "history rows: " + server.output());

        // the lists are read every top.refresh-seconds; do now what that timer does
        plugin.tokens().refreshTop(true);
        // Waits until the refreshed list holds the two entries checked below.
        assertTrue(server.until(() -> plugin.tokens().top(null).size() == 2, 200));
        say("as Bob tokens top chat", 10);
        // The list is ordered by balance: Alex with 90 ranks above Bob with 50.
        assertTrue(seen("[Bob] 1. Alex - 90") && seen("[Bob] 2. Bob - 50"), "job 6 chat: " + server.output());
        // earned this week: the 10 taken do not count
        say("as Bob tokens top weekly chat", 10);
        assertTrue(seen("[Bob] This week") && seen("[Bob] 1. Alex - 100"), "job 6 weekly: " + server.output());
        // Without "chat" the ranking opens as a menu.
        say("as Bob tokens top daily", 10);
        assertTrue(seen("[Bob] menu \"Top (Today)\""), "job 6 menu: " + server.output());
        // An unknown ranking name is refused.
        say("as Bob tokens top bogus", 10);
        assertTrue(seen("[Bob] Tokens » bogus is not a ranking."), server.output().toString());
    }

    @Test
    void versionAboutAndPermissionList() {
        say("tokens version", 10);
        // The version check runs against the local release server and answers later, so the test
        // polls for the 9.9.9 notice.
        assertTrue(server.until(() -> shown("Version 9.9.9 is out"), 200), "job 7: " + server.output());
        // Bob lacks the permission for about.
        say("as Bob tokens about", 10);
        assertTrue(seen("[Bob] Tokens » You do not have permission."), server.output().toString());
        say("tokens version permissions", 10);
        // every node of plugin.yml's permissions section, each once
        long declared = new BufferedReader(new InputStreamReader(plugin.getResource("plugin.yml"), StandardCharsets.UTF_8))
                .lines().filter(l -> l.matches("  flaretokens\\.\\S+:")).count();
        long listed = server.output().stream().filter(l -> l.contains("]: flaretokens.")).count();
        // The floor of 50 makes sure the pattern found the section; an empty match of 0 would
        // otherwise equal an empty listing.
        assertTrue(declared > 50);
        assertEquals(declared, listed, server.output().toString());
        assertTrue(seen("]: flaretokens.admin - Every FlareTokens command and menu, staff alerts and update notices (operators)")
                && seen("]: flaretokens.command.balance - /tokens balance and /tokens vote (everyone)"), server.output().toString());
    }

    @Test
    void voteLinksSkinPassthroughAndPromptCancel() {
        // No votes.links are configured at this point.
        say("as Bob tokens vote", 10);
        assertTrue(seen("[Bob] Tokens » No vote links are set."), server.output().toString());
        // The &a colour code does not appear in the printed link line.
        plugin.getConfig().set("votes.links", List.of("&aSite one: https://vote.example/one"));
        say("as Bob tokens vote", 10);
        assertTrue(seen("[Bob] Tokens » Vote for us:") && seen("[Bob] Site one: https://vote.example/one"), "job 8: " + server.output());

        say("as Bob tokens skin", 10);
        // With menu skins disabled in the config, the command names the plugin it needs.
        assertTrue(seen("[Bob] Tokens » Menu skins need FlareCore."), server.output().toString());
        plugin.getConfig().set("menu-skins.enabled", true);
        // SkinGate.configure() is called again after each change to menu-skins.enabled.
        SkinGate.configure();
        say("as Bob tokens skin off", 10);
        assertTrue(seen("[Bob] Menu skins: off"), "job 9: " + server.output());
        say("as Bob tokens skin", 10);
        assertTrue(seen("[Bob] Menu skins: off"), "job 9 status: " + server.output());
        // The console has no menus, so skin is player-only.
        say("tokens skin", 10);
        assertTrue(seen("Tokens » Only players can do this."), server.output().toString());
        plugin.getConfig().set("menu-skins.enabled", false);
        SkinGate.configure();

        // settings > Look > Currency name asks in chat; "cancel" and /flaretokens input cancel end it
        for (String how : new String[]{"chat Op cancel", "as Op flaretokens input cancel"}) {
            say("as Op tokens settings", 10);
            // The two clicks follow the path named above to the currency name prompt.
            server.run("click Op 29");
            say("click Op 21", 10);
            assertTrue(seen("[Op] Type cancel to stop."), "prompt: " + server.output());
            say(how, 10);
            assertTrue(seen("[Op] Tokens » Cancelled."), "job 10 " + how + ": " + server.output());
        }
        // After the cancel, chat from Op is plain chat again and is no longer taken as an answer
        // to the prompt.
        say("chat Op hello", 10);
        assertTrue(seen("<Op> hello"), "chat is chat again: " + server.output());
    }

    /**
     * Runs a tab request and parses the first output line that holds "(tab)": it keeps the text
     * after the 5-character marker and splits it on ", ". For example "[Bob] (tab) pay, top" gives
     * [pay, top]. If no line matches, the fallback "(tab) " gives an empty list.
     */
    private static List<String> tab(String who, String line) {
        say("tab " + who + " " + line, 10);
        String out = server.output().stream().filter(l -> l.contains("(tab)")).findFirst().orElse("(tab) ");
        String rest = out.substring(out.indexOf("(tab)") + 5).trim();
        return rest.isEmpty() ? List.of() : List.of(rest.split(", "));
    }
}
