/*
 * Keeps a fixed table from help page keys to help lines, filled once when the class loads, and
 * renders the same lines two ways. `of` looks a page up and gives an empty list for unknown keys.
 * `lore` turns the lines into item lore grouped under headings, and `chat` sends them to a player
 * as clickable chat lines. Both resolve descriptions and argument words through Lang at call time,
 * so the table itself holds only message keys and raw command text.
 */
package dev.ixdaren.flaretokens.menu;

import dev.ixdaren.flaretokens.FlareTokens;
import dev.ixdaren.flaretokens.config.Lang;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;

/**
 * The help registry: which commands and placeholders go with which page.
 *
 * The same entries feed both the menu lore ({@link #lore}) and the chat
 * version ({@link #chat}).
 */
final class Help {

    /** The kinds of help line; DOES lines are shown with the player ones. */
    enum Kind { PLAYER, ADMIN, DOES, PLACEHOLDER }

    /**
     * One entry. For PLACEHOLDER lines `text` is the name without the
     * `%flaretokens_` wrapper; `desc` is always a message key.
     */
    static final class Line {
        final Kind kind;
        final String text;
        /**
         * Space-separated tokens, each wrapped in a one-character bracket pair such as `<amount>`
         * or `[shop]`, or empty when the command takes none.
         */
        final String args;
        final String desc;

        Line(Kind kind, String text, String args, String desc) {
            this.kind = kind;
            this.text = text;
            this.args = args;
            this.desc = desc;
        }
    }

    /**
     * Not instantiable; every member is static.
     */
    private Help() {}

    /**
     * Command and DOES descriptions share the `gui.help.d.` prefix, so two pages can point at one
     * message, as `daily` and `daily-milestones` both do with `gui.help.d.daily`.
     */
    private static Line cmd(String text, String args, String desc) { return new Line(Kind.PLAYER, text, args, "gui.help.d." + desc); }
    private static Line admin(String text, String args, String desc) { return new Line(Kind.ADMIN, text, args, "gui.help.d." + desc); }
    /**
     * Empty text and args, so neither renderer prints a command for it, only its description.
     */
    private static Line does(String desc) { return new Line(Kind.DOES, "", "", "gui.help.d." + desc); }
    /**
     * The description key comes from the placeholder name, e.g. ph("daily_streak") reads
     * `gui.help.p.daily_streak`.
     */
    private static Line ph(String name) { return new Line(Kind.PLACEHOLDER, name, "", "gui.help.p." + name); }

    /**
     * Written only by the static block below; nothing removes or replaces entries afterwards.
     */
    private static final Map<String, List<Line>> ALL = new HashMap<String, List<Line>>();

    private static void put(String key, Line... lines) {
        // A repeated key replaces the earlier page. Arrays.asList gives fixed-size lists, so
        // callers of `of` cannot add or remove lines.
        ALL.put(key, Arrays.asList(lines));
    }

    static {
        // Keep each page's kinds together in order: `lore` writes a new heading every time the
        // group changes. For example, `boosters` (player, admin, placeholders) gets three
        // headings; a placeholder placed between two commands would add a repeated heading.
        put("pay",
                cmd("/tokens pay", "<player> <amount>", "pay"),
                cmd("/tokens paytoggle", "", "paytoggle")
        );
        put("cheques",
                cmd("/tokens withdraw", "<amount>", "withdraw")
        );
        put("requests",
                cmd("/tokens request", "<player> <amount>", "request")
        );
        put("exchange",
                cmd("/tokens exchange buy", "<amount>", "exchange-buy"),
                cmd("/tokens exchange sell", "<amount>", "exchange-sell"),
                cmd("/tokens exchange levels", "<levels>", "exchange-levels")
        );
        put("signs",
                does("sign")
        );
        put("shop-more",
                cmd("/tokens shop", "[shop]", "shop")
        );
        put("daily",
                cmd("/tokens daily", "", "daily"),
                ph("daily_streak"), ph("daily_ready"), ph("daily_time")
        );
        put("daily-milestones",
                cmd("/tokens daily", "", "daily"),
                ph("daily_streak")
        );
        put("playtime",
                does("playtime"),
                ph("playtime_next")
        );
        put("votes",
                cmd("/tokens vote", "", "vote")
        );
        put("boosters",
                cmd("/tokens booster", "", "booster-see"),
                admin("/tokens booster", "<multiplier> <time> [player]", "booster-give"),
                ph("booster"), ph("booster_time"), ph("booster_global"), ph("booster_global_time")
        );
        put("seasons",
                cmd("/tokens season", "", "season")
        );
        put("bounty",
                cmd("/tokens bounty", "<player> <amount>", "bounty-place"),
                cmd("/tokens bounty", "", "bounty-list"),
                cmd("/tokens bounty", "<player>", "bounty-show"),
                ph("bounty_tag"), ph("bounty"), ph("bounty_formatted"), ph("bounties"),
                ph("bounty_top_1_name"), ph("bounty_top_1_amount")
        );
        put("lottery",
                cmd("/tokens lottery", "", "lottery-open"),
                cmd("/tokens lottery buy", "<tickets>", "lottery-buy")
        );
        put("top",
                cmd("/tokens top", "", "top"),
                ph("position"), ph("top_1_name"), ph("top_1_tokens"), ph("top_weekly_1_name")
        );
        put("history",
                cmd("/tokens history", "", "history")
        );
        put("format",
                ph("tokens"), ph("tokens_formatted"), ph("tokens_commas")
        );
        put("leaderboards",
                admin("/tokens leaderboard create", "<name>", "lb-create")
        );
    }

    static List<Line> of(String key) {
        List<Line> l = ALL.get(key);
        // Unknown keys give an empty list rather than null, which both renderers test with
        // isEmpty.
        return l == null ? Collections.<Line>emptyList() : l;
    }

    /**
     * Translates the words inside each bracketed argument, keeping the
     * brackets, e.g. "<player> <amount>".
     */
    private static String args(Lang lang, String args) {
        StringBuilder out = new StringBuilder();
        // Trimming first stops a leading space from producing an empty first token. An empty args
        // string still yields one empty token, which the next line skips, so the result is empty.
        // Each other token must be at least two characters, one bracket at each end.
        for (String token : args.trim().split("\\s+")) {
            if (token.isEmpty()) continue;
            char open = token.charAt(0);
            char close = token.charAt(token.length() - 1);
            // For `<player>` this gives `player`, looked up as `gui.help.args.player`.
            String word = token.substring(1, token.length() - 1);
            String t = lang.raw("gui.help.args." + word);
            // A result starting with this marker is treated as no translation.
            if (t.startsWith("&cMissing message")) t = word; // no translation: show the word as is
            // Only the first token has no leading space: "<player> <amount>" comes out as "<p>
            // <a>" with p and a translated.
            out.append(out.length() == 0 ? "" : " ").append(open).append(t).append(close);
        }
        return out.toString();
    }

    private static String plain(String s) {
        // These ride in a chat tag value, where a single quote would close it early.
        return s.replace("'", "\u2019");
    }

    static List<String> lore(FlareTokens plugin, String key) {
        List<Line> lines = of(key);
        List<String> out = new ArrayList<String>();
        // An unknown page gets no lore at all, not even the click footer.
        if (lines.isEmpty()) return out;
        Lang lang = plugin.lang();
        // Starts as null, so the first line always opens with a blank spacer and a heading.
        Kind last = null;
        for (Line l : lines) {
            // DOES lines sit under the players heading, so a page such as `playtime` (DOES, then a
            // placeholder) shows two headings, not three.
            Kind group = l.kind == Kind.DOES ? Kind.PLAYER : l.kind;
            if (group != last) {
                out.add("");
                out.add("&#9A95B0<sc>" + lang.raw(group == Kind.PLAYER ? "gui.help.players"
                        : group == Kind.ADMIN ? "gui.help.admins" : "gui.help.placeholders") + "</sc>");
                last = group;
            }
            // Placeholders are shown in full, `%flaretokens_<name>%`, since only the bare name is
            // stored.
            if (l.kind == Kind.PLACEHOLDER) {
                out.add("&#C9A8FF%flaretokens_" + l.text + "%");
            } else if (l.kind != Kind.DOES) {
                String a = args(lang, l.args);
                out.add("&#F4F1FF" + l.text + (a.isEmpty() ? "" : " &#9A95B0" + a));
            }
            // A description may span several lines; each becomes its own indented lore line.
            for (String d : lang.lines(l.desc)) out.add("&#7D7893 " + d);
        }
        out.add("");
        out.add("&#7D7893[<sc>" + lang.raw("gui.help.click") + "</sc>]");
        return out;
    }

    static void chat(FlareTokens plugin, Player p, String key, String title) {
        List<Line> lines = of(key);
        // Nothing is sent, not even the title, for an unknown page.
        if (lines.isEmpty()) return;
        Lang lang = plugin.lang();
        Lang.deliver(p, "");
        Lang.deliver(p, " &#b57bff" + title + " &8\u00b7 &7" + lang.raw("gui.help.chat-title"));
        // Computed once, because both go inside the tag below, where a single
        // quote would close it at the wrong place.
        String write = plain(lang.raw("gui.help.hover-write"));
        String copy = plain(lang.raw("gui.help.hover-copy"));
        for (Line l : lines) {
            // Multi-line descriptions are joined with spaces into one chat line.
            String desc = String.join(" ", lang.lines(l.desc));
            if (l.kind == Kind.DOES) {
                Lang.deliver(p, " &8\u258d &7" + desc);
                continue;
            }
            if (l.kind == Kind.PLACEHOLDER) {
                String ph = "%flaretokens_" + l.text + "%";
                // Clicking copies the full placeholder text; the hover shows the translated copy
                // hint.
                Lang.deliver(p, " &8\u258d <click:copy_to_clipboard:'" + ph + "'><hover:show_text:'&7"
                        + copy + "'>&#C9A8FF" + ph + "</hover></click> &8\u2013 &7" + desc);
                continue;
            }
            // A suggest, not a command: it fills the box in and waits for the
            // arguments.
            String a = args(lang, l.args);
            // Admin commands get a separate colour, since both kinds share one list here, with no
            // headings.
            String color = l.kind == Kind.ADMIN ? "&#ffb36b" : "&#b57bff";
            // The suggested text ends with a space so the player can type the arguments straight
            // after it. The translated argument names are only displayed and are not inserted.
            Lang.deliver(p, " &8\u258d <click:suggest_command:'" + l.text + " '>"
                    + "<hover:show_text:'&7" + write + "'>" + color + l.text
                    + (a.isEmpty() ? "" : " &7" + a) + "</hover></click> &8\u2013 &7" + desc);
        }
        Lang.deliver(p, "");
    }
}
