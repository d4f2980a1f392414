// Stand-in of the Paper 1.21 server API type org.bukkit.plugin.RegisteredServiceProvider: one provider of a service.
package org.bukkit.plugin;

public class RegisteredServiceProvider<T> implements Comparable<RegisteredServiceProvider<?>> {
    private final Plugin plugin;
    private final T provider;
    private final ServicePriority priority;

    /**
     * Unlike Bukkit's, takes no service class, so there is no getService.
     */
    public RegisteredServiceProvider(T provider, ServicePriority priority, Plugin plugin) {
        this.plugin = plugin;
        this.provider = provider;
        this.priority = priority;
    }

    public Plugin getPlugin() { return plugin; }

    public T getProvider() { return provider; }

    public ServicePriority getPriority() { return priority; }

    /** Higher priority first. */
    @Override
    public int compareTo(RegisteredServiceProvider<?> other) {
        return other.getPriority().ordinal() - priority.ordinal();
    }
}
