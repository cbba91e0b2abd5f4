/*
 * Bridges the plugin to server internals for this server build in three ways. It builds a player
 * object from a GameProfile and loads its saved data without a login. It detaches an online player
 * from its world and from the player list's lookups (freeze). It closes that player's network
 * link. The constructor reads the player list's name map and UUID map by reflection once, and
 * freeze then edits those maps directly, skipping either one that could not be read.
 */
package pku.yim.magicsync.plugin.core.nms.v1_19_R3;

import com.mojang.authlib.GameProfile;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.NetworkManager;
import net.minecraft.server.dedicated.DedicatedPlayerList;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.server.level.WorldServer;
import net.minecraft.server.network.PlayerConnection;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.Entity;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_19_R3.CraftServer;
import org.bukkit.craftbukkit.v1_19_R3.entity.CraftPlayer;
import org.bukkit.entity.Player;

import pku.yim.magicsync.common.config.Lang;
import pku.yim.magicsync.common.config.Option;
import pku.yim.magicsync.plugin.core.nms.VolatileCodeHandler;

public class VolatileCode_v1_19_R3 extends VolatileCodeHandler {

    /**
     * The player list's name-keyed map, read once by reflection; it is null if the field is
     * missing or inaccessible, and then freeze leaves names alone.
     */
    private final Map<String, EntityPlayer> playersByName;
    /**
     * Static, so every instance shares it and each new instance's constructor replaces it; it
     * holds the player list's field "l" cast to a UUID-keyed map, or null when that lookup fails.
     */
    private static Map<UUID, EntityPlayer> playersByUUID = null;

    public VolatileCode_v1_19_R3() {
        DedicatedPlayerList handle = ((CraftServer) Bukkit.getServer()).getHandle();
        Map<String, EntityPlayer> playersByName1;
        // Each field lookup has its own try block, so a failure on one field still leaves the
        // other map usable.
        try {
            Field playersByNameField = PlayerList.class.getDeclaredField("playersByName");
            playersByNameField.setAccessible(true);
            playersByName1 = (Map<String, EntityPlayer>) playersByNameField.get(handle);
        } catch (IllegalAccessException | NoSuchFieldException e) {
            playersByName1 = null;
        }
        Map<UUID, EntityPlayer> playersByUUID1 = null;
        try {
            Field playersByUUIDField = PlayerList.class.getDeclaredField("l");
            playersByUUIDField.setAccessible(true);
            playersByUUID1 = (Map<UUID, EntityPlayer>) playersByUUIDField.get(handle);
        } catch (IllegalAccessException | NoSuchFieldException e) {
            playersByUUID1 = null;
        }
        playersByName = playersByName1;
        playersByUUID = playersByUUID1;
    }

    @Override
    public Player loadOfflinePlayer(GameProfile gameProfile) {
        final DedicatedServer dedicatedServer = ((CraftServer) Bukkit.getServer()).getServer();
        // Builds a player entity from the profile with no connection attached; its second argument
        // comes from dedicatedServer.D().
        EntityPlayer entityPlayer = new EntityPlayer(dedicatedServer, dedicatedServer.D(), gameProfile);
        final CraftPlayer craftPlayer = entityPlayer.getBukkitEntity();
        // loadData fills the fresh entity from its saved data; if getBukkitEntity gave no wrapper,
        // null is returned as is.
        if (craftPlayer != null) {
            craftPlayer.loadData();
        }
        return craftPlayer;
    }

    @Override
    public void freeze(Player player) {
        CraftPlayer craftPlayer = (CraftPlayer) player;
        EntityPlayer entityPlayer = craftPlayer.getHandle();
        entityPlayer.b.b_2.l();
        WorldServer worldServer = entityPlayer.x();
        // Takes the entity out of its world with RemovalReason.d; the following lines then drop it
        // from the player list's k and from the two lookup maps.
        worldServer.a(entityPlayer, Entity.RemovalReason.d);
        ((PlayerList) ((CraftServer) Bukkit.getServer()).getHandle()).k.remove(entityPlayer);
        if (playersByName != null) {
            // Keys are lowercased with Locale.ROOT, so a player shown as Steve is removed under
            // steve whatever the server's default locale is.
            playersByName.remove(entityPlayer.ct().toLowerCase(Locale.ROOT));
        }
        if (playersByUUID != null) {
            EntityPlayer nowPlayer = playersByUUID.get(entityPlayer.cs());
            // The entry is removed only if it still maps to this exact entity, so another
            // EntityPlayer stored under the same key in the meantime stays in place.
            if (nowPlayer == entityPlayer) {
                playersByUUID.remove(entityPlayer.cs());
            }
        }
    }

    @Override
    public void closeChannel(Player player) {
        CraftPlayer craftPlayer = (CraftPlayer) player;
        EntityPlayer entityPlayer = craftPlayer.getHandle();
        PlayerConnection playerConnection = entityPlayer.b;
        NetworkManager networkManager;
        try {
            // Reads PlayerConnection's field "h" by reflection and casts it to NetworkManager.
            Field fieldNetworkManager = PlayerConnection.class.getDeclaredField("h");
            fieldNetworkManager.setAccessible(true);
            networkManager = (NetworkManager) fieldNetworkManager.get(playerConnection);
        } catch (IllegalAccessException | NoSuchFieldException e) {
            networkManager = null;
        }
        // On a failed lookup the method only logs a console message when Option.DEBUG is on, then
        // returns without closing anything.
        if (networkManager == null) {
            if (Option.DEBUG.get()) {
                Lang.console("[调试] &6在反射获取 NetworkManager 字段时出现了一个错误 (v1_19_R3)");
            }
            return;
        }
        networkManager.m.close();
    }
}
