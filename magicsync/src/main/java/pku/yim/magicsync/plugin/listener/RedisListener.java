/*
 * Dispatches each text message received over Redis by its parsed type and acts on players of this
 * server. Release and resume messages addressed to this server save a player's data, either from
 * the online player or by loading the offline one. Work that touches Bukkit players is scheduled
 * onto the main server thread with runTask. Release is guarded by a shared per-UUID lock set so
 * only one release per player is handled at a time. Every early exit that holds the lock unlocks
 * it directly, and the saving calls receive the unlock as their callback. Teleport-location
 * messages store a pending arrival point in TeleportManager and then send a cross-server message
 * naming this server.
 */
package pku.yim.magicsync.plugin.listener;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

import pku.yim.magicsync.common.config.Lang;
import pku.yim.magicsync.common.config.Option;
import pku.yim.magicsync.common.data.PlayerData;
import pku.yim.magicsync.common.data.state.PlayerDataState;
import pku.yim.magicsync.common.data.state.PlayerDataStateFree;
import pku.yim.magicsync.common.redis.message.RedisMessage;
import pku.yim.magicsync.common.redis.message.RedisMessageCrossServer;
import pku.yim.magicsync.common.redis.message.RedisMessageDisconnect;
import pku.yim.magicsync.common.redis.message.RedisMessageRelease;
import pku.yim.magicsync.common.redis.message.RedisMessageResume;
import pku.yim.magicsync.common.redis.message.RedisMessageRollback;
import pku.yim.magicsync.common.redis.message.RedisMessageRunCommand;
import pku.yim.magicsync.common.redis.message.RedisMessageTeleportLocation;
import pku.yim.magicsync.plugin.MagicSyncPlugin;
import pku.yim.magicsync.plugin.core.PlayerDataHandler;
import pku.yim.magicsync.plugin.teleport.TeleportManager;
import pku.yim.magicsync.plugin.teleport.impl.PointLocation;

public class RedisListener {

  /**
   * Per-player guard for release handling; acquireLock returning false means a release for that
   * UUID is already held, and the message is dropped.
   */
  private static final LockUtil RELEASE_LOCKS = new LockUtil();

  /**
   * Parses the raw text, then casts to the subclass matching the reported type; any type not
   * listed in the switch is ignored.
   */
  public static void onRedisMessage(String message) {
    RedisMessage redisMessage = RedisMessage.parse(message);
    switch (redisMessage.getType()) {
      case DISCONNECT:
        RedisMessageDisconnect disconnect = (RedisMessageDisconnect) redisMessage;
        UUID uuid = disconnect.getPlayerUUID();
        String serverUUID = disconnect.getServerUUID();
        Player player = PlayerListener.getOnlinePlayers().get(uuid);
        // Acts only when the player is online here and the login came from a different server; a
        // message from this server itself is ignored.
        if (player != null && !serverUUID.equals(MagicSyncPlugin.getServerUUID())) {
          if (Option.DEBUG.get()) {
            Lang.console("[调试]&6玩家 " + uuid + "已经在其他服务器" + serverUUID + "登录, 本服链接已经断开");
          }
          PlayerDataHandler.getVolatileCodeHandler().closeChannel(player);
        }
        break;
      case RELEASE:
        RedisMessageRelease redisMessageRelease = (RedisMessageRelease) redisMessage;
        // The server UUID names the server that must release the player, so only that server
        // continues.
        if (!redisMessageRelease.getServerUUID().equals(MagicSyncPlugin.getServerUUID())) {
          // 不是本服的消息, 忽略
          return;
        }
        UUID playerUUID = redisMessageRelease.getPlayerUUID();
        if (!RELEASE_LOCKS.acquireLock(playerUUID)) {
          // 该玩家已有释放在进行, 忽略
          return;
        }
        // Redis state is read on the listener thread before scheduling; a player already free has
        // nothing to release, so the lock is returned at once.
        PlayerDataState latestState = PlayerDataState.fromRedis(playerUUID);
        if (latestState instanceof PlayerDataStateFree) {
          // 状态已是 free, 无需释放, 直接忽略
          RELEASE_LOCKS.unlock(playerUUID);
          return;
        }
        // The lock stays held across the hop to the main thread and is freed inside the task.
        Bukkit.getScheduler().runTask(MagicSyncPlugin.getInstance(), () -> {
          // 玩家在线时冻结并保存数据, 否则离线加载后保存
          Player onlinePlayer = Bukkit.getPlayer(playerUUID);
          if (onlinePlayer == null) {
            // 玩家不在线
            Player offlinePlayer = null;
            try {
              // A load failure is only printed and then handled like a missing player below.
              offlinePlayer = PlayerDataHandler.getVolatileCodeHandler().loadPlayer(playerUUID);
            } catch (Throwable e) {
              e.printStackTrace();
            }
            if (offlinePlayer == null) {
              Lang.console("§cWarning: Player " + playerUUID + " is not found on this server!" +
                " This shouldn't happen!");
              RELEASE_LOCKS.unlock(playerUUID);
              return;
            }
            PlayerData redisData = PlayerData.fromRedis(playerUUID);
            // Skips when the Redis copy is newer than the local save, e.g. a Redis version time of
            // 1000 against lastPlayed 900 means saving the local file would overwrite newer data.
            if (redisData != null && redisData.getVersion().getTime() > offlinePlayer.getLastPlayed()) {
              // Redis 中的数据比本地更新, 跳过
              RELEASE_LOCKS.unlock(playerUUID);
              return;
            }
            // The lock is freed only through the completion callback, so it covers the whole save.
            PlayerDataHandler.updatePlayerData(offlinePlayer, true, true, () -> {
              RELEASE_LOCKS.unlock(playerUUID);
            });
            if (Option.DEBUG.get()) {
              Lang.console("[调试]&6玩家 " + playerUUID + "已经离线加载并释放");
            }
          } else {
            try {
              // The player is closed out, ejected and frozen before the quit save; failures here
              // are only printed so the save still runs.
              onlinePlayer.closeInventory();
              onlinePlayer.eject();
              PlayerDataHandler.getVolatileCodeHandler().freeze(onlinePlayer);
            } catch (Throwable e) {
              e.printStackTrace();
            }
            // Saves through the quit path and frees the lock when that save completes.
            PlayerDataHandler.onPlayerQuit(onlinePlayer, () -> {
              RELEASE_LOCKS.unlock(playerUUID);
            });
            if (Option.DEBUG.get()) {
              Lang.console("[调试]&6玩家 " + playerUUID + "即将跨服, 数据已经释放");
            }
          }
        });
        break;
      case RESUME:
        RedisMessageResume redisMessageResume = (RedisMessageResume) redisMessage;
        // Same addressing rule as release, but no lock is taken and the saves below pass no
        // callback.
        if (!redisMessageResume.getServerUUID().equals(MagicSyncPlugin.getServerUUID())) {
          return;
        }
        UUID resumedPlayerUUID = redisMessageResume.getPlayerUUID();
        Bukkit.getScheduler().runTask(MagicSyncPlugin.getInstance(), () -> {
          Player onlinePlayer = Bukkit.getPlayer(resumedPlayerUUID);
          if (onlinePlayer == null) {
            Player offlinePlayer = PlayerDataHandler.getVolatileCodeHandler().loadPlayer(resumedPlayerUUID);
            if (offlinePlayer == null) {
              Lang.console("§cWarning: Player " + resumedPlayerUUID + " is not found on this server!" +
                " This shouldn't happen!");
              return;
            }
            PlayerData redisData = PlayerData.fromRedis(resumedPlayerUUID);
            // Same freshness check as release: newer Redis data leaves the local data untouched.
            if (redisData != null && redisData.getVersion().getTime() > offlinePlayer.getLastPlayed()) {
              // Redis 中的数据比本地更新, 跳过
              return;
            }
            PlayerDataHandler.updatePlayerData(offlinePlayer, true, true, null);
            if (Option.DEBUG.get()) {
              Lang.console("[调试]&6玩家 " + resumedPlayerUUID + "数据已经离线恢复");
            }
          } else {
            // An online player is saved through the quit path after their inventory view is
            // closed.
            onlinePlayer.closeInventory();
            PlayerDataHandler.onPlayerQuit(onlinePlayer, null);
            if (Option.DEBUG.get()) {
              Lang.console("[调试]&6玩家 " + resumedPlayerUUID + "数据已经在线恢复");
            }
          }
        });
        break;
      case ROLLBACK:
        RedisMessageRollback redisMessageRollback = (RedisMessageRollback) redisMessage;
        UUID rolledBackPlayerUUID = redisMessageRollback.getPlayerUUID();
        // Rollback has no server filter; data is fetched from Redis here, and a missing entry is
        // logged with the UUID.
        PlayerData data = PlayerData.fromRedis(rolledBackPlayerUUID);
        if (data == null) {
          Lang.PLAYER_TO_ROLLBACK_NOT_IN_REDIS.console();
          Lang.console("PlayerUUID: " + rolledBackPlayerUUID);
          return;
        }
        Bukkit.getScheduler().runTask(MagicSyncPlugin.getInstance(), () -> {
          Player onlinePlayer = Bukkit.getPlayer(rolledBackPlayerUUID);
          // Only a player online here when the task runs receives the data; anyone else is
          // skipped.
          if (onlinePlayer == null || !onlinePlayer.isOnline()) {
            return;
          }
          PlayerDataHandler.writeDataToPlayer(data, onlinePlayer);
          // Logs the player's name, or the UUID when the name is null.
          Lang.console(Lang.PLAYER_DATA_ROLLBACK_SUCCESS + " - " + (data.getName() != null ? data.getName() : data.getPlayerUUID()));
        });
        break;
      case RUN_COMMAND:
        RedisMessageRunCommand redisMessageRunCommand = (RedisMessageRunCommand) redisMessage;
        String targetServer = redisMessageRunCommand.getTarget();
        // A target of "all" in any letter case runs on every server; any other target must equal
        // the configured server name exactly, so "Lobby" does not match "lobby".
        if (!targetServer.equalsIgnoreCase("all")) {
          if (!targetServer.equals(Option.SERVER_NAME_ON_BUNGEE.get())) {
            return;
          }
        }
        String command = redisMessageRunCommand.getCommand();
        // Dispatched as the console on the main thread.
        Bukkit.getScheduler().runTask(MagicSyncPlugin.getInstance(), () -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command));
        break;
      case TELEPORT_LOCATION:
        RedisMessageTeleportLocation redisMessageTeleportLocation = (RedisMessageTeleportLocation) redisMessage;
        // This server must be the named destination.
        if (!redisMessageTeleportLocation.getServerName().equals(Option.SERVER_NAME_ON_BUNGEE.get())) {
          return;
        }
        UUID teleportedPlayerUUID = redisMessageTeleportLocation.getPlayerUUID();
        Player onlinePlayer = Bukkit.getPlayer(teleportedPlayerUUID);
        // A player already online here gets no pending location.
        if (onlinePlayer != null) {
          return;
        }
        String worldName = redisMessageTeleportLocation.getWorldName();
        World world = Bukkit.getWorld(worldName);
        // An unknown world name drops the request without a reply.
        if (world == null) {
          return;
        }
        double x = redisMessageTeleportLocation.getX();
        double y = redisMessageTeleportLocation.getY();
        double z = redisMessageTeleportLocation.getZ();
        float yaw = redisMessageTeleportLocation.getYaw();
        float pitch = redisMessageTeleportLocation.getPitch();
        Location location = new Location(world, x, y, z, yaw, pitch);
        // The stored point is later taken out by UUID through popTeleportLocation, then the
        // cross-server message names this server as the destination.
        TeleportManager.prepareTeleport(teleportedPlayerUUID, new PointLocation(location));
        new RedisMessageCrossServer(teleportedPlayerUUID, Option.SERVER_NAME_ON_BUNGEE.get()).send();
        break;
    }
  }

}
