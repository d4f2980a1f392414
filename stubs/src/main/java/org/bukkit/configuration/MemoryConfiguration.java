// Stand-in of the Paper 1.21 server API type org.bukkit.configuration.MemoryConfiguration: the root section, with defaults.
package org.bukkit.configuration;

public class MemoryConfiguration extends MemorySection implements Configuration {
    protected Configuration defaults;

    public MemoryConfiguration() { super(); }

    public Configuration getDefaults() { return defaults; }
    public void setDefaults(Configuration defaults) { this.defaults = defaults; }
}
