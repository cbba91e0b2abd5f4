// Stand-in for the Spigot server API (not the real Bukkit): slots of items with a holder and a title.
package org.bukkit.inventory;

import org.bukkit.Material;

/**
 * A class here, while Bukkit's Inventory is an interface.
 */
public class Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final String title;

    public Inventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    public int getSize() {
        return items.length;
    }

    public ItemStack getItem(int index) {
        return items[index];
    }

    public void setItem(int index, ItemStack item) {
        items[index] = item;
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public String getTitle() {
        return title;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null && items[i].getType() != Material.AIR) {
                sb.append(sb.length() > 0 ? ", " : "").append(i).append('=').append(items[i].getType()).append(" x").append(items[i].getAmount());
            }
        }
        return sb.toString();
    }
}
