// Stands in for Bukkit's SimpleServicesManager: services plugins register for each other (Vault's Economy, FlareCore's API), best priority first.
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

final class StandInServices implements ServicesManager {
    private final Map<Class<?>, List<RegisteredServiceProvider<?>>> providers = new HashMap<>();

    @Override
    public synchronized <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // Bukkit also fires a ServiceRegisterEvent when a provider is registered; this stub fires
        // no event.
        List<RegisteredServiceProvider<?>> list = providers.computeIfAbsent(service, k -> new ArrayList<>());
        list.add(new RegisteredServiceProvider<>(provider, priority, plugin));
        Collections.sort(list);
    }

    @Override
    public synchronized void unregisterAll(Plugin plugin) {
        // Unlike Bukkit, no ServiceUnregisterEvent is fired for the removed providers.
        for (List<RegisteredServiceProvider<?>> list : providers.values()) list.removeIf(p -> p.getPlugin() == plugin);
        providers.values().removeIf(List::isEmpty);
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        List<RegisteredServiceProvider<?>> list = providers.get(service);
        return list == null || list.isEmpty() ? null : (RegisteredServiceProvider<T>) list.get(0);
    }

    @Override
    public <T> T load(Class<T> service) {
        RegisteredServiceProvider<T> r = getRegistration(service);
        return r == null ? null : r.getProvider();
    }
}
