// Compile-only stand-in: v1_16_R2 server class.
package net.minecraft.server.v1_16_R2;

public abstract class MinecraftServer {
    public abstract WorldServer getWorldServer(Object d);
    public abstract WorldServer E();
}
