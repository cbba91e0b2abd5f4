// Compile-only stand-in: v1_8_R3 CraftBukkit class.
package org.bukkit.craftbukkit.v1_8_R3.entity;

/**
 * Abstract with no method bodies, unlike the concrete CraftBukkit class.
 */
public abstract class CraftPlayer implements org.bukkit.entity.Player {
    public abstract net.minecraft.server.v1_8_R3.EntityPlayer getHandle();
    public abstract void loadData();
}
