/*
 * Provides the version-specific server internals the plugin needs: building a player object for a
 * game profile with its saved data loaded, and taking a live player out of the server. The
 * constructor captures the player list's name and UUID maps once through reflection. freeze makes
 * a call through the entity's fields, passes the entity with reason d to its world, and removes it
 * from the player list's j collection before clearing the entity from both maps. closeChannel
 * calls close on an object reached through the entity.
 */
package pku.yim.magicsync.plugin.core.nms.v1_18_R1;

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
import org.bukkit.craftbukkit.v1_18_R1.CraftServer;
import org.bukkit.craftbukkit.v1_18_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;

import pku.yim.magicsync.plugin.core.nms.VolatileCodeHandler;

public class VolatileCode_v1_18_R1 extends VolatileCodeHandler {

    private final Map<String, EntityPlayer> playersByName;
    private final Map<UUID, EntityPlayer> playersByUUID;

    public VolatileCode_v1_18_R1() {
        Map<String, EntityPlayer> playersByName;
        Map<UUID, EntityPlayer> playersByUUID;

        try {
            Field playersByNameField = PlayerList.class.getDeclaredField("playersByName");
            playersByNameField.setAccessible(true);

            // "k" is the obfuscated players-by-UUID map
            Field playersByUUIDField = PlayerList.class.getDeclaredField("k");
            playersByUUIDField.setAccessible(true);

            // If the server is not a CraftServer, this cast throws outside the caught exceptions
            // and the handler cannot be built.
            DedicatedPlayerList playerList = ((CraftServer) Bukkit.getServer()).getHandle();
            playersByName = (Map<String, EntityPlayer>) playersByNameField.get(playerList);
            playersByUUID = (Map<UUID, EntityPlayer>) playersByUUIDField.get(playerList);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // With either field missing, both maps stay null and freeze leaves them untouched.
            playersByName = null;
            playersByUUID = null;
        }

        this.playersByName = playersByName;
        this.playersByUUID = playersByUUID;
    }

    @Override
    public Player loadOfflinePlayer(GameProfile profile) {
        DedicatedServer mcServer = ((CraftServer) Bukkit.getServer()).getServer();
        EntityPlayer entity = new EntityPlayer(mcServer, mcServer.D(), profile);
        CraftPlayer player = entity.getBukkitEntity();
        if (player != null) {
            player.loadData();
        }

        return player;
    }

    @Override
    public void freeze(Player player) {
        CraftPlayer craftPlayer = (CraftPlayer) player;
        EntityPlayer entity = craftPlayer.getHandle();

        entity.b.a.l();

        WorldServer world = (WorldServer) entity.s;
        world.a(entity, Entity.RemovalReason.d);

        PlayerList playerList = ((CraftServer) Bukkit.getServer()).getHandle();
        playerList.j.remove(entity);

        if (this.playersByName != null) {
            // The value is lowercased with Locale.ROOT before removal, so Steve becomes steve
            // whatever the server's default locale is.
            this.playersByName.remove(entity.co().toLowerCase(Locale.ROOT));
        }

        if (this.playersByUUID != null) {
            EntityPlayer entry = this.playersByUUID.get(entity.cm());
            // The comparison is by reference, so the map entry is removed only when it still
            // points at this entity.
            if (entry == entity) {
                this.playersByUUID.remove(entity.cm());
            }
        }
    }

    @Override
    public void closeChannel(Player player) {
        CraftPlayer craftPlayer = (CraftPlayer) player;
        EntityPlayer entity = craftPlayer.getHandle();
        entity.b.a.k.close();
    }

}
