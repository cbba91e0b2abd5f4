// Stand-in for Minecraft's DedicatedServer (not the real server): its world and player list; C/D/E name the overworld getter in different versions.
package net.minecraft.server.dedicated;

import java.io.File;

import net.minecraft.server.level.WorldServer;

public class DedicatedServer {
    public final WorldServer world = new WorldServer();
    public final DedicatedPlayerList playerList;

    public DedicatedServer(File folder) {
        playerList = new DedicatedPlayerList(new File(folder, "world/playerdata"));
    }

    public WorldServer D() {
        return world;
    }

    public WorldServer C() {
        return world;
    }

    public WorldServer E() {
        return world;
    }
}
