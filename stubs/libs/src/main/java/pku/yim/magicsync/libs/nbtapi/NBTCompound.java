// Stand-in for NBT-API's NBTCompound (not the real library): typed access to a server NBT compound, a root or a named child of its parent.
package pku.yim.magicsync.libs.nbtapi;

import java.io.OutputStream;

import net.minecraft.nbt.NBTBase;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;

import pku.yim.magicsync.libs.nbtapi.iface.ReadWriteNBT;

/**
 * Reads and writes the server's NBTTagCompound directly; setObject stores the value as a raw NBT
 * tag and removes the key on null, whereas NBT-API's setObject stores the object as a JSON string.
 */
public class NBTCompound implements ReadWriteNBT {
    private final NBTCompound parent;
    private final String name;
    private Object compound;

    protected NBTCompound(NBTCompound parent, String name) {
        this.parent = parent;
        this.name = name;
    }

    public Object getCompound() {
        return parent == null ? compound : nbt(parent).getCompound(name);
    }

    protected void setCompound(Object compound) {
        this.compound = compound;
    }

    private static NBTTagCompound nbt(NBTCompound c) {
        return (NBTTagCompound) c.getCompound();
    }

    public boolean hasTag(String key) {
        return nbt(this).hasKey(key);
    }

    public Float getFloat(String key) {
        return nbt(this).getFloat(key);
    }

    public void setFloat(String key, Float value) {
        nbt(this).setFloat(key, value);
    }

    public Integer getInteger(String key) {
        return nbt(this).getInt(key);
    }

    public void setInteger(String key, Integer value) {
        nbt(this).setInt(key, value);
    }

    public Byte getByte(String key) {
        return nbt(this).getByte(key);
    }

    public void setByte(String key, Byte value) {
        nbt(this).setByte(key, value);
    }

    public Boolean getBoolean(String key) {
        return nbt(this).getBoolean(key);
    }

    public void setBoolean(String key, Boolean value) {
        nbt(this).setBoolean(key, value);
    }

    public void setObject(String key, Object value) {
        if (value == null) {
            nbt(this).remove(key);
        } else {
            nbt(this).set(key, (NBTBase) value);
        }
    }

    public NBTCompound getCompound(String key) {
        return nbt(this).get(key) instanceof NBTTagCompound ? new NBTCompound(this, key) : null;
    }

    public NBTCompoundList getCompoundList(String key) {
        if (!(nbt(this).get(key) instanceof NBTTagList)) {
            nbt(this).set(key, new NBTTagList());
        }
        return new NBTCompoundList((NBTTagList) nbt(this).get(key));
    }

    public void writeCompound(OutputStream out) {
        NBTReflectionUtil.writeNBT(getCompound(), out);
    }
}
