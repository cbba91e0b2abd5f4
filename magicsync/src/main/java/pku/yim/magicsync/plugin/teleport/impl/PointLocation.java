/*
 * Wraps a fixed Bukkit Location as a teleport target and returns it unchanged on every getLocation
 * call.
 */
package pku.yim.magicsync.plugin.teleport.impl;

import org.bukkit.Location;

import pku.yim.magicsync.plugin.teleport.TeleportLocation;

public class PointLocation implements TeleportLocation {
    private final Location location;

    public PointLocation(Location location) {
        this.location = location;
    }

    @Override
    public Location getLocation() {
        return location;
    }
}
