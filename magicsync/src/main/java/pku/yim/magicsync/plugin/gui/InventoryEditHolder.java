/*
 * Marks a GUI built by DataEditor and carries the PlayerData it was built from, plus whether it
 * shows the ender chest. The close handler uses both to pick an encoder and save.
 */
package pku.yim.magicsync.plugin.gui;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

import pku.yim.magicsync.common.data.PlayerData;

public class InventoryEditHolder implements InventoryHolder {
    private final PlayerData playerData;
    private final boolean isEnderChest;

    public InventoryEditHolder(PlayerData playerData, boolean isEnderChest) {
        this.playerData = playerData;
        this.isEnderChest = isEnderChest;
    }


    @Override
    public Inventory getInventory() {
        return null;
    }

    public PlayerData getPlayerData() {
        return playerData;
    }

    public boolean isEnderChest() {
        return isEnderChest;
    }
}
