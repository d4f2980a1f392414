// Stand-in of the Paper 1.21 server API type org.bukkit.configuration.Configuration.
package org.bukkit.configuration;

public interface Configuration extends ConfigurationSection {
    Configuration getDefaults();
    void setDefaults(Configuration defaults);
}
