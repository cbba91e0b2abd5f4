// Stand-in for ACF's Bukkit OnlinePlayer context (not the real library): an argument naming an online player.
package pku.yim.magicsync.libs.acf.bukkit.contexts;

import org.bukkit.entity.Player;

public class OnlinePlayer {
    private final Player player;

    public OnlinePlayer(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
