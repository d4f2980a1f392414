/*
 * Holds the ids of the built-in menus and the code that draws and clicks their special parts.
 * `isList` decides whether an element is a list; `drawList` then fills its slots with top
 * accounts, loaded transaction history or quests, passing per-entry placeholders to `s.build`.
 * `click` handles the built-in button keys (navigation, history paging, period cycling, confirming
 * or cancelling a pending purchase) and returns false so configured click actions can run instead.
 * `drawSpecial` draws the pending product on the confirm menu using the shop session it came from.
 */
package dev.ixdaren.flaretokens.menu;

import dev.ixdaren.flaretokens.FlareTokens;
import dev.ixdaren.flaretokens.action.Actions;
import dev.ixdaren.flaretokens.data.Storage;
import dev.ixdaren.flaretokens.feature.Quests;
import dev.ixdaren.flaretokens.hook.LuckPermsHook;
import dev.ixdaren.flaretokens.util.ItemSpec;
import dev.ixdaren.flaretokens.util.Num;
import dev.ixdaren.flaretokens.util.Placeholders;
import dev.ixdaren.flaretokens.util.Sched;
import dev.ixdaren.flaretokens.util.Text;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** Ids of the menus FlareTokens ships, and the list-specific behaviour of each. */
final class Builtins {

  static final String MAIN = "tokens";
  static final String TOP = "top";
  static final String HISTORY = "history";
  static final String CONFIRM = "confirm";
  static final String QUESTS = "quests";

  private Builtins() {
  }

  /**
   * Only the "entries" element of the built-in top, history and quests menus is a list; every
   * other item is drawn normally.
   */
  static boolean isList(MenuSession s, MenuItem item) {
    return s.def.builtin && item.element && item.key.equals("entries")
        && (s.def.id.equals(TOP) || s.def.id.equals(HISTORY) || s.def.id.equals(QUESTS));
  }

  static void drawList(MenuSession s, MenuItem item) {
    List<Integer> slots = item.slots;
    if (slots.isEmpty()) {
      return; // nowhere to put entries
    }
    if (s.def.id.equals(QUESTS)) {
      drawQuests(s, item);
      return;
    }

    if (s.def.id.equals(TOP)) {
      // Accounts beyond the number of slots are dropped, since `n` takes the smaller count.
      List<Storage.Account> top = FlareTokens.get().tokens().top(s.period);
      int n = Math.min(slots.size(), top.size());
      List<UUID> offline = new ArrayList<>();
      for (int i = 0; i < n; i++) {
        Storage.Account a = top.get(i);
        String name = a.name == null || a.name.isEmpty() ? "?" : a.name;
        String[] extra = {
            "{position}", String.valueOf(i + 1),
            "{name}", name,
            "{amount}", String.valueOf(a.tokens),
            "{amount_commas}", Num.commas(a.tokens),
            "{amount_formatted}", Num.shortFormat(a.tokens)};
        // An account without a uuid uses the viewer as the placeholder subject.
        OfflinePlayer who = a.uuid == null ? s.player : Bukkit.getOfflinePlayer(a.uuid);
        // offline players are collected so their data can be loaded for placeholders
        if (a.uuid != null && !who.isOnline()) {
          offline.add(a.uuid);
        }
        s.set(slots.get(i), s.build(item, slots.get(i), extra, who), null);
      }
      if (top.isEmpty()) {
        empty(s, item);
      }
      // only load offline players' data when the template uses placeholders
      boolean placeholders = String.valueOf(item.spec.name()).contains("%")
          || (item.spec.lore() != null && String.join("\n", item.spec.lore()).contains("%"));
      // Only templates whose name or lore contains '%' trigger the load. After the load, the menu
      // is redrawn only if the session is still open.
      if (placeholders) {
        LuckPermsHook.load(offline, () -> {
          if (s.isOpen()) {
            s.render();
          }
        });
      }
      return;
    }

    // History entries arrive asynchronously; this method runs again once loading finishes.
    if (s.loading) {
      return; // entries are drawn once loading finishes
    }
    List<Storage.Tx> list = s.entries;
    // The date pattern comes from the menu's date-format text. The ROOT locale keeps the
    // formatting independent of the server's locale.
    SimpleDateFormat date = new SimpleDateFormat(
        s.def.text("date-format", "dd/MM/yyyy HH:mm"), java.util.Locale.ROOT);
    int n = Math.min(slots.size(), list.size());
    for (int i = 0; i < n; i++) {
      Storage.Tx t = list.get(i);
      String kind = t.action == null ? "" : t.action.toLowerCase(java.util.Locale.ROOT);
      // "take" gives "-", "set" gives "=", and everything else, including a null action (kind ""),
      // gives "+".
      String sign = kind.equals("take") ? "-" : kind.equals("set") ? "=" : "+";
      String[] extra = {
          "{action}", s.def.text("actions." + kind, kind),
          "{sign}", sign,
          "{amount}", Num.commas(t.amount),
          "{balance}", Num.commas(t.balance),
          "{cause}", t.cause == null || t.cause.isEmpty() ? "-" : t.cause,
          "{date}", date.format(new Date(t.time)),
          "{server}", t.server == null || t.server.isEmpty() ? "-" : t.server,
          "{material}", s.def.text("materials." + kind, "PAPER")};
      // The default is null here, so `withMaterial` leaves the template untouched when no material
      // is configured for this kind.
      ItemStack stack = s.build(withMaterial(item, s.def.text("materials." + kind, null)),
          slots.get(i), extra);
      // The hint line and the undo handler are added only when this viewer may undo and this entry
      // can be undone; every other entry has no click handler.
      if (Undo.allowed(s.player) && Undo.undoable(t)) {
        // undoable entries get a hint line and a shift-right-click handler
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
          List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
          lore.add("");
          lore.add(Text.item(FlareTokens.get().lang().raw("undo.hint")));
          meta.setLore(lore);
          stack.setItemMeta(meta);
        }
        s.set(slots.get(i), stack, (ss, click) -> {
          // Only a shift-right-click triggers an undo; other clicks on the entry do nothing.
          if (click.equals("SHIFT_RIGHT")) {
            Undo.click(ss, t);
          }
        });
      } else {
        s.set(slots.get(i), stack, null);
      }
    }
    if (list.isEmpty()) {
      empty(s, item);
    }
  }

  /** One page of quests - each quest fills its own copy of the item template. */
  private static void drawQuests(MenuSession s, MenuItem item) {
    FlareTokens plugin = FlareTokens.get();
    List<Quests.View> views = plugin.quests().views(s.player);
    List<Integer> slots = item.slots;
    int n = Math.min(slots.size(), views.size());
    List<String> template = item.spec.lore() == null ? new ArrayList<>() : item.spec.lore();

    for (int i = 0; i < n; i++) {
      Quests.View v = views.get(i);
      Quests.Quest q = v.quest;
      // Example: progress 45 of 200 gives 22 percent, so 2 of the 10 bar cells are full. `max(1)`
      // avoids dividing by zero when amount is 0, and `min(100)` caps progress that overshoots.
      int percent = (int) Math.min(100L, v.progress * 100L / Math.max(1L, q.amount));
      int filled = percent / 10;
      StringBuilder bar = new StringBuilder();
      for (int b = 0; b < 10; b++) {
        bar.append(b < filled ? s.def.text("bar.full", "&a▌") : s.def.text("bar.empty", "&8▌"));
      }
      // Precedence is claimed, then done, then in progress. The "ready" label appears only for
      // finished quests that are claimed by clicking.
      String state = v.claimed ? s.def.text("state.claimed", "&7Done")
          : v.done ? s.def.text(q.claimByClick ? "state.ready" : "state.done", "&aFinished")
          : s.def.text("state.progress", "&7In progress");
      String time = plugin.quests().timeLeft(q.cycle);
      String[] extra = {
          "{quest}", q.name,
          "{progress}", Num.commas(v.progress),
          "{amount}", Num.commas(q.amount),
          "{percent}", String.valueOf(percent),
          "{bar}", bar.toString(),
          "{state}", state,
          "{tokens}", Num.commas(q.tokens),
          "{cycle}", s.def.text("cycles." + q.cycle, q.cycle),
          "{time}", time.isEmpty() ? s.def.text("cycles.never", "-") : time,
          "{id}", q.id,
          "{type}", s.def.text("types." + q.type, q.type)};
      // "{description}" on its own line becomes the quest's description lines
      List<String> lore = new ArrayList<>();
      for (String line : template) {
        if (line.trim().equals("{description}")) {
          lore.addAll(q.description);
          continue;
        }
        // the tokens line drops out of a quest with neither tokens nor commands
        if (line.contains("{tokens}") && q.tokens <= 0 && q.commands.isEmpty()) {
          continue;
        }
        lore.add(line);
      }
      // Each quest gets its own copy with its own icon and lore, so the shared template item is
      // never changed.
      MenuItem copy = new MenuItem();
      copy.key = item.key;
      copy.element = true;
      copy.spec = ItemSpec.simple(q.icon, item.spec.name(), lore);
      int slot = slots.get(i);
      s.set(slot, s.build(copy, slot, extra), (sess, c) -> {
        // Claims only when the quest is finished, unclaimed and claimable by click; the menu
        // re-renders only if the claim succeeded.
        if (v.done && !v.claimed && q.claimByClick && plugin.quests().claim(sess.player, q)) {
          sess.render();
        }
      });
    }
    if (views.isEmpty()) {
      empty(s, item);
    }
  }

  /**
   * The history row may name a different material per entry (the {material} variable).
   */
  private static MenuItem withMaterial(MenuItem item, String material) {
    // Returns the template unchanged unless a material was given and the template's material is
    // unset or is literally "{material}".
    if (material == null || (!item.spec.materialUnset()
        && !"{material}".equals(item.spec.material()))) {
      return item;
    }
    MenuItem copy = new MenuItem();
    copy.key = item.key;
    copy.element = true;
    copy.spec = ItemSpec.simple(material, item.spec.name(), item.spec.lore());
    return copy;
  }

  private static void empty(MenuSession s, MenuItem item) {
    String name = s.def.text("empty.name", null);
    if (name == null) {
      return;
    }
    ItemSpec spec = ItemSpec.simple(s.def.text("empty.material", "BARRIER"), name,
        s.def.lines("empty.lore"));
    // top shows the marker in its first slot, other lists in their centre
    int slot = s.def.id.equals(TOP) ? item.slots.get(0) : center(item.slots);
    // The top menu puts the marker in its first slot, while the other lists put it at the slot
    // nearest their centre.
    s.set(slot, spec.build(x -> Placeholders.apply(x, s.player)), null);
  }

  /**
   * The slot nearest the centre of the given slots.
   */
  static int center(List<Integer> slots) {
    // Averages the rows and columns of the slots (9 columns per row), then picks the slot with the
    // smallest squared distance to that point. Example: slots 10, 11 and 12 give mean row 1 and
    // mean column 2, so the result is 11. The 1e-9 margin keeps the earlier slot on a tie.
    double r = 0;
    double c = 0;
    for (int slot : slots) {
      r += slot / 9;
      c += slot % 9;
    }
    r /= slots.size();
    c /= slots.size();
    int best = slots.get(0);
    double bestDist = Double.MAX_VALUE;
    for (int slot : slots) {
      double d = Math.pow(slot / 9 - r, 2) + Math.pow(slot % 9 - c, 2);
      // on an exact tie the earlier slot wins
      if (d < bestDist - 1e-9) {
        bestDist = d;
        best = slot;
      }
    }
    return best;
  }

  /** @return true if the click was handled here. */
  static boolean click(MenuSession s, MenuItem item, String clickType) {
    // Elements with their own configured click actions are left to those actions, as are
    // non-element items and non-built-in menus.
    if (!item.element || !s.def.builtin || !item.clickAny.isEmpty() || !item.clickBy.isEmpty()) {
      return false;
    }
    FlareTokens plugin = FlareTokens.get();
    MenuManager menus = plugin.menus();
    switch (item.key) {
      case QUESTS:
        if (plugin.quests().enabled()) {
          menus.openLater(s.player, QUESTS, s);
        }
        return true;
      case "claimall":
        // Claims every finished, unclaimed quest, then renders once at the end.
        for (Quests.View v : plugin.quests().views(s.player)) {
          if (v.done && !v.claimed) {
            plugin.quests().claim(s.player, v.quest);
          }
        }
        s.render();
        return true;
      case "cancel":
        // return to the shop the purchase came from, or close the menu
        Sched.next(s.player, () -> {
          // Deferred to the next tick. The player may have logged out by then, so the online check
          // comes first.
          if (s.player.isOnline()) {
            if (s.pendingFrom != null) {
              menus.reopen(s.player, s.pendingFrom);
            } else {
              s.player.closeInventory();
            }
          }
        });
        return true;
      case "confirm":
        // reopen the shop on the next tick, then buy from there
        if (s.pendingItem != null && s.pendingFrom != null) {
          // `pendingItem` is cleared before scheduling, so a second confirm click finds nothing
          // pending. Price and quantity are captured now so the purchase uses the agreed terms.
          MenuSession shop = s.pendingFrom;
          MenuItem product = s.pendingItem;
          s.pendingItem = null;
          long agreed = s.pendingPrice;
          int qty = s.pendingQty;
          Sched.next(s.player, () -> {
            if (s.player.isOnline()) {
              MenuSession now = menus.reopen(s.player, shop);
              // look the product up again in the reopened shop
              MenuItem same = now.def.items.get(product.key);
              if (same != null && same.product != null) {
                Purchase.execute(now, same, agreed, qty);
              }
            }
          });
        }
        return true;
      case "shop":
        menus.openLater(s.player, menus.mainShop(), s);
        return true;
      case "top":
        menus.openLater(s.player, TOP, s);
        return true;
      case "history":
        menus.openHistory(s.player, s.player.getUniqueId(), s.player.getName(), s);
        return true;
      case "previous":
        // Paging is ignored while a page is still loading.
        if (!s.loading && s.page > 0) {
          s.page--;
          menus.loadHistory(s);
        }
        return true;
      case "next":
        // Next is taken only when more entries are loaded than the entries slots can hold.
        if (!s.loading && s.entries.size() > pageSize(s)) {
          s.page++;
          menus.loadHistory(s);
        }
        return true;
      case "period":
        // the season period is only in the cycle while a season is active
        String[] order = plugin.seasons().key() == null
            ? new String[]{"all", "daily", "weekly", "monthly"}
            : new String[]{"all", "daily", "weekly", "monthly", "season"};
        // An unknown period gives index -1, so the next value is order[0], "all". The same happens
        // when a season ends while "season" is selected, because the shorter array no longer
        // contains it.
        int at = java.util.Arrays.asList(order).indexOf(s.period);
        s.period = order[(at + 1) % order.length];
        plugin.tokens().refreshTop(false, () -> { if (s.isOpen()) s.render(); });
        s.render();
        s.retitle();
        return true;
      case "close":
        Actions.closeLater(s.player);
        return true;
      case "back":
        s.back();
        return true;
      default:
        return false;
    }
  }

  /** Fill the product slot on the built-in confirm menu with the pending item. */
  static boolean drawSpecial(MenuSession s, MenuItem item, int slot) {
    if (s.def.builtin && s.def.id.equals(CONFIRM) && item.key.equals("product")
        && s.pendingItem != null) {
      MenuSession shop = s.pendingFrom;
      // Built by the shop session so the item renders as it does in the shop.
      ItemStack stack = shop.build(s.pendingItem, slot, null);
      s.set(slot, stack, null);
      return true;
    }
    return false;
  }

  /**
   * The page size is the number of entries slots, or 0 when the menu has no entries item.
   */
  static int pageSize(MenuSession s) {
    MenuItem e = s.def.items.get("entries");
    return e == null ? 0 : e.slots.size();
  }
}
