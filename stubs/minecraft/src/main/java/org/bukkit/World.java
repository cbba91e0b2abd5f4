// Stand-in for the Spigot server API (not the real Bukkit): a world, backed by the server's WorldServer.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.EntityPlayer;
import net.minecraft.server.level.WorldServer;

import org.bukkit.entity.Player;

public class World {
    private final String name;
    private final WorldServer handle;

    public World(String name, WorldServer handle) {
        this.name = name;
        this.handle = handle;
    }

    public String getName() {
        return name;
    }

    public List<Player> getPlayers() {
        List<Player> players = new ArrayList<>();
        for (EntityPlayer p : handle.players) {
            players.add((Player) p.getBukkitEntity());
        }
        return players;
    }
}
