/*
 * Supplies the VolatileCodeHandler operations against the v1_18_R2 CraftBukkit classes: it builds
 * a Player from a GameProfile, detaches a live Player in freeze, and closes its channel. The
 * constructor reads two maps out of the server's live PlayerList by reflection once. freeze later
 * removes the player from those maps, skipping any map that came back null. Each method casts to
 * CraftServer and CraftPlayer, so a Bukkit server or Player of another type fails with a
 * ClassCastException.
 */
package pku.yim.magicsync.plugin.core.nms.v1_18_R2;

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
import org.bukkit.craftbukkit.v1_18_R2.CraftServer;
import org.bukkit.craftbukkit.v1_18_R2.entity.CraftPlayer;
import org.bukkit.entity.Player;

import pku.yim.magicsync.plugin.core.nms.VolatileCodeHandler;

public class VolatileCode_v1_18_R2 extends VolatileCodeHandler {

    /**
     * Holds the PlayerList's own playersByName map, read once by reflection; null when the lookup
     * failed.
     */
    private final Map<String, EntityPlayer> playersByName;
    /**
     * Holds the map held in PlayerList field k, cast unchecked to UUID keys; null on the same
     * failure.
     */
    private final Map<UUID, EntityPlayer> playersByUUID;

    @SuppressWarnings("unchecked")
    public VolatileCode_v1_18_R2() {
        Map<String, EntityPlayer> playersByName0;
        Map<UUID, EntityPlayer> playersByUUID0;
        // Both lookups share one try block, so if either throws, both maps become null, even one
        // that was already read.
        try {
            Field playersByNameField = PlayerList.class.getDeclaredField("playersByName");
            playersByNameField.setAccessible(true);
            Field playersByUUIDField = PlayerList.class.getDeclaredField("k");
            playersByUUIDField.setAccessible(true);

            // Field.get returns the map stored on this live PlayerList, so the removals in freeze
            // change the server's own maps.
            DedicatedPlayerList playerList = ((CraftServer) Bukkit.getServer()).getHandle();
            playersByName0 = (Map<String, EntityPlayer>) playersByNameField.get(playerList);
            playersByUUID0 = (Map<UUID, EntityPlayer>) playersByUUIDField.get(playerList);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            playersByName0 = null;
            playersByUUID0 = null;
        }
        playersByName = playersByName0;
        playersByUUID = playersByUUID0;
    }

    @Override
    public Player loadOfflinePlayer(GameProfile gameProfile) {
        DedicatedServer dedicatedServer = ((CraftServer) Bukkit.getServer()).getServer();
        // A fresh EntityPlayer is built for the profile from the server and the result of D();
        // nothing here adds it to any player map.
        EntityPlayer entityPlayer = new EntityPlayer(dedicatedServer, dedicatedServer.D(), gameProfile);
        CraftPlayer craftPlayer = entityPlayer.getBukkitEntity();
        // loadData runs only when a Bukkit wrapper exists; a null wrapper is returned unchanged,
        // so callers must handle null.
        if (craftPlayer != null) {
            craftPlayer.loadData();
        }
        return craftPlayer;
    }

    @Override
    public void freeze(Player player) {
        CraftPlayer craftPlayer = (CraftPlayer) player;
        EntityPlayer entityPlayer = craftPlayer.getHandle();
        // The steps run in a fixed order: the call through b.a, then the world's a with
        // RemovalReason.d, then removal from PlayerList.j, and last the two reflected maps.
        entityPlayer.b.a.l();
        WorldServer worldServer = (WorldServer) entityPlayer.s;
        worldServer.a(entityPlayer, Entity.RemovalReason.d);

        ((PlayerList) ((CraftServer) Bukkit.getServer()).getHandle()).j.remove(entityPlayer);

        if (this.playersByName != null) {
            // The key is lowercased with Locale.ROOT, so the default locale does not change it;
            // for a co() value of "Steve" the key removed is "steve".
            this.playersByName.remove(entityPlayer.co().toLowerCase(Locale.ROOT));
        }
        if (this.playersByUUID != null) {
            EntityPlayer nowPlayer = this.playersByUUID.get(entityPlayer.cm());
            // The comparison is by identity, so an entry is removed only when it is this exact
            // object, and a different EntityPlayer stored under the same UUID stays.
            if (nowPlayer == entityPlayer) {
                this.playersByUUID.remove(entityPlayer.cm());
            }
        }
    }

    @Override
    public void closeChannel(Player player) {
        CraftPlayer craftPlayer = (CraftPlayer) player;
        EntityPlayer entityPlayer = craftPlayer.getHandle();
        // Only the object reached through b.a.m is closed; no map or world state is touched here.
        entityPlayer.b.a.m.close();
    }

}
