// Stand-in for the Spigot server API (not the real Bukkit): whoever sends a command.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    boolean hasPermission(String permission);

    String getName();
}
