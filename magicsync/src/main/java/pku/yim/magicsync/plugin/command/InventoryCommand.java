/*
 * Lets a player view another player's inventory or ender chest, where the target is given as a
 * UUID string. Both subcommands follow the same path: they check the UUID format, parse it, and
 * then choose a view. If the target is online on this server, the live inventory is shown;
 * otherwise the method hands off to DataEditor. A malformed UUID throws IllegalArgumentException
 * to the command framework.
 */
package pku.yim.magicsync.plugin.command;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import pku.yim.magicsync.common.util.Util;
import pku.yim.magicsync.libs.acf.BaseCommand;
import pku.yim.magicsync.libs.acf.annotation.CommandAlias;
import pku.yim.magicsync.libs.acf.annotation.CommandPermission;
import pku.yim.magicsync.libs.acf.annotation.Description;
import pku.yim.magicsync.libs.acf.annotation.Subcommand;
import pku.yim.magicsync.libs.acf.annotation.Syntax;
import pku.yim.magicsync.libs.uuid.FastUUID;
import pku.yim.magicsync.plugin.gui.DataEditor;

@CommandAlias("msync|magicsync")
public class InventoryCommand extends BaseCommand {

    @Subcommand("oi")
    @Description("{@@magicsync.cmd-oi}")
    @CommandPermission("magicsync.openinv.inventory")
    @Syntax("<player-uuid>")
    public void openInventory(Player player, String uuidStr) {
        if (Util.isValidUUID(uuidStr)) {
            UUID playerUUID = FastUUID.parseUUID(uuidStr);
            // Bukkit.getPlayer returns null when no player with this UUID is online on this
            // server, which selects the DataEditor branch.
            Player target = Bukkit.getPlayer(playerUUID);
            if (target != null) {
                // This opens the target's own inventory object rather than a copy, so edits made
                // by the viewer change the target's items immediately.
                player.openInventory(target.getInventory());
            } else {
                DataEditor.openInventoryInRedis(player, playerUUID);
            }
        } else {
            throw new IllegalArgumentException("Invalid UUID");
        }
    }

    @Subcommand("oe")
    @Description("{@@magicsync.cmd-oe}")
    @CommandPermission("magicsync.openinv.enderchest")
    @Syntax("<player-uuid>")
    public void openEnderChest(Player player, String uuidStr) {
        // This is the same flow as openInventory, except that it uses the ender chest view in both
        // branches.
        if (Util.isValidUUID(uuidStr)) {
            UUID playerUUID = FastUUID.parseUUID(uuidStr);
            Player target = Bukkit.getPlayer(playerUUID);
            if (target != null) {
                player.openInventory(target.getEnderChest());
            } else {
                DataEditor.openEnderChestInRedis(player, playerUUID);
            }
        } else {
            throw new IllegalArgumentException("Invalid UUID");
        }
    }

}
