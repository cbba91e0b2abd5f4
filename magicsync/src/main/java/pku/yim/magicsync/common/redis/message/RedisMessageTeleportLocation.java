/*
 * Carries a request to move a player to a server, world and position. A sender fills it through
 * the setters and sends it through RedisMessage. getContent packs the fields with DataOutputStream
 * and Base64-encodes the bytes so the body is text. The write order in getContent is the wire
 * format: a reader must take four strings, three doubles and two floats in that order.
 */
package pku.yim.magicsync.common.redis.message;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.UUID;

import pku.yim.magicsync.libs.uuid.FastUUID;

public class RedisMessageTeleportLocation extends RedisMessage {
    /**
     * Written first in the body; it has a setter but no getter here, and Licensed.tploc sets it to
     * bungee.
     */
    private String sourceServerID;
    private UUID playerUUID;
    private String serverName;
    private String worldName;
    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;

    public RedisMessageTeleportLocation() {
        super(RedisMessageType.TELEPORT_LOCATION);
    }

    @Override
    protected String getContent() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            // writeUTF stores a 2-byte length and then modified UTF-8, and throws
            // NullPointerException for a null string, so every string field must be set before
            // sending.
            dos.writeUTF(sourceServerID);
            dos.writeUTF(FastUUID.toString(playerUUID));
            dos.writeUTF(serverName);
            dos.writeUTF(worldName);
            // After the strings come 32 fixed bytes: three 8-byte doubles and two 4-byte floats.
            dos.writeDouble(x);
            dos.writeDouble(y);
            dos.writeDouble(z);
            dos.writeFloat(yaw);
            dos.writeFloat(pitch);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // Base64 keeps the binary layout intact inside a text message.
        return Base64.getEncoder().encodeToString(bos.toByteArray());
    }

    public void setSourceServerID(String sourceServerID) {
        this.sourceServerID = sourceServerID;
    }

    public UUID getPlayerUUID() {
        return playerUUID;
    }

    public void setPlayerUUID(UUID playerUUID) {
        this.playerUUID = playerUUID;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getWorldName() {
        return worldName;
    }

    public void setWorldName(String worldName) {
        this.worldName = worldName;
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public double getZ() {
        return z;
    }

    public void setZ(double z) {
        this.z = z;
    }

    public float getYaw() {
        return yaw;
    }

    public void setYaw(float yaw) {
        this.yaw = yaw;
    }

    public float getPitch() {
        return pitch;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }
}
