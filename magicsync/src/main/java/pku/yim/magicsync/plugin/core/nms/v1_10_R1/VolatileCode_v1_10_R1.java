/*
 * Adapts player handling to v1_10_R1 server internals. The constructor reads the player list's
 * name and UUID maps once by reflection. freeze uses those maps, together with the players list
 * and the world, to drop a player from the server's bookkeeping. loadOfflinePlayer builds a player
 * entity for a profile and loads its stored data. freeze and closeChannel cast to CraftPlayer, so
 * they need CraftBukkit players.
 */
package pku.yim.magicsync.plugin.core.nms.v1_10_R1;

import com.mojang.authlib.GameProfile;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.v1_10_R1.DedicatedPlayerList;
import net.minecraft.server.v1_10_R1.EntityPlayer;
import net.minecraft.server.v1_10_R1.MinecraftServer;
import net.minecraft.server.v1_10_R1.PlayerInteractManager;
import net.minecraft.server.v1_10_R1.PlayerList;
import net.minecraft.server.v1_10_R1.WorldServer;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_10_R1.CraftServer;
import org.bukkit.craftbukkit.v1_10_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;

import pku.yim.magicsync.plugin.core.nms.VolatileCodeHandler;

public class VolatileCode_v1_10_R1 extends VolatileCodeHandler {

	/**
	 * Both maps are the player list's own live instances, not copies, or null when reflection
	 * failed.
	 */
	private final Map<String, EntityPlayer> playersByName;
	private final Map<UUID, EntityPlayer> playersByUUID;

	public VolatileCode_v1_10_R1() {
		Map<String, EntityPlayer> playersByName = null;
		Map<UUID, EntityPlayer> playersByUUID = null;
		// If either field is missing or inaccessible, both maps end up null, and freeze then skips
		// both removals.
		try {
			Field playersByNameField = PlayerList.class.getDeclaredField("playersByName");
			playersByNameField.setAccessible(true);
			// "j" is the server's obfuscated name of the UUID-to-player map
			Field playersByUUIDField = PlayerList.class.getDeclaredField("j");
			playersByUUIDField.setAccessible(true);
			DedicatedPlayerList handle = ((CraftServer) Bukkit.getServer()).getHandle();
			playersByName = (Map<String, EntityPlayer>) playersByNameField.get(handle);
			playersByUUID = (Map<UUID, EntityPlayer>) playersByUUIDField.get(handle);
		} catch (NoSuchFieldException | IllegalAccessException e) {
			playersByName = null;
			playersByUUID = null;
		}
		this.playersByName = playersByName;
		this.playersByUUID = playersByUUID;
	}

	@Override
	public Player loadOfflinePlayer(GameProfile gameProfile) {
		MinecraftServer minecraftServer = ((CraftServer) Bukkit.getServer()).getServer();
		// World 0 supplies both the entity's world and its interaction manager.
		EntityPlayer player = new EntityPlayer(minecraftServer, minecraftServer.getWorldServer(0), gameProfile,
				new PlayerInteractManager(minecraftServer.getWorldServer(0)));
		CraftPlayer craftPlayer = player.getBukkitEntity();
		if (craftPlayer != null) {
			craftPlayer.loadData();
		}
		return craftPlayer;
	}

	@Override
	public void freeze(Player player) {
		CraftPlayer craftPlayer = (CraftPlayer) player;
		EntityPlayer entityPlayer = craftPlayer.getHandle();
		entityPlayer.playerConnection.networkManager.stopReading();
		WorldServer worldServer = (WorldServer) entityPlayer.getWorld();
		worldServer.kill(entityPlayer);
		((CraftServer) Bukkit.getServer()).getHandle().players.remove(entityPlayer);
		if (playersByName != null) {
			playersByName.remove(entityPlayer.getName());
		}
		if (playersByUUID != null) {
			// The UUID entry is removed only if it still maps to this very entity, so another
			// entity registered under the same UUID stays; the name entry is removed regardless.
			EntityPlayer nowPlayer = playersByUUID.get(entityPlayer.getUniqueID());
			if (nowPlayer == entityPlayer) {
				playersByUUID.remove(entityPlayer.getUniqueID());
			}
		}
	}

	@Override
	public void closeChannel(Player player) {
		CraftPlayer craftPlayer = (CraftPlayer) player;
		EntityPlayer entityPlayer = craftPlayer.getHandle();
		entityPlayer.playerConnection.networkManager.channel.close();
	}

}
