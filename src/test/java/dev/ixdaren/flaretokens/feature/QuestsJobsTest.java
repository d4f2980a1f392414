/*
 * Starts one server in process and checks that quests are listed, advanced by matching kills and
 * votes, and paid either on completion or when claimed by command or menu click. A second test
 * checks that an old period's progress is dropped and that the daily cycle obeys its rotation cap.
 * Both tests share the server and plugin created once in start. Each test first rewrites
 * quests.yml and reloads it through the quests helper, so neither depends on the other's quest
 * setup. Checks read token gains, printed lines and the per-player quest views.
 */
package dev.ixdaren.flaretokens.feature;

import static dev.ixdaren.flaretokens.JobServer.gain;
import static dev.ixdaren.flaretokens.JobServer.id;
import static dev.ixdaren.flaretokens.JobServer.join;
import static dev.ixdaren.flaretokens.JobServer.printed;
import static dev.ixdaren.flaretokens.JobServer.say;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dev.ixdaren.flaretokens.FlareTokens;
import standin.Main;
import standin.StandInServer;

/** Job 30: quests listed, progressed by kills and votes, claimed by command and in the quests menu; periods and rotation. */
class QuestsJobsTest {

    /**
     * Kill targets appear both as a namespaced id and as bare type names. Rotation 0 on the daily
     * cycle lets both daily quests, zombies and voter, appear in the first test. The trailing
     * empty string makes the joined text end with a newline.
     */
    private static final String QUESTS = String.join("\n",
            "enabled: true",
            "rotation: {daily: 0, weekly: 0, monthly: 0}",
            "quests:",
            "  zombies: {name: Zombies, type: kill, targets: ['minecraft:zombie', HUSK], amount: 2, cycle: daily,",
            "    rewards: {tokens: 25, message: 'done {quest}'}}",
            "  voter: {name: Voter, type: vote, amount: 1, cycle: daily, rewards: {tokens: 15}, claim: click}",
            "  cows: {name: Cows, type: kill, targets: [COW], amount: 1, cycle: never, rewards: {tokens: 7}, claim: click}",
            "  nether: {name: Nether, type: kill, amount: 1, cycle: weekly, worlds: [world_nether], rewards: {tokens: 100}}", "");

    /**
     * Created once for the class in start and stopped in stop, so both tests run against the same
     * players and stored data.
     */
    private static StandInServer server;
    private static FlareTokens plugin;

    @BeforeAll
    static void start() throws Exception {
        // Each run gets a new temporary directory as the server's folder.
        File dir = Files.createTempDirectory("quests-jobs").toFile();
        server = Main.startInProcess(dir, true);
        plugin = FlareTokens.get();
        // Votes are switched on so the vote quest can progress, but a vote itself pays 0 tokens,
        // so the balance changes measured in the tests come from quest rewards.
        plugin.getConfig().set("votes.enabled", true);
        plugin.getConfig().set("votes.tokens", "0");
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void progressCountsMatchingKillsAndClaimsPayOnce() throws Exception {
        quests(QUESTS);
        Player alex = server.getPlayer(join("Alex"));
        say("as Alex tokens quests list");
        // Each quest line shows progress as current/amount followed by its reward, here 0 of 2 for
        // zombies.
        assertTrue(printed("[Alex] Your quests:") && printed("[Alex] Zombies - 0/2 (25 tokens, "), "list: " + server.output());

        // only kills of the targets count; the second one finishes and pays at once, later kills pay nothing
        assertEquals(0, gain("Alex", "kill Alex ZOMBIE") + gain("Alex", "kill Alex SKELETON"));
        // The earlier ZOMBIE kill matched 'minecraft:zombie' and made progress 1; SKELETON matched
        // nothing; HUSK is the second target, so progress reaches 2 of 2. Zombies sets no claim
        // mode, and the 25 tokens arrive with this kill.
        assertEquals(25, gain("Alex", "kill Alex HUSK"));
        // The reward message template 'done {quest}' is printed with the quest name filled in. The
        // line is polled until it shows or the limit passes.
        assertTrue(server.until(() -> printed("[Alex] done Zombies"), 20), "message: " + server.output());
        assertEquals(0, gain("Alex", "kill Alex ZOMBIE"));
        // Nether lists no targets, only the world_nether world, so none of the kills above move
        // it.
        assertEquals(0, progress(alex, "nether"), "kill outside the quest's worlds");
        assertEquals(0, progress(alex, "voter"), "kill on a vote quest");

        // a click quest waits for its claim, which pays once
        assertEquals(0, gain("Alex", "kill Alex COW"));
        say("as Alex tokens quests list");
        assertTrue(printed("[Alex] Cows - done! Claim in /tokens quests."), "ready: " + server.output());
        assertEquals(7, gain("Alex", "as Alex tokens quests claim cows"));
        // A second claim of the same quest and a claim of an id that does not exist both pay 0 and
        // give the same refusal.
        for (String line : new String[]{"as Alex tokens quests claim cows", "as Alex tokens quests claim nope"}) {
            assertEquals(0, gain("Alex", line));
            assertTrue(printed("[Alex] Tokens » That quest cannot be claimed yet."), line + ": " + server.output());
        }

        // a vote finishes the vote quest; a click on it in the quests menu claims it
        say("vote Alex");
        // Polled, since the vote's effect on quest progress is not seen within the say call
        // itself.
        assertTrue(server.until(() -> progress(alex, "voter") == 1, 100), "vote: " + server.output());
        say("as Alex tokens quests");
        // Finds the output line of the opened menu that names "Voter" and takes the digits after
        // "slot " as the slot to click. The test fails with the output listed if no such line
        // exists.
        String slot = server.output().stream().filter(l -> l.contains("\"Voter\"")).findFirst()
                .map(l -> l.replaceAll(".*slot (\\d+):.*", "$1")).orElseThrow(() -> new AssertionError("menu: " + server.output()));
        assertEquals(15, gain("Alex", "click Alex " + slot));
        // Zombies was paid on its kill, and cows and voter were claimed, so only nether, which
        // never progressed, may remain unclaimed.
        assertTrue(plugin.quests().views(alex).stream().allMatch(v -> v.quest.id.equals("nether") || v.claimed));
    }

    @Test
    void newPeriodResetsProgressAndRotationCapsACycle() throws Exception {
        // The replace touches only the rotation line, because the quest entries write "cycle:
        // daily," rather than "daily: 0". The daily cap becomes 1.
        quests(QUESTS.replace("daily: 0", "daily: 1"));
        // Bob's stored progress: daily entries of an old day, a one-time quest finished and not claimed
        UUID bobId = id("Bob");
        String stored = "zombies|d2000-01-01|1|0;voter|d2000-01-01|1|2;cows|all|1|1";
        // The progress is stored under "quests-" plus Bob's UUID before he joins, so joining is
        // what reads it.
        plugin.tokens().meta("quests-" + bobId, stored);
        Player bob = server.getPlayer(join("Bob"));
        // Cows is a never-cycle quest, so its stored progress of 1 surviving the load shows the
        // stored text was read.
        assertTrue(server.until(() -> progress(bob, "cows") == 1, 100), "stored progress not read");

        List<Quests.View> views = plugin.quests().views(bob);
        // Zombies and voter are both daily, and with a cap of 1 only one of them is offered.
        assertEquals(1, views.stream().filter(v -> v.quest.cycle.equals("daily")).count(), "rotation cap of 1 daily quest");
        for (Quests.View v : views) {
            // Whichever daily quest is offered starts clean, because the stored entries belong to
            // an earlier day.
            if (v.quest.cycle.equals("daily")) assertFalse(v.done || v.progress > 0, "old period kept: " + v.quest.id);
            if (v.quest.id.equals("cows")) assertTrue(v.done && !v.claimed);
        }

        // With the whole feature off, the quests command answers only with the off message.
        quests(QUESTS.replace("enabled: true", "enabled: false"));
        say("as Bob tokens quests");
        assertTrue(printed("[Bob] Tokens » Quests are turned off."), "off: " + server.output());
    }

    /**
     * Sums the progress of views with this id. It gives 0 when the player has no view of the
     * quest, for example one left out by rotation.
     */
    private static long progress(Player p, String id) {
        return plugin.quests().views(p).stream().filter(v -> v.quest.id.equals(id)).mapToLong(v -> v.progress).sum();
    }

    /**
     * The file is written first. The reload is then scheduled on the main thread, and one tick
     * runs it before the helper returns, so the caller sees the new quests.
     */
    private static void quests(String yaml) throws Exception {
        Files.write(new File(plugin.getDataFolder(), "quests.yml").toPath(), yaml.getBytes(StandardCharsets.UTF_8));
        server.getScheduler().runTask(plugin, () -> plugin.quests().load());
        server.ticks(1);
    }
}
