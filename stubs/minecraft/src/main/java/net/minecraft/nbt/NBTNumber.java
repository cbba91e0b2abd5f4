// Stand-in for Minecraft's numeric NBT tags (byte, short, int, long, float, double), one class keyed by type id.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class NBTNumber extends NBTBase {
    private final int type;
    public final Number value;

    public NBTNumber(int type, Number value) {
        this.type = type;
        this.value = value;
    }

    public byte getTypeId() {
        return (byte) type;
    }

    public void write(DataOutput out) throws IOException {
        switch (type) {
            case 1: out.writeByte(value.byteValue()); break;
            case 2: out.writeShort(value.shortValue()); break;
            case 3: out.writeInt(value.intValue()); break;
            case 4: out.writeLong(value.longValue()); break;
            case 5: out.writeFloat(value.floatValue()); break;
            default: out.writeDouble(value.doubleValue());
        }
    }

    public NBTBase copy() {
        return this;
    }

    public String toString() {
        return value + "bs Lfd".substring(type - 1, type).trim();
    }
}
