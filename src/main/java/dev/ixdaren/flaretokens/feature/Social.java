/*
 * Runs four player token features backed by YAML files in the plugin data folder: redeemable codes
 * (codes.yml), pay requests kept only in memory, bounties handed to a Bounties object, and a
 * ticket lottery (lottery.yml). Commands enter through redeem, codeCommand, request, bounty and
 * lottery. Asynchronous results from plugin.tokens() come back through whenComplete callbacks,
 * which check that the player is still online before acting. When the token store is shared, code
 * definitions are mirrored as "codedef-" metadata entries so that other servers can learn or drop
 * them. tick must be called periodically to run bounty upkeep and fire lottery draws.
 */
package dev.ixdaren.flaretokens.feature;

import dev.ixdaren.flaretokens.FlareTokens;
import dev.ixdaren.flaretokens.action.Actions;
import dev.ixdaren.flaretokens.config.Lang;
import dev.ixdaren.flaretokens.util.Num;
import dev.ixdaren.flaretokens.util.Placeholders;
import dev.ixdaren.flaretokens.util.Sched;

import java.io.File;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;

/** Redeem codes, player requests, bounties and the lottery. */
public final class Social implements Listener {

    private final FlareTokens plugin;
    /**
     * Holds each code under "codes.<CODE>" with amount, uses, expires (epoch millis, 0 for none)
     * and created-by; load replaces the whole object.
     */
    private YamlConfiguration codes;            // codes.yml
    private final Bounties bountyData;
    /** anti-spam + network lookup tracking */
    private final Map<UUID, Long> lastRedeem = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Pending requests keyed first by target UUID, then by requester UUID, mapping to {amount,
     * send time in millis}; request caps each inner map at five and expire prunes it.
     */
    private final Map<UUID, Map<UUID, long[]>> requests = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Last known name of each requester, which answer uses to turn a typed name back into a UUID;
     * entries stay after their request ends.
     */
    private final Map<UUID, String> requestNames = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Marks a player whose next redeem call is the retry after a network lookup; redeem removes
     * the mark, so exactly one pass skips the lookup.
     */
    private final java.util.Set<UUID> networkChecked = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /**
     * Holds "tickets.<uuid>.count", "tickets.<uuid>.name" and the "last-draw" key.
     */
    private YamlConfiguration lottery;          // lottery.yml

    /**
     * bountyData must be assigned before load(), because load also reloads the bounty data.
     */
    public Social(FlareTokens plugin) {
        this.plugin = plugin;
        this.bountyData = new Bounties(plugin);
        load();
    }

    /**
     * Rereads every file from disk, so in-memory changes that were never saved are discarded.
     */
    public void load() {
        codes = YamlConfiguration.loadConfiguration(file("codes.yml"));
        bountyData.load();
        lottery = YamlConfiguration.loadConfiguration(file("lottery.yml"));
    }

    private File file(String name) { return new File(plugin.getDataFolder(), name); }

    private void save(YamlConfiguration y, String name) {
        // Writing is skipped entirely while Showcase.actorIn() returns true, and a failed write is
        // only logged, so memory and disk can differ afterwards.
        if (Showcase.actorIn()) return;
        try { y.save(file(name)); }
        catch (Exception e) { plugin.getLogger().warning("Could not save " + name + ": " + e.getMessage()); }
    }

    private Lang lang() { return plugin.lang(); }
    private static String n(long v) { return Num.commas(v); }

    /* ------------------------------- Redeem codes ------------------------------- */

    public void redeem(Player p, String raw) {
        long now = System.currentTimeMillis();
        Long last = lastRedeem.get(p.getUniqueId());
        // Per-player cooldown of 2000 ms: a second try 1500 ms after the first is refused, and
        // because it returns before the put, it does not restart the cooldown.
        if (last != null && now - last < 2000) { lang().send(p, "codes.slow"); return; }
        lastRedeem.put(p.getUniqueId(), now);

        // Codes are case-insensitive: " summer " becomes "SUMMER" in the root locale.
        String code = raw.trim().toUpperCase(java.util.Locale.ROOT);
        ConfigurationSection c = codes.getConfigurationSection("codes." + code);
        // The network lookup runs only on the first pass, for a well-formed code with a shared
        // store. On the retry, remove returns true, which clears the mark and short-circuits, so
        // the local section alone decides.
        if (!networkChecked.remove(p.getUniqueId()) && code.matches("[A-Z0-9_\\-]{1,32}") && plugin.tokens().shared()) {
            // look the code up on the network first, then retry once
            Sched.on(p, plugin.tokens().meta("codedef-" + code)).whenComplete((v, e) -> {
                if (!p.isOnline()) return;
                // An empty stored value means the code was deleted elsewhere, so the local copy is
                // dropped; a non-empty value is stored through learn; a failed lookup leaves local
                // data as it was.
                if (e == null && v != null) { if (v.isEmpty()) { if (codes.isConfigurationSection("codes." + code)) { codes.set("codes." + code, null); save(codes, "codes.yml"); } } else learn(code, v); }
                // Clearing the cooldown lets the recursive call pass the 2000 ms check, and the
                // networkChecked mark makes it skip the lookup.
                lastRedeem.remove(p.getUniqueId());
                networkChecked.add(p.getUniqueId());
                redeem(p, code);
            });
            return;
        }
        // Unknown and malformed codes get the same message.
        if (c == null || !code.matches("[A-Z0-9_\\-]{1,32}")) {
            lang().send(p, "codes.unknown");
            Actions.sound(p, "sounds.error");
            return;
        }

        long expires = c.getLong("expires", 0);
        // expires is absolute epoch millis; 0 or less means the code never expires.
        if (expires > 0 && now > expires) { lang().send(p, "codes.expired"); Actions.sound(p, "sounds.error"); return; }
        // Negative amounts are clamped to 0.
        long amount = Math.max(0, c.getLong("amount", 0));
        // uses: total redemptions allowed; 0 = unlimited
        int uses = Math.max(0, c.getInt("uses", 0));
        String perm = c.getString("permission", "");
        // An empty permission lets anyone redeem.
        if (!perm.isEmpty() && !p.hasPermission(perm)) { lang().send(p, "general.no-permission"); return; }

        // one claim per player and code: only the first redemption runs the effects
        plugin.tokens().claim(p.getUniqueId(), "code-" + code + "-" + p.getUniqueId()).whenComplete((first, error) -> {
            if (error != null) {
                plugin.getLogger().warning("Could not check code " + code + " for " + p.getName() + ": " + error.getMessage());
                if (p.isOnline()) Actions.sound(p, "sounds.error");
                return;
            }
            if (!p.isOnline()) return;
            if (!Boolean.TRUE.equals(first)) { lang().send(p, "codes.already"); Actions.sound(p, "sounds.error"); return; }
            // Both the unlimited and the limited path share these effects; commands run as the
            // console, with {player} replaced by the redeemer's name.
            Runnable give = () -> {
                plugin.tokens().give(p.getUniqueId(), p.getName(), amount, "redeem " + code);
                lang().send(p, "codes.redeemed", "{code}", code, "{amount}", n(amount));
                Actions.sound(p, "sounds.receive");
                for (String cmd : c.getStringList("commands")) {
                    org.bukkit.Bukkit.dispatchCommand(org.bukkit.Bukkit.getConsoleSender(), cmd.replace("{player}", p.getName()));
                }
            };
            if (uses <= 0) give.run();   // unlimited - the claim alone guards the effects
            else Sched.on(p, plugin.tokens().reserve("*", "code." + code, "all", uses))
                    .whenComplete((ok, e2) -> {
                        if (!p.isOnline()) return;
                        // Only a TRUE reservation result runs the effects; false, null or an error
                        // all report the code as used up.
                        if (Boolean.TRUE.equals(ok)) give.run(); else { lang().send(p, "codes.used-up"); Actions.sound(p, "sounds.error"); }
                    });
        });
    }

    /* ------------------------------- Code admin ------------------------------- */

    /** Stores a network code definition (amount|uses|expires[|creator]) locally. */
    private boolean learn(String code, String v) {
        // The split limit of 4 keeps any further '|' inside the creator field. For example,
        // "500|10|0|Admin" gives amount 500, 10 uses, no expiry and creator Admin, while "500|10"
        // has fewer than three fields and is rejected.
        String[] f = v.split("\\|", 4);
        if (f.length < 3) return false;
        try {
            String base = "codes." + code + ".";
            codes.set(base + "amount", Long.parseLong(f[0]));
            codes.set(base + "uses", Integer.parseInt(f[1]));
            codes.set(base + "expires", Long.parseLong(f[2]));
            codes.set(base + "created-by", f.length > 3 ? f[3] : "network");
            // Saved at once so a learned code survives a restart.
            save(codes, "codes.yml");
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** The locally known codes. */
    public org.bukkit.configuration.ConfigurationSection codesSection() {
        // Null when nothing is loaded or no "codes" section exists; codeCount treats that as zero.
        return codes == null ? null : codes.getConfigurationSection("codes");
    }

    public int codeCount() {
        ConfigurationSection c = codesSection();
        return c == null ? 0 : c.getKeys(false).size();
    }

    public void codeCommand(CommandSender s, String label, String[] args) {
        // The subcommand is args[1]; with no subcommand the command lists codes.
        String what = args.length >= 2 ? args[1].toLowerCase(java.util.Locale.ROOT) : "list";
        if (what.equals("create") && args.length >= 4) {
            String code = args[2].toUpperCase(java.util.Locale.ROOT);
            long amount = Num.parse(args[3]);
            // uses and days are optional; negative values clamp to 0, which means unlimited uses
            // and no expiry.
            int uses = args.length >= 5 ? (int) Math.max(0, Num.parse(args[4])) : 0;
            long days = args.length >= 6 ? Math.max(0, Num.parse(args[5])) : 0;
            // Same pattern as redeem: 1 to 32 characters from A-Z, 0-9, _ and -.
            if (!code.matches("[A-Z0-9_\\-]{1,32}") || amount <= 0) { lang().send(s, "codes.usage", "{label}", label); return; }
            // An existing code is never overwritten; it must be deleted first.
            if (codes.isConfigurationSection("codes." + code)) { lang().send(s, "codes.exists", "{code}", code, "{label}", label); return; }
            String base = "codes." + code + ".";
            codes.set(base + "amount", amount);
            codes.set(base + "uses", uses);
            // days turns into an absolute time: 7 days gives now + 604800000 ms.
            codes.set(base + "expires", days > 0 ? System.currentTimeMillis() + days * 86400000L : 0L);
            codes.set(base + "created-by", s.getName());
            save(codes, "codes.yml");
            // Published in the same amount|uses|expires|creator form that learn parses, with
            // expires read back from the stored value.
            if (plugin.tokens().shared()) plugin.tokens().meta("codedef-" + code,
                    amount + "|" + uses + "|" + codes.getLong(base + "expires") + "|" + s.getName());
            dev.ixdaren.flaretokens.data.AdminLog.log(s, "code-create", code, amount,
                    (uses == 0 ? "∞" : String.valueOf(uses)) + " uses" + (days > 0 ? ", " + days + "d" : ""));
            lang().send(s, "codes.created", "{code}", code, "{amount}", n(amount), "{uses}", uses == 0 ? "∞" : String.valueOf(uses), "{days}", days == 0 ? "∞" : String.valueOf(days));
        } else if (what.equals("delete") && args.length >= 3) {
            String code = args[2].toUpperCase(java.util.Locale.ROOT);
            if (codes.getConfigurationSection("codes." + code) == null) { lang().send(s, "codes.unknown"); return; }
            codes.set("codes." + code, null);
            save(codes, "codes.yml");
            // blank the network definition so other servers drop the code too
            if (plugin.tokens().shared()) plugin.tokens().meta("codedef-" + code, "");
            dev.ixdaren.flaretokens.data.AdminLog.log(s, "code-delete", code, 0, "");
            lang().send(s, "codes.deleted", "{code}", code);
        } else if (what.equals("list") && plugin.tokens().shared() && (args.length <= 2 || !args[2].equals("\0"))) {
            // pull the registry so codes made on other servers appear here
            plugin.tokens().metaPrefix("codedef-").whenComplete((all, e) -> {
                if (e == null && all != null) for (java.util.Map.Entry<String, String> en : all.entrySet()) {
                    String code = en.getKey().substring("codedef-".length());
                    String raw = en.getValue();
                    // A blank network value is a deletion marker, so the local copy is removed.
                    if (raw == null || raw.isEmpty()) {
                        if (codes.isConfigurationSection("codes." + code)) { codes.set("codes." + code, null); save(codes, "codes.yml"); }
                        continue;
                    }
                    // Only codes not known locally are learned; an existing local definition wins
                    // even if the network value differs.
                    if (!codes.isConfigurationSection("codes." + code)) learn(code, raw);
                }
                // This runs inside the callback even when the fetch failed, so the local list is
                // always shown.
                codeCommand(s, label, new String[]{args[0], "list", "\0"});
            });
        } else if (what.equals("list")) {
            ConfigurationSection all = codes.getConfigurationSection("codes");
            if (all == null || all.getKeys(false).isEmpty()) { lang().send(s, "codes.none"); return; }
            lang().send(s, "codes.list-header");
            for (String code : all.getKeys(false)) {
                ConfigurationSection c = all.getConfigurationSection(code);
                long exp = c.getLong("expires", 0);
                // Days left round up: 36 hours remaining gives 129600000 / 86400000 = 1, plus 1 =
                // 2; a code past its expiry shows 0.
                String left = exp <= 0 ? "∞" : (exp < System.currentTimeMillis() ? "0" : String.valueOf((exp - System.currentTimeMillis()) / 86400000L + 1));
                lang().send(s, "codes.list-line", "{code}", code, "{amount}", n(c.getLong("amount")), "{uses}", c.getInt("uses") == 0 ? "∞" : String.valueOf(c.getInt("uses")), "{days}", left);
            }
        } else {
            // Any other subcommand, or too few arguments.
            lang().send(s, "codes.usage", "{label}", label);
        }
    }

    /* ------------------------------- Player requests ------------------------------- */

    public void request(Player p, String label, String[] args) {
        // Requests are off unless enabled in the config.
        if (!plugin.getConfig().getBoolean("requests.enabled", false)) { lang().send(p, "requests.disabled"); return; }

        // "accept <name>" or "deny <name>" answers a request; otherwise args[1] is the target and
        // args[2] the amount.
        if (args.length >= 3 && (args[1].equalsIgnoreCase("accept") || args[1].equalsIgnoreCase("deny"))) {
            answer(p, label, args[2], args[1].equalsIgnoreCase("accept"));
            return;
        }
        if (args.length < 3) { lang().send(p, "requests.usage", "{label}", label); return; }
        Player target = org.bukkit.Bukkit.getPlayerExact(args[1]);
        long amount = Num.parse(args[2]);
        // Targets the sender cannot see are reported as not found, the same as offline players.
        if (target == null || !p.canSee(target)) { lang().send(p, "general.player-not-found", "{target}", args[1]); return; }
        if (target.equals(p)) { lang().send(p, "requests.self"); return; }
        if (amount <= 0) { lang().send(p, "general.invalid-amount", "{input}", args[2]); return; }

        // Requests are filed under the target, because the target is the one who answers them.
        java.util.Map<UUID, long[]> mine = requests.computeIfAbsent(target.getUniqueId(), k -> new java.util.concurrent.ConcurrentHashMap<>());
        // Stale entries are pruned first so they neither count toward the limit nor block sending
        // again.
        expire(mine);
        long[] old = mine.get(p.getUniqueId());
        // One pending request per requester and target; a new one waits for an answer or expiry.
        if (old != null) { lang().send(p, "requests.pending", "{target}", target.getName()); return; }
        // At most five pending requests per target.
        if (mine.size() >= 5) { lang().send(p, "requests.busy", "{target}", target.getName()); return; }
        mine.put(p.getUniqueId(), new long[]{amount, System.currentTimeMillis()});
        requestNames.put(p.getUniqueId(), p.getName());
        lang().send(p, "requests.sent", "{target}", target.getName(), "{amount}", n(amount));
        lang().send(target, "requests.received", "{player}", p.getName(), "{amount}", n(amount), "{label}", label, "{seconds}", String.valueOf(expireSeconds()));
        Actions.sound(target, "sounds.receive");
    }

    /**
     * Defaults to 120 seconds, with a floor of 10.
     */
    private long expireSeconds() { return Math.max(10, plugin.getConfig().getLong("requests.expire-seconds", 120)); }

    private void expire(java.util.Map<UUID, long[]> mine) {
        long limit = System.currentTimeMillis() - expireSeconds() * 1000L;
        // v[1] is the send time: with 120 seconds, a request sent at t is dropped once the current
        // time passes t + 120000.
        mine.values().removeIf(v -> v[1] < limit);
    }

    /**
     * Finds the requester by stored name, ignoring case; if several names match, the last one
     * iterated wins.
     */
    private void answer(Player p, String label, String fromName, boolean accept) {
        java.util.Map<UUID, long[]> mine = requests.get(p.getUniqueId());
        if (mine != null) expire(mine);
        UUID from = null;
        if (mine != null) for (UUID id : mine.keySet()) {
            String name = requestNames.get(id);
            if (name != null && name.equalsIgnoreCase(fromName)) from = id;
        }
        if (from == null) { lang().send(p, "requests.none", "{player}", fromName); return; }
        // The request is removed before acting, so accepting or denying both consume it.
        long[] r = mine.remove(from);
        // The requester may be offline; a deny notice then reaches only the one who denied.
        Player requester = org.bukkit.Bukkit.getPlayer(from);
        String name = requestNames.getOrDefault(from, fromName);
        if (!accept) {
            lang().send(p, "requests.denied", "{player}", name);
            if (requester != null) lang().send(requester, "requests.denied-you", "{target}", p.getName(), "{amount}", n(r[0]));
            return;
        }
        // run the acceptor's own pay command so the usual pay checks apply
        p.performCommand(label + " pay " + name + " " + r[0]);
    }

    /* ------------------------------- Bounties ------------------------------- */

    public boolean bountiesOn() { return plugin.getConfig().getBoolean("bounty.enabled", false); }
    /**
     * Gives direct access to the bounty data.
     */
    public Bounties bounties() { return bountyData; }

    /**
     * No arguments lists bounties, one argument shows a target, and two arguments place a bounty,
     * which needs a player sender.
     */
    public void bounty(CommandSender s, String label, String[] args) {
        if (!bountiesOn()) { lang().send(s, "bounty.disabled"); return; }
        if (args.length < 2) { bountyData.list(s); return; }
        if (args.length < 3) { bountyData.show(s, args[1]); return; }
        if (!(s instanceof Player p)) { lang().send(s, "general.players-only"); return; }
        bountyData.place(p, args[1], args[2]);
    }

    /**
     * MONITOR with ignoreCancelled means only deaths that went through reach the bounty data;
     * getKiller may be null and is passed on as is.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDeath(PlayerDeathEvent e) {
        if (!bountiesOn()) return;
        bountyData.killed(e.getEntity(), e.getEntity().getKiller());
    }

    /** Lets the bounty data note each joining player. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(org.bukkit.event.player.PlayerJoinEvent e) {
        // Runs even when bounties are disabled.
        bountyData.seen(e.getPlayer());
    }

    /* ------------------------------- Lottery ------------------------------- */

    public boolean lotteryOn() { return plugin.getConfig().getBoolean("lottery.enabled", false); }
    /**
     * The price has a floor of 1.
     */
    private long ticketPrice() { return Math.max(1, plugin.getConfig().getLong("lottery.ticket-price", 100)); }

    /**
     * The pot is computed, not stored: total tickets times the current price, plus start-pot. For
     * example, 3 and 5 tickets at 100 with start-pot 200 give 1000, and a price change reprices
     * tickets already sold.
     */
    private long pot() {
        long pot = 0;
        ConfigurationSection t = lottery.getConfigurationSection("tickets");
        if (t != null) for (String k : t.getKeys(false)) pot += t.getLong(k + ".count") * ticketPrice();
        return pot + Math.max(0, plugin.getConfig().getLong("lottery.start-pot", 0));
    }

    /**
     * Each configured time is placed today, or tomorrow if it is not after now, and the earliest
     * wins. "8:30" is padded to "08:30" so LocalTime.parse accepts it; entries that cannot be
     * parsed are skipped.
     */
    private java.time.LocalDateTime nextDraw() {
        java.time.LocalDateTime now = java.time.LocalDateTime.now();
        java.time.LocalDateTime best = null;
        for (String t : plugin.getConfig().getStringList("lottery.draw-times")) {
            try {
                java.time.LocalTime lt = java.time.LocalTime.parse(t.trim().length() == 4 ? "0" + t.trim() : t.trim());
                java.time.LocalDateTime at = java.time.LocalDateTime.of(java.time.LocalDate.now(), lt);
                if (!at.isAfter(now)) at = at.plusDays(1);
                if (best == null || at.isBefore(best)) best = at;
            } catch (Exception ignored) {}
        }
        // With no valid time, falls back to tomorrow at 20:00.
        return best == null ? now.plusDays(1).withHour(20).withMinute(0).withSecond(0) : best;
    }

    private String timeLeft() {
        // For example, 5400 seconds shows "1h 30m"; under an hour only minutes are shown.
        long s = java.time.Duration.between(java.time.LocalDateTime.now(), nextDraw()).getSeconds();
        long h = s / 3600, m = (s % 3600) / 60;
        return h > 0 ? h + "h " + m + "m" : m + "m";
    }

    public void lottery(CommandSender s, String label, String[] args) {
        if (!lotteryOn()) { lang().send(s, "lottery.disabled"); return; }
        // Buying needs a player; the console falls through to the info message.
        if (args.length >= 3 && args[1].equalsIgnoreCase("buy") && s instanceof Player p) {
            long count = Num.parse(args[2]);
            long max = Math.max(1, plugin.getConfig().getLong("lottery.max-tickets", 10));
            String base = "tickets." + p.getUniqueId();
            long have = lottery.getLong(base + ".count", 0);
            if (count <= 0) { lang().send(p, "general.invalid-amount", "{input}", args[2]); return; }
            // The cap counts tickets already held: with max 10 and 8 held, buying 3 is refused.
            if (have + count > max) { lang().send(p, "lottery.max", "{max}", n(max), "{have}", n(have)); return; }
            long cost = count * ticketPrice();
            // The count is read again inside the payment callback, so the new tickets are added to
            // whatever is stored at that moment.
            plugin.tokens().spend(p, cost, "lottery tickets (" + count + ")", paid -> {
                if (!paid) { lang().send(p, "pay.not-enough", "{amount}", String.valueOf(cost), "{amount_commas}", n(cost)); return; }
                long now = lottery.getLong(base + ".count", 0) + count;
                lottery.set(base + ".count", now);
                // The name is stored so a winner can be announced while offline.
                lottery.set(base + ".name", p.getName());
                save(lottery, "lottery.yml");
                lang().send(p, "lottery.bought", "{tickets}", n(count), "{cost}", n(cost), "{have}", n(now), "{pot}", n(pot()), "{time}", timeLeft());
                Actions.sound(p, "sounds.buy");
            });
            return;
        }
        // The console always sees 0 tickets.
        long mine = s instanceof Player pp ? lottery.getLong("tickets." + pp.getUniqueId() + ".count", 0) : 0;
        lang().send(s, "lottery.info", "{pot}", n(pot()), "{price}", n(ticketPrice()), "{have}", n(mine), "{time}", timeLeft(), "{label}", label);
    }

    /** Runs bounty upkeep and draws the lottery when a draw time is due. */
    public void tick() {
        if (bountiesOn()) bountyData.tick();
        if (!lotteryOn()) return;
        String key = nextDrawKeyPassed();
        // The "<date> <time>" key makes each draw slot fire once, even though tick keeps seeing it
        // for two minutes; draw saves the key.
        if (key == null || key.equals(lottery.getString("last-draw", ""))) return;
        lottery.set("last-draw", key);
        draw();
    }

    /** If a draw time passed within the last 2 minutes, returns its unique key, else null. */
    private String nextDrawKeyPassed() {
        // A slot matches only within [0, 120) seconds after it, so tick must run at least once
        // every two minutes or that draw is skipped.
        java.time.LocalDateTime now = java.time.LocalDateTime.now();
        for (String t : plugin.getConfig().getStringList("lottery.draw-times")) {
            try {
                java.time.LocalTime lt = java.time.LocalTime.parse(t.trim().length() == 4 ? "0" + t.trim() : t.trim());
                java.time.LocalDateTime at = java.time.LocalDateTime.of(java.time.LocalDate.now(), lt);
                long diff = java.time.Duration.between(at, now).getSeconds();
                if (diff >= 0 && diff < 120) return java.time.LocalDate.now() + " " + lt;
            } catch (Exception ignored) {}
        }
        return null;
    }

    /**
     * Public, so it can also be triggered outside tick.
     */
    public void draw() {
        ConfigurationSection t = lottery.getConfigurationSection("tickets");
        java.util.Map<String, Long> entries = new java.util.LinkedHashMap<>();
        long total = 0;
        if (t != null) for (String k : t.getKeys(false)) {
            long c = t.getLong(k + ".count", 0);
            // Only holders with a positive count take part.
            if (c > 0) { entries.put(k, c); total += c; }
        }
        long minPlayers = Math.max(1, plugin.getConfig().getLong("lottery.min-players", 2));
        // min-players counts distinct ticket holders, not tickets; the default is 2.
        if (entries.size() < minPlayers) {
            // not enough players — keep the tickets for the next draw
            save(lottery, "lottery.yml");
            if (!entries.isEmpty()) Lang.broadcast(Placeholders.apply(lang().raw("lottery.postponed"), null, "{min}", String.valueOf(minPlayers)));
            return;
        }
        // Weighted pick: with A=3 and B=5, values 0 to 2 choose A and 3 to 7 choose B, so each
        // holder's chance matches their ticket count.
        long pick = java.util.concurrent.ThreadLocalRandom.current().nextLong(total);
        String winner = null;
        for (java.util.Map.Entry<String, Long> e : entries.entrySet()) {
            pick -= e.getValue();
            if (pick < 0) { winner = e.getKey(); break; }
        }
        // The pot is read while the tickets still exist.
        long pot = pot();
        double cut = Math.max(0, Math.min(100, plugin.getConfig().getDouble("lottery.house-cut-percent", 0)));
        // cut is clamped to 0 to 100: a pot of 1000 with a 10 cut gives floor(900.0) = 900.
        long prize = (long) Math.floor(pot * (100 - cut) / 100.0);
        String name = t.getString(winner + ".name", "?");
        // Ticket keys are player UUID strings.
        UUID id = UUID.fromString(winner);
        long tickets = entries.get(winner);
        // Clearing the tickets resets the next pot to start-pot.
        lottery.set("tickets", null);
        save(lottery, "lottery.yml");
        plugin.tokens().give(id, name, prize, "lottery win");
        Lang.broadcast(Placeholders.apply(lang().raw("lottery.winner"), null, "{player}", name, "{amount}", n(prize), "{tickets}", n(tickets), "{total}", n(total)));
    }
}
