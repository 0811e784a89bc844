/* Stand-in for the Bukkit API's ServicesManager: one provider a service, the latest registered. */
package org.bukkit.plugin;

import java.util.LinkedHashMap;
import java.util.Map;

public class ServicesManager {
    private final Map<Class<?>, RegisteredServiceProvider<?>> services = new LinkedHashMap<>();

    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // Ignores priority and replaces the old provider; Bukkit keeps all of them and returns the
        // one with the highest priority.
        services.put(service, new RegisteredServiceProvider<>(service, provider, plugin));
    }

    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) services.get(service);
    }

    public void unregisterAll(Plugin plugin) {
        services.values().removeIf(r -> r.getPlugin() == plugin);
    }
}
