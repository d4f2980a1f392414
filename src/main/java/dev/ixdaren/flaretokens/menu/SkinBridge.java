/*
 * A contract for the reflectively loaded FlareCore adapter. SkinGate calls it only through
 * try/catch guards. The default methods give neutral answers, so an adapter built against an older
 * core still loads and the matching features simply stay off.
 */
package dev.ixdaren.flaretokens.menu;

import java.io.File;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;

/**
 * The door between FlareTokens and FlareCore. The implementation is loaded
 * reflectively by name, so FlareCore stays a soft dependency that may be
 * absent or disabled.
 */
interface SkinBridge {

  /** FlareCore core API version. */
  int apiVersion();

  /** The newest skin format FlareCore can draw. */
  int skinFormat();

  /** Connect the skins to FlareCore. */
  void register(Plugin plugin);

  /** Disconnect the skins from FlareCore. */
  void unregister(Plugin plugin);

  /** Is this player running the pack the skins are drawn against? */
  boolean sees(Player player);

  /** Does FlareTokens own its font rows? */
  boolean ownFont();

  /** The inventory a skin draws. */
  Inventory create(InventoryHolder holder, int size, String glyph, String legacyTitle);

  /**
   * One window of a skinned menu.
   *
   * @return {@code null} when this window cannot be drawn, so the caller falls
   *     back to the plain inventory
   */
  default Inventory createWindow(InventoryHolder holder, String window, String glyph,
      String legacyTitle) {
    // SkinGate.createWindow passes this null on, so an adapter without windows always falls back
    // to the plain inventory.
    return null;
  }

  /** The title that carries the skin, for plain inventory creation. */
  String legacyTitle(String glyph, String legacyTitle);

  /** The title of one window; see {@link #createWindow}. */
  default String windowTitle(String window, String glyph, String legacyTitle) {
    // Without per-window titles, every window reuses the single skin title, and the window name is
    // ignored.
    return legacyTitle(glyph, legacyTitle);
  }

  /** The state label of this player's pack. */
  String packState(Player player);

  /** How the pack is delivered. */
  String delivery();

  /** Why the pack needs attention, or {@code null} when it does not. */
  String packProblem();

  /** Where FlareCore keeps this server's pack; {@code null} when it cannot say. */
  default File packFolder(Plugin plugin) {
    // SkinGate.packFolder hands this null back to its caller unchanged.
    return null;
  }

  /** Build the pack again from its sources. */
  default void rebuildPack() {}

  /** Build, merge and install the pack; {@code report} hears each step. */
  default void setupPack(Consumer<String> report) {}

  /** What is done with the pack after a build. */
  default String packMode() {
    // An adapter without a separate mode reports its delivery text as the mode.
    return delivery();
  }

  /**
   * Preview a menu skin against this server's pack for the player.
   *
   * @return {@code null} on success, otherwise a reason code or a message for the admin
   */
  default String previewPack(Player player, Plugin plugin, Map<String, byte[]> files) {
    // SkinGate.previewPack returns this code to the admin as is.
    return "@core-too-old"; // a core without the preview behaves like one too old to have it
  }

  /** Restore the player's own pack after a preview. */
  default void endPreview(Player player) {}
}
