// Stand-in for ACF's BukkitCommandManager (not the real library): puts the command tree into the server's command map.
package pku.yim.magicsync.libs.acf;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import pku.yim.magicsync.libs.acf.bukkit.contexts.OnlinePlayer;

/**
 * Puts each root into the server's command map; an OnlinePlayer argument must name an online
 * player exactly, whereas ACF also matches partial names, and unregisterCommands here leaves the
 * commands in the map, unlike ACF.
 */
public class BukkitCommandManager extends CommandManager<CommandSender> {
    private final Plugin plugin;

    public BukkitCommandManager(Plugin plugin) {
        super(plugin.getClass().getClassLoader(), CommandSender.class);
        this.plugin = plugin;
        getCommandContexts().registerContext(OnlinePlayer.class, c -> {
            String name = c.popFirstArg();
            Player p = Bukkit.getPlayerExact(name);
            if (p == null) {
                throw new InvalidCommandArgument("No player matching " + name + " is online.");
            }
            return new OnlinePlayer(p);
        });
        getCommandCompletions().registerCompletion("players", c -> Bukkit.getOnlinePlayers().stream().map(Player::getName).toList());
    }

    @Override
    void register(Root root) {
        try {
            CommandMap map = (CommandMap) Bukkit.getServer().getClass().getMethod("getCommandMap").invoke(Bukkit.getServer());
            map.register(plugin.getName().toLowerCase(), new Command(root.name, "", "/" + root.name, root.aliases) {
                @Override
                public boolean execute(CommandSender sender, String label, String[] args) {
                    BukkitCommandManager.this.execute(root, sender, label, args);
                    return true;
                }

                @Override
                public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
                    return complete(root, sender, args);
                }
            });
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot reach the server's command map", e);
        }
    }

    @Override
    void send(CommandSender sender, String message) {
        sender.sendMessage(message);
    }

    @Override
    boolean hasPermission(CommandSender sender, String permission) {
        return sender.hasPermission(permission);
    }
}
