/*
 * Admin commands on the proxy, built on the bundled ACF framework; most subcommands forward their
 * arguments to the API object held by MagicSyncBungee. The free and cmd subcommands first check
 * LicenseService and silently do nothing when it reports false. The free subcommand also writes
 * the free state to shared storage directly, and cmd publishes a Redis message instead of calling
 * the API. The reload subcommand rebuilds the options and language strings from the freshly
 * reloaded config.
 */
package pku.yim.magicsync.bungee.command;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;

import pku.yim.magicsync.bungee.MagicSyncBungee;
import pku.yim.magicsync.bungee.command.completion.PlayerDataFile;
import pku.yim.magicsync.bungee.command.completion.PlayerDataFolder;
import pku.yim.magicsync.bungee.config.OptionLoader;
import pku.yim.magicsync.bungee.util.LicenseService;
import pku.yim.magicsync.common.config.Lang;
import pku.yim.magicsync.common.data.state.PlayerDataStateFree;
import pku.yim.magicsync.common.redis.message.RedisMessageRunCommand;
import pku.yim.magicsync.common.util.Util;
import pku.yim.magicsync.libs.acf.BaseCommand;
import pku.yim.magicsync.libs.acf.CommandHelp;
import pku.yim.magicsync.libs.acf.annotation.CommandAlias;
import pku.yim.magicsync.libs.acf.annotation.CommandCompletion;
import pku.yim.magicsync.libs.acf.annotation.CommandPermission;
import pku.yim.magicsync.libs.acf.annotation.Default;
import pku.yim.magicsync.libs.acf.annotation.Description;
import pku.yim.magicsync.libs.acf.annotation.HelpCommand;
import pku.yim.magicsync.libs.acf.annotation.Subcommand;
import pku.yim.magicsync.libs.acf.annotation.Syntax;
import pku.yim.magicsync.libs.acf.bungee.contexts.OnlinePlayer;
import pku.yim.magicsync.libs.uuid.FastUUID;

/**
 * The aliases are separated by '|', and the class-level permission covers every subcommand
 * declared below.
 */
@CommandAlias("msb|msyncbungee|msbungee|magicsyncbungee")
@CommandPermission("magicsync.admin")
public class AdminCommand extends BaseCommand {
    @HelpCommand
    @Description("{@@magicsync.cmd-help}")
    public void doHelp(CommandSender sender, CommandHelp help) {
        help.showHelp();
    }

    @Subcommand("backup")
    @Description("{@@magicsync.cmd-backup}")
    @Syntax("<folder>")
    public void backup(CommandSender sender, String folder) {
        MagicSyncBungee.getMagicSyncAPI().backupImmediately(folder);
    }

    @Subcommand("free")
    @Description("{@@magicsync.cmd-free}")
    @Syntax("<name|uuid>")
    @CommandCompletion("@playernameanduuids")
    public void free(CommandSender sender, String playerNameOrUUID) {
        // No message is sent to the sender when this check fails, so the command appears to do
        // nothing.
        if (!LicenseService.isLicensed()) {
            return;
        }

        UUID playerUUID;
        // A well-formed UUID string is parsed as is; anything else is treated as a player name and
        // resolved through the API.
        if (Util.isValidUUID(playerNameOrUUID)) {
            playerUUID = FastUUID.parseUUID(playerNameOrUUID);
        } else {
            playerUUID = MagicSyncBungee.getMagicSyncAPI().getPlayerUUID(playerNameOrUUID);
        }
        // Data of an online player is still in use on a server, so freeing it is refused and the
        // state is left unchanged.
        if (MagicSyncBungee.getInstance().getProxy().getPlayer(playerUUID) != null) {
            sender.sendMessage(Lang.COMMAND_NOT_FOR_ONLINE_PLAYER.toString());
            return;
        }
        // Marks the player's data as free in the shared state store, the same state the post-login
        // listener sets for players with no state.
        PlayerDataStateFree.set(playerUUID);
        sender.sendMessage(Lang.COMMAND_PLAYER_DATA_FREE.toString());
    }

    @Subcommand("freeall")
    @Description("{@@magicsync.cmd-freeall}")
    public void freeall(CommandSender sender) {
        MagicSyncBungee.getMagicSyncAPI().freeAll();
    }

    @Subcommand("rollback sql")
    @Description("{@@magicsync.cmd-rollback-sql}")
    @Syntax("<name|uuid>")
    @CommandCompletion("@playernameanduuids")
    public void rollbackSql(CommandSender sender, String playerNameOrUUID) {
        MagicSyncBungee.getMagicSyncAPI().rollbackFromSql(playerNameOrUUID);
    }


    @Subcommand("rollback file")
    @Description("{@@magicsync.cmd-rollback-file}")
    @Syntax("<file-path>")
    @CommandCompletion("@backupfiles")
    public void rollbackFile(CommandSender sender, PlayerDataFile file) {
        MagicSyncBungee.getMagicSyncAPI().rollbackFromFile(file.getFile());
    }

    @Subcommand("rollbackall file")
    @Description("{@@magicsync.cmd-rollback-all-file}")
    @Syntax("<folder>")
    @CommandCompletion("@backupfolders")
    public void rollbackAllFile(CommandSender sender, PlayerDataFolder folder) {
        // Takes a full backup first, named by the current time down to the second, so the data
        // being overwritten can be restored later with rollbackall from that folder.
        sender.sendMessage("Backup before rollback all data...");
        MagicSyncBungee.getMagicSyncAPI().backupImmediately(new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date()));
        sender.sendMessage("Rollback all data...");
        MagicSyncBungee.getMagicSyncAPI().rollbackFromFolder(folder.getFolder());
    }

    @Subcommand("playerid")
    @Description("{@@magicsync.cmd-player-uuid}")
    @Syntax("<player-name>")
    @CommandCompletion("@playernames")
    public void showUUID(CommandSender sender, String name) {
        // Prints the resolved UUID in its standard dashed string form.
        sender.sendMessage(FastUUID.toString(MagicSyncBungee.getMagicSyncAPI().getPlayerUUID(name)));
    }

    @Subcommand("cmd")
    @Description("{@@magicsync.cmd-cmd}")
    @Syntax("<server|all> <command>")
    @CommandCompletion("@servers")
    public void cmd(CommandSender sender, String target, String command) {
        // Like free, this returns without any message when the check fails.
        if (!LicenseService.isLicensed()) {
            return;
        }
        // The target is a server name or "all", as the syntax shows, and the command is delivered
        // to the servers through the Redis message channel.
        new RedisMessageRunCommand(target, command).send();
    }

    @Subcommand("reload")
    @Description("{@@magicsync.cmd-reload}")
    public void reload(CommandSender sender) {
        // The config must be reloaded first, because the option loader and the language resolver
        // below both read from the config object it replaces.
        MagicSyncBungee.getInstance().reloadConfig();
        OptionLoader.reload();
        // Each language key is looked up in the config with its built-in text as fallback, and '&'
        // colour codes are turned into chat colours.
        Lang.reload((key, def) -> ChatColor.translateAlternateColorCodes('&', MagicSyncBungee.getInstance().getConfig().getString(key, def)));
        sender.sendMessage(Lang.COMMAND_RELOAD.toString());
    }

    @Subcommand("license")
    @Description("{@@magicsync.cmd-license}")
    public void license(CommandSender sender) {
        MagicSyncBungee.getInstance().license();
    }

    @Subcommand("tploc")
    @Description("{@@magicsync.cmd-tploc}")
    @Syntax("<player> <server> <world> <x> <y> <z> (yaw) (pitch)")
    @CommandCompletion("@players @servers")
    public void tploc(CommandSender sender, OnlinePlayer player, String server, String world, double x, double y, double z, @Default("0") float yaw, @Default("0") float pitch) {
        MagicSyncBungee.getMagicSyncAPI().tploc(player.getPlayer(), server, world, x, y, z, yaw, pitch);
    }
}
