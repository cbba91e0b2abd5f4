// Compile-only stand-in: v1_13_R2 server class.
package net.minecraft.server.v1_13_R2;

/**
 * Abstract here, though the server's class is concrete and constructed.
 */
public abstract class DedicatedPlayerList extends PlayerList {}
