/*
 * Base for server-version-specific player handling: loadPlayer resolves a UUID to a live Player,
 * and falls back to the subclass's loadOfflinePlayer when that player is not online.
 */
package pku.yim.magicsync.plugin.core.nms;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

import pku.yim.magicsync.common.config.Lang;

public abstract class VolatileCodeHandler {
	public final Player loadPlayer(UUID playerId) {
		Lang.console("§cWarning: Player " + playerId
				+ " is loading from offline files. This is very dangerous and likely to cause item duplications.");
		OfflinePlayer player = Bukkit.getOfflinePlayer(playerId);
		// An online player is returned as is; otherwise a profile made from the UUID and the last
		// known name lets the subclass build a Player.
		if (player != null && player.isOnline()) {
			return player.getPlayer();
		} else {
			GameProfile gameProfile = new GameProfile(playerId, player.getName());
			return loadOfflinePlayer(gameProfile);
		}
	}

	public abstract Player loadOfflinePlayer(GameProfile gameProfile);

	public abstract void freeze(Player player);

	public abstract void closeChannel(Player player);
}
