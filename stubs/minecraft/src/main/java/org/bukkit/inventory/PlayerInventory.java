// Stand-in for the Spigot server API (not the real Bukkit): a player's 41 slots (0-35, armour 36-39, off-hand 40).
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public class PlayerInventory extends Inventory {
    public PlayerInventory(HumanEntity owner) {
        super(owner, 41, "Inventory");
    }
}
