// Stand-in for CraftBukkit 1.19.4's CraftItemStack (not the real server): items to and from their NBT (id, Count).
package org.bukkit.craftbukkit.v1_19_R3.inventory;

import java.util.Locale;

import net.minecraft.nbt.NBTTagCompound;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public class CraftItemStack {
    public static NBTTagCompound save(ItemStack item) {
        NBTTagCompound nbt = new NBTTagCompound();
        nbt.setString("id", "minecraft:" + item.getType().name().toLowerCase(Locale.ROOT));
        nbt.setByte("Count", (byte) item.getAmount());
        return nbt;
    }

    public static ItemStack load(NBTTagCompound nbt) {
        Material type = Material.matchMaterial(nbt.getString("id"));
        return type == null ? null : new ItemStack(type, nbt.getByte("Count"));
    }
}
