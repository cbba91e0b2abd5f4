// Stand-in for Minecraft's WorldServer (not the real server): the one world's players.
package net.minecraft.server.level;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.world.entity.Entity;

import org.bukkit.World;

public class WorldServer {
    public final List<EntityPlayer> players = new CopyOnWriteArrayList<>();
    public final World world = new World("world", this);

    public void a(Entity entity, Entity.RemovalReason reason) {
        players.remove(entity);
    }
}
