// Stand-in for the Spigot server API (not the real Bukkit): the command registry.
package org.bukkit.command;

public interface CommandMap {
    boolean register(String fallbackPrefix, Command command);
}
