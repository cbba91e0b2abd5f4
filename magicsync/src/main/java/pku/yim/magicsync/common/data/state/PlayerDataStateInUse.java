/*
 * Holds and writes the in-use state of a player's data, naming the server that holds it. set
 * stores the ID immediately followed by the server UUID with no separator, and fromRedis gets the
 * server UUID back by stripping the ID prefix.
 */
package pku.yim.magicsync.common.data.state;

import java.util.UUID;

import pku.yim.magicsync.common.config.Option;
import pku.yim.magicsync.common.redis.RedisManager;
import pku.yim.magicsync.libs.uuid.FastUUID;

public class PlayerDataStateInUse extends PlayerDataState {
    public static final String ID = "in-use";
    protected final String serverUUID;

    public PlayerDataStateInUse(UUID playerUUID, String serverUUID) {
        super(playerUUID);
        this.serverUUID = serverUUID;
    }

    public static void set(UUID playerUUID, String serverUUID) {
        RedisManager.getInstance().set(Option.REDIS_STATE_PREFIX.get() + FastUUID.toString(playerUUID), ID + serverUUID);
    }

    public String getServerUUID() {
        return serverUUID;
    }
}
