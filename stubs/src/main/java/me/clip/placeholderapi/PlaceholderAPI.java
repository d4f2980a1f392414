// Stand-in of PlaceholderAPI's API type me.clip.placeholderapi.PlaceholderAPI: fills %identifier_params% through the expansions registered with the stand-in PlaceholderAPI plugin (standin.plugins.PlaceholderAPI).
package me.clip.placeholderapi;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.OfflinePlayer;

public class PlaceholderAPI {
    /**
     * Each %identifier_params% whose identifier has a registered expansion is replaced by that
     * expansion's onRequest answer; unknown identifiers and null answers stay as written. Throws
     * while the PlaceholderAPI plugin is not running, as the missing classes would on a real server.
     */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        standin.plugins.PlaceholderAPI papi = standin.plugins.PlaceholderAPI.running();
        if (text == null || text.indexOf('%') < 0) return text;
        StringBuilder out = new StringBuilder(text.length());
        int from = 0;
        int open = text.indexOf('%');
        while (open >= 0) {
            int close = text.indexOf('%', open + 1);
            if (close < 0) break;
            String inner = text.substring(open + 1, close);
            int cut = inner.indexOf('_');
            PlaceholderExpansion e = cut <= 0 ? null : papi.expansion(inner.substring(0, cut));
            String value = e == null ? null : e.onRequest(player, inner.substring(cut + 1));
            if (value == null) {
                // not a placeholder: its closing % may open the next one ("50% off %player_name%")
                out.append(text, from, close);
                from = close;
                open = close;
            } else {
                out.append(text, from, open).append(value);
                from = close + 1;
                open = text.indexOf('%', from);
            }
        }
        return out.append(text, from, text.length()).toString();
    }
}
