// Compile-only stand-in: v1_8_R3 CraftBukkit class.
package org.bukkit.craftbukkit.v1_8_R3;

/**
 * Abstract with no method bodies, unlike the concrete CraftBukkit class.
 */
public abstract class CraftServer implements org.bukkit.Server {
    public abstract net.minecraft.server.v1_8_R3.DedicatedPlayerList getHandle();
    public abstract net.minecraft.server.v1_8_R3.MinecraftServer getServer();
}
