// Stand-in of the Paper 1.21 server API type org.bukkit.Server: the running server, as plugins see it (implemented by standin.StandInServer).
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import net.kyori.adventure.audience.Audience;
import org.bukkit.advancement.Advancement;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageRecipient;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Paper's Server declares far more methods than this stub, so plugin code calling any member not
 * listed here will not compile against it.
 */
public interface Server extends Audience, PluginMessageRecipient {
    String getName();
    String getVersion();
    String getBukkitVersion();
    Logger getLogger();
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayer(UUID id);
    Player getPlayerExact(String name);
    OfflinePlayer getOfflinePlayer(UUID id);
    OfflinePlayer[] getOfflinePlayers();
    boolean getOnlineMode();
    int getPort();
    File getUpdateFolderFile();
    PluginManager getPluginManager();
    ServicesManager getServicesManager();
    Messenger getMessenger();
    BukkitScheduler getScheduler();
    AsyncScheduler getAsyncScheduler();
    GlobalRegionScheduler getGlobalRegionScheduler();
    RegionScheduler getRegionScheduler();
    boolean isPrimaryThread();
    boolean isGlobalTickThread();
    boolean isOwnedByCurrentRegion(Location location);
    boolean isOwnedByCurrentRegion(Entity entity);
    CommandMap getCommandMap();
    PluginCommand getPluginCommand(String p0);
    boolean dispatchCommand(CommandSender sender, String commandLine);
    ConsoleCommandSender getConsoleSender();
    // worlds, inventories, boss bars and advancements (issue 9)
    World getWorld(String name);
    List<World> getWorlds();
    Inventory createInventory(InventoryHolder owner, int size, String title);
    Inventory createInventory(InventoryHolder owner, InventoryType type, String title);
    BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags);
    Advancement getAdvancement(NamespacedKey key);
    UnsafeValues getUnsafe();
    Server.Spigot spigot();
    public static class Spigot {
        public YamlConfiguration getConfig() { throw new UnsupportedOperationException(); }
    }
}
