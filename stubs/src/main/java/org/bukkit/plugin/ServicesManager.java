// Stand-in of the Paper 1.21 server API type org.bukkit.plugin.ServicesManager: services that plugins provide to each other.
package org.bukkit.plugin;

public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);
    void unregisterAll(Plugin plugin);
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> p0);
    <T> T load(Class<T> p0);
}
