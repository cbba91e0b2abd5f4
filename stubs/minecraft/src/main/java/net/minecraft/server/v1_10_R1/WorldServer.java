// Compile-only stand-in: v1_10_R1 server class.
package net.minecraft.server.v1_10_R1;

public abstract class WorldServer extends World {
    public abstract void kill(EntityPlayer p);
}
