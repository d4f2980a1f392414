// Stand-in of the Paper 1.21 server API type org.bukkit.plugin.Plugin: only the members FlareTokens calls.
package org.bukkit.plugin;

import java.util.*;
import java.util.function.*;
import java.io.*;
import java.net.*;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner;
import java.util.logging.Logger;
import org.bukkit.Namespaced;
import org.bukkit.command.TabExecutor;

public interface Plugin extends LifecycleEventOwner, Namespaced, TabExecutor {
    File getDataFolder();
    PluginDescriptionFile getDescription();
    Logger getLogger();
    String getName();
    InputStream getResource(String p0);
    boolean isEnabled();
    void onLoad();
    void onDisable();
    void onEnable();
}
