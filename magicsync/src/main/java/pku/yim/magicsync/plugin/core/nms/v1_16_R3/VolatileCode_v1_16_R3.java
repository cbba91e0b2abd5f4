/*
 * Gives the plugin version-specific access to server internals: it builds a player object for a
 * given game profile and fills it from saved data, and it pulls a live player out of the server.
 * Reflection in the constructor captures the player list's name and UUID maps once. freeze later
 * stops the player's input, removes the entity from its world and from the player list, then
 * clears the entity from both maps. closeChannel shuts the connection on its own, because freeze
 * does not.
 */
package pku.yim.magicsync.plugin.core.nms.v1_16_R3;

import com.mojang.authlib.GameProfile;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.v1_16_R3.DedicatedPlayerList;
import net.minecraft.server.v1_16_R3.EntityPlayer;
import net.minecraft.server.v1_16_R3.MinecraftServer;
import net.minecraft.server.v1_16_R3.PlayerInteractManager;
import net.minecraft.server.v1_16_R3.PlayerList;
import net.minecraft.server.v1_16_R3.World;
import net.minecraft.server.v1_16_R3.WorldServer;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_16_R3.CraftServer;
import org.bukkit.craftbukkit.v1_16_R3.entity.CraftPlayer;
import org.bukkit.entity.Player;

import pku.yim.magicsync.plugin.core.nms.VolatileCodeHandler;

public class VolatileCode_v1_16_R3 extends VolatileCodeHandler {

    private final Map<String, EntityPlayer> playersByName;
    private final Map<UUID, EntityPlayer> playersByUUID;

    public VolatileCode_v1_16_R3() {
        Map<String, EntityPlayer> playersByName;
        Map<UUID, EntityPlayer> playersByUUID;

        try {
            Field playersByNameField = PlayerList.class.getDeclaredField("playersByName");
            playersByNameField.setAccessible(true);

            // "j" is the obfuscated players-by-UUID map
            Field playersByUUIDField = PlayerList.class.getDeclaredField("j");
            playersByUUIDField.setAccessible(true);

            // The cast to CraftServer is not covered by the catch below, so a different server
            // class makes construction fail.
            DedicatedPlayerList playerList = ((CraftServer) Bukkit.getServer()).getHandle();
            playersByName = (Map<String, EntityPlayer>) playersByNameField.get(playerList);
            playersByUUID = (Map<UUID, EntityPlayer>) playersByUUIDField.get(playerList);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // Any failure leaves both maps null, and freeze then skips them.
            playersByName = null;
            playersByUUID = null;
        }

        this.playersByName = playersByName;
        this.playersByUUID = playersByUUID;
    }

    @Override
    public Player loadOfflinePlayer(GameProfile profile) {
        MinecraftServer mcServer = ((CraftServer) Bukkit.getServer()).getServer();
        EntityPlayer entity = new EntityPlayer(mcServer, mcServer.E(), profile, new PlayerInteractManager(mcServer.getWorldServer(World.OVERWORLD)));
        CraftPlayer player = entity.getBukkitEntity();
        // loadData runs only when a wrapper was returned; a null result is passed straight back to
        // the caller.
        if (player != null) {
            player.loadData();
        }

        return player;
    }

    @Override
    public void freeze(Player player) {
        CraftPlayer craftPlayer = (CraftPlayer) player;
        EntityPlayer entity = craftPlayer.getHandle();

        entity.playerConnection.networkManager.stopReading();

        WorldServer world = (WorldServer) entity.getWorld();
        world.removePlayer(entity);

        PlayerList playerList = ((CraftServer) Bukkit.getServer()).getHandle();
        playerList.players.remove(entity);

        if (this.playersByName != null) {
            // The name is used as the key exactly as getName returns it, with no case change.
            this.playersByName.remove(entity.getName());
        }

        if (this.playersByUUID != null) {
            // The entry is fetched and compared by reference before removal, so a different entity
            // mapped to this UUID is not dropped.
            EntityPlayer entry = this.playersByUUID.get(entity.getUniqueID());
            if (entry == entity) {
                this.playersByUUID.remove(entity.getUniqueID());
            }
        }
    }

    @Override
    public void closeChannel(Player player) {
        CraftPlayer craftPlayer = (CraftPlayer) player;
        EntityPlayer entity = craftPlayer.getHandle();
        entity.playerConnection.networkManager.channel.close();
    }

}
