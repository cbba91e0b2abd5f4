// Compile-only stand-in: v1_19_R1 CraftBukkit class.
package org.bukkit.craftbukkit.v1_19_R1;

public abstract class CraftServer extends org.bukkit.craftbukkit.v1_18_R2.CraftServer {}
