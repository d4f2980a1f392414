/*
 * Runs a shop purchase from click to delivery. start() checks permission, the cached per-player
 * limit, the cached global stock and the balance, then hands off to the visual dialog, the legacy
 * confirm screen or a next-tick execute(). execute() takes the per-player busy lock, re-quotes the
 * price, reserves a limit slot and then a stock slot, spends the tokens and calls deliver(). Every
 * branch of execute() releases the busy lock and undoes whatever reservations it already made. The
 * session's bought and sold maps are a local cache of the reserved counts, so start() can refuse
 * early without a round trip.
 */
package dev.ixdaren.flaretokens.menu;

import dev.ixdaren.flaretokens.FlareTokens;
import dev.ixdaren.flaretokens.action.Actions;
import dev.ixdaren.flaretokens.feature.Showcase;
import dev.ixdaren.flaretokens.util.ItemSpec;
import dev.ixdaren.flaretokens.util.Num;
import dev.ixdaren.flaretokens.util.Placeholders;
import dev.ixdaren.flaretokens.util.Sched;
import dev.ixdaren.flaretokens.util.Text;

import java.time.LocalDate;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The buy flow: pre-checks (permission, limit, stock, balance), the optional
 * confirmation, the limit/stock reservation, the payment and the delivery.
 * Confirmation dialogs are served by the visual flows when available, with
 * fallback to the legacy confirmation screen.
 */
final class Purchase {
  /** Single buy in flight per player (double-click / await window): debounce over the reservations. */
  private static final Set<UUID> busy =
      Collections.newSetFromMap(new ConcurrentHashMap<>());

  /**
   * Only static entry points; never instantiated.
   */
  private Purchase() {}

  /**
   * Account key for the reservations: shop id + item key, truncated to 100
   * characters (with a hash suffix) so long ids stay within bounds.
   */
  static String key(MenuDef def, MenuItem it) {
    // The shop id is lower-cased but the item key is not, so "Main" with item "sword" gives
    // "main.sword".
    String k = def.id.toLowerCase(Locale.ROOT) + '.' + it.key;
    // A 130-character key becomes its first 80 characters, a '#', and up to 8 hex digits of its
    // hash, so at most 89 characters. Keys of 100 or fewer characters pass through unchanged.
    return k.length() <= 100 ? k : k.substring(0, 80) + '#' + Integer.toHexString(k.hashCode());
  }

  /** Period bucket for the reservations: "hourly" or "Nh" = hour bucket since the epoch, day/week/month = calendar date, anything else (or null) = "all". */
  static String period(String reset) {
    // Uses the system default time zone, so the day, week and month buckets roll over at local
    // midnight.
    LocalDate d = LocalDate.now();
    String r = reset == null ? "never" : reset;
    if (r.equals("hourly") || r.matches("\\d{1,3}h")) {
      // "0h" is clamped to 1, so it acts like "hourly". Four or more digits fail the regex and
      // fall through to "all".
      long hours = r.equals("hourly") ? 1 : Math.max(1, Long.parseLong(r.substring(0, r.length() - 1)));
      // Example: "6h" at 36,000,000 ms is 10 hours since the epoch, and 10 / 6 = 1, giving "h1-6".
      // The "-6" suffix keeps buckets of different lengths apart.
      return "h" + System.currentTimeMillis() / 3_600_000L / hours + '-' + hours;
    }
    switch (r) {
      case "daily", "day": return d.toString();
      // ISO week-based year plus the unpadded week number, so the last days of a calendar year can
      // share a bucket with the next year.
      case "weekly", "week": return d.get(IsoFields.WEEK_BASED_YEAR) + "-W"
          + d.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR);
      // The month is not zero-padded; it only needs to be equal within a month, not sortable.
      case "monthly", "month": return d.getYear() + "-" + d.getMonthValue();
      default: return "all";
    }
  }

  /**
   * Buy flow: pre-checks (permission, per-player limit, global stock,
   * balance) and then the confirmation dialog if the effective price clears
   * shop.confirm-above. The limit/stock reservation is deferred until after the confirmation,
   * at the moment of delivery.
   */
  static void start(MenuSession s, MenuItem it, int qty) {
    // A direct call from a menu click or another caller; the confirm screens re-enter at
    // execute(), not here.
    FlareTokens plugin = FlareTokens.get();
    Player p = s.player;
    MenuItem.Product pr = it.product;
    if (pr.permission != null && !p.hasPermission(pr.permission)) {
      fail(s, "shop.no-permission-item", it);
      return;
    }
    // Any qty of 0 or below is treated as 1.
    qty = Math.max(1, qty);
    // This quote uses the raw qty. execute() later clamps the count to the bulk size and quotes
    // again.
    long price = plugin.sales().price(s.def.id, pr) * qty;
    // Reads only the cached counters. The store is consulted only at reservation time in
    // execute().
    if (pr.limit > 0 && s.bought.getOrDefault(it.key, 0) >= pr.limit) {
      fail(s, "shop.limit-reached", it);
      return;
    }
    if (pr.stock > 0 && s.sold.getOrDefault(it.key, 0) >= pr.stock) {
      fail(s, "shop.sold-out", it);
      return;
    }
    // A quick refusal to spare a dialog the player cannot afford; spend() in execute() is what
    // actually enforces the balance.
    if (plugin.tokens().balance(p.getUniqueId()) < price) {
      long has = plugin.tokens().balance(p.getUniqueId());
      plugin.lang().send(p, "shop.not-enough", "{price}", Num.commas(price), "{amount}",
          Num.commas(price), "{missing}", Num.commas(Math.max(0L, price - has)), "{product}", name(s, it));
      Actions.sound(p, "sounds.error");
      return;
    }
    // Confirmation: the per-item override wins; otherwise shop.confirm-above.
    // Players in Showcase always get the confirmation.
    long confirmAbove = plugin.getConfig().getLong("shop.confirm-above", 0L);
    // pr.confirm is a Boolean override, and null means use the threshold. Example: confirm-above
    // 1000 and a price of 250 × 4 = 1000 asks for confirmation, since the test is >=. A threshold
    // of 0 never asks.
    boolean confirm = Showcase.in(p) || (pr.confirm != null ? pr.confirm
        : confirmAbove > 0 && price >= confirmAbove);
    // An effectively final copy for the lambda below, because qty was reassigned.
    int count = qty;
    // Try the visual confirmation dialog first, then the legacy confirmation screen;
    // without a confirmation the purchase runs on the next tick.
    if (confirm && buyDialog(plugin, s, it, price, count)) {
      return;
    }
    // Runs execute() directly when no confirmation is needed, or when the legacy screen could not
    // open. A successful openConfirm leaves the flow to that screen. agreed = -1 skips the
    // price-changed check.
    if (!confirm || !plugin.menus().openConfirm(s, it, price, count)) {
      Sched.next(p, () -> {
        // The player may have logged out before the next tick.
        if (p.isOnline()) {
          execute(s, it, -1, count);
        }
      });
    }
  }

  /** Opens the visual confirmation dialog: true = the dialog now owns the flow. */
  private static boolean buyDialog(FlareTokens plugin, MenuSession s, MenuItem it, long price, int count) {
    Player p = s.player;
    ItemStack shown = null;
    // Lift the item exactly as it sits in the shop, then strip the product lines
    // from its lore below.
    if (!it.slots.isEmpty() && s.getInventory() != null) {
      // Only the first slot is read; every slot shows the same rendered item.
      ItemStack inMenu = s.getInventory().getItem(it.slots.get(0));
      // A clone, so editing the lore below never alters the live menu item.
      shown = inMenu == null ? null : inMenu.clone();
    }
    if (shown != null && it.product != null && shown.hasItemMeta() && shown.getItemMeta().hasLore()) {
      ItemMeta meta = shown.getItemMeta();
      List<String> lore = new ArrayList<>(meta.getLore());
      // Strip EXACTLY the product block, counted by size from the end, so the item's
      // own lore before it survives. Only then tidy a now-trailing blank separator.
      int added = s.productLines(it).size();
      // Example: 7 lore lines with 3 product lines keeps the first 4. If the product block is
      // longer than the lore, keep becomes 0 and all lore is dropped.
      int keep = Math.max(0, lore.size() - added);
      List<String> own = new ArrayList<>(lore.subList(0, keep));
      // Removes every trailing blank line left after the cut, counting color-only lines as blank.
      while (!own.isEmpty() && ChatColor.stripColor(own.get(own.size() - 1)).trim().isEmpty()) {
        own.remove(own.size() - 1);
      }
      meta.setLore(own);
      shown.setItemMeta(meta);
    }
    String product = name(s, it);
    String[] pairs = {"{product}", product, "{price}", Num.commas(price), "{amount}", String.valueOf(count),
        "{balance}", Num.commas(plugin.tokens().balance(p.getUniqueId())), "{menu}", s.def.id};
    // A named copy of the session for the callbacks.
    MenuSession shop = s;
    // Returns whatever the flows report. On false, start() falls back to the legacy screen.
    return plugin.visuals().flows().confirm(p, "buy", shown, pairs,
        () -> { // accepted — re-resolve; the item may have vanished in the meantime
          // The reopened session may be a new object, so execute() and its quota cache work on
          // that one.
          MenuSession now = plugin.menus().reopen(p, shop);
          MenuItem same = now.def.items.get(it.key);
          if (same != null && same.product != null) {
            // The price shown in the dialog becomes the ceiling for the re-quote in execute().
            execute(now, same, price, count);
          }
        },
        () -> plugin.menus().reopen(p, shop)); // cancelled: back to the same shop
  }

  /**
   * Delivery flow, reached also from the confirmation: reserves the limit/stock
   * slot, spends the tokens and delivers. A per-player lock keeps a second
   * confirm or a double-click from running twice against the reservations or
   * the balance.
   */
  static void execute(MenuSession shop, MenuItem it, long agreed, int qty) {
    // Reached from start(), the visual dialog and the legacy confirm screen. It repeats the
    // permission check because time has passed since the click.
    FlareTokens plugin = FlareTokens.get();
    Player p = shop.player;
    MenuItem.Product pr = it.product;
    // Showcase players must not touch the real balance.
    if (Showcase.deny(p)) {
      // Re-rendering resets the clicked slot to its normal look.
      if (plugin.menus().isOpen(p, shop)) {
        shop.render();
      }
      return;
    }
    if (pr.permission != null && !p.hasPermission(pr.permission)) {
      fail(shop, "shop.no-permission-item", it);
      return;
    }
    // Returns without any message. Every later exit removes this UUID again, including the finally
    // block after payment.
    if (!busy.add(p.getUniqueId())) { // purchase already in flight: ignore the late one
      return;
    }
    // A bulk product costs count × the CURRENT price: re-quoted against what the
    // confirmation agreed to (agreed = -1 on the direct path).
    int count = pr.bulk > 1 ? Math.max(1, Math.min(qty, pr.bulk)) : 1;
    long now = plugin.sales().price(shop.def.id, pr) * count;
    // Only a rise is refused. A price that dropped since the dialog is charged at the lower
    // current price.
    if (agreed >= 0 && now > agreed) {
      busy.remove(p.getUniqueId());
      fail(shop, "shop.price-changed", it);
      return;
    }
    // The same key serves two reservation accounts: the player's UUID for the limit, and "*" for
    // the shared stock.
    String ikey = key(shop.def, it);
    String who = p.getUniqueId().toString();
    // Periods are computed once here, so the release calls below free exactly the buckets that
    // were reserved, even across a boundary.
    String limitPeriod = period(pr.limitReset);
    String stockPeriod = period(pr.stockReset);
    // Reserve first the limit slot, then the stock slot; then spend. On failure the
    // reservations are released again.
    CompletableFuture<Boolean> limitOk = pr.limit > 0
        ? Sched.on(p, plugin.tokens().reserve(who, ikey, limitPeriod, pr.limit))
        : CompletableFuture.completedFuture(true);
    // The stock slot is reserved only after the limit slot is confirmed. A store error (e1) and a
    // full quota (false) are handled differently below.
    limitOk.whenComplete((okLimit, e1) -> {
      if (e1 == null && Boolean.TRUE.equals(okLimit)) {
        CompletableFuture<Boolean> stockOk = pr.stock > 0
            ? Sched.on(p, plugin.tokens().reserve("*", ikey, stockPeriod, pr.stock))
            : CompletableFuture.completedFuture(true);
        stockOk.whenComplete((okStock, e2) -> {
          if (e2 == null && Boolean.TRUE.equals(okStock)) {
            // Undoes both reservations and the lock when payment does not go through. Messages are
            // skipped for a player who went offline.
            Runnable notPaid = () -> {
              busy.remove(p.getUniqueId());
              if (pr.limit > 0) {
                plugin.tokens().release(who, ikey, limitPeriod);
              }
              if (pr.stock > 0) {
                plugin.tokens().release("*", ikey, stockPeriod);
              }
              if (p.isOnline()) {
                long has = plugin.tokens().balance(p.getUniqueId());
                plugin.lang().send(p, "shop.not-enough", "{price}", Num.commas(now), "{amount}",
                    Num.commas(now), "{missing}", Num.commas(Math.max(0L, now - has)),
                    "{product}", name(shop, it));
                Actions.sound(p, "sounds.error");
                if (plugin.menus().isOpen(p, shop)) {
                  shop.render();
                }
              }
            };
            // A player who left during the reservation is never charged, and the slots are handed
            // back.
            if (!p.isOnline()) {
              notPaid.run();
              return;
            }
            Sched.run(p, () -> plugin.tokens().spend(p, now,
                "shop " + shop.def.id + ": " + it.key + (count > 1 ? " x" + count : ""), paid -> {
                  if (!paid) {
                    notPaid.run();
                    return;
                  }
                  try {
                    // Cached quotas advance only on a paid purchase.
                    if (pr.limit > 0) {
                      // Counters move by one per purchase, not per unit, matching the single slot
                      // reserved for the whole bulk buy.
                      shop.bought.merge(it.key, 1, Integer::sum);
                    }
                    if (pr.stock > 0) {
                      shop.sold.merge(it.key, 1, Integer::sum);
                    }
                    deliver(shop, it, now, count);
                    // The dynamic price reacts per UNIT sold.
                    for (int i = 0; i < count; i++) {
                      // Called once per unit, so a 16-unit bulk buy moves the dynamic price as
                      // much as 16 single buys.
                      plugin.prices().bought(pr.ref(), pr.dynamic());
                    }
                    plugin.quests().event(p.getUniqueId(), "buy", null, count);
                    // The spend quest gets the full charged amount, not the unit price.
                    plugin.quests().event(p.getUniqueId(), "spend", null, now);
                  } finally {
                    // Always released: a throw in a delivery step must not leave
                    // the player locked out of shopping.
                    busy.remove(p.getUniqueId());
                    // Render ONLY on the shop still open to the buyer: deliver() can run
                    // menu actions that change or close screens.
                    if (p.isOnline() && plugin.menus().isOpen(p, shop)) {
                      shop.render();
                    }
                  }
                }));
          } else {
            // Only the limit slot is held at this point, so it is the only one released.
            busy.remove(p.getUniqueId());
            if (pr.limit > 0) {
              plugin.tokens().release(who, ikey, limitPeriod);
            }
            if (e2 == null) {
              // The store says the stock is used up; saving that in the cache lets start() refuse
              // the next click without asking again.
              shop.sold.put(it.key, pr.stock); // cached quota already exhausted
              fail(shop, "shop.sold-out", it);
            } else {
              fail(shop, "shop.error", it);
            }
          }
        });
      } else {
        busy.remove(p.getUniqueId());
        if (e1 == null) {
          // The stock was never reserved on this path, so nothing besides the lock needs undoing.
          shop.bought.put(it.key, pr.limit); // cached quota already exhausted
          fail(shop, "shop.limit-reached", it);
        } else {
          fail(shop, "shop.error", it);
        }
      }
    });
  }

  /**
   * Delivery (post-payment): grants the items, runs the commands and any attached
   * actions, then shows the success message, plays the sound and reports the
   * purchase to Discord.
   */
  private static void deliver(MenuSession s, MenuItem it, long price, int count) {
    // Runs after payment has succeeded. Nothing in here refunds if a step throws; execute() only
    // releases the lock and re-renders.
    FlareTokens plugin = FlareTokens.get();
    Player p = s.player;
    MenuItem.Product pr = it.product;
    // -1 is passed through to the session's pairs; {uuid} is added for commands and item
    // templates.
    String[] pairs = s.pairs(it, -1, new String[]{"{uuid}", p.getUniqueId().toString()});
    for (int rep = 0; rep < count; rep++) { // a bulk product repeats the ENTIRE delivery
      for (Object o : pr.give) {
        ItemStack stack = o instanceof ItemStack
            ? ((ItemStack) o).clone() // decorated physical give: the frozen template
            : ((ItemSpec) o)
                .buildReal(x -> Placeholders.apply(x, p, pairs));
        if (stack == null) {
          continue;
        }
        // Whatever does not fit in the inventory is dropped at the player's feet, so nothing is
        // lost.
        Map<Integer, ItemStack> left = p.getInventory().addItem(stack);
        for (ItemStack d : left.values()) {
          p.getWorld().dropItemNaturally(p.getLocation(), d);
        }
      }
      for (String cmd : pr.commands) {
        // Both "/give ..." and "give ..." run the same way; a command that becomes blank after
        // placeholders is skipped.
        String c = Placeholders.apply(cmd, p, pairs).trim();
        if (c.startsWith("/")) {
          c = c.substring(1);
        }
        if (!c.isEmpty()) {
          Sched.console(c); // run as the console
        }
      }
      // Attached actions get the same template pairs and the menu context.
      List<String> actions = MenuSession.actionsFor(it, "LEFT");
      if (!actions.isEmpty()) {
        Actions.run(p, actions, new Actions.Context("shop " + s.def.id, s, pairs));
      }
    }
    plugin.lang().send(p, "shop.bought", "{product}",
        name(s, it) + (count > 1 ? " &rx" + count : ""), "{price}", Num.commas(price));
    Actions.sound(p, "sounds.buy");
    // Reports one line per purchase, with the total price, however many units were bought.
    plugin.discord().purchase(p.getName(), name(s, it), price);
  }

  /** Message + error sound (the purchase has not been charged). */
  private static void fail(MenuSession s, String message, MenuItem it) {
    // Also used after a reservation or payment failure, but never charges or refunds by itself.
    FlareTokens plugin = FlareTokens.get();
    plugin.lang().send(s.player, message, "{product}", name(s, it));
    Actions.sound(s.player, "sounds.error");
    // Re-renders only the shop still in front of the player, so a screen opened meanwhile is left
    // alone.
    if (s.player.isOnline() && plugin.menus().isOpen(s.player, s)) {
      s.render();
    }
  }

  /** Product name (item name with color codes, or the key as fallback). */
  static String name(MenuSession s, MenuItem it) {
    // A name that is only color codes or spaces counts as empty.
    String n = it.spec.name();
    return n != null && !Text.plain(n).trim().isEmpty()
        ? Placeholders.apply(n, s.player, "{menu}", s.def.id) : it.key;
  }
}
