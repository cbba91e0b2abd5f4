// Stand-in for Minecraft's DedicatedPlayerList (not the real server).
package net.minecraft.server.dedicated;

import java.io.File;

import net.minecraft.server.players.PlayerList;

public class DedicatedPlayerList extends PlayerList {
    public DedicatedPlayerList(File dataFolder) {
        super(dataFolder);
    }
}
