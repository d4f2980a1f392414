/*
 * Listens for Votifier votes, found by reflection at runtime, and turns each one into a token
 * payout. hook registers a listener that reads the username and service name from the event and
 * passes them to vote on the global scheduler. vote looks up the account, pays it, messages the
 * player if online, broadcasts, then calls bonus and tells quests. bonus counts the player's votes
 * for the current day in stored meta and in memory, and pays an extra reward when the count
 * reaches the configured number.
 */
package dev.ixdaren.flaretokens.feature;

import dev.ixdaren.flaretokens.FlareTokens;
import dev.ixdaren.flaretokens.action.Actions;
import dev.ixdaren.flaretokens.config.Lang;
import dev.ixdaren.flaretokens.util.Num;
import dev.ixdaren.flaretokens.util.Placeholders;
import dev.ixdaren.flaretokens.util.Sched;

import java.time.LocalDate;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * Pays out Votifier votes. Votifier is an optional dependency, so the event is found and
 * read with reflection; nothing is hooked up when Votifier is missing.
 */
public final class Votes implements Listener {

    private final FlareTokens plugin;
    /**
     * Keeps hook from registering twice; stays false when the Votifier class is absent or
     * registration fails.
     */
    private boolean hooked;

    // Today's vote count per player, in case the stored value lags behind.
    private final Map<UUID, int[]> counts = new ConcurrentHashMap<>();

    public Votes(FlareTokens plugin) {
        this.plugin = plugin;
    }

    public boolean hooked() {
        return hooked;
    }

    public boolean enabled() {
        return plugin.getConfig().getBoolean("votes.enabled", false);
    }

    @SuppressWarnings("unchecked")
    public void hook() {
        if (hooked) return;
        try {
            // The class is only known at runtime, so this cast is unchecked, hence the annotation.
            Class<? extends Event> event = (Class<? extends Event>)
                    Class.forName("com.vexsoftware.votifier.model.VotifierEvent");
            // Read the vote on the vote's own thread, then only switch to the global tick for the work.
            Bukkit.getPluginManager().registerEvent(event, this, EventPriority.NORMAL, (listener, e) -> {
                // The executor can be handed other event types, so anything that is not the
                // Votifier event is ignored.
                if (!event.isInstance(e)) return;
                try {
                    Object vote = e.getClass().getMethod("getVote").invoke(e);
                    String user = String.valueOf(vote.getClass().getMethod("getUsername").invoke(vote));
                    String service = String.valueOf(vote.getClass().getMethod("getServiceName").invoke(vote));
                    // Rewards run on the global scheduler.
                    Sched.global(() -> vote(user, service));
                } catch (Throwable ex) {
                    plugin.getLogger().warning("Could not read a vote: " + ex.getMessage());
                }
            }, plugin, true); // ignoreCancelled
            hooked = true;
        } catch (NoClassDefFoundError | ClassNotFoundException expected) {
            // Votifier isn't installed. Quiet is correct here.
        } catch (Throwable t) {
            plugin.getLogger().warning("Could not listen to votes: " + t.getMessage());
        }
    }

    /**
     * Pays out one vote. A player who never joined gets nothing; that is only logged.
     */
    public void vote(String user, String service) {
        if (!enabled() || user == null) return;
        String name = user.trim();
        // The name must be 1 to 32 letters, digits, underscores, dots or stars; any other vote is
        // dropped without a log line.
        if (!name.matches("[A-Za-z0-9_.*]{1,32}")) return;
        // The service name is reduced to letters, digits, dots, underscores, spaces and dashes,
        // and null becomes "".
        String site = service == null ? "" : service.replaceAll("[^A-Za-z0-9._ -]", "");
        // Negative results are clamped to 0; "5" is the default when the setting is missing.
        long amount = Math.max(0, Num.roll(plugin.getConfig().getString("votes.tokens", "5")));

        // A failed lookup is logged as a warning with its cause and a missing account is logged;
        // in both cases nothing is paid.
        plugin.tokens().find(name).whenComplete((acc, error) -> {
            if (error != null) {
                plugin.getLogger().warning("Vote of " + name + " (" + site
                        + "): could not look up the account, no tokens given: " + error.getMessage());
                return;
            }
            if (acc == null) {
                // Never joined: nothing is given, only logged.
                plugin.getLogger().info("Vote of " + name + " (" + site
                        + "): this player never joined, no tokens given.");
                return;
            }
            UUID id = acc.uuid;
            // Falls back to the name from the vote when the account has no stored name.
            String shown = acc.name != null ? acc.name : name;
            // With an amount of 0 nothing is given, but the thanks message, broadcast, bonus and
            // quest progress still happen.
            if (amount > 0) plugin.tokens().give(id, shown, amount, "vote " + site);

            Player online = Bukkit.getPlayer(id);
            if (online != null) {
                Sched.run(online, () -> {
                    plugin.lang().send(online, "votes.thanks",
                            "{amount}", String.valueOf(amount), "{amount_commas}", Num.commas(amount),
                            "{service}", site);
                    Titles.show(online, "vote", "{amount}", String.valueOf(amount),
                            "{amount_commas}", Num.commas(amount), "{service}", site);
                    Actions.sound(online, "sounds.receive");
                });
            }
            if (plugin.getConfig().getBoolean("votes.broadcast", true)) {
                String text = plugin.lang().raw("votes.broadcast");
                // A missing or empty broadcast text turns the broadcast off even when
                // votes.broadcast is true.
                if (text != null && !text.isEmpty()) {
                    Lang.broadcast(Placeholders.apply(text, null,
                            "{player}", shown, "{amount}", String.valueOf(amount),
                            "{amount_commas}", Num.commas(amount), "{service}", site));
                }
            }
            // Runs whether or not the player is online, so offline voters still build toward the
            // daily bonus.
            bonus(id, shown);
            plugin.quests().event(id, "vote", null, 1L);
        });
    }

    private void bonus(UUID id, String name) {
        int need = plugin.getConfig().getInt("votes.daily-bonus-votes", 0);
        // A setting of 0 or below turns the daily bonus off entirely.
        if (need <= 0) return;
        String key = "votes-" + id;
        // ISO date string; it keys both the stored value and the in-memory entry, so the count
        // restarts each day.
        String today = LocalDate.now().toString();
        plugin.tokens().meta(key).whenComplete((v, error) -> {
            if (error != null) return;
            int stored = 0;
            // Stored as the date, a '|', then the count. A value from another day or with an
            // unreadable count is treated as 0.
            if (v != null && v.startsWith(today + "|")) {
                try { stored = Integer.parseInt(v.substring(today.length() + 1)); }
                catch (NumberFormatException ignored) { }
            }
            int[] mem = counts.get(id);
            // The memory entry counts only if its hash matches today's date, and the larger of the
            // two counts wins. Example: stored 2 and memory 3 give 3 + 1 = 4.
            int count = (mem != null && mem[0] == today.hashCode() ? Math.max(mem[1], stored) : stored) + 1;
            counts.put(id, new int[]{today.hashCode(), count});
            plugin.tokens().meta(key, today + "|" + count);
            // Equality, not at-least, so the bonus is paid once per day: with a need of 3, the
            // third vote pays and the fourth does not.
            if (count == need) {
                long extra = Math.max(0, Num.roll(plugin.getConfig().getString("votes.daily-bonus-tokens", "10")));
                if (extra <= 0) return;
                plugin.tokens().give(id, name, extra, "vote bonus");
                Player online = Bukkit.getPlayer(id);
                if (online != null) {
                    Sched.run(online, () -> plugin.lang().send(online, "votes.bonus",
                            "{amount}", String.valueOf(extra),
                            "{amount_commas}", Num.commas(extra), "{votes}", String.valueOf(need)));
                }
            }
        });
    }
}
