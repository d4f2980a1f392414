package dev.ixdaren.flaretokens.feature;

import static dev.ixdaren.flaretokens.JobServer.gain;
import static dev.ixdaren.flaretokens.JobServer.join;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dev.ixdaren.flaretokens.FlareTokens;
import standin.Main;
import standin.StandInServer;

/** Job 111: token drops from mobs, blocks, crops and fishing, as drops.yml sets them. */
class DropsJobsTest {

    private static final String DROPS = String.join("\n",
            "enabled: true",
            "entity:",
            "  ZOMBIE: {chance: 100, amount: '2', actions: ['[message] drop {amount}']}",
            "  SKELETON: {chance: 0, amount: '5'}",
            "blocks:",
            "  enabled: true",
            "  ignore-silk-touch: true",
            "  list:",
            "    DIAMOND_ORE: {chance: 100, amount: '3'}",
            "farming:",
            "  enabled: true",
            "  list:",
            "    WHEAT: {chance: 100, amount: '1'}",
            "fishing: {enabled: true, chance: 100, amount: '4-6'}",
            "multipliers:",
            "  flaretokens.multiplier.vip: 3",
            "disabled-worlds: []",
            "ignore-spawner-mobs: true", "");

    private static StandInServer server;
    private static FlareTokens plugin;

    @BeforeAll
    static void start() throws Exception {
        File dir = Files.createTempDirectory("drops-jobs").toFile();
        server = Main.startInProcess(dir, true);
        plugin = FlareTokens.get();
        // Written after startup, then loaded explicitly by the helper.
        drops(DROPS);
        join("Alex");
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void mobsBlocksCropsAndFishingPayByTheTable() throws Exception {
        // The action prints "drop 2", with {amount} filled in.
        assertEquals(2, gain("Alex", "kill Alex ZOMBIE"));
        assertTrue(server.output().contains("[Alex] drop 2"), "actions: " + server.output());
        assertEquals(0, gain("Alex", "kill Alex SKELETON"), "chance 0");
        // CREEPER has no entry, so it pays nothing.
        assertEquals(0, gain("Alex", "kill Alex CREEPER"), "no entry");
        // The SPAWNER flag marks the mob as spawned from a spawner, which ignore-spawner-mobs
        // excludes.
        assertEquals(0, gain("Alex", "kill Alex ZOMBIE SPAWNER"), "spawner mob");
        long fish = gain("Alex", "fish Alex");
        assertTrue(fish >= 4 && fish <= 6, "range 4-6: " + fish);

        // a generated block pays, one placed by a player or broken with Silk Touch does not
        server.run("setblock 3 63 3 DIAMOND_ORE");
        // A block made by setblock pays the full 3.
        assertEquals(3, gain("Alex", "break Alex 3 63 3"));
        server.run("setblock 3 63 4 DIAMOND_ORE");
        // The silk argument breaks with Silk Touch, which ignore-silk-touch excludes.
        assertEquals(0, gain("Alex", "break Alex 3 63 4 silk"), "silk touch");
        server.run("give Alex DIAMOND_ORE 1"); // slot 1: the silk pickaxe is in slot 0
        server.run("hold Alex 1");
        server.run("place Alex 5 64 5");
        assertTrue(server.output().stream().anyMatch(l -> l.contains("Alex placed DIAMOND_ORE")), "place: " + server.output());
        assertEquals(0, gain("Alex", "break Alex 5 64 5"), "placed block: " + server.output());

        // crops pay only when fully grown
        server.run("setblock 4 64 4 WHEAT 7");
        assertEquals(1, gain("Alex", "break Alex 4 64 4"));
        server.run("setblock 4 64 6 WHEAT 3");
        assertEquals(0, gain("Alex", "break Alex 4 64 6"), "unripe");

        // the permission multiplier (a dotted node, set on the player)
        server.run("perm Alex flaretokens.multiplier.vip");
        // The vip multiplier of 3 turns the zombie's 2 into 6.
        assertEquals(6, gain("Alex", "kill Alex ZOMBIE"));

        // nothing drops in a disabled world, nor with the master switch off
        drops(DROPS.replace("disabled-worlds: []", "disabled-worlds: [world]"));
        assertEquals(0, gain("Alex", "kill Alex ZOMBIE"), "disabled world");
        assertEquals(0, gain("Alex", "fish Alex"), "disabled world");
        // Only the top-level switch is followed by "entity", so only it is turned off.
        drops(DROPS.replace("enabled: true\nentity", "enabled: false\nentity"));
        assertEquals(0, gain("Alex", "kill Alex ZOMBIE"), "switched off");
    }

    private static void drops(String yaml) throws Exception {
        // Written as UTF-8 into the data folder, then reread by load.
        Files.write(new File(plugin.getDataFolder(), "drops.yml").toPath(), yaml.getBytes(StandardCharsets.UTF_8));
        plugin.drops().load();
    }
}
