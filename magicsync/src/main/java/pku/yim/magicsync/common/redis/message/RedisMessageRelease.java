/*
 * Carries a player UUID and a server UUID string, sent as the 36-character player UUID string with
 * the server UUID appended. The RELEASE parser cuts them apart at index 36.
 */
package pku.yim.magicsync.common.redis.message;

import java.util.UUID;

import pku.yim.magicsync.libs.uuid.FastUUID;

public class RedisMessageRelease extends RedisMessage {
    private final String serverUUID;
    private final UUID playerUUID;

    public RedisMessageRelease(UUID playerUUID, String serverUUID) {
        super(RedisMessageType.RELEASE);
        this.playerUUID = playerUUID;
        this.serverUUID = serverUUID;
    }

    @Override
    protected String getContent() {
        return FastUUID.toString(playerUUID) + serverUUID;
    }

    public String getServerUUID() {
        return serverUUID;
    }

    public UUID getPlayerUUID() {
        return playerUUID;
    }
}
