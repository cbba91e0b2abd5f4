// Stand-in for CraftBukkit 1.19.4's CraftPlayer (not the real server): the Bukkit view of an EntityPlayer; messages print as "[to <name>] <text>".
package org.bukkit.craftbukkit.v1_19_R3.entity;

import java.util.UUID;

import net.minecraft.server.level.EntityPlayer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_19_R3.CraftServer;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.PlayerInventory;

public class CraftPlayer implements Player {
    private final EntityPlayer handle;
    public Inventory open;

    public CraftPlayer(EntityPlayer handle) {
        this.handle = handle;
    }

    public EntityPlayer getHandle() {
        return handle;
    }

    public void loadData() {
        ((CraftServer) Bukkit.getServer()).getHandle().load(handle);
    }

    public String getName() {
        return handle.getName();
    }

    public UUID getUniqueId() {
        return handle.cs();
    }

    public boolean isOnline() {
        return Bukkit.getPlayer(getUniqueId()) != null;
    }

    public Player getPlayer() {
        return this;
    }

    public long getLastPlayed() {
        return handle.lastPlayed;
    }

    public Location getLocation() {
        return new Location(handle.x().world, handle.x, handle.y, handle.z, handle.yaw, handle.pitch);
    }

    /**
     * Copies only coordinates and angles, ignores the target world and fires no
     * PlayerTeleportEvent, so it always succeeds, unlike Bukkit.
     */
    public boolean teleport(Location location) {
        handle.x = location.getX();
        handle.y = location.getY();
        handle.z = location.getZ();
        handle.yaw = location.getYaw();
        handle.pitch = location.getPitch();
        return true;
    }

    public boolean eject() {
        return false;
    }

    public void sendMessage(String message) {
        System.out.println("[to " + getName() + "] " + message);
    }

    /**
     * Ignores the permission name and reports operator status only, whereas Bukkit resolves
     * permission attachments and defaults.
     */
    public boolean hasPermission(String permission) {
        return ((CraftServer) Bukkit.getServer()).isOp(getName());
    }

    public PlayerInventory getInventory() {
        return handle.inventory;
    }

    public Inventory getEnderChest() {
        return handle.enderChest;
    }

    /**
     * Fires no InventoryOpenEvent and returns no InventoryView, unlike Bukkit.
     */
    public void openInventory(Inventory inventory) {
        closeInventory();
        open = inventory;
        System.out.println(getName() + " opened " + inventory.getTitle() + ": " + inventory);
    }

    public void closeInventory() {
        if (open != null) {
            System.out.println(getName() + " closed " + open.getTitle());
            Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(this, open));
            open = null;
        }
    }
}
