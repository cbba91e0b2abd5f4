// Stand-in for the Spigot server API (not the real Bukkit): configuration values by dotted path over nested maps.
package org.bukkit.configuration.file;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * get on a section path returns the raw nested Map in this stub, whereas Bukkit returns a
 * ConfigurationSection.
 */
public abstract class FileConfiguration {
    protected Map<String, Object> root = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public Object get(String path) {
        Object node = root;
        for (String key : path.split("\\.")) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<String, Object>) node).get(key);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        Map<String, Object> node = root;
        String[] keys = path.split("\\.");
        for (int i = 0; i < keys.length - 1; i++) {
            Object child = node.get(keys[i]);
            if (!(child instanceof Map)) {
                node.put(keys[i], child = new LinkedHashMap<String, Object>());
            }
            node = (Map<String, Object>) child;
        }
        if (value == null) {
            node.remove(keys[keys.length - 1]);
        } else {
            node.put(keys[keys.length - 1], value);
        }
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null ? def : value.toString();
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number n ? n.longValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }
}
