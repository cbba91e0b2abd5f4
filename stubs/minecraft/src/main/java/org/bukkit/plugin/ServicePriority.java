// Stand-in for the Spigot server API (not the real Bukkit): service provider priorities.
package org.bukkit.plugin;

public enum ServicePriority {
    Lowest, Low, Normal, High, Highest
}
