/*
 * Supplies the VolatileCodeHandler operations for a second v1_19_R1 build: it builds a Player from
 * a GameProfile, detaches a Player in freeze, and closes its channel. The constructor reads the
 * PlayerList's playersByName map and its field l map into final per-instance fields. Each lookup
 * is attempted independently, and one that fails leaves its field null. freeze skips any null map,
 * but it always removes the player from PlayerList.k.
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

public class VolatileCode_v1_19_R1_2 extends VolatileCodeHandler {

    private final Map<String, EntityPlayer> playersByName;
    /**
     * Map read from PlayerList field l with an unchecked cast to UUID keys; null on failure.
     */
    private final Map<UUID, EntityPlayer> playersByUUID;

    @SuppressWarnings("unchecked")
    public VolatileCode_v1_19_R1_2() {
        Map<String, EntityPlayer> playersByName0;
        Map<UUID, EntityPlayer> playersByUUID0;

        DedicatedPlayerList playerList = ((CraftServer) Bukkit.getServer()).getHandle();
        try {
            Field playersByNameField = PlayerList.class.getDeclaredField("playersByName");
            playersByNameField.setAccessible(true);
            playersByName0 = (Map<String, EntityPlayer>) playersByNameField.get(playerList);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            playersByName0 = null;
        }
        // A separate try block means a failure on field l still keeps a name map that was already
        // read, and the reverse also holds.
        try {
            Field playersByUUIDField = PlayerList.class.getDeclaredField("l");
            playersByUUIDField.setAccessible(true);
            playersByUUID0 = (Map<UUID, EntityPlayer>) playersByUUIDField.get(playerList);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            playersByUUID0 = null;
        }


        playersByName = playersByName0;
        playersByUUID = playersByUUID0;
    }

    @Override
    public Player loadOfflinePlayer(GameProfile gameProfile) {
        DedicatedServer dedicatedServer = ((CraftServer) Bukkit.getServer()).getServer();
        // Passes null as the fourth constructor argument and the result of C() as the second.
        EntityPlayer entityPlayer = new EntityPlayer(dedicatedServer, dedicatedServer.C(), gameProfile, null);
        CraftPlayer craftPlayer = entityPlayer.getBukkitEntity();
        // Without a wrapper, loadData is not called and null is returned.
        if (craftPlayer != null) {
            craftPlayer.loadData();
        }
        return craftPlayer;
    }

    @Override
    public void freeze(Player player) {
        CraftPlayer craftPlayer = (CraftPlayer) player;
        EntityPlayer entityPlayer = craftPlayer.getHandle();
        // Order: the call through b.b, the world's a with RemovalReason.d, removal from
        // PlayerList.k, then the two reflected maps.
        entityPlayer.b.b.l();
        WorldServer worldServer = (WorldServer) entityPlayer.s;
        worldServer.a(entityPlayer, Entity.RemovalReason.d);

        ((PlayerList) ((CraftServer) Bukkit.getServer()).getHandle()).k.remove(entityPlayer);

        if (this.playersByName != null) {
            // Locale.ROOT fixes the lowercasing; a cq() value of "Alex" removes the key "alex" on
            // any default locale.
            this.playersByName.remove(entityPlayer.cq().toLowerCase(Locale.ROOT));
        }
        if (this.playersByUUID != null) {
            EntityPlayer nowPlayer = this.playersByUUID.get(entityPlayer.co());
            // Identity check: only this exact EntityPlayer is removed, and a different object
            // stored under co() is left in place.
            if (nowPlayer == entityPlayer) {
                this.playersByUUID.remove(entityPlayer.co());
            }
        }
    }

    @Override
    public void closeChannel(Player player) {
        CraftPlayer craftPlayer = (CraftPlayer) player;
        EntityPlayer entityPlayer = craftPlayer.getHandle();
        // Only b.b.m is closed; freeze must be called separately if the maps should be cleared
        // too.
        entityPlayer.b.b.m.close();
    }

}
