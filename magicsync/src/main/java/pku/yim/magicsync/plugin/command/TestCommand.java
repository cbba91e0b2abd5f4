/*
 * Admin-only test commands, one that freezes a named online player's link through the volatile
 * code handler and one that stalls the calling thread for 20 seconds.
 */
package pku.yim.magicsync.plugin.command;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

import pku.yim.magicsync.libs.acf.BaseCommand;
import pku.yim.magicsync.libs.acf.annotation.CommandAlias;
import pku.yim.magicsync.libs.acf.annotation.CommandPermission;
import pku.yim.magicsync.libs.acf.annotation.Description;
import pku.yim.magicsync.libs.acf.annotation.Subcommand;
import pku.yim.magicsync.libs.acf.annotation.Syntax;
import pku.yim.magicsync.libs.acf.bukkit.contexts.OnlinePlayer;
import pku.yim.magicsync.plugin.core.PlayerDataHandler;

/**
 * The class-level permission applies to both subcommands.
 */
@CommandAlias("msync|magicsync")
@CommandPermission("magicsync.admin")
public class TestCommand extends BaseCommand {

    @Subcommand("test freeze")
    @Description("(测试用指令)冻结玩家链接")
    @Syntax("<player>")
    public void freeze(CommandSender sender, OnlinePlayer player) {
        PlayerDataHandler.getVolatileCodeHandler().freeze(player.getPlayer());
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&6冻结玩家" + player.getPlayer().getName() + "链接成功"));
    }

    @Subcommand("test pause")
    @Description("(测试用指令)卡服20s")
    public void pauseServer(CommandSender sender) {
        // Busy-wait on the calling thread to stall the server for 20 seconds
        long startTime = System.currentTimeMillis();
        // The limit is 20000 ms, which is 20 seconds. When run on the main thread, nothing else
        // that needs that thread proceeds until the loop ends.
        while (System.currentTimeMillis() - startTime < 20000) {
            // yield only lets other threads be scheduled; the loop keeps spinning instead of
            // sleeping.
            Thread.yield();
        }
    }

}
