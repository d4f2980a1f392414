/*
 * Shows one player a boss bar for a limited time, reading its text, duration, color and style from
 * a single argument string. The argument can use either the key="value" form or the semicolon
 * form. show starts from four defaults and overrides them from whichever form the argument uses.
 * It then normalises the duration and the enum names, creates the bar, and hands its removal to
 * Sched.globalLater with a tick delay.
 */
package dev.ixdaren.flaretokens.action;

import dev.ixdaren.flaretokens.util.Sched;
import dev.ixdaren.flaretokens.util.Text;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

/**
 * Momentary boss bar: a visible bar the given player sees for the given time, then it goes away.
 *
 * Two forms:
 * 1. plain text with ; between the parts: text;seconds;color;style
 * 2. with ="..." (single line): message="..." screen_time="3" bar_color="RED" bar_style="SOLID"
 *    message is the bar text, bar_style is the bar's form (e.g. segments)
 *
 * Invalid or non-positive times fall back to 5 seconds, unknown colors and styles to PURPLE / SOLID.
 */
final class BossBars {

    /**
     * Group 1 is the word key and group 2 the quoted value; a value cannot itself contain a double
     * quote.
     */
    private static final Pattern KV = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private BossBars() {}

    static void show(Player p, String arg) {
        String text = arg;
        double seconds = 5;
        String color = "PURPLE";
        String style = "SOLID";
        // Any =" switches to key="value" parsing. Unknown keys are ignored, and a repeated key
        // overwrites the earlier one. Without a message key, text stays the whole raw argument.
        if (arg.contains("=\"")) {
            Matcher m = KV.matcher(arg);
            while (m.find()) {
                String k = m.group(1).toLowerCase(Locale.ROOT);
                String v = m.group(2);
                if (k.equals("message")) {
                    text = v;
                } else if (k.equals("screen_time")) {
                    seconds = parse(v, 5);
                } else if (k.equals("bar_color")) {
                    color = v;
                } else if (k.equals("bar_style")) {
                    style = v;
                }
            }
        } else {
            // Example: "Hello;3;red;segmented_6" gives text Hello, 3 seconds, color red and style
            // segmented_6. The text part is not trimmed, only color and style are, and parts after
            // the fourth are ignored.
            String[] parts = arg.split(";");
            text = parts[0];
            if (parts.length > 1) {
                seconds = parse(parts[1], 5);
            }
            if (parts.length > 2) {
                color = parts[2].trim();
            }
            if (parts.length > 3) {
                style = parts[3].trim();
            }
        }
        // parse only catches unparsable text, so zero or negative numbers are caught here and also
        // become 5 seconds.
        if (seconds <= 0) {
            seconds = 5;
        }
        BarColor c;
        try {
            // Upper-casing makes the lookup case-insensitive; an unknown name throws and falls
            // back to PURPLE.
            c = BarColor.valueOf(color.toUpperCase(Locale.ROOT));
        } catch (Exception e) {
            c = BarColor.PURPLE;
        }
        BarStyle s;
        try {
            s = BarStyle.valueOf(style.toUpperCase(Locale.ROOT));
        } catch (Exception e) {
            s = BarStyle.SOLID;
        }
        BossBar bar = Bukkit.createBossBar(Text.legacy(text), c, s);
        bar.addPlayer(p);
        bar.setVisible(true);
        // Converts seconds to ticks at 20 per second, rounded: 2.5 s gives 50 ticks, while 0.01 s
        // rounds to 0 and is raised to 1.
        long ticks = Math.max(1, Math.round(seconds * 20));
        // removeAll takes every player off the bar when the delayed callback runs.
        Sched.globalLater(ticks, bar::removeAll);
    }

    /**
     * Every exception is caught, so null or unparsable input returns def.
     */
    private static double parse(String s, double def) {
        try {
            return Double.parseDouble(s.trim());
        } catch (Exception e) {
            return def;
        }
    }
}
