// Stand-in for NBT-API's MinecraftVersion (not the real library): the running server's version from its CraftServer package.
package pku.yim.magicsync.libs.nbtapi.utils;

import org.bukkit.Bukkit;

public enum MinecraftVersion {
    UNKNOWN, MC1_8_R3, MC1_9_R1, MC1_9_R2, MC1_10_R1, MC1_11_R1, MC1_12_R1, MC1_13_R2, MC1_14_R1, MC1_15_R1,
    MC1_16_R1, MC1_16_R2, MC1_16_R3, MC1_17_R1, MC1_18_R1, MC1_18_R2, MC1_19_R1, MC1_19_R2, MC1_19_R3;

    public static MinecraftVersion getVersion() {
        String pkg = Bukkit.getServer().getClass().getPackage().getName();
        try {
            return valueOf("MC1" + pkg.substring(pkg.lastIndexOf('.') + 3).toUpperCase());
        } catch (IllegalArgumentException e) {
            return UNKNOWN;
        }
    }
}
