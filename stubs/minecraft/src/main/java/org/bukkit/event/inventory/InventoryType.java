// Stand-in for the Spigot server API (not the real Bukkit): inventory kinds and their sizes.
package org.bukkit.event.inventory;

public enum InventoryType {
    ENDER_CHEST(27);

    private final int size;

    InventoryType(int size) {
        this.size = size;
    }

    public int getDefaultSize() {
        return size;
    }
}
