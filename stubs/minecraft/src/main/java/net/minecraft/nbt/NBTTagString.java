// Stand-in for Minecraft's string NBT tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class NBTTagString extends NBTBase {
    public final String value;

    public NBTTagString(String value) {
        this.value = value;
    }

    public byte getTypeId() {
        return 8;
    }

    public void write(DataOutput out) throws IOException {
        out.writeUTF(value);
    }

    public NBTBase copy() {
        return this;
    }

    public String toString() {
        return quote(value);
    }

    /**
     * Minecraft instead single-quotes text whose first inner quote is double.
     */
    static String quote(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
