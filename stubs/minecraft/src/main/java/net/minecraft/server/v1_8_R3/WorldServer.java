// Compile-only stand-in: v1_8_R3 server class.
package net.minecraft.server.v1_8_R3;

public abstract class WorldServer extends World {
    public abstract void kill(EntityPlayer p);
}
