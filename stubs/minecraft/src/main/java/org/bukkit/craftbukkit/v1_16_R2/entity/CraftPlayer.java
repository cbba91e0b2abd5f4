// Compile-only stand-in: v1_16_R2 CraftBukkit class.
package org.bukkit.craftbukkit.v1_16_R2.entity;

/**
 * Abstract with no method bodies, unlike the concrete CraftBukkit class.
 */
public abstract class CraftPlayer implements org.bukkit.entity.Player {
    public abstract net.minecraft.server.v1_16_R2.EntityPlayer getHandle();
    public abstract void loadData();
}
