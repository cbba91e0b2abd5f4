/*
 * Adapts three player operations to one server internals version: building a player object from a
 * game profile and loading its saved data, detaching a live player from its world and the server's
 * player tables, and closing a player's network channel. The constructor reads two lookup maps out
 * of the server's player list by reflection, once, and freeze edits them directly alongside the
 * public players list. If either field lookup or access fails, both maps stay null and freeze then
 * only touches the world and the players list.
 */
package pku.yim.magicsync.plugin.core.nms.v1_14_R1;

import com.mojang.authlib.GameProfile;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.v1_14_R1.DedicatedPlayerList;
import net.minecraft.server.v1_14_R1.DimensionManager;
import net.minecraft.server.v1_14_R1.EntityPlayer;
import net.minecraft.server.v1_14_R1.MinecraftServer;
import net.minecraft.server.v1_14_R1.PlayerInteractManager;
import net.minecraft.server.v1_14_R1.PlayerList;
import net.minecraft.server.v1_14_R1.WorldServer;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_14_R1.CraftServer;
import org.bukkit.craftbukkit.v1_14_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;

import pku.yim.magicsync.plugin.core.nms.VolatileCodeHandler;

public class VolatileCode_v1_14_R1 extends VolatileCodeHandler {
	/**
	 * Live maps owned by the server's player list, shared by reference rather than copied here;
	 * null when reflection failed.
	 */
	private final Map<String, EntityPlayer> playersByName;
	private final Map<UUID, EntityPlayer> playersByUUID;
	
	@SuppressWarnings("unchecked")
	public VolatileCode_v1_14_R1() {
		Map<String, EntityPlayer> playersByName_;
		Map<UUID, EntityPlayer> playersByUUID_;
		try {
			Field playersByNameField = PlayerList.class.getDeclaredField("playersByName");
			playersByNameField.setAccessible(true);
			// The UUID map is read from the field named j; a failure on either field leaves both
			// maps null, because the catch clears them together.
			Field playersByUUIDField = PlayerList.class.getDeclaredField("j");
			playersByUUIDField.setAccessible(true);
			DedicatedPlayerList handle = ((CraftServer) Bukkit.getServer()).getHandle();
			playersByName_ = (Map<String, EntityPlayer>) playersByNameField.get(handle);
			playersByUUID_ = (Map<UUID, EntityPlayer>) playersByUUIDField.get(handle);
		} catch (NoSuchFieldException | IllegalAccessException e) {
			playersByName_ = null;
			playersByUUID_ = null;
		}
		playersByName = playersByName_;
		playersByUUID = playersByUUID_;
	}
	
	@Override
	public Player loadOfflinePlayer(GameProfile gameProfile) {
		// Nothing here adds the new entity to a world or to the player list, so the returned
		// player is held only by the caller.
		MinecraftServer minecraftServer = ((CraftServer) Bukkit.getServer()).getServer();
		EntityPlayer player = new EntityPlayer(
				minecraftServer,
				minecraftServer.getWorldServer(DimensionManager.OVERWORLD),
				gameProfile,
				new PlayerInteractManager(minecraftServer.getWorldServer(DimensionManager.OVERWORLD))
		);
		CraftPlayer craftPlayer = player.getBukkitEntity();
		if (craftPlayer != null) {
			// Fills the new player from its stored data, so the result reflects what was last
			// saved for that profile.
			craftPlayer.loadData();
		}
		return craftPlayer;
	}
	
	@Override
	public void freeze(Player player) {
		CraftPlayer craftPlayer = (CraftPlayer) player;
		EntityPlayer entityPlayer = craftPlayer.getHandle();
		// Reading stops first so incoming packets no longer act on the player while it is being
		// taken out of the world and the lists.
		entityPlayer.playerConnection.networkManager.stopReading();
		WorldServer worldServer = (WorldServer) entityPlayer.getWorld();
		worldServer.removePlayer(entityPlayer);
		((CraftServer) Bukkit.getServer()).getHandle().players.remove(entityPlayer);
		if (playersByName != null) {
			playersByName.remove(entityPlayer.getName());
		}
		if (playersByUUID != null) {
			EntityPlayer nowPlayer = playersByUUID.get(entityPlayer.getUniqueID());
			// The UUID entry is removed only if it still maps to this exact entity, so a different
			// entity registered under the same UUID keeps its entry; the name entry is removed
			// unconditionally.
			if (nowPlayer == entityPlayer) {
				playersByUUID.remove(entityPlayer.getUniqueID());
			}
		}
	}
	
	@Override
	public void closeChannel(Player player) {
		CraftPlayer craftPlayer = (CraftPlayer) player;
		EntityPlayer entityPlayer = craftPlayer.getHandle();
		// Closes the raw channel with no disconnect message; no other player state is changed
		// here.
		entityPlayer.playerConnection.networkManager.channel.close();
	}
}
