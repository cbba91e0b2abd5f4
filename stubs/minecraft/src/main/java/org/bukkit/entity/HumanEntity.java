// Stand-in for the Spigot server API (not the real Bukkit): a human with inventories.
package org.bukkit.entity;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends Entity, InventoryHolder {
    PlayerInventory getInventory();

    Inventory getEnderChest();

    void openInventory(Inventory inventory);

    void closeInventory();
}
