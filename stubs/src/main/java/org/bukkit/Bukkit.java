// Stand-in of the Paper 1.21 server API type org.bukkit.Bukkit: static access to the one running Server.
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import org.bukkit.advancement.Advancement;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Bukkit's own class has many more static delegates than the ones listed here, and any delegate
 * not listed is absent from this stub.
 */
public final class Bukkit {
    private static volatile Server server;

    private Bukkit() { }

    public static Server getServer() { return server; }

    /**
     * Sets the running server. Unlike Bukkit's, which allows it once per JVM, the stand-in lets a
     * stopped server be replaced (null clears it), so tests can start servers one after another.
     */
    public static void setServer(Server next) { server = next; }

    public static String getName() { return server.getName(); }
    public static String getVersion() { return server.getVersion(); }
    /** The stand-in is one version, also before a server runs (plugin classes read it once, in tests too). */
    public static String getBukkitVersion() { return server == null ? standin.StandInServer.MINECRAFT + "-R0.1-SNAPSHOT" : server.getBukkitVersion(); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static Player getPlayer(UUID p0) { return server.getPlayer(p0); }
    public static Player getPlayerExact(String p0) { return server.getPlayerExact(p0); }
    public static OfflinePlayer getOfflinePlayer(UUID p0) { return server.getOfflinePlayer(p0); }
    public static OfflinePlayer[] getOfflinePlayers() { return server.getOfflinePlayers(); }
    public static boolean getOnlineMode() { return server.getOnlineMode(); }
    public static int getPort() { return server.getPort(); }
    public static File getUpdateFolderFile() { return server.getUpdateFolderFile(); }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static ServicesManager getServicesManager() { return server.getServicesManager(); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static AsyncScheduler getAsyncScheduler() { return server.getAsyncScheduler(); }
    public static GlobalRegionScheduler getGlobalRegionScheduler() { return server.getGlobalRegionScheduler(); }
    public static RegionScheduler getRegionScheduler() { return server.getRegionScheduler(); }
    public static boolean isPrimaryThread() { return server.isPrimaryThread(); }
    public static boolean isGlobalTickThread() { return server.isGlobalTickThread(); }
    public static boolean isOwnedByCurrentRegion(Location p0) { return server.isOwnedByCurrentRegion(p0); }
    public static boolean isOwnedByCurrentRegion(Entity p0) { return server.isOwnedByCurrentRegion(p0); }
    public static boolean dispatchCommand(CommandSender p0, String p1) { return server.dispatchCommand(p0, p1); }
    public static ConsoleCommandSender getConsoleSender() { return server.getConsoleSender(); }
    public static World getWorld(String p0) { return server.getWorld(p0); }
    public static List<World> getWorlds() { return server.getWorlds(); }
    public static Inventory createInventory(InventoryHolder p0, int p1, String p2) { return server.createInventory(p0, p1, p2); }
    public static Inventory createInventory(InventoryHolder p0, InventoryType p1, String p2) { return server.createInventory(p0, p1, p2); }
    public static BossBar createBossBar(String p0, BarColor p1, BarStyle p2, BarFlag... p3) { return server.createBossBar(p0, p1, p2, p3); }
    public static Advancement getAdvancement(NamespacedKey p0) { return server.getAdvancement(p0); }
    public static UnsafeValues getUnsafe() { return server.getUnsafe(); }
    public static Server.Spigot spigot() { return server.spigot(); }
}
