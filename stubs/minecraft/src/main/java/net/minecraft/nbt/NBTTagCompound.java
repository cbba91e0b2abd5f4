// Stand-in for Minecraft's compound NBT tag; typed getters convert from any numeric tag and default to 0/empty.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class NBTTagCompound extends NBTBase {
    /**
     * Keys keep insertion order here, so write and toString follow it; Minecraft's compound is
     * hash-ordered and its text form sorts the keys.
     */
    public final Map<String, NBTBase> map = new LinkedHashMap<>();

    public byte getTypeId() {
        return 10;
    }

    public void set(String key, NBTBase tag) {
        map.put(key, tag);
    }

    public NBTBase get(String key) {
        return map.get(key);
    }

    public boolean hasKey(String key) {
        return map.containsKey(key);
    }

    public void remove(String key) {
        map.remove(key);
    }

    private Number num(String key) {
        return map.get(key) instanceof NBTNumber n ? n.value : 0;
    }

    public byte getByte(String key) {
        return num(key).byteValue();
    }

    public int getInt(String key) {
        return num(key).intValue();
    }

    public long getLong(String key) {
        return num(key).longValue();
    }

    public float getFloat(String key) {
        return num(key).floatValue();
    }

    public boolean getBoolean(String key) {
        return getByte(key) != 0;
    }

    public String getString(String key) {
        return map.get(key) instanceof NBTTagString s ? s.value : "";
    }

    public NBTTagCompound getCompound(String key) {
        return map.get(key) instanceof NBTTagCompound c ? c : new NBTTagCompound();
    }

    /**
     * No element type is asked for or checked; Minecraft's getList(key, type) gives an empty list
     * when the stored elements are of another type.
     */
    public NBTTagList getList(String key) {
        return map.get(key) instanceof NBTTagList l ? l : new NBTTagList();
    }

    public void setByte(String key, byte v) {
        set(key, new NBTNumber(1, v));
    }

    public void setShort(String key, short v) {
        set(key, new NBTNumber(2, v));
    }

    public void setInt(String key, int v) {
        set(key, new NBTNumber(3, v));
    }

    public void setLong(String key, long v) {
        set(key, new NBTNumber(4, v));
    }

    public void setFloat(String key, float v) {
        set(key, new NBTNumber(5, v));
    }

    public void setDouble(String key, double v) {
        set(key, new NBTNumber(6, v));
    }

    public void setBoolean(String key, boolean v) {
        setByte(key, (byte) (v ? 1 : 0));
    }

    public void setString(String key, String v) {
        set(key, new NBTTagString(v));
    }

    public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, NBTBase> e : map.entrySet()) {
            out.writeByte(e.getValue().getTypeId());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(0);
    }

    public NBTTagCompound copy() {
        NBTTagCompound copy = new NBTTagCompound();
        map.forEach((k, v) -> copy.set(k, v.copy()));
        return copy;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, NBTBase> e : map.entrySet()) {
            String k = e.getKey();
            sb.append(sb.length() > 1 ? "," : "").append(k.matches("[A-Za-z0-9._+-]+") ? k : NBTTagString.quote(k))
                    .append(':').append(e.getValue());
        }
        return sb.append('}').toString();
    }
}
