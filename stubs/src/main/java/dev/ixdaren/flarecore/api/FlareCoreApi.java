// Stand-in of FlareCore's API type dev.ixdaren.flarecore.api.FlareCoreApi, the service the FlareCore plugin registers (here standin.plugins.FlareCore): only the members FlareTokens calls.
package dev.ixdaren.flarecore.api;

import java.util.function.Consumer;
import java.io.File;
import java.util.Map;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;

public interface FlareCoreApi {
    int apiVersion();
    Inventory createMenu(InventoryHolder p0, int p1, String p2, String p3);
    Inventory createWindow(InventoryHolder p0, String p1, String p2, String p3);
    String delivery();
    void endPreview(Player p0);
    String legacyTitle(String p0, String p1);
    boolean ownFont();
    File packFolder(Plugin p0);
    String packMode();
    String packProblem();
    FlareCoreApi.PackState packState(Player p0);
    String previewPack(Player p0, Plugin p1, Map<String,byte[]> p2);
    void rebuildPack();
    void registerSkins(Plugin p0);
    boolean seesSkins(Player p0);
    void setupPack(Consumer<String> p0);
    int skinFormat();
    void unregisterSkins(Plugin p0);
    String windowTitle(String p0, String p1, String p2);
    /** Where a player's copy of the server's pack stands. */
    public enum PackState {
        NONE, LOADED
    }
}
