// Compile-only stand-in: v1_19_R1 CraftBukkit class.
package org.bukkit.craftbukkit.v1_19_R1.entity;

public abstract class CraftPlayer extends org.bukkit.craftbukkit.v1_18_R2.entity.CraftPlayer {}
