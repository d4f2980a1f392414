/*
 * Runs text through PlaceholderAPI for a player, returning the text unchanged if the call throws,
 * which includes PlaceholderAPI being absent.
 */
package dev.ixdaren.flaretokens.hook;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.OfflinePlayer;

/**
 * PlaceholderAPI bridge; falls back to the plain text on any failure.
 */
public final class PapiHook {

    private PapiHook() {
    }

    public static String apply(final OfflinePlayer player, final String text) {
        try {
            return PlaceholderAPI.setPlaceholders(player, text);
        } catch (final Throwable ex) {
            return text;
        }
    }
}
