// Stand-in for Minecraft's PlayerList (not the real server): online players by list, UUID and lower-case name; player data files.
package net.minecraft.server.players;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.nbt.NBTCompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.server.level.EntityPlayer;

public class PlayerList {
    private final Map<String, EntityPlayer> playersByName = new ConcurrentHashMap<>();
    private final Map<UUID, EntityPlayer> l = new ConcurrentHashMap<>();
    public final List<EntityPlayer> k = new CopyOnWriteArrayList<>();
    public final List<EntityPlayer> j = k;
    private final File dataFolder;

    public PlayerList(File dataFolder) {
        this.dataFolder = dataFolder;
        dataFolder.mkdirs();
    }

    public void add(EntityPlayer player) {
        k.add(player);
        l.put(player.cs(), player);
        playersByName.put(player.ct().toLowerCase(Locale.ROOT), player);
    }

    public void remove(EntityPlayer player) {
        k.remove(player);
        l.remove(player.cs(), player);
        playersByName.remove(player.ct().toLowerCase(Locale.ROOT), player);
    }

    public EntityPlayer get(UUID id) {
        return l.get(id);
    }

    public EntityPlayer get(String name) {
        return playersByName.get(name.toLowerCase(Locale.ROOT));
    }

    public NBTTagCompound read(UUID id) {
        File file = new File(dataFolder, id + ".dat");
        if (!file.exists()) {
            return null;
        }
        // A read failure throws here; Minecraft's player data storage logs a warning and carries
        // on without the data.
        try (InputStream in = new FileInputStream(file)) {
            return NBTCompressedStreamTools.a(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void load(EntityPlayer player) {
        NBTTagCompound nbt = read(player.cs());
        if (nbt != null) {
            player.load(nbt);
        }
    }

    public void save(EntityPlayer player) {
        player.lastPlayed = System.currentTimeMillis();
        NBTTagCompound nbt = new NBTTagCompound();
        player.save(nbt);
        File tmp = new File(dataFolder, player.cs() + ".dat_tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            NBTCompressedStreamTools.a(nbt, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Minecraft keeps the previous file as a .dat_old backup when replacing it; here the old
        // file is deleted outright.
        File file = new File(dataFolder, player.cs() + ".dat");
        file.delete();
        tmp.renameTo(file);
    }
}
