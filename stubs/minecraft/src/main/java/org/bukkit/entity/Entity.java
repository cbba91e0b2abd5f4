// Stand-in for the Spigot server API (not the real Bukkit): an entity.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;

public interface Entity extends CommandSender {
    UUID getUniqueId();

    Location getLocation();

    boolean teleport(Location location);

    boolean eject();
}
