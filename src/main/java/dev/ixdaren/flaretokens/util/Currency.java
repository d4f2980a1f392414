/*
 * The currency wording shown to players, set from config.yml by FlareTokens.setAppearance: the
 * currency words (currency.name, currency.name-singular), the branding title, the command name
 * (first usable command.aliases entry) and the amount symbol (format.symbol and its position).
 * rewrite runs first on every player-facing text, while its placeholders are still in it: the
 * texts' own word "tokens"/"token" becomes the configured word, "/tokens" the shown command,
 * "FlareTokens" the branding title, and an amount written before the word gets the symbol. A blank
 * setting keeps the texts' own wording. Placeholders such as {tokens} or %flaretokens_tokens% are
 * never touched. one runs once the amounts are filled in and makes "1 tokens" singular.
 */
package dev.ixdaren.flaretokens.util;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Currency {

    /** Colour codes, and the start of a word: after a colour code or a character that is no part of a name. */
    private static final String CODES = "&#[0-9a-fA-F]{6}|[&§][0-9a-fk-orA-FK-OR]";
    private static final String START = "(?:(?<=" + CODES + ")|(?<![\\w{%/.,-]))";
    /** An amount (placeholder or number), colour codes and spaces, then the texts' currency word. */
    private static final Pattern WORD = Pattern.compile("(\\{[\\w:.,]+}|\\d[\\d.,']*[kKmMbBtTqQ]?)?((?:" + CODES
            + "|\\s)*)" + START + "(tokens?)(?![\\w}%]|\\.\\w)", Pattern.CASE_INSENSITIVE);
    private static final Pattern COMMAND = Pattern.compile(START + "/tokens(?![\\w-])");
    private static final Pattern BRAND = Pattern.compile(START + "FlareTokens(?![\\w}%])");

    private static volatile String name = "", singular = "", title = "", command = "", symbol = "";
    private static volatile boolean before;
    private static volatile Pattern one = one();

    private Currency() {
    }

    public static void set(String name, String nameSingular, String title) {
        Currency.name = clean(name);
        Currency.singular = clean(nameSingular);
        Currency.title = clean(title);
        one = one();
    }

    public static void command(String alias) {
        command = clean(alias);
    }

    public static void symbol(String symbol, boolean before) {
        Currency.symbol = clean(symbol);
        Currency.before = before;
        one = one();
    }

    /** The configured plural word, "" when the texts keep their own. */
    public static String plural() {
        return name;
    }

    /** The configured singular word, "" when the texts keep their own. */
    public static String singular() {
        return singular;
    }

    public static String rewrite(String text) {
        if (text == null || text.isEmpty()) return text;
        String out = text;
        if (!command.isEmpty()) out = COMMAND.matcher(out).replaceAll(Matcher.quoteReplacement("/" + command));
        if (!title.isEmpty()) out = BRAND.matcher(out).replaceAll(Matcher.quoteReplacement(title));
        if (name.isEmpty() && singular.isEmpty() && symbol.isEmpty()) return out;
        Matcher m = WORD.matcher(out);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String word = m.group(3), to = word.length() == 5 ? singular : name;
            String amount = m.group(1) == null ? "" : m.group(1);
            // A text rewritten twice (a menu title built from a rewritten text) keeps the first
            // pass: a word that already stands inside the configured one, a symbol already there.
            int k = to.toLowerCase(Locale.ROOT).indexOf(word.toLowerCase(Locale.ROOT));
            boolean done = k >= 0 && m.start(3) >= k && out.regionMatches(true, m.start(3) - k, to, 0, to.length());
            if (!amount.isEmpty() && !symbol.isEmpty() && !(before && out.startsWith(symbol, m.start() - symbol.length()))) {
                amount = before ? symbol + amount : amount + symbol;
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(amount + m.group(2) + (done ? word : cased(word, to))));
        }
        return m.appendTail(sb).toString();
    }

    /** Makes the currency word singular after an amount of exactly 1. */
    public static String one(String text) {
        // A configured plural without a singular has no singular to turn to.
        if (text == null || text.isEmpty() || !name.isEmpty() && singular.isEmpty()) return text;
        Matcher m = one.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1)
                    + cased(m.group(2), singular.isEmpty() ? "token" : singular)));
        }
        return m.appendTail(sb).toString();
    }

    // "1", the symbol on its side, colour codes and spaces, then the plural word
    private static Pattern one() {
        String s = symbol.isEmpty() ? "" : "(?:" + Pattern.quote(symbol) + ")?";
        return Pattern.compile("(" + START + s + "1" + s + "(?:" + CODES + "|\\s)+)("
                + Pattern.quote(name.isEmpty() ? "tokens" : name) + ")(?![\\w}%])", Pattern.CASE_INSENSITIVE);
    }

    // the new word in the case of the old one: TOKENS -> GEMS, Tokens -> Gems, tokens -> as set
    private static String cased(String old, String word) {
        if (word.isEmpty()) return old;
        if (old.length() > 1 && old.equals(old.toUpperCase(Locale.ROOT))) return word.toUpperCase(Locale.ROOT);
        if (Character.isUpperCase(old.charAt(0))) return Character.toUpperCase(word.charAt(0)) + word.substring(1);
        return word;
    }

    private static String clean(String s) {
        return s == null || s.trim().isEmpty() ? "" : s.trim();
    }
}
