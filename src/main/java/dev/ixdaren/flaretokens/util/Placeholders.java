/*
 * Expands placeholder tokens in player-facing text in a fixed order. Currency rewrites come first,
 * then the caller's pairs, which therefore win over any built-in token with the same key.
 * Plugin-wide tokens follow, then per-player tokens (balance, daily, booster, {missing:…}), then
 * LuckPerms and finally PlaceholderAPI. Each group is checked with a cheap contains test first, so
 * text without that token family skips the lookups. The static papi flag, set through setPapi,
 * decides whether the last two hook stages run.
 */
package dev.ixdaren.flaretokens.util;

import dev.ixdaren.flaretokens.FlareTokens;
import dev.ixdaren.flaretokens.feature.Boosters;
import dev.ixdaren.flaretokens.feature.Sales;
import dev.ixdaren.flaretokens.hook.LuckPermsHook;
import dev.ixdaren.flaretokens.hook.PapiHook;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Text substitution for every player-facing string. One pass:
 *
 * <ul>
 *   <li>{player} {world} {prefix} {version}</li>
 *   <li>{tokens} {tokens_commas} {tokens_formatted}</li>
 *   <li>{missing:&lt;amount&gt;} → gap between the balance and that amount</li>
 *   <li>{season} {season_number} {season_left}</li>
 *   <li>{daily_streak} {daily_status} {daily_time} {booster} {booster_time}</li>
 *   <li>any explicit pairs the caller passed</li>
 * </ul>
 *
 * then LuckPerms when PAPI is off or the player is offline, and PAPI when it is enabled.
 * A {name} pair also fills the %pl_name% form of the same placeholder.
 */
public final class Placeholders {

    // {missing:5K} -> gap to a target.
    private static final Pattern MISSING = Pattern.compile("\\{missing:([0-9.,kKmMbB]+)}");
    /**
     * Shared flag read on every apply; while false, PapiHook is never called and LuckPerms tokens
     * are always filled directly.
     */
    private static boolean papi;

    private Placeholders() {}

    public static void setPapi(boolean on) { papi = on; }

    public static boolean papi() { return papi; }

    /**
     * Pairs are read as key, value, key, value. A trailing key without a value is ignored, and a
     * null value becomes "". Every occurrence of a key is replaced, and later pairs act on the
     * output of earlier ones.
     */
    public static String pairs(String input, String... pairs) {
        if (input == null) return "";
        String out = input;
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            String k = pairs[i];
            String v = pairs[i + 1] == null ? "" : pairs[i + 1];
            if (out.indexOf(k) >= 0) out = out.replace(k, v); // cheap skip when absent (hot path)
            // a {name} key also fills the %pl_name% form of the same placeholder
            if (k.length() > 2 && k.charAt(0) == '{' && k.charAt(k.length() - 1) == '}') {
                String old = "%pl_" + k.substring(1, k.length() - 1) + "%";
                if (out.indexOf(old) >= 0) out = out.replace(old, v);
            }
        }
        return out;
    }

    private static String extras(FlareTokens plugin, OfflinePlayer p, String out) {
        UUID id = p.getUniqueId();
        // With no active booster, {booster} reads "1" and {booster_time} reads "-".
        Boosters.Entry b = plugin.boosters() == null ? null : plugin.boosters().active(id);
        return pairs(out,
                "{daily_streak}", plugin.daily() == null ? "0" : String.valueOf(plugin.daily().streak(id)),
                "{daily_status}", plugin.daily() == null ? "" : plugin.lang().raw(
                        plugin.daily().ready(id) ? "daily.placeholder-ready" : "daily.placeholder-claimed"),
                "{daily_time}", plugin.daily() == null ? "-" : plugin.daily().timeLeft(id),
                "{booster_time}", b == null ? "-" : Sales.format(b.until - System.currentTimeMillis()),
                "{booster}", b == null ? "1" : Boosters.format(b.multiplier));
    }

    public static String apply(String input, OfflinePlayer p, String... pairs) {
        String out = input;
        // Null input yields "" and empty input is returned unchanged, so callers never get null
        // back.
        if (out == null || out.isEmpty()) return out == null ? "" : out;

        out = Currency.rewrite(out);

        // caller pairs
        out = pairs(out, pairs);

        out = Currency.one(out);

        FlareTokens plugin = FlareTokens.get();
        if (plugin != null) {
            out = pairs(out,
                    "{prefix}", plugin.lang().prefix(),
                    "{version}", plugin.getDescription().getVersion());

            // Season lookups run only when some "{season…" token is present and a season source
            // exists.
            if (out.contains("{season") && plugin.seasons() != null) {
                out = pairs(out,
                        "{season}", plugin.seasons().name(),
                        "{season_number}", String.valueOf(plugin.seasons().number()),
                        "{season_left}", plugin.seasons().timeLeft());
            }

            // Player tokens need an OfflinePlayer; with a null player, {player}, {tokens} and the
            // like stay in the text.
            if (p != null && (out.indexOf('{') >= 0 || out.contains("%pl_"))) {
                // With no token store, the balance shown is 0.
                long t = plugin.tokens() == null ? 0L : plugin.tokens().balanceForDisplay(p.getUniqueId());
                out = pairs(out,
                        "{player}", p.getName(),
                        "{tokens_formatted}", Num.shortFormat(t),
                        "{tokens_commas}", Num.commas(t),
                        "{tokens}", String.valueOf(t),
                        "{world}", p instanceof Player pl ? pl.getWorld().getName() : "");

                if (out.contains("{daily_") || out.contains("{booster")) {
                    out = extras(plugin, p, out);
                }

                // Each target is parsed separately and shows the shortfall, floored at zero. With
                // a balance of 1200, "{missing:5000}" becomes Num.commas(3800); with a balance of
                // 6000 it becomes Num.commas(0).
                if (out.contains("{missing:")) {
                    Matcher m = MISSING.matcher(out);
                    StringBuffer sb = new StringBuffer();
                    while (m.find()) {
                        long need = Num.parse(m.group(1));
                        m.appendReplacement(sb, Num.commas(Math.max(0L, need - t)));
                    }
                    m.appendTail(sb);
                    out = sb.toString();
                }
            }
        }

        // LuckPerms directly when PAPI is off or the player is offline.
        if (p != null && out.contains("%luckperms_") && !(papi && p.isOnline())) {
            out = LuckPermsHook.fill(p.getUniqueId(), out);
        }

        // Runs last, so every built-in token is already expanded before PAPI sees the text.
        if (papi && p != null && out.indexOf('%') >= 0) out = PapiHook.apply(p, out);

        return out;
    }
}
