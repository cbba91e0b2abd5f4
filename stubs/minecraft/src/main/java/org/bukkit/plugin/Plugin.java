// Stand-in for the Spigot server API (not the real Bukkit): a plug-in.
package org.bukkit.plugin;

public interface Plugin {
    String getName();
}
