/*
 * Drives the public token API the way a third-party plugin would. A listener registered under
 * another loaded plugin records every change event and cancels those above a limit. Scheduled
 * tasks call the current API and the older TokensPlayer API on the main thread. The first batch
 * works on the online, loaded Alex and checks both the return values and the exact event log. The
 * second works on Bob after he quit: no event fires there, and the balance is read back through a
 * future.
 */
package dev.ixdaren.flaretokens.api;

import static dev.ixdaren.flaretokens.JobServer.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;

import dev.ixdaren.flaretokens.FlareTokens;
import dev.ixdaren.flaretokens.JobServer;
import net.vallalor.flaretokens.API.TokensPlayer;
import standin.Main;
import standin.StandInServer;

/**
 * Jobs 97-99, called as another plugin calls them while FlareTokens runs: FlareTokensAPI, a
 * TokensChangeEvent listener that cancels changes, and the 3.x TokensPlayer API.
 */
class ApiJobsTest {

    /** Another plugin's listener: records each change and cancels any that would pass the limit. */
    public static final class Guard implements Listener {
        /**
         * Filled on the main thread by the handler, and read by the test only after the scheduled
         * calls have had their ticks.
         */
        final List<String> seen = new ArrayList<>();
        /**
         * Starts at Long.MAX_VALUE, so nothing is cancelled until the first batch lowers it to
         * 1000 partway through.
         */
        final AtomicLong limit = new AtomicLong(Long.MAX_VALUE);

        @EventHandler
        public void onChange(TokensChangeEvent e) {
            seen.add(e.getType() + " " + e.getBefore() + ">" + e.getAfter() + " " + e.getCause());
            // Only a strictly greater result is cancelled: with the limit at 1000, SET 70>5000 and
            // GIVE 70>5070 are stopped, while a result of exactly 1000 would pass.
            if (e.getAfter() > limit.get()) e.setCancelled(true);
        }
    }

    @Test
    void apiEventAndOldApi() throws Exception {
        StandInServer server = Main.startInProcess(JobServer.withConfig("api-jobs"), true);
        Guard guard = new Guard();
        List<Object> got = new ArrayList<>();
        try {
            // Registering under a different loaded plugin makes the listener act as another
            // plugin's, not FlareTokens' own.
            Plugin other = Bukkit.getPluginManager().getPlugin("Votifier");
            Bukkit.getPluginManager().registerEvents(guard, other);
            server.run("join Alex");
            server.run("join Bob");
            // Bob joins once so his account exists, then quits, so the later calls reach an
            // offline account.
            server.run("quit Bob");
            Player alex = server.getPlayerExact("Alex");
            UUID b = id("Bob");
            OfflinePlayer bob = server.getOfflinePlayer(b);
            assertTrue(server.until(() -> FlareTokens.get().tokens().isLoaded(alex.getUniqueId()), 200));
            main(server, other, () -> {
                // getNow(null) works here only because changes to a loaded account complete the
                // future at once; a later completion would add null and break the list comparison.
                got.add(FlareTokensAPI.giveTokens(alex, 100).getNow(null));       // 100
                got.add(FlareTokensAPI.takeTokens(alex, 30));                      // true
                // The refused take of 500 out of 70 raises no event, as the event log below has no
                // entry for it.
                got.add(FlareTokensAPI.takeTokens(alex, 500));                     // false: too few
                got.add(FlareTokensAPI.takeTokens((OfflinePlayer) alex, 500).getNow(null)); // -1
                got.add(FlareTokensAPI.hasTokens(alex, 70) && !FlareTokensAPI.hasTokens(alex, 71));
                guard.limit.set(1000);
                // The listener cancels, the balance stays at 70 and the future answers -2.
                got.add(FlareTokensAPI.setTokens(alex.getUniqueId(), 5000).getNow(null)); // -2: cancelled
                got.add(FlareTokensAPI.giveTokens(alex, 5000).getNow(null));       // -2
                TokensPlayer old = TokensPlayer.warpPlayer(alex);
                old.giveTokens(7);
                old.removeTokens(3);
                // 70 + 7 - 3 = 74, returned as an int by the older API.
                got.add(old.getTokens());                                          // 74
                old.setTokens(2000);                                               // cancelled
                got.add(FlareTokensAPI.getTokens(alex));                           // 74
            });
            // List.equals compares boxed types, so the older getTokens must give Integer 74 and
            // the newer one Long 74L, while the takes give Boolean.
            assertEquals(List.of(100L, true, false, -1L, true, -2L, -2L, 74, 74L), got);
            assertEquals(List.of("GIVE 0>100 api", "TAKE 100>70 api", "SET 70>5000 api", "GIVE 70>5070 api",
                    "GIVE 70>77 api (3.x)", "TAKE 77>74 api (3.x)", "SET 74>2000 api (3.x)"), guard.seen);

            // an offline account: no event, the futures complete on a later tick
            main(server, other, () -> {
                FlareTokensAPI.giveTokens(bob, 40);
                TokensPlayer.warpPlayer(b).giveTokens(2);
            });
            // Called from the test thread; the balance comes from storage, and the future
            // completes on a later tick.
            CompletableFuture<Long> fetched = FlareTokensAPI.fetchTokens(b);
            assertTrue(server.until(fetched::isDone, 200));
            assertEquals(42L, fetched.join());
            assertEquals(42, TokensPlayer.warpPlayer(b).getTokens());
            // Still seven entries, because the offline changes raised no event.
            assertEquals(7, guard.seen.size());
        } finally {
            server.stop();
        }
        // Once the server has stopped, the API refuses the call with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> FlareTokensAPI.getTokens(UUID.randomUUID()));
    }

    /** Runs the calls on the main thread, as a plugin's command or event handler would. */
    private static void main(StandInServer server, Plugin other, Runnable calls) {
        // runTask runs the calls on a main-thread tick under the other plugin, and the two ticks
        // let them finish before the test reads the results.
        Bukkit.getScheduler().runTask(other, calls);
        server.ticks(2);
    }
}
