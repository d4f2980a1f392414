package dev.ixdaren.flaretokens;

import static dev.ixdaren.flaretokens.JobServer.join;
import static dev.ixdaren.flaretokens.JobServer.say;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Main;
import standin.StandInServer;

/** The plugin starts on the stand-in Paper server and its command answers the console and a player. */
class ServerStartTest {

    @Test
    void enablesAndAnswersConsoleAndPlayer(@TempDir File dir) {
        StandInServer server = Main.startInProcess(dir, true);
        try {
            FlareTokens plugin = FlareTokens.get();
            assertNotNull(plugin, "FlareTokens did not enable: " + server.output());
            assertTrue(plugin.isEnabled());
            // the plugin.yml command with its alias, and the default SQLite storage opened
            assertSame(plugin, server.getPluginCommand("tokens").getPlugin());
            assertTrue(new File(dir, "plugins/FlareTokens/data/data.db").isFile());

            join("Alex");
            say("tokens give Alex 100");
            // the console is answered and the online player told
            assertTrue(server.until(() -> printed("INFO]: ", "Alex", "100", server) && printed("[Alex] ", "100", "", server), 200),
                    "give: " + server.output());

            say("as Alex tokens");
            assertTrue(server.until(() -> printed("[Alex] ", "100", "", server), 200), "player: " + server.output());
        } finally {
            server.stop();
        }
    }

    private static boolean printed(String start, String a, String b, StandInServer server) {
        return server.output().stream().anyMatch(l -> l.contains(start) && l.contains(a) && l.contains(b) && !l.contains("issued server command"));
    }
}
