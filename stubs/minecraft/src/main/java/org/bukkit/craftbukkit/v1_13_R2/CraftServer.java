// Compile-only stand-in: v1_13_R2 CraftBukkit class.
package org.bukkit.craftbukkit.v1_13_R2;

/**
 * Abstract with no method bodies, unlike the concrete CraftBukkit class.
 */
public abstract class CraftServer implements org.bukkit.Server {
    public abstract net.minecraft.server.v1_13_R2.DedicatedPlayerList getHandle();
    public abstract net.minecraft.server.v1_13_R2.MinecraftServer getServer();
}
