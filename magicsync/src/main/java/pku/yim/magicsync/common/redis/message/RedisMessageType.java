/*
 * Lists each message kind with the function that rebuilds it from the text after the colon;
 * RedisMessage copies these parsers into its lookup map when the class loads. Most parsers cut a
 * fixed 36-character UUID string from the front of the content. TELEPORT_LOCATION instead decodes
 * Base64 binary data.
 */
package pku.yim.magicsync.common.redis.message;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Base64;
import java.util.function.Function;

import pku.yim.magicsync.libs.uuid.FastUUID;

public enum RedisMessageType {
    BACKUP(s -> new RedisMessageBackup(FastUUID.parseUUID(s))),
    DISCONNECT(s -> {
        // A UUID string is 36 characters, 32 hex digits and four hyphens, so index 36 is where the
        // server UUID starts.
        String playerUUID = s.substring(0, 36);
        String serverUUID = s.substring(36);
        return new RedisMessageDisconnect(FastUUID.parseUUID(playerUUID), serverUUID);
    }),
    RELEASE(s -> {
        String playerUUID = s.substring(0, 36);
        String serverUUID = s.substring(36);
        return new RedisMessageRelease(FastUUID.parseUUID(playerUUID), serverUUID);
    }),
    RESUME(s -> {
        String playerUUID = s.substring(0, 36);
        String serverUUID = s.substring(36);
        return new RedisMessageResume(FastUUID.parseUUID(playerUUID), serverUUID);
    }),
    RUN_COMMAND(s -> {
        // indexOf finds the first '$', which matches how RedisMessageRunCommand joins target and
        // command.
        String target = s.substring(0, s.indexOf('$'));
        String command = s.substring(s.indexOf('$') + 1);
        return new RedisMessageRunCommand(target, command);
    }),
    TELEPORT_LOCATION(s -> {
        // The decoded bytes are read in a fixed order: four UTF strings, three doubles for x, y
        // and z, then two floats for yaw and pitch, so the sender must write the same order.
        // Invalid Base64 throws here, before the try block.
        Base64.Decoder decoder = Base64.getDecoder();
        byte[] bytes = decoder.decode(s);
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
        try {
            String sourceServerID = dis.readUTF();
            String playerUUID = dis.readUTF();
            String serverName = dis.readUTF();
            String worldName = dis.readUTF();
            double x = dis.readDouble();
            double y = dis.readDouble();
            double z = dis.readDouble();
            float yaw = dis.readFloat();
            float pitch = dis.readFloat();

            RedisMessageTeleportLocation message = new RedisMessageTeleportLocation();
            message.setSourceServerID(sourceServerID);
            message.setPlayerUUID(FastUUID.parseUUID(playerUUID));
            message.setServerName(serverName);
            message.setWorldName(worldName);
            message.setX(x);
            message.setY(y);
            message.setZ(z);
            message.setYaw(yaw);
            message.setPitch(pitch);
            return message;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }),
    CROSS_SERVER(s -> {
        String playerUUID = s.substring(0, 36);
        String serverName = s.substring(36);
        return new RedisMessageCrossServer(FastUUID.parseUUID(playerUUID), serverName);
    }),
    ROLLBACK(s -> {
        String playerUUID = s.substring(0, 36);
        return new RedisMessageRollback(FastUUID.parseUUID(playerUUID));
    });

    private final Function<String, RedisMessage> parser;

    RedisMessageType(Function<String, RedisMessage> parser) {
        this.parser = parser;
    }

    public Function<String, RedisMessage> getParser() {
        return parser;
    }
}
