/*
 * Tracks which server each player is on when tokens use a shared backend. It writes a per-player
 * metadata record "server|name|millis" on join and on every beat, and clears it on quit. where
 * answers locally for players on this server and otherwise reads the record, treating a missing,
 * malformed or old one as unknown. Without a shared backend every write is skipped.
 */
package dev.ixdaren.flaretokens.feature;

import dev.ixdaren.flaretokens.FlareTokens;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Where is a player? Across a proxy the only place that knows is the shared backend: every server registers a heartbeat per
 * online player, and a missing or stale record means the player is not known to be online anywhere.
 */
public final class Network {
    /** A heartbeat older than this counts as offline. */
    private static final long FRESH_MS = 75000L;
    /**
     * Heartbeat interval. FRESH_MS spans two and a half of these, so one late beat does not make a
     * player look offline.
     */
    static final long EVERY_SECONDS = 30L;

    private final FlareTokens plugin;

    public Network(FlareTokens plugin) {
        this.plugin = plugin;
    }

    /** Location only makes sense through a shared backend: a single server knows exactly who is where. */
    private boolean shared() {
        return plugin.tokens() != null && plugin.tokens().shared();
    }

    private static String key(UUID id) {
        return "online-" + id;
    }

    /** Heartbeat for the players on THIS server. */
    public void beat() {
        if (!shared()) return;
        for (Player p : Bukkit.getOnlinePlayers()) join(p);
    }

    public void join(Player p) {
        if (shared()) plugin.tokens().meta(key(p.getUniqueId()), plugin.tokens().serverName() + "|" + p.getName() + "|" + System.currentTimeMillis());
    }

    public void quit(UUID id) {
        // Writing null clears the record, so the player reads as unknown right away instead of
        // once the record goes stale.
        if (shared()) plugin.tokens().meta(key(id), null);
    }

    /** The server name {@code id} is on, or null when unknown. */
    public CompletableFuture<String> where(UUID id) {
        if (Bukkit.getPlayer(id) != null) return CompletableFuture.completedFuture(plugin.tokens().serverName());
        if (!shared()) return CompletableFuture.completedFuture(null); // alone, a non-local player is on no server
        return plugin.tokens().meta(key(id)).thenApply(value -> {
            if (value == null || value.isEmpty()) return null;
            String[] f = value.split("\\|");
            try {
                // Returns only field 0, the server name, and only while the timestamp in field 2
                // is under 75 seconds old.
                return f.length >= 3 && System.currentTimeMillis() - Long.parseLong(f[2]) < FRESH_MS ? f[0] : null;
            } catch (NumberFormatException e) {
                return null;
            }
        }).exceptionally(error -> null); // backend errors count as unknown
    }
}
