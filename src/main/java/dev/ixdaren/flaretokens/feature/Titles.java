/*
 * Shows the configured title and subtitle for an event kind, taking the text from the language
 * file and fade timings from the config.
 */
package dev.ixdaren.flaretokens.feature;

import dev.ixdaren.flaretokens.FlareTokens;
import dev.ixdaren.flaretokens.util.Compat;
import dev.ixdaren.flaretokens.util.Placeholders;
import dev.ixdaren.flaretokens.util.Text;

import org.bukkit.entity.Player;

/** Small helper for the big on-screen title text. */
public final class Titles {

    private Titles() {}

    /**
     * Shows the configured title and subtitle for the given kind if enabled.
     * pairs are placeholder/value pairs; {prefix} is stripped from both lines.
     */
    public static void show(Player p, String kind, String... pairs) {
        FlareTokens plugin = FlareTokens.get();
        if (p == null || !p.isOnline()) return;
        if (!plugin.getConfig().getBoolean("titles.enabled", true)) return;
        // Each kind's switch defaults to on, except "playtime".
        if (!plugin.getConfig().getBoolean("titles.show." + kind, !kind.equals("playtime"))) return;

        String title = plugin.lang().raw("titles." + kind + ".title");
        String sub = plugin.lang().raw("titles." + kind + ".subtitle");
        // Nothing is shown when both lines are empty.
        if ((title == null || title.isEmpty()) && (sub == null || sub.isEmpty())) return;

        title = title == null ? "" : Text.legacy(Placeholders.apply(title.replace("{prefix}", ""), p, pairs));
        sub = sub == null ? "" : Text.legacy(Placeholders.apply(sub.replace("{prefix}", ""), p, pairs));
        // Fade-in, stay and fade-out default to 6, 40 and 12.
        Compat.title(p, title, sub,
                plugin.getConfig().getInt("titles.fade-in", 6),
                plugin.getConfig().getInt("titles.stay", 40),
                plugin.getConfig().getInt("titles.fade-out", 12));
    }
}
