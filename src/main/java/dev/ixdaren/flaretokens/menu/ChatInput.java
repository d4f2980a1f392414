/*
 * Captures a player's next chat line as the answer to a prompt. `ask()` registers a pending `Ask`
 * under the player's UUID with a two-minute deadline, then on the next tick closes the inventory
 * and sends the prompt. `onChat` removes the pending ask, cancels the message, and runs the answer
 * on the player's scheduler, or runs the cancel callback instead for "cancel" or a late reply. The
 * cancel command and quitting also clear the pending ask.
 */
package dev.ixdaren.flaretokens.menu;

import dev.ixdaren.flaretokens.FlareTokens;
import dev.ixdaren.flaretokens.data.AdminLog;
import dev.ixdaren.flaretokens.feature.Showcase;
import dev.ixdaren.flaretokens.util.Sched;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** Reads a player's next chat message as input. */
public final class ChatInput implements Listener {

  private final FlareTokens plugin;
  /**
   * A concurrent map, because `onChat` reads it on async chat threads.
   */
  private final Map<UUID, Ask> waiting = new ConcurrentHashMap<>();

  public ChatInput(FlareTokens plugin) {
    this.plugin = plugin;
  }

  /** Ask the player for a line of text, then run the callback with it. */
  public void ask(Player p, String prompt, String current, Consumer<String> answer, Runnable cancel) {
    ask(p, prompt, current, answer, cancel, new String[0]);
  }

  /** As {@link #ask(Player, String, String, Consumer, Runnable)}, with the prompt's own tags. */
  public void ask(Player p, String prompt, String current, Consumer<String> answer, Runnable cancel,
      String... pairs) {
    // A new ask replaces any pending one for the same player without running the old one's cancel
    // callback.
    waiting.put(p.getUniqueId(),
        new Ask(answer, cancel, System.currentTimeMillis() + 120_000L));
    // The `{current}` pair comes first and the caller's pairs follow it.
    String[] all = new String[pairs.length + 2];
    all[0] = "{current}";
    all[1] = current == null ? "" : current;
    System.arraycopy(pairs, 0, all, 2, pairs.length);
    Sched.next(p, () -> {
      p.closeInventory();
      plugin.lang().send(p, prompt, all);
      // show the current value, if there is one
      if (current != null && !current.isEmpty()) {
        plugin.lang().send(p, "input.hint", "{current}", current);
      } else {
        plugin.lang().send(p, "input.hint-empty");
      }
    });
  }

  /** Stop waiting for the player's next message. */
  public void forget(UUID id) {
    waiting.remove(id);
  }

  public boolean waiting(Player p) {
    return waiting.containsKey(p.getUniqueId());
  }

  /**
   * Lowest priority, so the chat message is cancelled before other listeners see it.
   */
  @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
  public void onChat(AsyncPlayerChatEvent e) {
    // Removing the ask means only one message is ever taken as the answer.
    Ask a = waiting.remove(e.getPlayer().getUniqueId());
    if (a == null) {
      return;
    }
    e.setCancelled(true);
    String text = e.getMessage().trim();
    // The chat event is asynchronous, so the callbacks are moved onto the player's scheduler.
    Sched.next(e.getPlayer(), () -> {
      if (!e.getPlayer().isOnline()) {
        return;
      }
      // Expiry is checked only when a reply arrives; no timer runs the cancel callback at two
      // minutes.
      if (System.currentTimeMillis() > a.until || text.equalsIgnoreCase("cancel")) {
        plugin.lang().send(e.getPlayer(), "input.cancelled");
        if (a.cancel != null) {
          a.cancel.run();
        }
        return;
      }
      // showcase players answer within showcase mode
      if (Showcase.in(e.getPlayer())) {
        Showcase.as(e.getPlayer(), () -> a.answer.accept(text));
        return;
      }
      // admins' answers are logged under their name
      if (e.getPlayer().hasPermission("flaretokens.admin") || e.getPlayer().isOp()) {
        // Players with the admin permission, or ops, have their answer recorded under their own
        // name.
        AdminLog.as(e.getPlayer().getName(), () -> a.answer.accept(text));
      } else {
        a.answer.accept(text);
      }
    });
  }

  /**
   * Lets "/flaretokens input cancel" cancel a pending question; the command itself is swallowed.
   */
  @EventHandler(priority = EventPriority.LOWEST)
  public void onCommand(PlayerCommandPreprocessEvent e) {
    String m = e.getMessage().trim().toLowerCase(Locale.ROOT);
    // Example: "/flaretokens input cancel" and "/flaretokens:flaretokens input cancel" match, and
    // other commands pass through. A matching command is swallowed even when no question is
    // pending.
    if (!m.matches("/[a-z0-9_:]*\\s+input\\s+cancel")
        || !(m.startsWith("/flaretokens ") || m.startsWith("/flaretokens:flaretokens "))) {
      return;
    }
    e.setCancelled(true);
    Ask a = waiting.remove(e.getPlayer().getUniqueId());
    if (a != null) {
      plugin.lang().send(e.getPlayer(), "input.cancelled");
      if (a.cancel != null) {
        // The message is sent immediately, but the cancel callback runs on the next tick.
        Sched.next(e.getPlayer(), a.cancel);
      }
    }
  }

  @EventHandler
  public void onQuit(PlayerQuitEvent e) {
    // Leaving drops the question without running its cancel callback.
    waiting.remove(e.getPlayer().getUniqueId());
  }

  private static final class Ask {

    final Consumer<String> answer;
    final Runnable cancel;
    /**
     * An absolute deadline in epoch milliseconds.
     */
    final long until;

    Ask(Consumer<String> answer, Runnable cancel, long until) {
      this.answer = answer;
      this.cancel = cancel;
      this.until = until;
    }
  }
}
