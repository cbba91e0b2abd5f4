/*
 * Fallback handler for unsupported server versions: each override only logs a warning to the
 * console, and loadOfflinePlayer returns null, so callers must cope with a null Player.
 */
package pku.yim.magicsync.plugin.core.nms;

import com.mojang.authlib.GameProfile;

import org.bukkit.entity.Player;

import pku.yim.magicsync.common.config.Lang;

public class VolatileCodeHandlerDisabled extends VolatileCodeHandler {

	@Override
	public Player loadOfflinePlayer(GameProfile gameProfile) {
		Lang.console("&cYour Minecraft version is not supported. It may resulted in item loss or duplication!");
		return null;
	}

	@Override
	public void freeze(Player player) {
		Lang.console("&cYour Minecraft version is not supported. It may resulted in item loss or duplication!");
	}

	@Override
	public void closeChannel(Player player) {
		Lang.console("&cYour Minecraft version is not supported. It may resulted in item loss or duplication!");
	}

}
