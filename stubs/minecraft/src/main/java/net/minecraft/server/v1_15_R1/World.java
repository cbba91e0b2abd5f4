// Compile-only stand-in: v1_15_R1 server class.
package net.minecraft.server.v1_15_R1;

public abstract class World {}
