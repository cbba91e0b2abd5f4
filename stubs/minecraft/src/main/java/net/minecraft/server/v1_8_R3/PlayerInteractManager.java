// Compile-only stand-in: v1_8_R3 server class.
package net.minecraft.server.v1_8_R3;

public class PlayerInteractManager {
    /**
     * Ignores the world here; the server's manager keeps it.
     */
    public PlayerInteractManager(WorldServer w) {}
}
