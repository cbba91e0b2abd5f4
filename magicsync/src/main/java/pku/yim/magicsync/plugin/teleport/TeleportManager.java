package pku.yim.magicsync.plugin.teleport;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

import pku.yim.magicsync.common.redis.message.RedisMessageCrossServer;
import pku.yim.magicsync.common.redis.message.RedisMessageTeleportLocation;
import pku.yim.magicsync.plugin.MagicSyncPlugin;

public class TeleportManager {

  /**
   * 已经接受了跨服传送的玩家及其到达后的目标位置
   */
  private static final Map<UUID, TeleportLocation> acceptedCrossServerTeleport = new ConcurrentHashMap<>();

  /**
   * A later call for the same player replaces the earlier pending target.
   */
  public static void prepareTeleport(UUID uuid, TeleportLocation location) {
    acceptedCrossServerTeleport.put(uuid, location);
  }

  /**
   * Removes while reading, so each stored target is used at most once; returns null when nothing
   * is pending.
   */
  public static TeleportLocation popTeleportLocation(UUID uuid) {
    return acceptedCrossServerTeleport.remove(uuid);
  }

  private static final Map<UUID, Map<String, TeleportRequest>> requests = new ConcurrentHashMap<>();

  /**
   * 同服传送
   * @param player player
   * @param worldName worldName
   * @param x x
   * @param y y
   * @param z z
   * @param yaw yaw
   * @param pitch pitch
   */
  public static void tpCurrentServer(Player player, String worldName, double x, double y, double z, float yaw, float pitch) {
    World world = Bukkit.getWorld(worldName);
    // Bukkit.getWorld returns null for a world not loaded on this server, so fail before building
    // a location without a world.
    if (world == null)
      throw new IllegalArgumentException(worldName + " is not found");
    Location location = new Location(world, x, y, z, yaw, pitch);
    player.teleport(location);
  }

  /**
   * 跨服传送
   * @param player player
   * @param serverName serverName
   * @param worldName worldName
   * @param x x
   * @param y y
   * @param z z
   * @param yaw yaw
   * @param pitch pitch
   */
  public static void tpCrossServer(Player player, String serverName, String worldName, double x, double y, double z, float yaw, float pitch) {
    RedisMessageTeleportLocation message = new RedisMessageTeleportLocation();
    message.setSourceServerID(MagicSyncPlugin.getServerUUID());
    message.setPlayerUUID(player.getUniqueId());
    message.setServerName(serverName);
    message.setWorldName(worldName);
    message.setX(x);
    message.setY(y);
    message.setZ(z);
    message.setYaw(yaw);
    message.setPitch(pitch);
    // This only publishes the request; the player is not moved by this method.
    message.send();
  }

  /**
   * 服间传送
   * @param player player
   * @param serverName serverName
   */
  public static void tpServer(Player player, String serverName) {
    // Carries just the player and server name, with no target position, unlike tpCrossServer.
    new RedisMessageCrossServer(player.getUniqueId(), serverName).send();
  }

}
