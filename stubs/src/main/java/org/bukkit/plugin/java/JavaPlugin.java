// Stand-in of the Paper 1.21 server API type org.bukkit.plugin.java.JavaPlugin: only the members FlareTokens calls.
package org.bukkit.plugin.java;

import java.util.*;
import java.util.function.*;
import java.io.*;
import java.net.*;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.PluginBase;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin extends PluginBase {
    public JavaPlugin() { }
    public PluginCommand getCommand(String p0) { throw new UnsupportedOperationException(); }
    public FileConfiguration getConfig() { throw new UnsupportedOperationException(); }
    public File getDataFolder() { throw new UnsupportedOperationException(); }
    public PluginDescriptionFile getDescription() { throw new UnsupportedOperationException(); }
    public Logger getLogger() { throw new UnsupportedOperationException(); }
    public InputStream getResource(String p0) { throw new UnsupportedOperationException(); }
    public Server getServer() { throw new UnsupportedOperationException(); }
    public boolean isEnabled() { throw new UnsupportedOperationException(); }
    public void reloadConfig() { throw new UnsupportedOperationException(); }
    public void saveConfig() { throw new UnsupportedOperationException(); }
    public void saveDefaultConfig() { throw new UnsupportedOperationException(); }
    public void saveResource(String p0, boolean p1) { throw new UnsupportedOperationException(); }
    public void onDisable() { throw new UnsupportedOperationException(); }
    public void onEnable() { throw new UnsupportedOperationException(); }
}
