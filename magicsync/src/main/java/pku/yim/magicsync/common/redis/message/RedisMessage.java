/*
 * Base of the messages sent over the Redis channel, encoded as the type name, a colon, then the
 * subclass content. send publishes that text. parse splits at the first colon, looks up the type
 * by name and hands the rest to that type's parser from RedisMessageType.
 */
package pku.yim.magicsync.common.redis.message;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import pku.yim.magicsync.common.redis.RedisManager;

public abstract class RedisMessage {
    private static final Map<RedisMessageType, Function<String, RedisMessage>> MESSAGE_PARSER = new HashMap<>();
    private final RedisMessageType type;

    static {
        for (RedisMessageType type : RedisMessageType.values()) {
            MESSAGE_PARSER.put(type, type.getParser());
        }
    }

    public RedisMessage(RedisMessageType type) {
        this.type = type;
    }

    public static RedisMessage parse(String message) {
        // With no colon the index is -1 and substring throws; an unknown type name makes valueOf
        // throw IllegalArgumentException.
        int delimiter = message.indexOf(':');
        return MESSAGE_PARSER.get(RedisMessageType.valueOf(message.substring(0, delimiter)))
                .apply(message.substring(delimiter + 1));
    }

    public final void send() {
        RedisManager.getInstance().publish(type.name() + ":" + getContent());
    }

    protected abstract String getContent();

    public RedisMessageType getType() {
        return type;
    }
}
