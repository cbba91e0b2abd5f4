/*
 * Marks a player's data as free by writing the bare ID under the same key that
 * PlayerDataState.fromRedis reads, which replaces any in-use value stored there.
 */
package pku.yim.magicsync.common.data.state;

import java.util.UUID;

import pku.yim.magicsync.common.config.Option;
import pku.yim.magicsync.common.redis.RedisManager;
import pku.yim.magicsync.libs.uuid.FastUUID;

public class PlayerDataStateFree extends PlayerDataState {
    public static final String ID = "free";

    public PlayerDataStateFree(UUID playerUUID) {
        super(playerUUID);
    }

    public static void set(UUID playerUUID) {
        RedisManager.getInstance().set(Option.REDIS_STATE_PREFIX.get() + FastUUID.toString(playerUUID), ID);
    }
}
