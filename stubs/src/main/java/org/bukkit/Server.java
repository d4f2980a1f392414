// Stand-in of the Paper 1.21 server API type org.bukkit.Server: only the members FlareTokens calls.
package org.bukkit;

import java.util.*;
import java.util.function.*;
import java.io.*;
import java.net.*;
import net.kyori.adventure.audience.Audience;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.PluginMessageRecipient;

public interface Server extends Audience, PluginMessageRecipient {
    PluginCommand getPluginCommand(String p0);
    PluginManager getPluginManager();
    public static class Spigot {
        public YamlConfiguration getConfig() { throw new UnsupportedOperationException(); }
    }
}
