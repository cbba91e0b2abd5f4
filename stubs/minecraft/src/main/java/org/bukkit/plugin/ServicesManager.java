// Stand-in for the Spigot server API (not the real Bukkit): services by class, highest priority wins.
package org.bukkit.plugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServicesManager {
    private final Map<Class<?>, RegisteredServiceProvider<?>> providers = new ConcurrentHashMap<>();

    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // Keeps one provider per service and drops the other. Bukkit keeps every registration,
        // sorted by priority.
        providers.merge(service, new RegisteredServiceProvider<>(provider, plugin, priority),
                (old, now) -> now.getPriority().compareTo(old.getPriority()) >= 0 ? now : old);
    }

    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) providers.get(service);
    }

    void unregisterAll(Plugin plugin) {
        providers.values().removeIf(p -> p.getPlugin() == plugin);
    }
}
