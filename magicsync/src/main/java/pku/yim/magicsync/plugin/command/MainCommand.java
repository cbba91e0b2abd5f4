/*
 * Holds the admin subcommands, all gated by the magicsync.admin permission. Help is the default,
 * so it covers a bare command and unknown arguments. The cmd subcommand wraps a target and a
 * command line in a RedisMessageRunCommand and sends it. The reload subcommand refreshes plugin
 * state from config.yml in a fixed order. The free subcommand sets a player's data state to free
 * by UUID.
 */
package pku.yim.magicsync.plugin.command;

import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

import pku.yim.magicsync.common.config.Lang;
import pku.yim.magicsync.common.data.state.PlayerDataStateFree;
import pku.yim.magicsync.common.redis.message.RedisMessageRunCommand;
import pku.yim.magicsync.common.util.Util;
import pku.yim.magicsync.libs.acf.BaseCommand;
import pku.yim.magicsync.libs.acf.CommandHelp;
import pku.yim.magicsync.libs.acf.annotation.CatchUnknown;
import pku.yim.magicsync.libs.acf.annotation.CommandAlias;
import pku.yim.magicsync.libs.acf.annotation.CommandPermission;
import pku.yim.magicsync.libs.acf.annotation.Default;
import pku.yim.magicsync.libs.acf.annotation.Description;
import pku.yim.magicsync.libs.acf.annotation.HelpCommand;
import pku.yim.magicsync.libs.acf.annotation.Subcommand;
import pku.yim.magicsync.libs.acf.annotation.Syntax;
import pku.yim.magicsync.libs.uuid.FastUUID;
import pku.yim.magicsync.plugin.MagicSyncPlugin;
import pku.yim.magicsync.plugin.config.OptionLoader;

@CommandAlias("msync|magicsync")
public class MainCommand extends BaseCommand {

    @HelpCommand
    @CatchUnknown
    @Default
    @CommandPermission("magicsync.admin")
    @Description("{@@magicsync.cmd-help}")
    public void doHelp(CommandSender sender, CommandHelp help) {
        help.showHelp();
    }

    @Subcommand("cmd")
    @CommandPermission("magicsync.admin")
    @Description("{@@magicsync.cmd-cmd}")
    @Syntax("<server|all> <command>")
    public void cmd(CommandSender sender, String target, String command) {
        // Per the syntax, target is either a server name or "all". The message is built and sent
        // without checking the target here.
        new RedisMessageRunCommand(target, command).send();
    }

    @Subcommand("reload")
    @CommandPermission("magicsync.admin")
    @Description("{@@magicsync.cmd-reload}")
    public void reload(CommandSender sender) {
        // The config must be reloaded first, because OptionLoader.reload and the Lang lambda below
        // both read getConfig(); otherwise they would see the previous file.
        MagicSyncPlugin.getInstance().reloadConfig();
        OptionLoader.reload();
        // Each Lang entry is looked up by its key, with its built-in default as fallback, and '&'
        // colour codes are translated to ChatColor codes.
        Lang.reload((key, def) -> ChatColor.translateAlternateColorCodes('&', MagicSyncPlugin.getInstance().getConfig().getString(key, def)));
        MagicSyncPlugin.getInstance().reloadWatchdog();
        sender.sendMessage(Lang.COMMAND_RELOAD.toString());
    }

    @Subcommand("free")
    @CommandPermission("magicsync.admin")
    @Description("{@@magicsync.cmd-free}")
    @Syntax("<player-uuid>")
    public void free(CommandSender sender, String uuidStr) {
        // Any well-formed UUID is accepted, whether or not that player is online on this server.
        if (Util.isValidUUID(uuidStr)) {
            UUID playerUUID = FastUUID.parseUUID(uuidStr);
            PlayerDataStateFree.set(playerUUID);
            sender.sendMessage(Lang.COMMAND_PLAYER_DATA_FREE.toString());
        } else {
            throw new IllegalArgumentException("Invalid UUID");
        }
    }

}
