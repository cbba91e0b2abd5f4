// Stand-in for Minecraft's Entity (not the real server): its world fields and removal reasons.
package net.minecraft.world.entity;

import net.minecraft.server.level.WorldServer;

public abstract class Entity {
    public WorldServer s;
    public WorldServer t;

    public enum RemovalReason { a, b, c, d, e }
}
