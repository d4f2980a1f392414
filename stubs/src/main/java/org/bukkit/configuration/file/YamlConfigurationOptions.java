// Stand-in of the Paper 1.21 server API type org.bukkit.configuration.file.YamlConfigurationOptions: the header written above the values.
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {
    String header;

    public YamlConfigurationOptions header(String header) { this.header = header; return this; }
}
