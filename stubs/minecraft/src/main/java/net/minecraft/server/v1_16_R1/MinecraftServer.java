// Compile-only stand-in: v1_16_R1 server class.
package net.minecraft.server.v1_16_R1;

public abstract class MinecraftServer {
    public abstract WorldServer getWorldServer(Object d);
    public abstract WorldServer D();
}
