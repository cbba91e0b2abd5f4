// Stand-in for the Spigot server API (not the real Bukkit): item types; the NBT id is "minecraft:" + the lower-case name.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR, IRON_FENCE, STONE, DIRT, COBBLESTONE, OAK_LOG, OAK_PLANKS, SAND, GLASS, TORCH, COAL, IRON_INGOT, GOLD_INGOT,
    DIAMOND, EMERALD, REDSTONE, STICK, APPLE, BREAD, COOKED_BEEF, DIAMOND_SWORD, DIAMOND_PICKAXE, IRON_SWORD, BOW, ARROW,
    DIAMOND_HELMET, DIAMOND_CHESTPLATE, DIAMOND_LEGGINGS, DIAMOND_BOOTS, SHIELD, ENDER_PEARL;

    public static Material matchMaterial(String name) {
        try {
            // Unlike Bukkit, spaces are not turned into underscores here.
            return valueOf(name.replace("minecraft:", "").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
