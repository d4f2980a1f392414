// Stand-in of the Paper 1.21 server API type org.bukkit.plugin.PluginManager: plugins, their events and permissions.
package org.bukkit.plugin;

import java.io.File;
import java.util.Set;

import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;

public interface PluginManager {
    void callEvent(Event p0);
    void disablePlugin(Plugin p0);
    void enablePlugin(Plugin p0);
    Plugin getPlugin(String p0);
    boolean isPluginEnabled(String p0);
    /**
     * Bukkit's loadPlugin declares InvalidPluginException and InvalidDescriptionException; this
     * stub declares none.
     */
    Plugin loadPlugin(File p0);
    void registerEvent(Class<? extends Event> p0, Listener p1, EventPriority p2, EventExecutor p3, Plugin p4, boolean p5);
    void registerEvents(Listener p0, Plugin p1);
    Permission getPermission(String name);
    void addPermission(Permission perm);
    Set<Permission> getPermissions();
}
