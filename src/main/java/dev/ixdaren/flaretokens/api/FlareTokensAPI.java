/*
 * Gives other plugins static access to token balances by resolving the live TokenManager on each
 * call and forwarding to it with the source tag "api". Balance reads return a long directly. fetch
 * and the OfflinePlayer writes return the manager's CompletableFuture<Long>. Callers must only use
 * it after FlareTokens has finished enabling.
 */
package dev.ixdaren.flaretokens.api;

import dev.ixdaren.flaretokens.FlareTokens;
import dev.ixdaren.flaretokens.data.TokenManager;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Public API for other plugins.
 * Every call throws IllegalStateException while FlareTokens is not enabled.
 */
public final class FlareTokensAPI {

    private FlareTokensAPI() {}

    /**
     * Resolved fresh on every call, so the API always reaches the manager of the currently enabled
     * plugin instance.
     */
    private static TokenManager tokens() {
        FlareTokens plugin = FlareTokens.get();
        if (plugin == null || plugin.tokens() == null) {
            throw new IllegalStateException("FlareTokens is not enabled");
        }
        return plugin.tokens();
    }

    public static long getTokens(Player player) {
        return tokens().balance(player.getUniqueId());
    }

    public static long getTokens(UUID uuid) {
        return tokens().balance(uuid);
    }

    public static CompletableFuture<Long> fetchTokens(UUID uuid) {
        return tokens().fetch(uuid);
    }

    /** Whether the player's balance is at least the given amount. */
    public static boolean hasTokens(Player player, long amount) {
        // The comparison is inclusive: a balance of 10 with amount 10 returns true.
        return getTokens(player) >= amount;
    }

    public static CompletableFuture<Long> giveTokens(OfflinePlayer player, long amount) {
        return tokens().give(player.getUniqueId(), player.getName(), amount, "api");
    }

    public static boolean takeTokens(Player player, long amount) {
        // Passing a Player selects this overload at compile time, since Player is the more
        // specific type. It returns spend's boolean, while the OfflinePlayer overload below goes
        // through take and returns a future.
        return tokens().spend(player, amount, "api");
    }

    public static CompletableFuture<Long> takeTokens(OfflinePlayer player, long amount) {
        return tokens().take(player.getUniqueId(), player.getName(), amount, true, "api");
    }

    public static CompletableFuture<Long> setTokens(OfflinePlayer player, long amount) {
        return tokens().set(player.getUniqueId(), player.getName(), amount, "api");
    }

    public static CompletableFuture<Long> setTokens(UUID uuid, long amount) {
        // getOfflinePlayer returns a handle for any UUID, so the name passed on may be null for a
        // player the server has never seen.
        OfflinePlayer p = Bukkit.getOfflinePlayer(uuid);
        return tokens().set(uuid, p.getName(), amount, "api");
    }
}
