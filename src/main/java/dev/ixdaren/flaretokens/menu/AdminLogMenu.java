/*
 * Loads up to 500 admin log entries asynchronously and shows them in a six-row menu, 28 per page.
 * Two pieces of state narrow the list: `filter` cycles through the action groups from the hopper
 * button, and `admin` limits the list to one admin when an entry is clicked. `shown()` recomputes
 * the filtered list on every build. Each handler that changes a filter also sets `page` back to 0
 * before `refresh()`, so the page cannot point past a list that has just shrunk.
 */
package dev.ixdaren.flaretokens.menu;

import dev.ixdaren.flaretokens.FlareTokens;
import dev.ixdaren.flaretokens.data.Storage;
import dev.ixdaren.flaretokens.util.Num;
import dev.ixdaren.flaretokens.util.Sched;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import org.bukkit.entity.Player;

/** Browsable admin audit log, filterable by action group and admin. */
public final class AdminLogMenu extends Gui {

  /**
   * The 7x4 inner block of a 54-slot chest, which leaves the border rows and columns free for the
   * controls; its length (28) is the page size.
   */
  private static final int[] GRID = {
      10, 11, 12, 13, 14, 15, 16,
      19, 20, 21, 22, 23, 24, 25,
      28, 29, 30, 31, 32, 33, 34,
      37, 38, 39, 40, 41, 42, 43};
  /**
   * Index 0 means no group filter; every other name must equal a value that `group()` returns.
   */
  private static final String[] FILTERS = {"all", "tokens", "settings", "codes"};

  /**
   * A snapshot taken when the menu opens; paging and filtering never reload it.
   */
  private final List<Storage.AdminEntry> all;
  private int page;
  private int filter;
  /**
   * Compared case-insensitively with each entry's admin name.
   */
  private String admin; // null = everyone

  private AdminLogMenu(FlareTokens plugin, Player viewer, List<Storage.AdminEntry> all) {
    super(plugin, viewer);
    this.all = all;
  }

  public static void open(FlareTokens plugin, Player viewer) {
    // The log query completes off the player's thread. `Sched.run` moves the work back, and the
    // online check skips building a menu for a viewer who has left meanwhile.
    plugin.tokens().adminLog(0, 500).thenAccept(list -> Sched.run(viewer, () -> {
      if (viewer.isOnline()) {
        new AdminLogMenu(plugin, viewer, list).openLater();
      }
    }));
  }

  @Override
  protected String title() {
    return lang().raw("gui.adminlog.title");
  }

  @Override
  protected int rows() {
    return 6;
  }

  /**
   * Any action not listed here counts as settings, including web-apply and web-undo.
   */
  private static String group(String action) {
    switch (action) {
      case "give":
      case "remove":
      case "set":
      case "give-all":
      case "remove-all":
      case "undo":
      case "import":
      case "migrate":
        return "tokens";
      case "code-create":
      case "code-delete":
        return "codes";
      default:
        return "settings";
    }
  }

  private List<Storage.AdminEntry> shown() {
    List<Storage.AdminEntry> out = new ArrayList<>();
    for (Storage.AdminEntry e : all) {
      // Example: with filter 3, only code-create and code-delete survive, because `group()` maps
      // both to "codes".
      if (filter != 0 && !group(e.action).equals(FILTERS[filter])) {
        continue;
      }
      if (admin != null && !admin.equalsIgnoreCase(e.admin)) {
        continue;
      }
      out.add(e);
    }
    return out;
  }

  private static String material(String action) {
    switch (action) {
      case "give":
        return "LIME_DYE";
      case "give-all":
        return "EMERALD";
      case "remove":
        return "RED_DYE";
      case "remove-all":
        return "REDSTONE";
      case "set":
        return "YELLOW_DYE";
      case "undo":
        return "CLOCK";
      case "code-create":
      case "code-delete":
        return "NAME_TAG";
      case "import":
      case "migrate":
        return "CHEST";
      case "web-apply":
      case "web-undo":
        return "WRITABLE_BOOK";
      default:
        return "COMPARATOR"; // settings and everything else
    }
  }

  @Override
  protected void build() {
    List<Storage.AdminEntry> list = shown();
    // The date locale comes from the language file name; for example "en_US.yml" becomes the tag
    // "en-US".
    SimpleDateFormat df = new SimpleDateFormat("dd MMM HH:mm",
        java.util.Locale.forLanguageTag(
            plugin.lang().fileName().replace(".yml", "").replace('_', '-')));
    // The server column is filled only when `shared()` is true; otherwise every entry shows "-".
    boolean many = plugin.tokens().shared();

    // The empty marker uses slot 22, the middle of the grid; the controls below are still drawn.
    if (list.isEmpty()) {
      set(22, button("BOOK", "gui.adminlog.empty"));
    }

    // Example: page 1 starts at index 28. The loop stops at the end of the list, so a short last
    // page leaves the remaining grid slots unset.
    int from = page * GRID.length;
    for (int i = 0; i < GRID.length && from + i < list.size(); i++) {
      Storage.AdminEntry e = list.get(from + i);
      String what = lang().raw("gui.adminlog.act." + e.action);
      // A result that still starts with the key prefix is treated as an untranslated key, so the
      // raw action name is shown instead.
      if (what.startsWith("gui.adminlog.act.")) {
        what = e.action;
      }
      String amount = e.amount == 0 ? "-" : Num.commas(e.amount);
      set(GRID[i], button(material(e.action),
          "gui.adminlog.entry",
          "{admin}", e.admin,
          "{action}", what,
          "{target}", e.target.isEmpty() ? "-" : e.target,
          "{amount}", amount,
          "{detail}", e.detail.isEmpty() ? "-" : e.detail,
          "{time}", df.format(new Date(e.time)),
          "{server}", many && !e.server.isEmpty() ? e.server : "-"),
          ev -> {
            // Clicking any entry toggles the admin filter: it narrows to that entry's admin, or
            // clears the filter if one is already set.
            admin = admin == null ? e.admin : null;
            page = 0;
            refresh();
          });
    }

    // Distinct admins across the whole snapshot, not the filtered list; duplicates are dropped
    // case-sensitively.
    LinkedHashSet<String> admins = new LinkedHashSet<>();
    for (Storage.AdminEntry e : all) {
      admins.add(e.admin);
    }
    set(4, button("HOPPER", "gui.adminlog.filter",
        "{filter}", lang().raw("gui.adminlog.filters." + FILTERS[filter]),
        "{admin}", admin == null ? lang().raw("gui.adminlog.everyone") : admin,
        "{count}", String.valueOf(list.size()),
        "{admins}", String.valueOf(admins.size())), ev -> {
      // A right click only clears the admin filter. Any other click advances the group filter
      // 0→1→2→3→0.
      if (ev.isRightClick()) {
        admin = null;
      } else {
        filter = (filter + 1) % FILTERS.length;
      }
      page = 0;
      refresh();
    });
    if (page > 0) {
      set(45, button("ARROW", "gui.common.previous"), ev -> {
        page--;
        refresh();
      });
    }
    // Example: with 29 entries, page 0 shows Next because 28 < 29, while page 1 does not.
    if ((page + 1) * GRID.length < list.size()) {
      set(53, button("ARROW", "gui.common.next"), ev -> {
        page++;
        refresh();
      });
    }
    set(49, button("DARK_OAK_DOOR", "gui.common.back"),
        ev -> new SettingsMenu(plugin, viewer).openLater());
    fill();
  }
}
