// Compile-only stand-in: v1_8_R3 server class.
package net.minecraft.server.v1_8_R3;

public abstract class MinecraftServer {
    public abstract WorldServer getWorldServer(int d);
}
