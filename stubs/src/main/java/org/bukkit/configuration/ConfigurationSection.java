// Stand-in of the Paper 1.21 server API type org.bukkit.configuration.ConfigurationSection: only the members FlareTokens calls.
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ConfigurationSection {
    ConfigurationSection createSection(String path);
    boolean contains(String path);
    Object get(String path);
    Object get(String path, Object def);
    boolean getBoolean(String path);
    boolean getBoolean(String path, boolean def);
    ConfigurationSection getConfigurationSection(String path);
    ConfigurationSection getDefaultSection();
    double getDouble(String path);
    double getDouble(String path, double def);
    int getInt(String path);
    int getInt(String path, int def);
    Set<String> getKeys(boolean deep);
    List<?> getList(String path);
    long getLong(String path);
    long getLong(String path, long def);
    List<Map<?, ?>> getMapList(String path);
    String getName();
    String getCurrentPath();
    String getString(String path);
    String getString(String path, String def);
    List<String> getStringList(String path);
    Map<String, Object> getValues(boolean deep);
    boolean isConfigurationSection(String path);
    boolean isDouble(String path);
    boolean isInt(String path);
    boolean isList(String path);
    boolean isLong(String path);
    boolean isSet(String path);
    boolean isString(String path);
    void set(String path, Object value);
}
