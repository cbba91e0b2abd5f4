// Stand-in for Minecraft's byte/int/long array NBT tags, one class keyed by type id.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class NBTArray extends NBTBase {
    private final int type;
    /**
     * All three kinds hold their elements as longs, narrowed on write; Minecraft stores byte[],
     * int[] and long[].
     */
    public final long[] value;

    public NBTArray(int type, long[] value) {
        this.type = type;
        this.value = value;
    }

    public byte getTypeId() {
        return (byte) type;
    }

    public void write(DataOutput out) throws IOException {
        out.writeInt(value.length);
        for (long v : value) {
            if (type == 7) {
                out.writeByte((int) v);
            } else if (type == 11) {
                out.writeInt((int) v);
            } else {
                out.writeLong(v);
            }
        }
    }

    public NBTBase copy() {
        return new NBTArray(type, value.clone());
    }

    public String toString() {
        StringBuilder sb = new StringBuilder(type == 7 ? "[B;" : type == 11 ? "[I;" : "[L;");
        for (int i = 0; i < value.length; i++) {
            sb.append(i > 0 ? "," : "").append(value[i]).append(type == 7 ? "b" : type == 12 ? "L" : "");
        }
        return sb.append(']').toString();
    }
}
