/*
 * Reads a player's data state from Redis and maps it onto a free or in-use object by matching the
 * leading ID of the string stored under the state prefix plus the player UUID. It returns null
 * when the key is absent or the value starts with neither ID.
 */
package pku.yim.magicsync.common.data.state;

import java.util.UUID;

import pku.yim.magicsync.common.config.Option;
import pku.yim.magicsync.common.redis.RedisManager;
import pku.yim.magicsync.libs.uuid.FastUUID;

public abstract class PlayerDataState {
    protected final UUID playerUUID;

    protected PlayerDataState(UUID playerUUID) {
        this.playerUUID = playerUUID;
    }

    public static PlayerDataState fromRedis(UUID playerUUID) {
        String state = RedisManager.getInstance().get(Option.REDIS_STATE_PREFIX.get() + FastUUID.toString(playerUUID));
        if (state == null) return null;
        if (state.startsWith(PlayerDataStateFree.ID)) {
            return new PlayerDataStateFree(playerUUID);
        } else if (state.startsWith(PlayerDataStateInUse.ID)) {
            // For example, "in-use" followed by "abc" yields server UUID "abc", because the
            // six-character ID is cut off the front.
            String serverUUIDStr = state.substring(PlayerDataStateInUse.ID.length());
            return new PlayerDataStateInUse(playerUUID, serverUUIDStr);
        }
        return null;
    }
}
