/*
 * Formats and parses money-style amounts: grouped and abbreviated output, tolerant input parsing,
 * and random range rolls. The display suffixes and the thousands separator are static state set
 * through setSuffixes() and setThousands(), and every later format call reads them. thousandsFor()
 * only suggests a separator for a language and changes nothing. parse() signals bad input with -1
 * and roll() with 0, rather than throwing.
 */
package dev.ixdaren.flaretokens.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

public final class Num {

    /**
     * Only its length is used here, to cap the exponent at five steps; the printed labels come
     * from suffixes.
     */
    private static final String SUFFIXES = "kMBTQ";
    private static String[] suffixes = {"k", "M", "B", "T", "Q"};

    private Num() {
    }

    public static void setSuffixes(final List<String> list) {
        // Lists shorter than five are ignored because shortFormat() may index any of the five, and
        // extra entries are dropped.
        if (list != null && list.size() >= 5) suffixes = list.subList(0, 5).toArray(new String[0]);
    }

    private static String thousands = ",";

    public static void setThousands(final String sep) {
        // Null restores the comma default.
        thousands = sep == null ? "," : sep;
    }

    // the thousands separator usually expected for the given language
    public static String thousandsFor(final String language) {
        final String l = language == null ? "en" : language.toLowerCase(Locale.ROOT);
        switch (l) {
            case "de":
            case "it":
            case "es":
            case "pt":
            case "nl":
            case "ro":
            case "tr":
            case "id":
                return ".";
            case "fr":
            case "ru":
            case "pl":
            case "uk":
                return "\u00A0";
            default:
                return ",";
        }
    }

    public static String commas(final long n) {
        final String s = String.format(Locale.US, "%,d", n);
        // Grouping is always done in US style first and then swapped, so 1234567 with "." becomes
        // 1.234.567.
        return thousands.equals(",") ? s : s.replace(",", thousands);
    }

    public static String shortFormat(final long n) {
        final long abs = Math.abs(n);
        if (abs < 1000) return String.valueOf(n);
        // exp counts whole groups of three digits, so 1500 gives 1 and 2500000 gives 2. Values
        // past the fifth step stay on the last suffix, so 5e18 prints as 5000Q.
        int exp = (int) (Math.log(abs) / Math.log(1000));
        if (exp > SUFFIXES.length()) exp = SUFFIXES.length();
        final DecimalFormat f = new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.US));
        String value = f.format(n / Math.pow(1000, exp));

        // Rounding to one decimal can reach 1000: 999960 prints 1000 at exp 1, and moving up a
        // step gives 1M instead. The sign is stripped so negatives are treated the same way.
        if (value.replace("-", "").equals("1000") && exp < SUFFIXES.length())
            value = f.format(n / Math.pow(1000, ++exp));
        return value + suffixes[exp - 1];
    }

    // reads amounts like 2.5k, 10,000, 1 000 and 1m. -1 means it isn't a valid
    // non-negative amount
    public static long parse(final String s) {
        if (s == null) return -1;
        String t = s.trim()
                .replace(",", "").replace("_", "")
                .replace("\u00A0", "").replace(" ", "").replace("'", "")
                .toLowerCase(Locale.ROOT);
        // dots followed by groups of exactly three digits are read as thousands marks
        if (t.matches("\\d{1,3}(\\.\\d{3})+")) t = t.replace(".", "");

        if (t.isEmpty()) return -1;
        double mult = 1;
        // A trailing k, m, b or t multiplies the rest, so 2.5k gives 2.5 × 1000 = 2500.
        final char last = t.charAt(t.length() - 1);
        if (last == 'k') mult = 1_000D;
        else if (last == 'm') mult = 1_000_000D;
        else if (last == 'b') mult = 1_000_000_000D;
        else if (last == 't') mult = 1_000_000_000_000D;
        if (mult > 1) t = t.substring(0, t.length() - 1);
        try {
            final double v = Double.parseDouble(t) * mult;

            if (Double.isNaN(v) || Double.isInfinite(v) || v < 0) return -1;
            // The cap keeps the later cast below Long.MAX_VALUE.
            if (v > 9_000_000_000_000_000D) return -1;
            final double r = Math.floor(v);

            // Fractions are refused without a suffix (2.5 gives -1) but floored with one (1.2345k
            // gives 1234).
            if (mult == 1 && r != v) return -1;
            return (long) r;
        } catch (final NumberFormatException e) {
            return -1;
        }
    }

    // reward amounts can be random. "100-500", "100;500", "(100-500)" and "100 to 500" all
    // mean the same thing
    public static long roll(final String spec) {
        if (spec == null) return 0;
        String t = spec.trim().toLowerCase(Locale.ROOT);
        final int open = t.indexOf('(');
        final int close = t.lastIndexOf(')');
        if (open >= 0 && close > open) t = t.substring(open + 1, close);

        // Splits on a semicolon, a hyphen or the word "to" between spaces, and only the first two
        // parts are read. For example, "(100 to 500)" becomes 100 and 500 once the brackets are
        // dropped.
        final String[] parts = t.split("[;\\-]|\\s+to\\s+");
        try {
            if (parts.length >= 2) {
                final double a = Double.parseDouble(parts[0].trim());
                final double b = Double.parseDouble(parts[1].trim());
                // Bounds are pulled inward to whole numbers and their order does not matter, so
                // 4.5-2.5 rolls from 3 to 4 inclusive.
                final long min = (long) Math.ceil(Math.min(a, b));
                final long max = (long) Math.floor(Math.max(a, b));

                // a range with no whole number in it would make nextLong throw
                return max < min ? min : ThreadLocalRandom.current().nextLong(min, max + 1);
            }
            // A single value is rounded to the nearest whole number, so 2.5 gives 3, and
            // unparsable text returns 0.
            return Math.round(Double.parseDouble(t));
        } catch (final NumberFormatException e) {
            return 0;
        }
    }

    public static int parseInt(final String s, final int def) {
        try {
            // A null s throws on trim and falls into the same default as bad text.
            return Integer.parseInt(s.trim());
        } catch (final Exception e) {
            return def;
        }
    }

    public static double parseDouble(final String s, final double def) {
        try {
            // Null or unparsable text returns def in the same way.
            return Double.parseDouble(s.trim());
        } catch (final Exception e) {
            return def;
        }
    }
}
