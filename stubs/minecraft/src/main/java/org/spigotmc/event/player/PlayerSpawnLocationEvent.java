// Stand-in for Spigot's PlayerSpawnLocationEvent (not the real server): where a joining player spawns, settable.
package org.spigotmc.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;

public class PlayerSpawnLocationEvent extends PlayerEvent {
    private Location spawnLocation;

    public PlayerSpawnLocationEvent(Player player, Location spawnLocation) {
        super(player);
        this.spawnLocation = spawnLocation;
    }

    public Location getSpawnLocation() {
        return spawnLocation;
    }

    public void setSpawnLocation(Location location) {
        this.spawnLocation = location;
    }
}
