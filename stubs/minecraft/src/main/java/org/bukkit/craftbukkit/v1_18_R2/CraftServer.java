// Compile-only stand-in: v1_18_R2 CraftBukkit class.
package org.bukkit.craftbukkit.v1_18_R2;

public abstract class CraftServer extends org.bukkit.craftbukkit.v1_18_R1.CraftServer {}
