// Stand-in for the Spigot server API (not the real Bukkit): fired when a world is saved.
package org.bukkit.event.world;

import org.bukkit.World;
import org.bukkit.event.Event;

public class WorldSaveEvent extends Event {
    private final World world;

    public WorldSaveEvent(World world) {
        this.world = world;
    }

    public World getWorld() {
        return world;
    }
}
