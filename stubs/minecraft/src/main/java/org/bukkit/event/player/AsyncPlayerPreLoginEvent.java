// Stand-in for the Spigot server API (not the real Bukkit): fired off the server thread before a player logs in.
package org.bukkit.event.player;

import java.util.UUID;

import org.bukkit.event.Event;

public class AsyncPlayerPreLoginEvent extends Event {
    private final String name;
    private final UUID uniqueId;
    private Result result = Result.ALLOWED;

    public AsyncPlayerPreLoginEvent(String name, UUID uniqueId) {
        this.name = name;
        this.uniqueId = uniqueId;
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public Result getLoginResult() {
        return result;
    }

    public void setLoginResult(Result result) {
        this.result = result;
    }

    public enum Result { ALLOWED, KICK_FULL, KICK_BANNED, KICK_WHITELIST, KICK_OTHER }
}
