// Compile-only stand-in: v1_16_R3 server class.
package net.minecraft.server.v1_16_R3;

/**
 * Abstract here, though the server's class is concrete and constructed.
 */
public abstract class DedicatedPlayerList extends PlayerList {}
