// Stand-in for the Spigot server API (not the real Bukkit): loads plugins/*.jar by plugin.yml, enables/disables them, dispatches events by priority.
package org.bukkit.plugin;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarFile;

import org.bukkit.Bukkit;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * One handler list serves all events in this concrete class. Bukkit's PluginManager is an
 * interface, and its handlers are kept per event type.
 */
public class PluginManager {
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final Set<Plugin> enabled = ConcurrentHashMap.newKeySet();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final File folder;

    public PluginManager(File folder) {
        this.folder = folder;
        folder.mkdirs();
    }

    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler info) {
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only methods declared on the listener's own class are scanned, and handlers with the
        // wrong number of parameters are skipped silently. Bukkit also picks up inherited public
        // handlers and logs an invalid signature.
        for (Method m : listener.getClass().getDeclaredMethods()) {
            EventHandler info = m.getAnnotation(EventHandler.class);
            if (info != null && m.getParameterCount() == 1) {
                m.setAccessible(true);
                handlers.add(new Handler(plugin, listener, m, info));
            }
        }
        handlers.sort(Comparator.comparing(h -> h.info.priority()));
    }

    public void callEvent(Event event) {
        for (Handler h : handlers) {
            if (h.method.getParameterTypes()[0].isInstance(event)
                    && !(h.info.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled())) {
                try {
                    h.method.invoke(h.listener, event);
                } catch (InvocationTargetException | IllegalAccessException e) {
                    System.out.println("Could not pass event " + event.getClass().getSimpleName() + " to " + h.plugin.getName());
                    (e.getCause() == null ? e : e.getCause()).printStackTrace();
                }
            }
        }
    }

    public Plugin getPlugin(String name) {
        for (JavaPlugin p : plugins) {
            if (p.getName().equals(name)) {
                return p;
            }
        }
        return null;
    }

    public void addPlugin(JavaPlugin plugin, String name, String version, URLClassLoader loader) {
        plugin.initialize(name, version, new File(folder, name), loader);
        plugins.add(plugin);
    }

    @SuppressWarnings("unchecked")
    public void loadPlugins() {
        Map<String, Map<String, Object>> found = new LinkedHashMap<>();
        File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
        Arrays.sort(jars);
        for (File jar : jars) {
            try (JarFile file = new JarFile(jar)) {
                Map<String, Object> desc = new Yaml().load(file.getInputStream(file.getEntry("plugin.yml")));
                desc.put("file", jar);
                found.put(String.valueOf(desc.get("name")), desc);
            } catch (Exception e) {
                System.out.println("Could not load '" + jar + "': " + e);
            }
        }
        // Load order honours only softdepend, and falls back to the first remaining plugin when no
        // candidate is free. Bukkit also enforces depend and loadbefore, and skips a plugin whose
        // hard dependency is missing.
        while (!found.isEmpty()) {
            Map<String, Object> desc = found.values().stream().filter(d -> ((List<String>) d.getOrDefault("softdepend", List.of()))
                    .stream().noneMatch(found::containsKey)).findFirst().orElse(found.values().iterator().next());
            String name = String.valueOf(desc.get("name"));
            found.remove(name);
            try {
                URLClassLoader loader = new URLClassLoader(new URL[]{((File) desc.get("file")).toURI().toURL()}, getClass().getClassLoader());
                JavaPlugin plugin = Class.forName(String.valueOf(desc.get("main")), true, loader).asSubclass(JavaPlugin.class)
                        .getDeclaredConstructor().newInstance();
                addPlugin(plugin, name, String.valueOf(desc.get("version")), loader);
            } catch (Throwable e) {
                System.out.println("Could not load plugin " + name);
                e.printStackTrace();
            }
        }
    }

    public void enablePlugins() {
        for (JavaPlugin p : plugins) {
            if (enabled.add(p)) {
                System.out.println("[" + p.getName() + "] Enabling " + p.getName() + " v" + p.getVersion());
                try {
                    p.onEnable();
                } catch (Throwable e) {
                    System.out.println("Error occurred while enabling " + p.getName());
                    e.printStackTrace();
                    disablePlugin(p);
                }
            }
        }
    }

    public void disablePlugins() {
        for (int i = plugins.size() - 1; i >= 0; i--) {
            disablePlugin(plugins.get(i));
        }
    }

    public void disablePlugin(Plugin plugin) {
        if (enabled.remove(plugin)) {
            JavaPlugin p = (JavaPlugin) plugin;
            System.out.println("[" + p.getName() + "] Disabling " + p.getName() + " v" + p.getVersion());
            try {
                p.onDisable();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            Bukkit.getScheduler().cancelTasks(p);
            handlers.removeIf(h -> h.plugin == p);
            Bukkit.getServer().getServicesManager().unregisterAll(p);
        }
    }
}
