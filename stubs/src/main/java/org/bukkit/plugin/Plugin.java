// Stand-in of the Paper 1.21 server API type org.bukkit.plugin.Plugin: what the server knows of a plugin.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.TabExecutor;

public interface Plugin extends TabExecutor {
    File getDataFolder();
    PluginDescriptionFile getDescription();
    Logger getLogger();
    String getName();
    InputStream getResource(String p0);
    Server getServer();
    boolean isEnabled();
    void onLoad();
    void onDisable();
    void onEnable();
}
