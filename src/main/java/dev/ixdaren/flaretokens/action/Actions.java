/*
 * Interprets configured script lines for a player. Each line is one of four kinds: a bracketed
 * action tag, a condition, a [delay], or part of an if/do/else/end block. The public run compiles
 * the lines into steps and walks them in order. On the way it evaluates conditions, charges token
 * purchases through a callback, and hands every other tag to action, which answers NEXT or STOP to
 * continue or end the run. A delay or a pending token charge pauses the loop, which later resumes
 * from the following step index with the same Context. Placeholders are resolved per line when it
 * executes, and configuration mistakes are logged once per distinct key through the shared warned
 * set.
 */
package dev.ixdaren.flaretokens.action;

import dev.ixdaren.flaretokens.FlareTokens;
import dev.ixdaren.flaretokens.config.Lang;
import dev.ixdaren.flaretokens.feature.Boosters;
import dev.ixdaren.flaretokens.feature.Sales;
import dev.ixdaren.flaretokens.feature.Showcase;
import dev.ixdaren.flaretokens.hook.VaultHook;
import dev.ixdaren.flaretokens.menu.MenuSession;
import dev.ixdaren.flaretokens.util.Compat;
import dev.ixdaren.flaretokens.util.Num;
import dev.ixdaren.flaretokens.util.Placeholders;
import dev.ixdaren.flaretokens.util.Sched;
import dev.ixdaren.flaretokens.util.Text;
import dev.ixdaren.flaretokens.util.Ver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Static-only utility; the private constructor keeps it from being instantiated.
 */
public final class Actions {
    /**
     * Splits a line into the tag between the first brackets and the rest after one optional space;
     * for example "[console] say hi" gives group 1 "console" and group 2 "say hi". DOTALL lets the
     * argument span line breaks.
     */
    private static final Pattern TAG = Pattern.compile("^\\s*\\[([^\\]]+)]\\s?(.*)$", Pattern.DOTALL);
    /**
     * Matches key=value pairs whose value is double-quoted, single-quoted or a run of non-space
     * characters, so quoted values may contain spaces.
     */
    private static final Pattern KV = Pattern.compile("(\\w+)=(\"[^\"]*\"|'[^']*'|\\S+)");

    // Older require(...)/check(...) condition syntax.
    private static final Pattern OLD_PERMISSION = Pattern.compile("(?i)\\[?(require|check)\\((!)?permission,(.*?)\\)]?");
    /**
     * Semicolon form, for example "check(expression;%x%;>=;5)", with groups 2 to 4 being the left
     * side, operator and right side.
     */
    private static final Pattern OLD_EXPRESSION_1 = Pattern.compile("(?i)\\[?(require|check)\\(expression;(.*?);(.*?);(.*?)\\)]?");
    /**
     * Space form, where the three words after "check(expression)" become left side, operator and
     * right side.
     */
    private static final Pattern OLD_EXPRESSION_2 = Pattern.compile("(?i)\\[?(require|check)\\(expression\\)]?\\s*(\\S*) (\\S*) (\\S*)");
    private static final Pattern OLD_MONEY_1 = Pattern.compile("(?i)\\[?(require|check)\\(money;(.*?)\\)]?");
    /**
     * Group 4 holds the remove flag; only this form can withdraw money, and only when the caller
     * asks for charging.
     */
    private static final Pattern OLD_MONEY_2 = Pattern.compile("(?i)\\[?(require|check)\\(money\\)]?\\s*amount=(\\S+)(\\s+remove=(\\S+))?");
    private static final Pattern OLD_TOKENS = Pattern.compile("(?i)\\[?(require|check)\\(tokens;(.*?)\\)]?");

    /**
     * Keys already warned about; the synchronized wrapper lets warnOnce be called from scheduled
     * tasks and callbacks as well as the main flow.
     */
    private static final Set<String> warned = Collections.synchronizedSet(new HashSet<>());

    private Actions() {
    }

    /** Context for an action run: the cause of the change, the open menu session, if any, and placeholder pairs. */
    public static final class Context {
        /**
         * Passed as the reason to token spend, give, take and set calls; a null Context falls back
         * to "action".
         */
        final String cause;
        /**
         * May be null; page, refresh and back actions do nothing (or close the menu, for back)
         * without it.
         */
        final MenuSession session;
        /**
         * Alternating placeholder keys and values handed to Placeholders when each line is
         * resolved.
         */
        final String[] pairs;

        public Context(String cause, MenuSession session, String... pairs) {
            this.cause = cause;
            this.session = session;
            this.pairs = pairs;
        }
    }

    /**
     * A null player or empty list does nothing; otherwise the whole list is compiled once and
     * executed from the first step.
     */
    public static void run(Player p, List<String> lines, Context ctx) {
        if (lines == null || lines.isEmpty() || p == null) return;
        run(p, compile(lines), 0, ctx);
    }

    /**
     * Walks steps from index from. Continuation happens by calling this method again with a later
     * index, so the same compiled list is shared by every scheduled or callback resumption.
     */
    private static void run(Player p, List<Step> steps, int from, Context ctx) {
        for (int i = from; i < steps.size(); i++) {
            Step s = steps.get(i);
            // The delay check must come first because a delay step has no line, and isCondition
            // would fail on a null line.
            if (s.delay > 0) {
                final int next = i + 1;
                Sched.later(p, s.delay, () -> {
                    // The remainder is skipped entirely if the player logged out during the wait.
                    if (p.isOnline()) run(p, steps, next, ctx);
                });
                return;
            }
            if (s.block != null) {
                boolean ok = true;
                for (String c : s.block.conditions) {
                    // Block conditions are evaluated with charging enabled, so a legacy money
                    // condition with remove=true withdraws here, and evaluation stops at the first
                    // failure.
                    if (!condition(p, c, ctx, true)) {
                        ok = false;
                        break;
                    }
                }
                List<String> branch = ok ? s.block.then : s.block.otherwise;
                // The chosen branch is compiled and run to its own end before the outer loop
                // continues. A STOP or failed condition inside it ends only the branch, and a
                // delay inside it defers only the rest of the branch.
                if (!branch.isEmpty()) run(p, compile(branch), 0, ctx);
            } else if (isCondition(s.line)) {
                // A standalone failing condition ends the whole run at this point.
                if (!condition(p, s.line, ctx, true)) return;
            } else {
                // Token purchases are detected before generic actions because spending is
                // asynchronous; a non-null price means the loop must hand control to the callback.
                Long tokenPrice = tokenBuy(p, s.line, ctx);
                if (tokenPrice != null) {
                    final int next = i + 1;
                    final long price = tokenPrice;
                    FlareTokens plugin = FlareTokens.get();
                    // The loop returns right after this call, so the remaining steps run only
                    // inside the callback, and only when payment succeeded and the player is still
                    // online.
                    plugin.tokens().spend(p, price, ctx == null ? "action" : ctx.cause, paid -> {
                        if (!p.isOnline()) return;
                        if (!paid) {
                            long has = plugin.tokens().balance(p.getUniqueId());
                            // The missing amount is clamped to zero in case the balance changed
                            // between the failed spend and this read.
                            plugin.lang().send(p, "shop.not-enough",
                                "{price}", Num.commas(price),
                                "{amount}", Num.commas(price),
                                "{missing}", Num.commas(Math.max(0, price - has)));
                            sound(p, "sounds.error");
                        } else {
                            run(p, steps, next, ctx);
                        }
                    });
                    return;
                }
                if (action(p, s.line, ctx) == State.STOP) return;
            }
        }
    }

    /** Evaluate every condition in a list, in order. True only when all of them pass. */
    public static boolean check(Player p, List<String> conditions, Context ctx) {
        // A null list counts as passing. Unlike run, conditions here are checked without charging.
        if (conditions == null) return true;
        for (String c : conditions) if (!condition(p, c, ctx)) return false;
        return true;
    }

    // ---- compilation: lines + if/do/else/end blocks + [delay] ----

    private static List<Step> compile(List<String> lines) {
        // Blank and null lines are dropped. An if block is gathered into one Step, a [delay]
        // becomes a delay-only Step, and every other line becomes a plain line Step.
        List<Step> out = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i) == null ? "" : lines.get(i).trim();
            if (line.isEmpty()) continue;
            if (line.equalsIgnoreCase("if")) {
                Block b = new Block();
                // depth counts nested if lines so that only the outer block's do, else and end
                // switch modes. Nested lines, including their own do, else and end, are copied
                // verbatim into the current section and compiled again when that branch runs.
                int depth = 0;
                int mode = 0; // 0 = condition, 1 = then, 2 = else
                // This shares the outer index i, so after the block the outer loop resumes past
                // its end line. A block with no matching end swallows every remaining line.
                for (i++; i < lines.size(); i++) {
                    String l = lines.get(i) == null ? "" : lines.get(i).trim();
                    if (l.equalsIgnoreCase("if")) depth++;
                    if (depth == 0 && mode == 0 && l.equalsIgnoreCase("do")) {
                        mode = 1;
                        continue;
                    }
                    if (depth == 0 && mode == 1 && l.equalsIgnoreCase("else")) {
                        mode = 2;
                        continue;
                    }
                    if (l.equalsIgnoreCase("end")) {
                        if (depth == 0) break;
                        depth--;
                    }
                    (mode == 0 ? b.conditions : mode == 1 ? b.then : b.otherwise).add(l);
                }
                Step s = new Step();
                s.block = b;
                out.add(s);
                continue;
            }
            Matcher m = TAG.matcher(line);
            if (m.find() && m.group(1).trim().equalsIgnoreCase("delay")) {
                Step s = new Step();
                // The argument is parsed with a fallback of 20, and any result below 1 becomes 1,
                // so a zero or negative delay still waits one unit.
                s.delay = Math.max(1, Num.parseInt(m.group(2), 20));
                out.add(s);
                continue;
            }
            Step s = new Step();
            s.line = line;
            out.add(s);
        }
        return out;
    }

    private static boolean isCondition(String line) {
        // Legacy forms are recognised by prefix, with or without a leading bracket. Bracketed tags
        // are recognised by name after an optional "!" negation prefix.
        String l = line.toLowerCase(Locale.ROOT);
        if (l.startsWith("check(") || l.startsWith("require(")
            || l.startsWith("[check(") || l.startsWith("[require(")) return true;
        Matcher m = TAG.matcher(line);
        if (!m.find()) return false;
        String t = m.group(1).trim().toLowerCase(Locale.ROOT);
        if (t.startsWith("!")) t = t.substring(1);
        return t.equals("has_tokens") || t.equals("has_money") || t.equals("has_permission") || t.equals("permission")
            || t.equals("expression") || t.equals("check") || t.equals("enabled");
    }

    // [buy(tokens)] is charged through a callback, so it is handled before generic action parsing.
    private static Long tokenBuy(Player p, String raw, Context ctx) {
        // Returns the token price for a [buy] or [buy(tokens)] line, and null for anything else,
        // including other currencies and a negative parsed price. Those lines then fall through to
        // action, which reports them.
        Matcher m = TAG.matcher(raw);
        if (!m.find()) return null;
        String lower = m.group(1).trim().toLowerCase(Locale.ROOT);
        if (!lower.startsWith("buy")) return null;
        // Takes the text between the first "(" and the last ")", or to the end if there is no ")";
        // a bare "buy" defaults to tokens. For example "buy(Tokens)" becomes "tokens" because the
        // tag was lowercased.
        String currency = lower.contains("(")
            ? lower.substring(lower.indexOf('(') + 1, lower.lastIndexOf(')') < 0 ? lower.length() : lower.lastIndexOf(')'))
            : "tokens";
        if (!(currency.equals("tokens") || currency.equals("token"))) return null;
        long price = Num.parse(resolve(p, m.group(2), ctx).trim());
        return price < 0 ? null : price;
    }

    // ---- conditions ----

    public static boolean condition(Player p, String raw, Context ctx) {
        // Evaluates without charging, so legacy money conditions with remove=true only test the
        // balance.
        return condition(p, raw, ctx, false);
    }

    /**
     * Placeholders are resolved before matching. Legacy syntaxes are tried in a fixed order, then
     * JavaScript checks, then bracketed tags. A line matching none of these, and any unknown tag,
     * counts as passing.
     */
    public static boolean condition(Player p, String raw, Context ctx, boolean charge) {
        String line = resolve(p, raw, ctx).trim();
        Matcher m;

        if ((m = OLD_PERMISSION.matcher(line)).find()) {
            boolean has = p.hasPermission(m.group(3).trim());
            // Group 2 is the optional "!" that negates the permission test.
            return m.group(2) != null ? !has : has;
        }
        if ((m = OLD_EXPRESSION_1.matcher(line)).find()) {
            return compare(m.group(2).trim(), m.group(3).trim(), m.group(4).trim());
        }
        if ((m = OLD_EXPRESSION_2.matcher(line)).find()) {
            return compare(m.group(2).trim(), m.group(3).trim(), m.group(4).trim());
        }
        if ((m = OLD_MONEY_2.matcher(line)).find()) {
            double amount = Num.parseDouble(m.group(2), 0D);
            if (!VaultHook.has(p, amount)) return false;
            // Money is withdrawn only when charge is true and remove parses as true. The result of
            // the withdrawal then decides the condition; in every other case having enough money
            // is enough.
            return charge && m.group(4) != null && Boolean.parseBoolean(m.group(4)) ? VaultHook.take(p, amount) : true;
        }
        if ((m = OLD_MONEY_1.matcher(line)).find()) return VaultHook.has(p, Num.parseDouble(m.group(2), 0D));
        if ((m = OLD_TOKENS.matcher(line)).find()) return FlareTokens.get().tokens().balance(p.getUniqueId()) >= Num.parse(m.group(2));
        if (line.toLowerCase(Locale.ROOT).contains("javascript")) {
            warnOnce("javascript", "check(javascript,...) is not supported anymore (Java removed its JavaScript engine). Use check(expression;a;op;b).");
            // JavaScript checks always pass, with a single logged warning.
            return true;
        }

        m = TAG.matcher(line);
        if (!m.find()) return true;
        String tag = m.group(1).trim().toLowerCase(Locale.ROOT);
        String arg = m.group(2).trim();
        boolean not = tag.startsWith("!");
        if (not) tag = tag.substring(1);
        boolean result;
        switch (tag) {
            case "has_tokens" ->
                result = FlareTokens.get().tokens().balance(p.getUniqueId()) >= Math.max(0, Num.parse(arg));
            case "has_money" -> result = VaultHook.has(p, Num.parseDouble(arg, 0D));
            case  "has_permission", "permission" -> result = p.hasPermission(arg);
            case "enabled" -> result = enabled(arg);
            case "expression", "check" -> {
                String[] parts = arg.split("\\s+");
                // Needs at least three words. Everything after the operator is rejoined with
                // single spaces, so "%name% equalsignorecase John Smith" compares against "John
                // Smith".
                result = parts.length >= 3 && compare(parts[0], parts[1], join(parts, 2));
            }
            default -> {
                return true; // unknown condition never blocks
            }
        }
        // Applies negation: with not true the result is inverted, otherwise it is returned
        // unchanged.
        return not != result;
    }

    /**
     * Maps a feature name, case-insensitively, to its enabled state, read either from the feature
     * object or from config with the default shown. An unrecognised name is false.
     */
    private static boolean enabled(String what) {
        FlareTokens plugin = FlareTokens.get();
        return switch (what.trim().toLowerCase(Locale.ROOT)) {
            case "daily" -> plugin.daily().enabled();
            case "playtime" -> plugin.playtime().enabled();
            case "exchange" -> plugin.getConfig().getBoolean("exchange.enabled", false);
            case "booster", "boosters" -> plugin.getConfig().getBoolean("booster.enabled", true);
            case "paytoggle" -> plugin.getConfig().getBoolean("pay.allow-toggle", false);
            case "drops" -> plugin.drops().enabled();
            case "quests", "missions" -> plugin.quests().enabled();
            case "season", "seasons" -> plugin.seasons().enabled();
            default -> false;
        };
    }

    /**
     * Rejoins parts from index from onward with single spaces; a from beyond the array gives an
     * empty string.
     */
    private static String join(String[] parts, int from) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < parts.length; i++) {
            if (i > from) sb.append(' ');
            sb.append(parts[i]);
        }
        return sb.toString();
    }

    /**
     * Both sides are converted to plain text and stripped of commas first, so "1,000" equals
     * "1000". Equality operators compare numerically when both sides parse, so "5.0" == "5" is
     * true through compareTo, and fall back to exact string equality otherwise. Ordering operators
     * need two numbers and are false for anything non-numeric.
     */
    private static boolean compare(String a, String op, String b) {
        String pa = Text.plain(a).replace(",", "");
        String pb = Text.plain(b).replace(",", "");
        return switch (op) {
            // number is called again on each side rather than cached; it has no side effects, so
            // only the cost repeats.
            case "==", "=" -> number(pa) != null && number(pb) != null ? number(pa).compareTo(number(pb)) == 0 : pa.equals(pb);
            case "!=" -> number(pa) != null && number(pb) != null ? number(pa).compareTo(number(pb)) != 0 : !pa.equals(pb);
            case "equalsignorecase" -> pa.equalsIgnoreCase(pb);
            default -> {
                BigDecimal x = number(pa);
                BigDecimal y = number(pb);
                if (x == null || y == null) yield false;
                int c = x.compareTo(y);
                yield switch (op) {
                    case ">" -> c > 0;
                    case "<" -> c < 0;
                    case ">=" -> c >= 0;
                    case "<=" -> c <= 0;
                    default -> {
                        // Warned once per distinct operator text, and the check fails.
                        warnOnce("op:" + op, "Unknown operator '" + op + "' in a check (use == != > < >= <=).");
                        yield false;
                    }
                };
            }
        };
    }

    /**
     * Returns null for any text BigDecimal cannot parse, which compare treats as not a number.
     */
    private static BigDecimal number(String s) {
        try {
            return new BigDecimal(s.trim());
        } catch (Exception e) {
            return null;
        }
    }

    // ---- actions ----

    private static String resolve(Player p, String s, Context ctx) {
        // A null Context contributes no placeholder pairs.
        return Placeholders.apply(s, p, ctx == null ? new String[0] : ctx.pairs);
    }

    /**
     * NEXT continues with the following step; STOP ends the run without running later steps.
     */
    private enum State {NEXT, STOP}

    /**
     * Dispatches one tagged line and reports whether the run continues. Arguments are resolved
     * here per action, except message(...) lines. A line without a tag, or with an unknown tag, is
     * warned about once and skipped rather than stopping the run.
     */
    private static State action(Player p, String raw, Context ctx) {
        Matcher m = TAG.matcher(raw);
        if (!m.find()) {
            warnOnce("noTag:" + raw, "Action without [type]: '" + raw + "' (example: \"[CONSOLE] say hi\").");
            return State.NEXT;
        }
        String tag = m.group(1).trim();
        String lower = tag.toLowerCase(Locale.ROOT);
        String arg = m.group(2);
        FlareTokens plugin = FlareTokens.get();
        String cause = ctx == null ? "action" : ctx.cause;

        // Showcase restrictions are applied before any handler so that purchases and skipped
        // actions never reach their normal code.
        if (p != null && Showcase.in(p)) {
            // In showcase mode purchases are denied and stop the run.
            if (lower.startsWith("buy")) {
                Showcase.deny(p);
                return State.STOP;
            }
            // Skipped actions are announced and passed over.
            if (Showcase.skipped(lower)) {
                Showcase.skippedNotice(p);
                return State.NEXT;
            }
        }

        // Reached for buy lines that tokenBuy passed over, such as money purchases, unsupported
        // currencies and invalid prices, as well as buy lines executed without run.
        if (lower.startsWith("buy")) {
            String currency = lower.contains("(")
                ? lower.substring(lower.indexOf('(') + 1, lower.lastIndexOf(')') < 0 ? lower.length() : lower.lastIndexOf(')'))
                : "tokens";
            String value = resolve(p, arg, ctx).trim();
            if (currency.equals("money")) {
                double price = Num.parseDouble(value, -1D);
                if (price < 0) return bad(raw);
                // Without an economy a money purchase stops the run.
                if (!VaultHook.available()) {
                    warnOnce("vault", "[buy(money)] needs Vault and an economy plugin.");
                    return State.STOP;
                }
                // Withdrawal is attempted only after the balance check, and either step failing
                // ends the run with the not-enough-money message.
                if (VaultHook.has(p, price) && VaultHook.take(p, price)) return State.NEXT;
                plugin.lang().send(p, "shop.not-enough-money", "{price}", VaultHook.format(price), "{amount}", value);
                sound(p, "sounds.error");
                return State.STOP;
            }
            if (!(currency.equals("tokens") || currency.equals("token"))) {
                warnOnce("buy:" + currency, "[buy(" + currency + ")] is not supported: use [buy(tokens)] or [buy(money)].");
                return State.STOP;
            }
            long price = Num.parse(value);
            if (price < 0) return bad(raw);
            if (!plugin.tokens().spend(p, price, cause)) {
                long has = plugin.tokens().balance(p.getUniqueId());
                plugin.lang().send(p, "shop.not-enough",
                    "{price}", Num.commas(price),
                    "{amount}", Num.commas(price),
                    "{missing}", Num.commas(Math.max(0, price - has)));
                sound(p, "sounds.error");
                return State.STOP;
            }
            return State.NEXT;
        }

        if (lower.startsWith("tokens_") || lower.startsWith("token_")) {
            // The operation is the text after the first underscore, so "tokens_give" and
            // "token_give" both yield "give".
            String op = lower.substring(lower.indexOf('_') + 1);
            long amount = Num.roll(resolve(p, arg, ctx));
            switch (op) {
                case "give", "add" -> plugin.tokens().give(p.getUniqueId(), p.getName(), amount, cause);
                case "remove", "take" -> plugin.tokens().take(p.getUniqueId(), p.getName(), amount, false, cause);
                case "set" -> plugin.tokens().set(p.getUniqueId(), p.getName(), amount, cause);
                default -> {
                    return bad(raw);
                }
            }
            return State.NEXT;
        }

        if (lower.equals("booster")) {
            String[] f = resolve(p, arg, ctx).trim().split("\\s+");
            if (!plugin.getConfig().getBoolean("booster.enabled", true)) {
                warnOnce("booster-off", "[booster] is used in a shop but booster.enabled is false in config.yml.");
                return State.STOP;
            }
            // The maximum multiplier is never below 1.01, whatever config says.
            double max = Math.max(1.01D, plugin.getConfig().getDouble("booster.max-multiplier", 10D));
            double mult = f.length > 0 ? Boosters.parseMultiplier(f[0], max) : -1D;
            long ms = f.length > 1 ? Sales.duration(f[1]) : -1L;
            // Both a positive multiplier and a positive duration are required, so "[booster] 2"
            // without a duration stops the run as a bad value.
            if (mult <= 0 || ms <= 0) return bad(raw);
            plugin.boosters().givePersonal(p.getUniqueId(), mult, ms);
            return State.NEXT;
        }

        if (lower.startsWith("money_")) {
            // Unlike [buy(money)], a missing economy here only warns and lets the run continue.
            if (!VaultHook.available()) {
                warnOnce("vault", "[money_...] needs Vault and an economy plugin.");
                return State.NEXT;
            }
            double amount = Num.parseDouble(resolve(p, arg, ctx), 0D);
            // Removes the six-character "money_" prefix; an operation other than give, add,
            // remove, take or set is silently ignored.
            String op = lower.substring(6);
            if (op.equals("give") || op.equals("add")) VaultHook.deposit(p, amount);
            else if (op.equals("remove") || op.equals("take")) VaultHook.withdraw(p, amount);
            else if (op.equals("set")) VaultHook.set(p, amount);
            return State.NEXT;
        }

        if (lower.startsWith("message(")) {
            // Removes the eight-character "message(" prefix, so "message(broadcast)" leaves
            // "broadcast)". Any option containing "broadcast" sends the message to everyone.
            String opt = lower.substring(8);
            if (opt.contains("broadcast")) {
                Lang.broadcast(resolve(p, arg, ctx));
            } else {
                // The private form fills only the context pairs and {player}, not the full
                // placeholder resolution used by other actions.
                Lang.deliver(p, Placeholders.pairs(arg, ctx == null ? new String[0] : ctx.pairs).replace("{player}", p.getName()));
            }
            return State.NEXT;
        }

        switch (lower) {
            case "console", "console_command" -> {
                // A leading slash is removed so both "/say hi" and "say hi" work.
                Sched.console(stripSlash(resolve(p, arg, ctx)));
                return State.NEXT;
            }
            case "player", "command", "player_command" -> {
                p.performCommand(stripSlash(resolve(p, arg, ctx)));
                return State.NEXT;
            }
            case "op" -> {
                warnOnce("op", "[op] is not supported for safety reasons. Use [CONSOLE] with {player}.");
                return State.NEXT;
            }
            case "sudo", "chat" -> {
                p.chat(resolve(p, arg, ctx));
                return State.NEXT;
            }
            case "message", "msg" -> {
                Lang.deliver(p, resolve(p, arg, ctx));
                return State.NEXT;
            }
            case "broadcast" -> {
                Lang.broadcast(resolve(p, arg, ctx));
                return State.NEXT;
            }
            case "actionbar", "action_bar" -> {
                Compat.actionBar(p, Text.legacy(resolve(p, arg, ctx)));
                return State.NEXT;
            }
            case "title" -> {
                title(p, resolve(p, arg, ctx));
                return State.NEXT;
            }
            case "sound" -> {
                soundAction(p, resolve(p, arg, ctx));
                return State.NEXT;
            }
            case "effect" -> {
                effect(p, resolve(p, arg, ctx), raw);
                return State.NEXT;
            }
            case "bossbar", "boss_bar" -> {
                if (Ver.atLeast(9)) BossBars.show(p, resolve(p, arg, ctx));
                return State.NEXT;
            }
            case "switch_server", "server", "connect" -> {
                connect(p, resolve(p, arg, ctx).trim());
                return State.NEXT;
            }
            case "close", "exit", "close_menu", "bye", "leave", "stop" -> {
                closeLater(p);
                return State.NEXT;
            }
            case "next-page", "next_page", "nextpage" -> {
                // Next and previous pass a step of plus or minus one with true, while page passes
                // the parsed number with false.
                if (ctx != null && ctx.session != null) ctx.session.turnPage(1, true);
                return State.NEXT;
            }
            case "previous-page", "previous_page", "prev-page", "prev_page", "prevpage" -> {
                if (ctx != null && ctx.session != null) ctx.session.turnPage(-1, true);
                return State.NEXT;
            }
            case "page" -> {
                if (ctx != null && ctx.session != null) ctx.session.turnPage((int) Num.parse(resolve(p, arg, ctx).trim()), false);
                return State.NEXT;
            }
            case "refresh", "update" -> {
                if (ctx != null && ctx.session != null) ctx.session.refresh();
                return State.NEXT;
            }
            case "open", "open_menu", "open_shop", "openmenu", "openshop", "menu", "shop" -> {
                String name = resolve(p, arg, ctx).trim();
                // Opening is deferred through openLater, with the current session passed along, or
                // null without a Context.
                plugin.menus().openLater(p, name, ctx == null ? null : ctx.session);
                return State.NEXT;
            }
            case "back" -> {
                if (ctx != null && ctx.session != null) ctx.session.back();
                else closeLater(p);
                return State.NEXT;
            }
            default -> {
                if (lower.startsWith("op(")) {
                    warnOnce("op", "[op(...)] is not supported for safety reasons. Use [CONSOLE] with {player}.");
                    return State.NEXT;
                }
                warnOnce("unknown:" + lower, "Unknown action [" + tag + "] in: " + raw);
                return State.NEXT;
            }
        }
    }

    /** Close the player's open menu a little later, unless the player already opened another one. */
    public static void closeLater(Player p) {
        // Records the holder of the top inventory now. The close on the next scheduled run happens
        // only if that same holder is still on top, so a different inventory opened in the
        // meantime stays open.
        final InventoryHolder now = Compat.topHolder(p);
        Sched.next(p, () -> {
            if (!p.isOnline()) return;
            if (Compat.topHolder(p) == now) p.closeInventory();
        });
    }

    /**
     * Logs the offending line once and stops the run.
     */
    private static State bad(String raw) {
        warnOnce("bad:" + raw, "Wrong value in the action: " + raw);
        return State.STOP;
    }

    private static String stripSlash(String s) {
        // Only one leading slash is removed, after trimming.
        String t = s.trim();
        return t.startsWith("/") ? t.substring(1) : t;
    }

    /**
     * Plays the sound named at configPath at volume and pitch 1, unless sounds are disabled
     * globally or the path is missing or empty.
     */
    public static void sound(Player p, String configPath) {
        FlareTokens plugin = FlareTokens.get();
        if (!plugin.getConfig().getBoolean("sounds.enabled", true)) return;
        String s = plugin.getConfig().getString(configPath, "");
        if (s != null && !s.isEmpty()) Compat.sound(p, s, 1f, 1f);
    }

    // ---- title / sound ----

    private static void title(Player p, String arg) {
        // Timings are in ticks, defaulting to 10, 40 and 10. Two syntaxes are accepted: "title=...
        // subtitle=..." and "title;subtitle;in;stay;out".
        String title;
        String subtitle = "";
        int in = 10;
        int stay = 40;
        int out = 10;
        String lower = arg.toLowerCase(Locale.ROOT);
        if (lower.startsWith("title=") || lower.startsWith("subtitle=")) {
            int sub = lower.indexOf("subtitle=");
            if (lower.startsWith("subtitle=")) {
                title = "";
                subtitle = arg.substring(9);
            } else {
                // sub is positive only if "subtitle=" appears after the start. For example
                // "title=Hi subtitle=There" gives title "Hi" and subtitle "There".
                if (sub > 0) {
                    title = arg.substring(6, sub).trim();
                    subtitle = arg.substring(sub + 9).trim();
                } else {
                    title = arg.substring(6);
                }
            }
        } else {
            String[] parts = arg.split(";");
            title = parts[0];
            if (parts.length > 1) subtitle = parts[1];
            // Timings apply only when all five parts are present; they are given in seconds and
            // multiplied by 20. For example "Hi;Sub;1;3;1" gives in 20, stay 60 and out 20 ticks.
            if (parts.length > 4) {
                in = (int) (Num.parseDouble(parts[2], 0.5D) * 20);
                stay = (int) (Num.parseDouble(parts[3], 2D) * 20);
                out = (int) (Num.parseDouble(parts[4], 0.5D) * 20);
            }
        }
        Compat.title(p, Text.legacy(title), Text.legacy(subtitle), in, stay, out);
    }

    /**
     * Uses key=value form when "sound=" appears, with quoted values allowed, and positional "name
     * volume pitch" separated by semicolons or spaces otherwise. Volume and pitch default to 1,
     * and nothing plays if the key form has no sound key.
     */
    private static void soundAction(Player p, String arg) {
        String name;
        float volume = 1f;
        float pitch = 1f;
        if (arg.toLowerCase(Locale.ROOT).contains("sound=")) {
            Matcher kv = KV.matcher(arg);
            name = null;
            while (kv.find()) {
                String k = kv.group(1).toLowerCase(Locale.ROOT);
                String v = unquote(kv.group(2));
                if (k.equals("sound")) name = v;
                else if (k.equals("volume")) volume = (float) Num.parseDouble(v, 1D);
                else if (k.equals("pitch")) pitch = (float) Num.parseDouble(v, 1D);
            }
        } else {
            String[] parts = arg.trim().split("[;\\s]+");
            name = parts[0];
            if (parts.length > 1) volume = (float) Num.parseDouble(parts[1], 1D);
            if (parts.length > 2) pitch = (float) Num.parseDouble(parts[2], 1D);
        }
        if (name != null) Compat.sound(p, name, volume, pitch);
    }

    /**
     * Key=value form takes duration directly in ticks and amplifier as given. Positional form
     * takes seconds and a level, so "speed 5 2" gives 100 ticks and amplifier 1.
     */
    private static void effect(Player p, String arg, String raw) {
        String name;
        int ticks = 200;
        int amp = 0;
        if (arg.toLowerCase(Locale.ROOT).contains("effect=")) {
            Matcher kv = KV.matcher(arg);
            name = null;
            while (kv.find()) {
                String k = kv.group(1).toLowerCase(Locale.ROOT);
                String v = unquote(kv.group(2));
                if (k.equals("effect")) name = v;
                else if (k.equals("duration")) ticks = (int) Num.parseDouble(v, 200D);
                else if (k.equals("amplifier")) amp = (int) Num.parseDouble(v, 0D);
            }
        } else {
            String[] parts = arg.trim().split("[;\\s]+");
            name = parts[0];
            if (parts.length > 1) ticks = (int) (Num.parseDouble(parts[1], 10D) * 20);
            // A missing or unparsable level falls back to 1, giving amplifier 0, and results are
            // never negative.
            if (parts.length > 2) amp = Math.max(0, (int) Num.parseDouble(parts[2], 1D) - 1);
        }
        PotionEffectType type = Compat.effect(name);
        if (type == null) {
            warnOnce("effect:" + name, "Unknown effect in: " + raw);
            return;
        }
        // Duration is at least one tick, and the true flag is passed for the second
        // constructor-style argument of addPotionEffect.
        p.addPotionEffect(new PotionEffect(type, Math.max(1, ticks), Math.max(0, amp)), true);
    }

    // ---- switch server (BungeeCord plugin message) ----

    private static void connect(Player p, String server) {
        // An empty server name sends nothing. Otherwise a "Connect" message with the server name
        // is written in UTF form and sent on the BungeeCord channel, and any failure is logged
        // once.
        if (server.isEmpty()) return;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF("Connect");
            out.writeUTF(server);
            p.sendPluginMessage(FlareTokens.get(), "BungeeCord", bytes.toByteArray());
        } catch (Exception e) {
            warnOnce("connect", "Could not send the player to " + server + ": " + e.getMessage());
        }
    }

    // ---- helpers ----

    static String unquote(String v) {
        // Strips one pair of matching outer quotes only; a value shorter than two characters or
        // with mismatched quotes is returned unchanged.
        if (v.length() >= 2 && ((v.startsWith("\"") && v.endsWith("\"")) || (v.startsWith("'") && v.endsWith("'")))) {
            return v.substring(1, v.length() - 1);
        }
        return v;
    }

    /**
     * Set.add returns true only the first time a key is added, so each distinct key logs at most
     * once.
     */
    static void warnOnce(String key, String message) {
        if (warned.add(key)) FlareTokens.get().getLogger().warning(message);
    }

    // ---- script structures ----

    private static final class Step {
        /**
         * Exactly one of these is set per step: line for a plain action or condition, block for an
         * if block, or a positive delay.
         */
        String line;
        Block block;
        long delay;
    }

    private static final class Block {
        /**
         * Raw lines of an if block by section: conditions before do, then before else, and
         * otherwise after else. The branch lists are compiled only when chosen.
         */
        final List<String> conditions = new ArrayList<>();
        final List<String> then = new ArrayList<>();
        final List<String> otherwise = new ArrayList<>();
    }
}
