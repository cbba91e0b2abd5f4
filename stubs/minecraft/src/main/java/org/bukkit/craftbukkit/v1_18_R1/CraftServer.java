// Compile-only stand-in: v1_18_R1 CraftBukkit class.
package org.bukkit.craftbukkit.v1_18_R1;

public abstract class CraftServer extends org.bukkit.craftbukkit.v1_17_R1.CraftServer {}
