// Stand-in for NBT-API's NBTCompoundList (not the real library): a live view of a server NBT list of compounds.
package pku.yim.magicsync.libs.nbtapi;

import java.util.Iterator;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;

import pku.yim.magicsync.libs.nbtapi.iface.ReadWriteNBT;

public class NBTCompoundList implements Iterable<ReadWriteNBT> {
    private final NBTTagList list;

    NBTCompoundList(NBTTagList list) {
        this.list = list;
    }

    public int size() {
        return list.size();
    }

    public void clear() {
        list.list.clear();
    }

    public NBTCompound addCompound(NBTCompound compound) {
        list.add(((NBTTagCompound) compound.getCompound()).copy());
        return wrap(list.size() - 1);
    }

    private NBTCompound wrap(int index) {
        NBTCompound c = new NBTCompound(null, null);
        c.setCompound(list.list.get(index));
        return c;
    }

    public Iterator<ReadWriteNBT> iterator() {
        return new Iterator<>() {
            private int next;

            public boolean hasNext() {
                return next < list.size();
            }

            public ReadWriteNBT next() {
                return wrap(next++);
            }
        };
    }
}
