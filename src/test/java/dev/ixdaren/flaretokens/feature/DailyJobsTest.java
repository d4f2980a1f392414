package dev.ixdaren.flaretokens.feature;

import static dev.ixdaren.flaretokens.JobServer.id;
import static dev.ixdaren.flaretokens.JobServer.join;
import static dev.ixdaren.flaretokens.JobServer.printed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dev.ixdaren.flaretokens.FlareTokens;
import standin.Main;
import standin.StandInServer;

/** Jobs 26-27: claiming the daily reward, its state on join and quit, the reminder; the streak rules of Daily. */
class DailyJobsTest {

    private static StandInServer server;
    private static FlareTokens plugin;

    @BeforeAll
    static void start() throws Exception {
        File dir = Files.createTempDirectory("daily-jobs").toFile();
        server = Main.startInProcess(dir, true);
        plugin = FlareTokens.get();
        plugin.getConfig().set("daily.rewards", List.of("10", "15", "20"));
        plugin.getConfig().set("daily.remind-on-join", true);
        plugin.getConfig().set("daily.milestones", Map.of("2", Map.of(
                "actions", List.of("[message] milestone {day}"), "broadcast", true, "toast", true)));
        plugin.visuals().config().set("toasts.enabled", true);
        join("Bob");
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void claimStreakMilestoneRepeatAndOff() {
        String key = "daily-" + id("Alex");
        LocalDate today = LocalDate.now();
        join("Alex");
        assertTrue(server.until(() -> printed("[Alex] Tokens » Your daily reward is ready! Type /tokens daily (streak: 0)."), 100), "reminder: " + server.output());

        // first claim pays day 1 and stores the date; a second one the same day is refused with the time left
        server.run("as Alex tokens daily");
        assertTrue(server.until(() -> printed("[Alex] Tokens » Daily reward: 10 tokens (day 1 in a row). Come back in "), 100), "claim: " + server.output());
        assertEquals(today + "|1", meta(key));
        server.run("as Alex tokens reward");
        assertTrue(printed("[Alex] Tokens » You already claimed today's reward. Next one in "), "again: " + server.output());
        assertEquals(10, plugin.tokens().balance(id("Alex")));

        // claimed yesterday: the join reads the stored state, the claim pays day 2 and runs its milestone
        rejoin("Alex", today.minusDays(1) + "|1");
        assertTrue(server.until(() -> printed("(streak: 1)"), 100), "reminder: " + server.output());
        server.run("as Alex tokens daily");
        assertTrue(server.until(() -> printed("[Alex] Tokens » Daily reward: 15 tokens (day 2 in a row)."), 100), "day 2: " + server.output());
        assertTrue(server.until(() -> printed("[Alex] milestone 2") && printed("[Bob] Tokens » Alex reached a 2-day daily streak!")
                && printed("[Alex] (toast) 2 days in a row!"), 100), "milestone: " + server.output());
        assertEquals(25, plugin.tokens().balance(id("Alex")));

        // a missed day starts the streak over
        rejoin("Alex", today.minusDays(3) + "|5");
        assertTrue(server.until(() -> printed("(streak: 0)"), 100), "reset streak: " + server.output());
        server.run("as Alex tokens daily");
        assertTrue(server.until(() -> printed("Daily reward: 10 tokens (day 1 in a row)."), 100), "missed: " + server.output());

        // past the end of the list the last reward repeats
        plugin.getConfig().set("daily.repeat-last", true);
        rejoin("Alex", today.minusDays(1) + "|3");
        server.run("as Alex tokens daily");
        assertTrue(server.until(() -> printed("Daily reward: 20 tokens (day 4 in a row)."), 100), "repeat-last: " + server.output());

        // quitting drops the loaded state; switched off, a claim is refused
        server.run("quit Alex");
        assertEquals(0, plugin.daily().streak(id("Alex")));
        plugin.getConfig().set("daily.enabled", false);
        try {
            server.run("as Bob tokens daily");
            assertTrue(printed("[Bob] Tokens » The daily reward is turned off."), "off: " + server.output());
        } finally {
            plugin.getConfig().set("daily.enabled", true);
        }
    }

    @Test
    void rewardListRepeatsLastOrStartsOver() {
        assertEquals(1, Daily.index(2, 3, false));
        assertEquals(2, Daily.index(5, 3, true));
        assertEquals(1, Daily.index(5, 3, false));
        assertEquals(-1, Daily.index(1, 0, true));
        // a stored date after today (the zone moved back) counts as claimed
        assertEquals(-1, Daily.next(Daily.parse("2026-03-11|4"), LocalDate.of(2026, 3, 10)));
    }

    @Test
    void offsetZones() {
        LocalDate day = LocalDate.of(2026, 3, 10);
        assertEquals(ZoneOffset.ofHoursMinutes(-5, -30), Daily.zone("gmt-05:30").getRules().getOffset(day.atStartOfDay()));
        assertEquals(ZoneOffset.ofHours(2), Daily.zone("UTC+2").getRules().getOffset(day.atStartOfDay()));
    }

    /** Leaves, stores the daily state (as another server or an earlier day would have), joins again. */
    private static void rejoin(String name, String state) {
        server.run("quit " + name);
        plugin.tokens().meta("daily-" + id(name), state);
        server.until(() -> state.equals(meta("daily-" + id(name))), 100);
        server.output().clear();
        join(name);
    }

    private static String meta(String key) {
        CompletableFuture<String> f = plugin.tokens().meta(key);
        server.until(f::isDone, 200);
        return f.getNow(null);
    }
}
