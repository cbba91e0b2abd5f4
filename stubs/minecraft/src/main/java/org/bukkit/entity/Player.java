// Stand-in for the Spigot server API (not the real Bukkit): a player.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;

public interface Player extends HumanEntity, OfflinePlayer {
}
