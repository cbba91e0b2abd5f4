/*
 * Carries one player UUID as its string form; the ROLLBACK parser reads only the first 36
 * characters and ignores anything after them.
 */
package pku.yim.magicsync.common.redis.message;

import java.util.UUID;

import pku.yim.magicsync.libs.uuid.FastUUID;

public class RedisMessageRollback extends RedisMessage {
    private final UUID playerUUID;

    public RedisMessageRollback(UUID playerUUID) {
        super(RedisMessageType.ROLLBACK);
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
