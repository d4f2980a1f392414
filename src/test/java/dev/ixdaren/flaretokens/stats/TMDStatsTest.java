/*
 * Checks the stats reporter against a local service that collects the reports it receives. The
 * system property points reports at that service, one enabled reporter sends and a disabled one is
 * asked to send too, and exactly one report must arrive. That report's JSON must carry the plugin
 * id, the server name, the player count and the values whose suppliers returned.
 */
package dev.ixdaren.flaretokens.stats;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Main;
import standin.StandInServer;
import standin.services.StatsService;

import java.io.File;

import static org.junit.jupiter.api.Assertions.*;

class TMDStatsTest {

    @Test
    void reportsAddedValuesOnlyWhenEnabled(@TempDir File dir) throws Exception {
        // Port 0 picks a free port, read back through port().
        StatsService service = StatsService.start(0);
        // The address is set before any reporter is built, so both reporters below use it.
        System.setProperty("flaretokens.stats.url", "http://127.0.0.1:" + service.port() + "/v1/report");
        StandInServer server = Main.startInProcess(dir, true);
        try {
            JavaPlugin plugin = (JavaPlugin) Bukkit.getPluginManager().getPlugin("FlareTokens");
            TMDStats on = new TMDStats(plugin, "flaretokens", true);
            on.addValue("shops", () -> 3);
            on.addValue("broken", () -> { throw new IllegalStateException(); });
            on.send();
            on.shutdown();
            // A reporter built with false is asked to send, but no second report may arrive.
            new TMDStats(plugin, "flaretokens", false).send();

            assertEquals(1, service.reports().size());
            JsonObject report = JsonParser.parseString(service.reports().get(0)).getAsJsonObject();
            assertEquals("flaretokens", report.get("plugin").getAsString());
            assertEquals(Bukkit.getName(), report.get("server").getAsString());
            // No players have joined this server, so the count is 0.
            assertEquals(0, report.get("players").getAsInt());
            // The supplier that throws is left out, so only shops remains.
            assertEquals("{\"shops\":3}", report.get("values").toString());
        } finally {
            server.stop();
            service.stop();
        }
    }
}
