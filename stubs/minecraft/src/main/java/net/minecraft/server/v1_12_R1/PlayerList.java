// Compile-only stand-in: v1_12_R1 server class.
package net.minecraft.server.v1_12_R1;

import java.util.List;

public abstract class PlayerList {
    /**
     * Null here, while the server creates this list with the object.
     */
    public List<EntityPlayer> players;
}
