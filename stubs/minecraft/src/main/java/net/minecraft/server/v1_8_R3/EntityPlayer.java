// Compile-only stand-in: v1_8_R3 server class.
package net.minecraft.server.v1_8_R3;

import com.mojang.authlib.GameProfile;
import java.util.UUID;
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftPlayer;

/**
 * Getters throw UnsupportedOperationException and the constructor ignores its arguments, unlike
 * the real class.
 */
public class EntityPlayer {
    public PlayerConnection playerConnection;

    public EntityPlayer(MinecraftServer s, WorldServer w, GameProfile p, PlayerInteractManager m) {}

    public CraftPlayer getBukkitEntity() { throw new UnsupportedOperationException(); }
    public World getWorld() { throw new UnsupportedOperationException(); }
    public String getName() { throw new UnsupportedOperationException(); }
    public UUID getUniqueID() { throw new UnsupportedOperationException(); }

    public static class PlayerConnection { public NetworkManager networkManager; }
    public abstract static class NetworkManager { public Channel channel; public abstract void k(); }
    public interface Channel { void close(); }
}
