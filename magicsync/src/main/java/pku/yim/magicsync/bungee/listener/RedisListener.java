/*
 * Handles messages from the proxy's Redis subscription on the MagicSync-Redis thread. A backup
 * message copies that player's data from Redis into SQL, and a cross-server message connects an
 * online player to the named server. Other message types match no case and are ignored.
 */
package pku.yim.magicsync.bungee.listener;

import java.sql.SQLException;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;

import pku.yim.magicsync.bungee.MagicSyncBungee;
import pku.yim.magicsync.common.config.Lang;
import pku.yim.magicsync.common.data.PlayerData;
import pku.yim.magicsync.common.redis.message.RedisMessage;
import pku.yim.magicsync.common.redis.message.RedisMessageBackup;
import pku.yim.magicsync.common.redis.message.RedisMessageCrossServer;

public class RedisListener {

    public static void onRedisMessage(String message) {
        RedisMessage redisMessage = RedisMessage.parse(message);
        switch (redisMessage.getType()) {
            case BACKUP:
                PlayerData playerData = PlayerData.fromRedis(((RedisMessageBackup) redisMessage).getPlayerUUID());
                // Nothing is saved when Redis holds no data for the UUID.
                if (playerData == null) {
                    return;
                }
                try {
                    MagicSyncBungee.getSqlDatabase().savePlayerData(playerData);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                break;
            case CROSS_SERVER:
                RedisMessageCrossServer crossServer = (RedisMessageCrossServer) redisMessage;
                ProxiedPlayer player = ProxyServer.getInstance().getPlayer(crossServer.getPlayerUUID());
                // Players not connected to this proxy are skipped silently.
                if (player == null) {
                    return;
                }
                ServerInfo server = ProxyServer.getInstance().getServerInfo(crossServer.getServerName());
                // An unknown server name is reported to the player instead of connecting.
                if (server == null) {
                    player.sendMessage(Lang.SERVER_NOT_FOUND.toString());
                    return;
                }
                player.connect(server);
                break;
        }
    }
}
