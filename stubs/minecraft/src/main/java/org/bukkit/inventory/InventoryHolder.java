// Stand-in for the Spigot server API (not the real Bukkit): what owns an inventory.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
