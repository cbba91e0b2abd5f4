// Compile-only stand-in: v1_11_R1 server class.
package net.minecraft.server.v1_11_R1;

/**
 * Abstract here, though the server's class is concrete and constructed.
 */
public abstract class DedicatedPlayerList extends PlayerList {}
