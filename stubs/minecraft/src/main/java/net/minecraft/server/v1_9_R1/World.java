// Compile-only stand-in: v1_9_R1 server class.
package net.minecraft.server.v1_9_R1;

public abstract class World {}
