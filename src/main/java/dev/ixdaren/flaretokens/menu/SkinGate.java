/*
 * Controls whether menus are drawn through FlareCore, keeping one static SkinBridge that is
 * non-null only while the switch is on and FlareCore is connected. init() must run first;
 * configure() then reads the switch and calls connect(), and the listener drops or reconnects the
 * bridge as FlareCore is disabled or enabled. Every accessor copies the volatile bridge into a
 * local and catches Throwable, so a missing or failing core yields null, false, 0 or the legacy
 * title. Pack operations go through corePack0(), which also works with the switch off.
 */
package dev.ixdaren.flaretokens.menu;

import dev.ixdaren.flaretokens.FlareTokens;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;

/**
 * The gate for drawn menus.
 *
 * <p>The switch {@code menu-skins.enabled} settles whether FlareTokens connects
 * to FlareCore for skins; it is read on every {@code configure()}.</p>
 *
 * <p>The bridge exists only while the switch is on. If FlareCore is disabled
 * underneath a running server, the bridge steps back and players get the plain
 * menus.</p>
 */
public final class SkinGate implements Listener {

  /** Core API version FlareTokens needs in order to launch skins. */
  private static final int NEEDS_API = 2;
  /**
   * The plugin name used both for lookups and to filter the enable and disable events.
   */
  private static final String CORE = "FlareCore";

  /**
   * Set by init(); every other method dereferences it, so they need init() to have run first.
   */
  private static FlareTokens plugin;
  /**
   * Each reader copies this into a local first, so a disable event clearing it mid-call cannot
   * cause a null dereference between the check and the call.
   */
  private static volatile SkinBridge bridge;
  /**
   * Mirrors menu-skins.enabled as of the last configure(); the enable listener reads it to decide
   * whether to reconnect.
   */
  private static volatile boolean enabled;
  /** The last reason the toolkit could not connect. */
  private static volatile Core core = Core.MISSING;

  /**
   * Constructed only by init(), to register the listener.
   */
  private SkinGate() {}

  /**
   * Registration happens here, but the bridge is connected only by a later configure().
   */
  public static void init(FlareTokens p) {
    plugin = p;
    Bukkit.getPluginManager().registerEvents(new SkinGate(), p);
  }

  /** Read the switch and follow it. */
  public static void configure() {
    // Remembers the previous state so unregister() is called only when turning the switch off, not
    // on every reload with it off.
    boolean was = enabled;
    enabled = plugin.getConfig().getBoolean("menu-skins.enabled", false);

    // Counted only for the notice below.
    int skinned = 0;
    for (MenuDef d : plugin.menus().shops()) if (d.skinGlyph != null) skinned++;
    warnSharedPictures();

    if (!enabled) {
      SkinBridge b = bridge;
      // Cleared before unregister() so that calls running meanwhile already fall back to plain
      // menus. A failing unregister() is ignored.
      bridge = null;
      if (b != null && was) {
        try { b.unregister(plugin); } catch (Throwable ignored) {}
      }
      if (skinned > 0) {
        plugin.getLogger().info(skinned + " menu" + (skinned == 1 ? " has" : "s have")
            + " a skin, but menu-skins.enabled is false in config.yml: "
            + "players get the plain menus.");
      }
      return;
    }
    // Always logs warnings. The enable listener also passes true.
    connect(true);
  }

  /**
   * Two menus drawn from the SAME picture show the same drawing, whatever their
   * title says. Warn about it.
   */
  private static void warnSharedPictures() {
    // A TreeMap keeps the warnings in a stable order. Each list gathers the ids of the menus
    // sharing one glyph.
    Map<String, List<String>> by = new TreeMap<>();
    for (MenuDef d : plugin.menus().shops()) {
      if (d.skinGlyph != null) by.computeIfAbsent(d.skinGlyph, k -> new ArrayList<>()).add(d.id);
    }
    for (var e : by.entrySet()) {
      if (e.getValue().size() > 1) {
        // Only the first character of the glyph is shown, as a U+ code in upper-case hex.
        plugin.getLogger().warning("Menus " + e.getValue() + " use the same skin picture (U+"
            + Integer.toHexString(e.getKey().charAt(0)).toUpperCase(Locale.ROOT) + "), "
            + "so they show the same drawing. Open them in the web editor (/tokens web): "
            + "it gives each one its own picture, then download the pack again.");
      }
    }
  }

  private static void connect(boolean warn) {
    // Cleared first, so any early return or exception below leaves plain menus.
    bridge = null;
    if (!enabled) return;
    Plugin core = Bukkit.getPluginManager().getPlugin(CORE);
    // ERROR is provisional. It is replaced by TOO_OLD or READY below, and it stays only if loading
    // the class or register() throws. The local variable core shadows the field, hence
    // SkinGate.core.
    SkinGate.core = core == null ? Core.MISSING : (!core.isEnabled() ? Core.DISABLED : Core.ERROR);
    if (core == null || !core.isEnabled()) {
      if (warn) {
        plugin.getLogger().warning("menu-skins.enabled is true, but " + CORE + " is not "
            + (core == null ? "installed" : "enabled") + ". Drawn menus need "
            + CORE + ".jar in the plugins folder; until then players get the plain menus.");
      }
      return;
    }
    try {
      // Loaded by name only at this point, and only because the switch is on:
      // with FlareCore absent this class is never touched at all.
      SkinBridge b = (SkinBridge) Class.forName("dev.ixdaren.flaretokens.menu.CoreBridge")
          .getDeclaredConstructor().newInstance();
      // Checked before register(), so a core that is too old is never hooked up.
      if (b.apiVersion() < NEEDS_API) {
        SkinGate.core = Core.TOO_OLD;
        if (warn) {
          plugin.getLogger().warning(CORE + " " + core.getDescription().getVersion()
              + " is too old for the menu skins of this version: "
              + "update FlareCore.jar. Players get the plain menus.");
        }
        return;
      }
      // Published only after register() returns, so a throwing register() leaves the bridge null.
      b.register(plugin);
      bridge = b;
      SkinGate.core = Core.READY;
      if (warn) {
        // Skins made for a newer format than this FlareCore draws show as plain
        // menus: tell the admin what to do.
        int known = b.skinFormat();
        List<String> newer = new ArrayList<>();
        for (MenuDef d : plugin.menus().shops()) {
          // Only skinned menus whose format exceeds what the core reports are listed. Those menus
          // show as plain, even though the bridge is up.
          if (d.skinGlyph != null && d.skinFormat > known) newer.add(d.id);
        }
        if (!newer.isEmpty()) {
          plugin.getLogger().warning("Menus " + newer + " have a skin made for a newer "
              + CORE + " (format above " + known + "): update FlareCore.jar. "
              + "Until then they show as plain menus.");
        }
      }
    } catch (Throwable t) {
      if (warn) {
        plugin.getLogger().warning("Could not use " + CORE + " for the menu skins (" + t
            + "). Players get the plain menus.");
      }
    }
  }

  /** The bridge, but only if it speaks API 3 or newer, which owns the pack. */
  public static Object corePack() { return corePack0(); }

  /**
   * Prefers the connected bridge and requires apiVersion 3 or higher. Otherwise it builds a fresh,
   * unregistered instance on every call, only when FlareCore is enabled, whatever the switch says.
   */
  private static SkinBridge corePack0() {
    SkinBridge b = bridge;
    if (b != null) {
      try { return b.apiVersion() >= 3 ? b : null; } catch (Throwable ignored) { return null; }
    }
    // The pack works without menu skins: when the skin bridge is not connected,
    // FlareCore is reached directly for the pack alone.
    Plugin core = Bukkit.getPluginManager().getPlugin(CORE);
    if (core == null || !core.isEnabled()) return null;
    try {
      SkinBridge any = (SkinBridge) Class.forName("dev.ixdaren.flaretokens.menu.CoreBridge")
          .getDeclaredConstructor().newInstance();
      return any.apiVersion() >= 3 ? any : null;
    } catch (Throwable t) { return null; }
  }

  /**
   * Where the running FlareCore keeps this server's pack, or null when it cannot
   * be asked or does not say.
   */
  public static File packFolder() {
    SkinBridge b = corePack0();
    // Any throw from the core is reported as null, the same as having no core.
    try { return b == null ? null : b.packFolder(plugin); } catch (Throwable t) { return null; }
  }

  /** Build the pack again from its sources. */
  public static void rebuildPack() {
    SkinBridge b = corePack0();
    // Fire-and-forget; a failure is swallowed, and callers learn nothing.
    try { if (b != null) b.rebuildPack(); } catch (Throwable ignored) {}
  }

  /**
   * Build, merge and install. {@code report} hears each step. Returns false when
   * there was no FlareCore to ask or the setup threw.
   */
  public static boolean setupPack(Consumer<String> report) {
    SkinBridge b = corePack0();
    try {
      if (b == null) return false;
      // A true result means only that setupPack() returned. How each step went is reported through
      // report.
      b.setupPack(report);
      return true;
    } catch (Throwable t) {
      return false;
    }
  }

  /**
   * Preview a menu skin against this server's pack for the player. Returns
   * {@code null} when the preview is on, otherwise a reason code
   * ({@code "@core-needed"} without FlareCore) or a message for the admin.
   */
  public static String previewPack(Player p, Map<String, byte[]> files) {
    SkinBridge b = corePack0();
    try {
      // "@core-needed" means no FlareCore with API 3 or higher, while an adapter's own default
      // returns "@core-too-old".
      return b == null ? "@core-needed" : b.previewPack(p, plugin, files);
    } catch (Throwable t) {
      // String.valueOf turns a null message into the text "null", so a throw is never mistaken for
      // the null that means success.
      return String.valueOf(t.getMessage());
    }
  }

  /** Restore the player's own pack after a preview. */
  public static void endPreview(Player p) {
    SkinBridge b = corePack0();
    try { if (b != null) b.endPreview(p); } catch (Throwable ignored) {}
  }

  /** The pack mode of FlareCore, or null without one. */
  public static String packMode() {
    SkinBridge b = corePack0();
    try { return b == null ? null : b.packMode(); } catch (Throwable t) { return null; }
  }

  /**
   * active() means connected now. enabled() only reflects the switch, so it can be true while
   * active() is false.
   */
  public static boolean active() { return bridge != null; }
  public static boolean enabled() { return enabled; }

  /** The newest skin format the running FlareCore can draw; 0 without one. */
  static int format() {
    SkinBridge b = bridge;
    // With no bridge, 0 means no skin format counts as drawable.
    try { return b == null ? 0 : b.skinFormat(); } catch (Throwable t) { return 0; }
  }

  /**
   * Is this player running the pack the skins are drawn against? A failing
   * bridge is dropped, so players get the plain menus.
   */
  static boolean sees(Player p) {
    SkinBridge b = bridge;
    if (b == null) return false;
    // Only this accessor drops the bridge on a throw; the others just return their fallback and
    // keep it.
    try { return b.sees(p); } catch (Throwable t) { bridge = null; return false; }
  }

  /** Whether FlareTokens owns its font rows; false without a bridge. */
  static boolean ownFont() {
    SkinBridge b = bridge;
    try { return b != null && b.ownFont(); } catch (Throwable t) { return false; }
  }

  /**
   * Null tells the caller to build the plain inventory.
   */
  static Inventory create(InventoryHolder holder, int size, String glyph, String legacyTitle) {
    SkinBridge b = bridge;
    if (b == null) return null;
    try { return b.create(holder, size, glyph, legacyTitle); } catch (Throwable t) { return null; }
  }

  static Inventory createWindow(InventoryHolder holder, String window, String glyph, String legacyTitle) {
    SkinBridge b = bridge;
    // Passes through the adapter's null when it has no window support.
    try { return b == null ? null : b.createWindow(holder, window, glyph, legacyTitle); }
    catch (Throwable t) { return null; }
  }

  /**
   * Without a bridge, or on a throw, the plain title is returned unchanged.
   */
  static String windowTitle(String window, String glyph, String legacyTitle) {
    SkinBridge b = bridge;
    try { return b == null ? legacyTitle : b.windowTitle(window, glyph, legacyTitle); }
    catch (Throwable t) { return legacyTitle; }
  }

  /**
   * Same fallback as windowTitle, for the single-screen title.
   */
  static String legacyTitle(String glyph, String legacyTitle) {
    SkinBridge b = bridge;
    try { return b == null ? legacyTitle : b.legacyTitle(glyph, legacyTitle); }
    catch (Throwable t) { return legacyTitle; }
  }

  /** Where FlareCore stands. */
  public static Core core() {
    // Looked up live, so MISSING and DISABLED are current even if connect() last saw something
    // else.
    Plugin p = Bukkit.getPluginManager().getPlugin(CORE);
    if (p == null) return Core.MISSING;
    if (!p.isEnabled()) return Core.DISABLED;
    if (bridge != null) return Core.READY;
    // Installed but not connected. If the switch is on, `core` holds the reason
    // from the last connect. If not, FlareTokens never looked at it.
    return enabled ? core : Core.READY;
  }

  /** FlareCore's version — empty without the plugin. */
  public static String coreVersion() {
    // An empty string, not null, when FlareCore is absent, so the result can be shown directly.
    Plugin p = Bukkit.getPluginManager().getPlugin(CORE);
    return p == null ? "" : p.getDescription().getVersion();
  }

  public static String delivery() {
    // Null without a bridge, unlike the pack accessors, which also reach an unconnected core.
    SkinBridge b = bridge;
    try { return b == null ? null : b.delivery(); } catch (Throwable t) { return null; }
  }

  /** Why the pack needs attention, or null. */
  public static String packProblem() {
    SkinBridge b = bridge;
    try { return b == null ? null : b.packProblem(); } catch (Throwable t) { return null; }
  }

  /** How many menus have a skin. */
  public static int skinnedMenus() {
    // Counts the same way as configure(), whether or not skins are enabled.
    int n = 0;
    for (MenuDef d : plugin.menus().shops()) if (d.skinGlyph != null) n++;
    return n;
  }

  /** The pack state of one player, or null when nothing can be said. */
  public static String packState(Player p) {
    // Null covers both no bridge and a throwing bridge.
    SkinBridge b = bridge;
    try { return b == null ? null : b.packState(p); } catch (Throwable t) { return null; }
  }

  /** If FlareCore leaves mid-session, players get the plain menus again at once. */
  @EventHandler
  public void onDisable(PluginDisableEvent e) {
    // Events for other plugins are ignored.
    if (!CORE.equals(e.getPlugin().getName())) return;
    if (bridge != null) plugin.getLogger().info(CORE + " was disabled: players get the plain menus.");
    // Dropped without unregister(), since the core is already going away.
    bridge = null;
  }

  @EventHandler
  public void onEnable(PluginEnableEvent e) {
    // A core coming back while the switch is off is left unconnected.
    if (!CORE.equals(e.getPlugin().getName()) || !enabled) return;
    connect(true);
    if (bridge != null) plugin.getLogger().info(CORE + " is back: menu skins are on again.");
  }

  /**
   * ERROR is only recorded by connect(); core() reports READY for an installed core whenever the
   * switch is off.
   */
  public enum Core { MISSING, DISABLED, TOO_OLD, ERROR, READY }
}
