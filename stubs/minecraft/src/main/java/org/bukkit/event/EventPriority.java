// Stand-in for the Spigot server API (not the real Bukkit): handler order, LOWEST first.
package org.bukkit.event;

public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
