// Stand-in for NBT-API's NBTItem (not the real library): items to and from NBT compounds.
package pku.yim.magicsync.libs.nbtapi;

import net.minecraft.nbt.NBTTagCompound;

import org.bukkit.craftbukkit.v1_19_R3.inventory.CraftItemStack;
import org.bukkit.inventory.ItemStack;

public class NBTItem {
    public static NBTCompound convertItemtoNBT(ItemStack item) {
        NBTCompound c = new NBTCompound(null, null);
        c.setCompound(CraftItemStack.save(item));
        return c;
    }

    public static ItemStack convertNBTtoItem(NBTCompound compound) {
        return CraftItemStack.load((NBTTagCompound) compound.getCompound());
    }
}
