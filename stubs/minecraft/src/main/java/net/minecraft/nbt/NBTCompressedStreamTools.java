// Stand-in for Minecraft's NBTCompressedStreamTools: gzip'd binary NBT with an unnamed root compound.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class NBTCompressedStreamTools {
    public static NBTTagCompound a(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)));
        if (data.readByte() != 10) {
            throw new IOException("Root tag must be a named compound tag");
        }
        data.readUTF();
        return (NBTTagCompound) NBTBase.read(10, data);
    }

    public static void a(NBTTagCompound nbt, OutputStream out) throws IOException {
        try (DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out)))) {
            data.writeByte(10);
            data.writeUTF("");
            nbt.write(data);
        }
    }
}
