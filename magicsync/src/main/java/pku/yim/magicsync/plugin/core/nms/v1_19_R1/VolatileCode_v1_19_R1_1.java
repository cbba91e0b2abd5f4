/*
 * Supplies the VolatileCodeHandler operations for one v1_19_R1 build: it builds a Player from a
 * GameProfile, detaches a Player in freeze, and closes its channel. Each instance reads its name
 * map in the constructor. The UUID map, though, is a static field that only the static
 * isV1_19_R1_1 fills. That check must therefore run and return true before freeze can clear UUID
 * entries. A lookup that fails leaves its map null, and freeze skips it.
 */
package pku.yim.magicsync.plugin.core.nms.v1_19_R1;

import com.mojang.authlib.GameProfile;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.dedicated.DedicatedPlayerList;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.server.level.WorldServer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.Entity;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_19_R1.CraftServer;
import org.bukkit.craftbukkit.v1_19_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;

import pku.yim.magicsync.plugin.core.nms.VolatileCodeHandler;

public class VolatileCode_v1_19_R1_1 extends VolatileCodeHandler {

    /**
     * Per instance: the PlayerList's playersByName map, or null if reflection failed.
     */
    private final Map<String, EntityPlayer> playersByName;
    /**
     * Static and shared by every instance; it stays null until isV1_19_R1_1 finds a Map in field
     * k, and each later success overwrites it.
     */
    private static Map<UUID, EntityPlayer> playersByUUID;

    @SuppressWarnings("unchecked")
    public VolatileCode_v1_19_R1_1() {
        Map<String, EntityPlayer> playersByName0;

        DedicatedPlayerList playerList = ((CraftServer) Bukkit.getServer()).getHandle();
        try {
            Field playersByNameField = PlayerList.class.getDeclaredField("playersByName");
            playersByNameField.setAccessible(true);
            playersByName0 = (Map<String, EntityPlayer>) playersByNameField.get(playerList);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            playersByName0 = null;
        }
        playersByName = playersByName0;
    }

    // Detects this build by whether field "k" holds a map, and keeps that map as the UUID lookup
    @SuppressWarnings("unchecked")
    public static boolean isV1_19_R1_1() {
        DedicatedPlayerList playerList = ((CraftServer) Bukkit.getServer()).getHandle();
        try {
            Field playersByUUIDField = PlayerList.class.getDeclaredField("k");
            playersByUUIDField.setAccessible(true);
            Object playersByUUIDObject = playersByUUIDField.get(playerList);
            // If field k holds something other than a Map, the method returns false and leaves
            // playersByUUID as it was.
            if (playersByUUIDObject instanceof Map) {
                playersByUUID = (Map<UUID, EntityPlayer>) playersByUUIDObject;
                return true;
            } else return false;
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // A missing or inaccessible field is rethrown unchecked, whereas the constructor falls
            // back to null for its own lookup.
            throw new RuntimeException(e);
        }
    }

    @Override
    public Player loadOfflinePlayer(GameProfile gameProfile) {
        DedicatedServer dedicatedServer = ((CraftServer) Bukkit.getServer()).getServer();
        // This build's constructor takes a fourth argument, passed as null; the second argument is
        // the result of C().
        EntityPlayer entityPlayer = new EntityPlayer(dedicatedServer, dedicatedServer.C(), gameProfile, null);
        CraftPlayer craftPlayer = entityPlayer.getBukkitEntity();
        // loadData is skipped for a null wrapper, and null is then returned to the caller.
        if (craftPlayer != null) {
            craftPlayer.loadData();
        }
        return craftPlayer;
    }

    @Override
    public void freeze(Player player) {
        CraftPlayer craftPlayer = (CraftPlayer) player;
        EntityPlayer entityPlayer = craftPlayer.getHandle();
        // The steps keep this order: the call through b.b, the world's a with RemovalReason.d,
        // removal from PlayerList.j, and then the maps.
        entityPlayer.b.b.l();
        WorldServer worldServer = (WorldServer) entityPlayer.s;
        worldServer.a(entityPlayer, Entity.RemovalReason.d);

        ((PlayerList) ((CraftServer) Bukkit.getServer()).getHandle()).j.remove(entityPlayer);

        if (this.playersByName != null) {
            // Lowercasing with Locale.ROOT keeps the key independent of the default locale; a cr()
            // value of "Alex" removes key "alex".
            this.playersByName.remove(entityPlayer.cr().toLowerCase(Locale.ROOT));
        }
        // Reads the static map, so this step does anything only after a successful isV1_19_R1_1
        // call.
        if (playersByUUID != null) {
            EntityPlayer nowPlayer = playersByUUID.get(entityPlayer.cp());
            // Removes the entry only if it is this same object by identity, so another
            // EntityPlayer under that UUID is kept.
            if (nowPlayer == entityPlayer) {
                playersByUUID.remove(entityPlayer.cp());
            }
        }
    }

    @Override
    public void closeChannel(Player player) {
        CraftPlayer craftPlayer = (CraftPlayer) player;
        EntityPlayer entityPlayer = craftPlayer.getHandle();
        // Closes the object reached through b.b.m and leaves every map alone.
        entityPlayer.b.b.m.close();
    }

}
