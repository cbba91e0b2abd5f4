/*
 * Teleports an online player by location or by server. tploc compares the requested server name
 * with this server's configured name: on a match it teleports within the current server, otherwise
 * it schedules TeleportManager.tpCrossServer as an async task. tpserver always sends the player to
 * the named server through an async task.
 */
package pku.yim.magicsync.plugin.command;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

import pku.yim.magicsync.common.config.Option;
import pku.yim.magicsync.libs.acf.BaseCommand;
import pku.yim.magicsync.libs.acf.annotation.CommandAlias;
import pku.yim.magicsync.libs.acf.annotation.CommandPermission;
import pku.yim.magicsync.libs.acf.annotation.Default;
import pku.yim.magicsync.libs.acf.annotation.Description;
import pku.yim.magicsync.libs.acf.annotation.Subcommand;
import pku.yim.magicsync.libs.acf.annotation.Syntax;
import pku.yim.magicsync.libs.acf.bukkit.contexts.OnlinePlayer;
import pku.yim.magicsync.plugin.MagicSyncPlugin;
import pku.yim.magicsync.plugin.teleport.TeleportManager;

@CommandAlias("msync|magicsync")
public class TeleportCommand extends BaseCommand {

    @Subcommand("tploc")
    @Description("{@@magicsync.cmd-tploc}")
    @CommandPermission("magicsync.teleport.loc")
    @Syntax("<player> <server> <world> <x> <y> <z> (yaw) (pitch)")
    public void tploc(CommandSender sender, OnlinePlayer player, String serverName, String worldName, double x, double y, double z, @Default("0") float yaw, @Default("0") float pitch) {
        // SERVER_NAME_ON_BUNGEE comes from config via OptionLoader. If it does not match exactly,
        // even a request for this server goes down the cross-server path.
        if (serverName.equals(Option.SERVER_NAME_ON_BUNGEE.get())) {
            TeleportManager.tpCurrentServer(player.getPlayer(), worldName, x, y, z, yaw, pitch);
            return;
        }
        // runTaskAsynchronously runs the cross-server teleport off the main server thread, and the
        // command returns at once.
        Bukkit.getScheduler().runTaskAsynchronously(MagicSyncPlugin.getInstance(), () -> TeleportManager.tpCrossServer(player.getPlayer(), serverName, worldName, x, y, z, yaw, pitch));
    }

    @Subcommand("tpserver")
    @Description("{@@magicsync.cmd-tpserver}")
    @CommandPermission("magicsync.teleport.server")
    @Syntax("<player> <server>")
    public void tpserver(CommandSender sender, OnlinePlayer player, String serverName) {
        Bukkit.getScheduler().runTaskAsynchronously(MagicSyncPlugin.getInstance(), () -> TeleportManager.tpServer(player.getPlayer(), serverName));
    }

}
