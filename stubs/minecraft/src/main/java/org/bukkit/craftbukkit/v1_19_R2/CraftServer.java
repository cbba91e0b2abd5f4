// Compile-only stand-in: v1_19_R2 CraftBukkit class.
package org.bukkit.craftbukkit.v1_19_R2;

public abstract class CraftServer extends org.bukkit.craftbukkit.v1_19_R1.CraftServer {}
