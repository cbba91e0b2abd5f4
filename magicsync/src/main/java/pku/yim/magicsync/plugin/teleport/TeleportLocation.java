/*
 * Supplies a Bukkit Location, the point where a player arriving from another server is placed.
 */
package pku.yim.magicsync.plugin.teleport;

import org.bukkit.Location;

/**
 * 用于表示玩家刚跨服务器到达的位置
 */
public interface TeleportLocation {

  Location getLocation();

}
