// Stand-in for ACF's BungeeCommandManager (not the real library): registers the command tree with the proxy's plug-in manager.
package pku.yim.magicsync.libs.acf;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.TabExecutor;

import pku.yim.magicsync.libs.acf.bungee.contexts.OnlinePlayer;

/**
 * Registers each root with the proxy's plug-in manager; an OnlinePlayer argument is found only by
 * getPlayer on the full name given, whereas ACF also matches partial names.
 */
public class BungeeCommandManager extends CommandManager<CommandSender> {
    private final Plugin plugin;

    public BungeeCommandManager(Plugin plugin) {
        super(plugin.getClass().getClassLoader(), CommandSender.class);
        this.plugin = plugin;
        getCommandContexts().registerContext(OnlinePlayer.class, c -> {
            String name = c.popFirstArg();
            ProxiedPlayer p = ProxyServer.getInstance().getPlayer(name);
            if (p == null) {
                throw new InvalidCommandArgument("No player matching " + name + " is online.");
            }
            return new OnlinePlayer(p);
        });
        getCommandCompletions().registerCompletion("players", c -> ProxyServer.getInstance().getPlayers().stream().map(ProxiedPlayer::getName).toList());
        getCommandCompletions().registerCompletion("servers", c -> ProxyServer.getInstance().getServers().keySet());
    }

    @Override
    void register(Root root) {
        class Handler extends Command implements TabExecutor {
            Handler() {
                super(root.name, null, root.aliases.toArray(new String[0]));
            }

            @Override
            public void execute(CommandSender sender, String[] args) {
                BungeeCommandManager.this.execute(root, sender, root.name, args);
            }

            @Override
            public Iterable<String> onTabComplete(CommandSender sender, String[] args) {
                return complete(root, sender, args);
            }
        }
        ProxyServer.getInstance().getPluginManager().registerCommand(plugin, new Handler());
    }

    @Override
    public void unregisterCommands() {
        ProxyServer.getInstance().getPluginManager().unregisterCommands(plugin);
        super.unregisterCommands();
    }

    @Override
    @SuppressWarnings("deprecation")
    void send(CommandSender sender, String message) {
        sender.sendMessage(message);
    }

    @Override
    boolean hasPermission(CommandSender sender, String permission) {
        return sender.hasPermission(permission);
    }
}
