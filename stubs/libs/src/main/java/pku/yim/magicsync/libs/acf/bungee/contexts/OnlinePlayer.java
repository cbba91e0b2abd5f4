// Stand-in for ACF's BungeeCord OnlinePlayer context (not the real library): an argument naming an online player.
package pku.yim.magicsync.libs.acf.bungee.contexts;

import net.md_5.bungee.api.connection.ProxiedPlayer;

public class OnlinePlayer {
    private final ProxiedPlayer player;

    public OnlinePlayer(ProxiedPlayer player) {
        this.player = player;
    }

    public ProxiedPlayer getPlayer() {
        return player;
    }
}
