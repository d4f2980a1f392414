/*
 * Implements SkinBridge by forwarding each call to the FlareCoreApi service, which is looked up
 * once from the Bukkit services manager. Calls that need a newer core are gated. Window titles and
 * windows need skin format 2, and pack folder, rebuild, setup, preview, end preview and pack mode
 * need API version 3. On an older core these return null or do nothing. Preview returns the
 * "@core-too-old" reason, window titles fall back to the legacy title, and packMode falls back to
 * delivery.
 */
package dev.ixdaren.flaretokens.menu;

import dev.ixdaren.flarecore.api.FlareCoreApi;

import java.io.File;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;

/** Talks to FlareCore through its registered service. */
final class CoreBridge implements SkinBridge {

    private final FlareCoreApi api;

    CoreBridge() {
        // Construction throws IllegalStateException when the service is absent, so callers must be
        // ready for that.
        this.api = Bukkit.getServicesManager().load(FlareCoreApi.class);
        if (api == null) throw new IllegalStateException("FlareCore is enabled but its service is not registered");
    }

    @Override public int apiVersion() {
        return api.apiVersion();
    }

    @Override public int skinFormat() {
        return api.skinFormat();
    }

    @Override public void register(Plugin plugin) {
        api.registerSkins(plugin);
    }

    @Override public void unregister(Plugin plugin) {
        api.unregisterSkins(plugin);
    }

    @Override public boolean sees(Player player) {
        return api.seesSkins(player);
    }

    @Override public boolean ownFont() {
        return api.ownFont();
    }

    @Override public Inventory create(InventoryHolder holder, int size, String glyph, String legacyTitle) {
        return api.createMenu(holder, size, glyph, legacyTitle);
    }

    @Override public String legacyTitle(String glyph, String legacyTitle) {
        return api.legacyTitle(glyph, legacyTitle);
    }

    @Override public String windowTitle(String window, String glyph, String title) {
        // Below format 2 the window name is dropped and the legacy title is used instead.
        return api.skinFormat() >= 2 ? api.windowTitle(window, glyph, title) : api.legacyTitle(glyph, title);
    }

    @Override public Inventory createWindow(InventoryHolder holder, String window, String glyph, String title) {
        // Null below format 2; callers must handle a missing inventory.
        return api.skinFormat() >= 2 ? api.createWindow(holder, window, glyph, title) : null;
    }

    @Override public String packState(Player player) {
        // Passes the pack state on as its enum constant name.
        return api.packState(player).name();
    }

    @Override public String delivery() {
        return api.delivery();
    }

    @Override public String packProblem() {
        return api.packProblem();
    }

    @Override public File packFolder(Plugin plugin) {
        return api.apiVersion() >= 3 ? api.packFolder(plugin) : null;
    }

    @Override public void rebuildPack() {
        if (api.apiVersion() >= 3) api.rebuildPack();
    }

    @Override public void setupPack(Consumer<String> report) {
        if (api.apiVersion() >= 3) api.setupPack(report);
    }

    @Override public String previewPack(Player player, Plugin plugin, Map<String, byte[]> files) {
        // Before version 3 the "@core-too-old" reason string is returned in place of a preview
        // result.
        return api.apiVersion() >= 3 ? api.previewPack(player, plugin, files) : "@core-too-old";
    }

    @Override public void endPreview(Player player) {
        if (api.apiVersion() >= 3) api.endPreview(player);
    }

    @Override public String packMode() {
        // Before version 3 the delivery string serves as the mode.
        return api.apiVersion() >= 3 ? api.packMode() : api.delivery();
    }
}
