// Compile-only stand-in: v1_18_R2 CraftBukkit class.
package org.bukkit.craftbukkit.v1_18_R2.entity;

public abstract class CraftPlayer extends org.bukkit.craftbukkit.v1_18_R1.entity.CraftPlayer {}
