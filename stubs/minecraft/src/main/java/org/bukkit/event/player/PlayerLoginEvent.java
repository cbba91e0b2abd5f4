// Stand-in for the Spigot server API (not the real Bukkit): fired on the server thread when a player logs in.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerLoginEvent extends PlayerEvent {
    public PlayerLoginEvent(Player player) {
        super(player);
    }

    /**
     * Fixed at ALLOWED, unlike Bukkit, where the result can be set.
     */
    public Result getResult() {
        return Result.ALLOWED;
    }

    public enum Result { ALLOWED, KICK_FULL, KICK_BANNED, KICK_WHITELIST, KICK_OTHER }
}
