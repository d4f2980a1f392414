// Stand-in of the Paper 1.21 server API type org.bukkit.plugin.ServicePriority: which provider of a service wins.
package org.bukkit.plugin;

public enum ServicePriority {
    Lowest, Low, Normal, High, Highest
}
