/*
 * Carries a player UUID and a server name, encoded as the 36-character UUID string directly
 * followed by the name, which the CROSS_SERVER parser splits at index 36.
 */
package pku.yim.magicsync.common.redis.message;

import java.util.UUID;

public class RedisMessageCrossServer extends RedisMessage {
    private final UUID playerUUID;
    private final String serverName;

    public RedisMessageCrossServer(UUID playerUUID, String serverName) {
        super(RedisMessageType.CROSS_SERVER);
        this.playerUUID = playerUUID;
        this.serverName = serverName;
    }

    @Override
    protected String getContent() {
        return playerUUID + serverName;
    }

    public UUID getPlayerUUID() {
        return playerUUID;
    }

    public String getServerName() {
        return serverName;
    }
}
