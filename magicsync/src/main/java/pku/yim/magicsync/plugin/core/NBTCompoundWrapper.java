/*
 * Exposes a raw server compound object through the NBTCompound API; getCompound always returns the
 * object given at construction, since setCompound does nothing.
 */
package pku.yim.magicsync.plugin.core;

import pku.yim.magicsync.libs.nbtapi.NBTCompound;

public class NBTCompoundWrapper extends NBTCompound {

    private final Object nmsCompound;

    public NBTCompoundWrapper(Object nmsCompound) {
        super(null, null);
        this.nmsCompound = nmsCompound;
    }

    @Override
    public Object getCompound() {
        return nmsCompound;
    }

    @Override
    protected void setCompound(Object compound) {
        // disable
    }
}
