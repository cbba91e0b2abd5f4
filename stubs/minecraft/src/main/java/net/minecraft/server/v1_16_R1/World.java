// Compile-only stand-in: v1_16_R1 server class.
package net.minecraft.server.v1_16_R1;

public abstract class World {
    /**
     * A null Object here; the server's OVERWORLD is a set resource key.
     */
    public static Object OVERWORLD;
}
