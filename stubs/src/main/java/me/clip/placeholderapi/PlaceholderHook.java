// Stand-in of PlaceholderAPI's API type me.clip.placeholderapi.PlaceholderHook: what answers one placeholder request.
package me.clip.placeholderapi;

import org.bukkit.OfflinePlayer;

public abstract class PlaceholderHook {
    /** The value of %identifier_params% for the player (null when there is none), or null when unknown. */
    public String onRequest(OfflinePlayer player, String params) { return null; }
}
