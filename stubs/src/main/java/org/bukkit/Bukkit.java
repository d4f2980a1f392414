// Stand-in of the Paper 1.21 server API type org.bukkit.Bukkit: only the members FlareTokens calls.
package org.bukkit;

import java.util.*;
import java.util.function.*;
import java.io.*;
import java.net.*;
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

public class Bukkit {
    public static BossBar createBossBar(String p0, BarColor p1, BarStyle p2, BarFlag... p3) { throw new UnsupportedOperationException(); }
    public static Inventory createInventory(InventoryHolder p0, int p1, String p2) { throw new UnsupportedOperationException(); }
    public static Inventory createInventory(InventoryHolder p0, InventoryType p1, String p2) { throw new UnsupportedOperationException(); }
    public static boolean dispatchCommand(CommandSender p0, String p1) { throw new UnsupportedOperationException(); }
    public static Advancement getAdvancement(NamespacedKey p0) { throw new UnsupportedOperationException(); }
    public static AsyncScheduler getAsyncScheduler() { throw new UnsupportedOperationException(); }
    public static String getBukkitVersion() { throw new UnsupportedOperationException(); }
    public static ConsoleCommandSender getConsoleSender() { throw new UnsupportedOperationException(); }
    public static GlobalRegionScheduler getGlobalRegionScheduler() { throw new UnsupportedOperationException(); }
    public static String getName() { throw new UnsupportedOperationException(); }
    public static OfflinePlayer getOfflinePlayer(UUID p0) { throw new UnsupportedOperationException(); }
    public static OfflinePlayer[] getOfflinePlayers() { throw new UnsupportedOperationException(); }
    public static boolean getOnlineMode() { throw new UnsupportedOperationException(); }
    public static Collection<? extends Player> getOnlinePlayers() { throw new UnsupportedOperationException(); }
    public static Player getPlayer(UUID p0) { throw new UnsupportedOperationException(); }
    public static Player getPlayerExact(String p0) { throw new UnsupportedOperationException(); }
    public static PluginManager getPluginManager() { throw new UnsupportedOperationException(); }
    public static int getPort() { throw new UnsupportedOperationException(); }
    public static RegionScheduler getRegionScheduler() { throw new UnsupportedOperationException(); }
    public static BukkitScheduler getScheduler() { throw new UnsupportedOperationException(); }
    public static Server getServer() { throw new UnsupportedOperationException(); }
    public static ServicesManager getServicesManager() { throw new UnsupportedOperationException(); }
    public static UnsafeValues getUnsafe() { throw new UnsupportedOperationException(); }
    public static File getUpdateFolderFile() { throw new UnsupportedOperationException(); }
    public static World getWorld(String p0) { throw new UnsupportedOperationException(); }
    public static List<World> getWorlds() { throw new UnsupportedOperationException(); }
    public static boolean isGlobalTickThread() { throw new UnsupportedOperationException(); }
    public static boolean isOwnedByCurrentRegion(Location p0) { throw new UnsupportedOperationException(); }
    public static boolean isOwnedByCurrentRegion(Entity p0) { throw new UnsupportedOperationException(); }
    public static boolean isPrimaryThread() { throw new UnsupportedOperationException(); }
    public static Server.Spigot spigot() { throw new UnsupportedOperationException(); }
}
