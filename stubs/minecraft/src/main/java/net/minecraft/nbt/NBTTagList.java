// Stand-in for Minecraft's list NBT tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

public class NBTTagList extends NBTBase {
    public final ArrayList<NBTBase> list = new ArrayList<>();

    public byte getTypeId() {
        return 9;
    }

    /**
     * Accepts any tag; Minecraft's list refuses a tag whose type differs from the elements already
     * held.
     */
    public void add(NBTBase tag) {
        list.add(tag);
    }

    public int size() {
        return list.size();
    }

    public void write(DataOutput out) throws IOException {
        out.writeByte(list.isEmpty() ? 0 : list.get(0).getTypeId());
        out.writeInt(list.size());
        for (NBTBase tag : list) {
            tag.write(out);
        }
    }

    public NBTTagList copy() {
        NBTTagList copy = new NBTTagList();
        list.forEach(t -> copy.add(t.copy()));
        return copy;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (NBTBase tag : list) {
            sb.append(sb.length() > 1 ? "," : "").append(tag);
        }
        return sb.append(']').toString();
    }
}
