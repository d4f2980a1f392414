/*
 * Serves the flaretokens PlaceholderAPI expansion, mapping each lowercased parameter to a value
 * read from the plugin's token, sale, booster, bounty, daily and playtime services. onRequest
 * checks leaderboard and server-wide keys first, which need no player, then per-player keys, which
 * return an empty string when the player is null. Unknown per-player keys return null, while
 * malformed leaderboard keys return an empty string or a dash.
 */
package dev.ixdaren.flaretokens.hook;

import dev.ixdaren.flaretokens.FlareTokens;
import dev.ixdaren.flaretokens.data.Storage;
import dev.ixdaren.flaretokens.feature.Boosters;
import dev.ixdaren.flaretokens.feature.Sales;
import dev.ixdaren.flaretokens.util.Num;

import java.util.List;
import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

/**
 * Our own %flaretokens_*% placeholders.
 */
public final class PapiExpansion extends PlaceholderExpansion {

    private final FlareTokens plugin;

    public PapiExpansion(final FlareTokens plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getIdentifier() {
        return "flaretokens";
    }

    @Override
    public String getAuthor() {
        return "IxdaRen";
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    /**
     * Keeps the expansion registered when PlaceholderAPI reloads its expansions.
     */
    @Override
    public boolean persist() {
        return true;
    }

    /**
     * Registration has no precondition on other plugins being present.
     */
    @Override
    public boolean canRegister() {
        return true;
    }

    @Override
    public String onRequest(final OfflinePlayer player, final String params) {
        // Lowercased once so every comparison below is case-insensitive.
        String p = params.toLowerCase(Locale.ROOT);

        // %flaretokens_top_<pos>_<field>% reads the all-time list,
        // %flaretokens_top_<daily|weekly|monthly>_<pos>_<field>% the rotating leaderboards.
        if (p.startsWith("top_")) {
            String kind = null;
            // Strips the period word so the rest parses like the all-time form: top_weekly_3_name
            // becomes top_3_name with kind weekly; once p is rewritten, later kinds can no longer
            // match.
            for (final String k : new String[] {"daily", "weekly", "monthly"}) {
                if (p.startsWith("top_" + k + "_")) {
                    kind = k;
                    p = "top_" + p.substring("top_".length() + k.length() + 1);
                }
            }
            // The limit of 3 keeps multi-word fields whole, so top_1_tokens_formatted splits into
            // top, 1 and tokens_formatted.
            final String[] parts = p.split("_", 3);
            if (parts.length < 3) {
                return "";
            }
            final int pos;
            try {
                // A non-numeric position such as top_x_name yields a dash.
                pos = Integer.parseInt(parts[1]);
            } catch (final NumberFormatException e) {
                return "-";
            }
            // kind stays null for the all-time list.
            final List<Storage.Account> top = plugin.tokens().top(kind);
            // Out-of-range positions, including 0 and negatives, continue with a null account so
            // each field returns its empty default.
            final boolean exists = pos >= 1 && pos <= top.size();
            final Storage.Account a = exists ? top.get(pos - 1) : null;
            switch (parts[2]) {
                case "name":
                    return a == null || a.name == null ? "-" : a.name;
                case "tokens":
                    return a == null ? "0" : String.valueOf(a.tokens);
                case "tokens_formatted":
                    return a == null ? "0" : Num.shortFormat(a.tokens);
                case "tokens_commas":
                    return a == null ? "0" : Num.commas(a.tokens);
                // An unknown field yields an empty string rather than null.
                default:
                    return "";
            }
        }


        if (p.equals("accounts")) {
            return String.valueOf(plugin.tokens().accounts());
        }
        if (p.equals("sale") || p.equals("sale_percent")) {
            return String.valueOf(plugin.sales().percentNow());
        }
        if (p.equals("sale_time")) {
            return plugin.sales().timeLeft();
        }

        // the active server-wide booster, "1" / "-" when none is running
        if (p.equals("booster_global")) {
            final Boosters.Entry g = plugin.boosters().global();
            return g == null ? "1" : Boosters.format(g.multiplier);
        }
        if (p.equals("booster_global_time")) {
            final Boosters.Entry g = plugin.boosters().global();
            return g == null ? "-" : Sales.format(g.until - System.currentTimeMillis());
        }


        if (p.equals("bounties")) {
            return String.valueOf(plugin.social().bounties().count());
        }
        if (p.startsWith("bounty_top_")) {
            // bounty_top_2_amount_commas splits into 2 and amount_commas; with no field,
            // bounty_top_2 defaults to name.
            final String[] parts = p.substring("bounty_top_".length()).split("_", 2);
            final int pos;
            try {
                pos = Integer.parseInt(parts[0]);
            } catch (final NumberFormatException e) {
                return "-";
            }
            // Used as a name in e[0] and a numeric amount string in e[1]; null means no entry at
            // that position and gives a dash or 0.
            final String[] e = plugin.social().bounties().top(pos);
            final String what = parts.length > 1 ? parts[1] : "name";
            if (what.equals("name")) {
                return e == null ? "-" : e[0];
            }
            // Any field other than name or the two formatted forms returns the raw number, as for
            // bounty_top_1_amount.
            final long v = e == null ? 0L : Long.parseLong(e[1]);
            return what.equals("amount_formatted") ? Num.shortFormat(v)
                    : what.equals("amount_commas") ? Num.commas(v) : String.valueOf(v);
        }

        // Everything below needs a player; the keys above work without one.
        if (player == null) {
            return "";
        }
        // Read once up front, even for keys that do not use it.
        final long t = plugin.tokens().balanceForDisplay(player.getUniqueId());
        switch (p) {
            // Several aliases map to each balance format.
            case "tokens":
            case "get_tokens":
            case "balance":
                return String.valueOf(t);
            case "tokens_formatted":
            case "get_formatted_tokens":
            case "formatted":
                return Num.shortFormat(t);
            case "tokens_commas":
            case "get_commas_tokens":
            case "commas":
                return Num.commas(t);
            // With no booster, the multiplier shows 1 and the time shows a dash.
            case "booster":
                final Boosters.Entry e = plugin.boosters().active(player.getUniqueId());
                return e == null ? "1" : Boosters.format(e.multiplier);
            case "booster_time":
                final Boosters.Entry e2 = plugin.boosters().active(player.getUniqueId());
                // Remaining time is until minus the current time in milliseconds.
                return e2 == null ? "-" : Sales.format(e2.until - System.currentTimeMillis());
            case "bounty":
                return String.valueOf(plugin.social().bounties().on(player.getUniqueId()));
            case "bounty_formatted":
                return Num.shortFormat(plugin.social().bounties().on(player.getUniqueId()));
            case "bounty_commas":
                return Num.commas(plugin.social().bounties().on(player.getUniqueId()));
            case "bounty_tag":
                return plugin.social().bounties().tag(player.getUniqueId());
            case "daily_streak":
                return String.valueOf(plugin.daily().streak(player.getUniqueId()));
            case "daily_ready":
                // Returns a language string rather than true or false.
                return plugin.lang().raw(plugin.daily().ready(player.getUniqueId()) ? "daily.placeholder-ready"
                        : "daily.placeholder-claimed");
            case "daily_time":
                return plugin.daily().timeLeft(player.getUniqueId());
            case "playtime_next":
                return String.valueOf(plugin.playtime().minutesLeft(player.getUniqueId()));
            case "position":
                // all-time rank, "-" when the player is not listed
                final List<Storage.Account> top = plugin.tokens().top();
                // Linear scan of the all-time list, so the rank is the index plus one.
                for (int i = 0; i < top.size(); i++) {
                    if (top.get(i).uuid.equals(player.getUniqueId())) {
                        return String.valueOf(i + 1);
                    }
                }
                return "-";
            default:
                // null tells PlaceholderAPI the placeholder is unknown, so it stays as written.
                return null;
        }
    }
}
