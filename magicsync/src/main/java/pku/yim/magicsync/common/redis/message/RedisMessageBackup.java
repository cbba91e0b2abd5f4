/*
 * Carries one player UUID, sent as its string form; the BACKUP parser reads the whole content back
 * as that UUID.
 */
package pku.yim.magicsync.common.redis.message;

import java.util.UUID;

import pku.yim.magicsync.libs.uuid.FastUUID;

public class RedisMessageBackup extends RedisMessage {
    private final UUID playerUUID;

    public RedisMessageBackup(UUID playerUUID) {
        super(RedisMessageType.BACKUP);
        this.playerUUID = playerUUID;
    }

    @Override
    protected String getContent() {
        return FastUUID.toString(playerUUID);
    }

    public UUID getPlayerUUID() {
        return playerUUID;
    }
}
