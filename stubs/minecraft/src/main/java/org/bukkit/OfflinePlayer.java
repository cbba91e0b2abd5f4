// Stand-in for the Spigot server API (not the real Bukkit): a player who may be offline.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();

    boolean isOnline();

    Player getPlayer();

    long getLastPlayed();
}
