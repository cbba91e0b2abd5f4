// Stand-in for NBT-API's NBTReflectionUtil (not the real library): gzip'd NBT streams and a player entity's NBT, on the 1.19.4 server.
package pku.yim.magicsync.libs.nbtapi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import net.minecraft.nbt.NBTCompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.server.level.EntityPlayer;

import org.bukkit.craftbukkit.v1_19_R3.entity.CraftPlayer;
import org.bukkit.entity.Entity;

public class NBTReflectionUtil {
    public static Object readNBT(InputStream in) {
        try {
            return NBTCompressedStreamTools.a(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void writeNBT(Object nbt, OutputStream out) {
        try {
            NBTCompressedStreamTools.a((NBTTagCompound) nbt, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Only players work here, as anything else fails the CraftPlayer cast; NBT-API takes the
     * handle of any CraftEntity.
     */
    public static Object getNMSEntity(Entity entity) {
        return ((CraftPlayer) entity).getHandle();
    }

    public static Object getEntityNBTTagCompound(Object nmsEntity) {
        NBTTagCompound nbt = new NBTTagCompound();
        ((EntityPlayer) nmsEntity).save(nbt);
        return nbt;
    }

    public static void setEntityNBTTag(Object nbt, Object nmsEntity) {
        ((EntityPlayer) nmsEntity).load((NBTTagCompound) nbt);
    }
}
