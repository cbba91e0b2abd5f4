// Compile-only stand-in: v1_16_R2 server class.
package net.minecraft.server.v1_16_R2;

public abstract class WorldServer extends World {
    public abstract void removePlayer(EntityPlayer p);
}
