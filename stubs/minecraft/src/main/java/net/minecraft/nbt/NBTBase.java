// Stand-in for Minecraft's NBT tag base (not the real server): binary read and the tag type ids.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public abstract class NBTBase {
    public abstract byte getTypeId();

    public abstract void write(DataOutput out) throws IOException;

    public abstract NBTBase copy();

    /**
     * No byte budget or depth limit is kept here, unlike Minecraft's reader, which counts bytes
     * read and refuses nesting deeper than 512 levels.
     */
    static NBTBase read(int type, DataInput in) throws IOException {
        switch (type) {
            case 1: return new NBTNumber(1, in.readByte());
            case 2: return new NBTNumber(2, in.readShort());
            case 3: return new NBTNumber(3, in.readInt());
            case 4: return new NBTNumber(4, in.readLong());
            case 5: return new NBTNumber(5, in.readFloat());
            case 6: return new NBTNumber(6, in.readDouble());
            case 8: return new NBTTagString(in.readUTF());
            case 7: case 11: case 12:
                long[] a = new long[in.readInt()];
                for (int i = 0; i < a.length; i++) {
                    a[i] = type == 7 ? in.readByte() : type == 11 ? in.readInt() : in.readLong();
                }
                return new NBTArray(type, a);
            case 9:
                NBTTagList list = new NBTTagList();
                int elem = in.readByte();
                for (int n = in.readInt(); n > 0; n--) {
                    list.add(read(elem, in));
                }
                return list;
            case 10:
                NBTTagCompound c = new NBTTagCompound();
                for (int t; (t = in.readByte()) != 0; ) {
                    String key = in.readUTF();
                    c.set(key, read(t, in));
                }
                return c;
            default: throw new IOException("Unknown NBT tag type " + type);
        }
    }
}
