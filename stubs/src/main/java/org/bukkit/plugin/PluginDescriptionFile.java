// Stand-in of the Paper 1.21 server API type org.bukkit.plugin.PluginDescriptionFile: only the members FlareTokens calls.
package org.bukkit.plugin;

import java.util.*;
import java.util.function.*;
import java.io.*;
import java.net.*;
import org.bukkit.Namespaced;
import org.bukkit.permissions.Permission;

public class PluginDescriptionFile implements Namespaced {
    public List<Permission> getPermissions() { throw new UnsupportedOperationException(); }
    public String getVersion() { throw new UnsupportedOperationException(); }
}
