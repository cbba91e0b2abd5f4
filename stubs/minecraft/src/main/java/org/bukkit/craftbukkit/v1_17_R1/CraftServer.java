// Compile-only stand-in: v1_17_R1 CraftBukkit class.
package org.bukkit.craftbukkit.v1_17_R1;

/**
 * Abstract with no method bodies, unlike the concrete CraftBukkit class.
 */
public abstract class CraftServer implements org.bukkit.Server {
    public abstract net.minecraft.server.dedicated.DedicatedPlayerList getHandle();
    public abstract net.minecraft.server.dedicated.DedicatedServer getServer();
}
