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
import pku.yim.magicsync.common.redis.message.RedisMessageType;
import pku.yim.magicsync.plugin.MagicSyncPlugin;
import pku.yim.magicsync.plugin.core.PlayerDataHandler;
import pku.yim.magicsync.plugin.teleport.TeleportManager;
import pku.yim.magicsync.plugin.teleport.impl.PointLocation;

public class RedisListener {

  private static final LockUtil RELEASE_LOCKS = new LockUtil();

  public static void onRedisMessage(String message) {
    RedisMessage redisMessage = RedisMessage.parse(message);
    RedisMessageType type = redisMessage.getType();
    switch (type) {
      case DISCONNECT:
        RedisMessageDisconnect disconnect = (RedisMessageDisconnect) redisMessage;
        UUID uuid = disconnect.getPlayerUUID();
        String serverUUID = disconnect.getServerUUID();
        Player player = PlayerListener.getOnlinePlayers().get(uuid);
        if (player != null && !serverUUID.equals(MagicSyncPlugin.getServerUUID())) {
          if (Option.DEBUG.get()) {
            Lang.console("[调试]&6玩家 " + uuid + "已经在其他服务器" + serverUUID + "登录, 本服链接已经断开");
          }
          PlayerDataHandler.getVolatileCodeHandler().closeChannel(player);
        }
        break;
      case RELEASE:
        RedisMessageRelease redisMessageRelease = (RedisMessageRelease) redisMessage;
        if (!redisMessageRelease.getServerUUID().equals(MagicSyncPlugin.getServerUUID())) {
          // 不是本服的消息, 忽略
          return;
        }
        UUID playerUUID = redisMessageRelease.getPlayerUUID();
        if (!RELEASE_LOCKS.acquireLock(playerUUID)) {
          // 该玩家已有释放在进行, 忽略
          return;
        }
        PlayerDataState latestState = PlayerDataState.fromRedis(playerUUID);
        if (latestState instanceof PlayerDataStateFree) {
          // 状态已是 free, 无需释放, 直接忽略
          RELEASE_LOCKS.unlock(playerUUID);
          return;
        }
        Bukkit.getScheduler().runTask(MagicSyncPlugin.getInstance(), () -> {
          // 玩家在线时冻结并保存数据, 否则离线加载后保存
          Player player1 = Bukkit.getPlayer(playerUUID);
          if (player1 == null) {
            // 玩家不在线
            Player offlinePlayer = null;
            try {
              offlinePlayer = PlayerDataHandler.getVolatileCodeHandler().loadPlayer(playerUUID);
            } catch (Throwable e) {
              e.printStackTrace();
            }
            if (offlinePlayer == null) {
              Lang.console("§c" + "Warning: Player " + playerUUID + " is not found on this server!" +
                " This shouldn't happen!");
              RELEASE_LOCKS.unlock(playerUUID);
              return;
            }
            PlayerData redisData = PlayerData.fromRedis(playerUUID);
            if (redisData != null && redisData.getVersion().getTime() > offlinePlayer.getLastPlayed()) {
              // Redis 中的数据比本地更新, 跳过
              RELEASE_LOCKS.unlock(playerUUID);
              return;
            }
            PlayerDataHandler.updatePlayerData(offlinePlayer, true, true, () -> {
              RELEASE_LOCKS.unlock(playerUUID);
            });
            if (Option.DEBUG.get()) {
              Lang.console("[调试]&6玩家 " + playerUUID + "已经离线加载并释放");
            }
          } else {
            try {
              player1.closeInventory();
              player1.eject();
              PlayerDataHandler.getVolatileCodeHandler().freeze(player1);
            } catch (Throwable e) {
              e.printStackTrace();
            }
            PlayerDataHandler.onPlayerQuit(player1, () -> {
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
        if (!redisMessageResume.getServerUUID().equals(MagicSyncPlugin.getServerUUID())) {
          return;
        }
        UUID playerUUID1 = redisMessageResume.getPlayerUUID();
        Bukkit.getScheduler().runTask(MagicSyncPlugin.getInstance(), () -> {
          Player player1 = Bukkit.getPlayer(playerUUID1);
          if (player1 == null) {
            Player offlinePlayer = PlayerDataHandler.getVolatileCodeHandler().loadPlayer(playerUUID1);
            if (offlinePlayer == null) {
              Lang.console("§c" + "Warning: Player " + playerUUID1 + " is not found on this server!" +
                " This shouldn't happen!");
              return;
            }
            PlayerData redisData = PlayerData.fromRedis(playerUUID1);
            if (redisData != null && redisData.getVersion().getTime() > offlinePlayer.getLastPlayed()) {
              // Redis 中的数据比本地更新, 跳过
              return;
            }
            PlayerDataHandler.updatePlayerData(offlinePlayer, true, true, null);
            if (Option.DEBUG.get()) {
              Lang.console("[调试]&6玩家 " + playerUUID1 + "数据已经离线恢复");
            }
          } else {
            player1.closeInventory();
            PlayerDataHandler.onPlayerQuit(player1, null);
            if (Option.DEBUG.get()) {
              Lang.console("[调试]&6玩家 " + playerUUID1 + "数据已经在线恢复");
            }
          }
        });
        break;
      case ROLLBACK:
        RedisMessageRollback redisMessageRollback = (RedisMessageRollback) redisMessage;
        UUID playerUUID2 = redisMessageRollback.getPlayerUUID();
        PlayerData data = PlayerData.fromRedis(playerUUID2);
        if (data == null) {
          Lang.PLAYER_TO_ROLLBACK_NOT_IN_REDIS.console();
          Lang.console("PlayerUUID: " + playerUUID2);
          return;
        }
        Bukkit.getScheduler().runTask(MagicSyncPlugin.getInstance(), () -> {
          Player player1 = Bukkit.getPlayer(playerUUID2);
          if (player1 == null || !player1.isOnline()) {
            return;
          }
          PlayerDataHandler.writeDataToPlayer(data, player1);
          Lang.console(Lang.PLAYER_DATA_ROLLBACK_SUCCESS + " - " + (data.getName() != null ? data.getName() : data.getPlayerUUID()));
        });
        break;
      case RUN_COMMAND:
        RedisMessageRunCommand redisMessageRunCommand = (RedisMessageRunCommand) redisMessage;
        String targetServer = redisMessageRunCommand.getTarget();
        if (!targetServer.equalsIgnoreCase("all")) {
          if (!targetServer.equals(Option.SERVER_NAME_ON_BUNGEE.get())) {
            return;
          }
        }
        String command = redisMessageRunCommand.getCommand();
        Bukkit.getScheduler().runTask(MagicSyncPlugin.getInstance(), () -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command));
        break;
      case TELEPORT_LOCATION:
        RedisMessageTeleportLocation redisMessageTeleportLocation = (RedisMessageTeleportLocation) redisMessage;
        if (!redisMessageTeleportLocation.getServerName().equals(Option.SERVER_NAME_ON_BUNGEE.get())) {
          return;
        }
        UUID playerUUID3 = redisMessageTeleportLocation.getPlayerUUID();
        Player player2 = Bukkit.getPlayer(playerUUID3);
        if (player2 != null) {
          return;
        }
        String worldName = redisMessageTeleportLocation.getWorldName();
        World world = Bukkit.getWorld(worldName);
        if (world == null) {
          return;
        }
        double x = redisMessageTeleportLocation.getX();
        double y = redisMessageTeleportLocation.getY();
        double z = redisMessageTeleportLocation.getZ();
        float yaw = redisMessageTeleportLocation.getYaw();
        float pitch = redisMessageTeleportLocation.getPitch();
        Location location = new Location(world, x, y, z, yaw, pitch);
        TeleportManager.prepareTeleport(playerUUID3, new PointLocation(location));
        new RedisMessageCrossServer(playerUUID3, Option.SERVER_NAME_ON_BUNGEE.get()).send();
        break;
    }
  }

}
