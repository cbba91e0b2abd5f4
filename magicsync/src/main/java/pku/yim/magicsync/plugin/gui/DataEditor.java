/*
 * Builds editable chest GUIs from a stored player's serialized inventory or ender chest, and turns
 * an edited GUI back into the same byte format. Each opener first calls loadPlayerData, which
 * refuses data that is missing or in use. It then calls data2Inv or data2ender, which decode the
 * bytes into an Inventory whose holder is an InventoryEditHolder carrying the PlayerData. The byte
 * format is an int count followed by length-prefixed NBT compounds, each tagged with a "Slot"
 * byte, and inv2data and ender2data write it back the same way. The holder is how PlayerListener's
 * close handler recognises these GUIs and picks the matching encoder.
 */
package pku.yim.magicsync.plugin.gui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

import pku.yim.magicsync.common.config.Lang;
import pku.yim.magicsync.common.data.PlayerData;
import pku.yim.magicsync.common.data.state.PlayerDataState;
import pku.yim.magicsync.common.data.state.PlayerDataStateInUse;
import pku.yim.magicsync.libs.nbtapi.NBTCompound;
import pku.yim.magicsync.libs.nbtapi.NBTItem;
import pku.yim.magicsync.libs.nbtapi.NBTReflectionUtil;
import pku.yim.magicsync.plugin.core.NBTCompoundWrapper;

public class DataEditor {
    /**
     * Slots 36–44 and 50–53 have no place in the 54-slot player layout. data2Inv fills them with
     * iron fences, and inv2data never reads them, so the fences are never saved.
     */
    public static final Set<Integer> INVALID_EDITOR_SLOTS = new HashSet<>();

    static {
        INVALID_EDITOR_SLOTS.addAll(Arrays.asList(36, 37, 38, 39, 40, 41, 42, 43, 44, 50, 51, 52, 53));
    }


    public static void openInventoryInRedis(Player viewer, UUID playerUUID) {
        PlayerData playerData = loadPlayerData(viewer, playerUUID);
        if (playerData == null) {
            return;
        }
        viewer.openInventory(data2Inv(playerData));
    }

    public static void openEnderChestInRedis(Player viewer, UUID playerUUID) {
        PlayerData playerData = loadPlayerData(viewer, playerUUID);
        if (playerData == null) {
            return;
        }
        viewer.openInventory(data2ender(playerData));
    }

    /**
     * Load the PlayerData needed to create the inventory or enderChest GUI.
     *
     * @param viewer     The player who opened the inventory or ender chest
     * @param playerUUID target player
     * @return PlayerData to be edited, null if not found or target player is online.
     */
    private static PlayerData loadPlayerData(Player viewer, UUID playerUUID) {
        // A null state means nothing is stored for this UUID. An in-use state means a server
        // currently holds the data, and the editor refuses it with the "not for online player"
        // message.
        PlayerDataState state = PlayerDataState.fromRedis(playerUUID);
        if (state == null) {
            viewer.sendMessage(Lang.COMMAND_PLAYER_DATA_NOT_FOUND.toString());
            return null;
        } else if (state instanceof PlayerDataStateInUse) {
            viewer.sendMessage(Lang.COMMAND_NOT_FOR_ONLINE_PLAYER.toString());
            return null;
        }
        // The state and the data are read separately, so the state can exist while the data is
        // absent, which needs its own null check.
        PlayerData playerData = PlayerData.fromRedis(playerUUID);
        if (playerData == null) {
            viewer.sendMessage(Lang.COMMAND_PLAYER_DATA_NOT_FOUND.toString());
            return null;
        }
        return playerData;
    }

    public static Inventory data2Inv(PlayerData playerData) {
        // The 54 slots are six rows. Slots 0–35 hold the main inventory, 45–48 the armour, 49 the
        // offhand, and the rest are filler. The title falls back to the UUID string when no name
        // is stored.
        Inventory inventory = Bukkit.createInventory(new InventoryEditHolder(playerData, false), 54, (playerData.getName() != null ? playerData.getName() : playerData.getPlayerUUID().toString()) + " Inventory");
        byte[] inventoryBytes = playerData.getInventory();
        if (inventoryBytes != null) {
            ByteArrayInputStream bis = new ByteArrayInputStream(inventoryBytes);
            DataInputStream dis = new DataInputStream(bis);
            try {
                // The first int is the number of entries. Each entry is an int byte length
                // followed by exactly that many bytes of one NBT compound.
                int size = dis.readInt();
                for (int i = 0; i < size; i++) {
                    int length = dis.readInt();
                    byte[] bytes = new byte[length];
                    dis.readFully(bytes);
                    Object nmsCompound = NBTReflectionUtil.readNBT(new ByteArrayInputStream(bytes));
                    NBTCompoundWrapper nbtCompound = new NBTCompoundWrapper(nmsCompound);
                    byte slot = nbtCompound.getByte("Slot");
                    // The mask turns the signed byte into 0–255. Slot 150 is stored as the byte
                    // -106, and -106 & 0xFF gives 150 again.
                    int slotInt = slot & 0xFF;
                    ItemStack item = NBTItem.convertNBTtoItem(nbtCompound);
                    // Stored slots 0–35 map straight across, 100–103 go to 45–48 (102 becomes 47),
                    // and 150 goes to 49. Any other slot value is dropped without notice.
                    if (slotInt >= 0 && slotInt < 36) {
                        inventory.setItem(slotInt, item);
                    } else if (slotInt >= 100 && slotInt < 104) {
                        inventory.setItem(45 + (slotInt - 100), item);
                    } else if (slotInt == 150) {
                        inventory.setItem(49, item);
                    }
                }
            } catch (Exception e) {
                // Malformed bytes stop decoding here. Items placed before the failure stay, and
                // the GUI still opens with what was read.
                e.printStackTrace();
            }
        }
        // The fences are placed after decoding. Since no decoded slot maps into this set, no
        // loaded item is overwritten.
        for (int slot : INVALID_EDITOR_SLOTS) {
            inventory.setItem(slot, new ItemStack(Material.IRON_FENCE));
        }

        return inventory;
    }

    /**
     * Inverse of data2Inv: it walks only the editable slots and gives each item the stored slot
     * number that data2Inv maps back to the same GUI slot. It returns null when every editable
     * slot is empty or when writing fails.
     */
    public static byte[] inv2data(Inventory inventory) {
        List<NBTCompound> nbtCompounds = new ArrayList<>();
        for (int i = 0; i < 36; i++) {
            ItemStack itemStack = inventory.getItem(i);
            if (itemStack == null || itemStack.getType() == Material.AIR) {
                continue;
            }

            NBTCompound compound = NBTItem.convertItemtoNBT(itemStack);
            compound.setByte("Slot", (byte) i);
            nbtCompounds.add(compound);
        }
        for (int i = 45; i < 49; i++) {
            ItemStack itemStack = inventory.getItem(i);
            if (itemStack == null || itemStack.getType() == Material.AIR) {
                continue;
            }
            NBTCompound compound = NBTItem.convertItemtoNBT(itemStack);
            // GUI slots 45–48 become stored slots 100–103. For example, slot 47 is stored as 102.
            compound.setByte("Slot", (byte) (100 + (i - 45)));

            nbtCompounds.add(compound);
        }
        ItemStack itemStack = inventory.getItem(49);
        if (itemStack != null && itemStack.getType() != Material.AIR) {
            NBTCompound compound = NBTItem.convertItemtoNBT(itemStack);
            // The cast stores 150 as -106, which data2Inv masks back to 150.
            compound.setByte("Slot", (byte) 150);
            nbtCompounds.add(compound);
        }
        // An empty GUI yields null rather than a zero-count array. The close handler passes this
        // null straight to setInventory.
        if (nbtCompounds.size() == 0) {
            return null;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeInt(nbtCompounds.size());
            for (NBTCompound compound : nbtCompounds) {
                // Each compound is serialised into its own buffer first, so its byte length can be
                // written ahead of it.
                ByteArrayOutputStream compoundOut = new ByteArrayOutputStream();
                NBTReflectionUtil.writeNBT(compound.getCompound(), compoundOut);
                byte[] bytes = compoundOut.toByteArray();
                dos.writeInt(bytes.length);
                dos.write(bytes);
            }
            return bos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Inventory data2ender(PlayerData playerData) {
        // The GUI has the default ender chest size, and stored slots map directly to GUI slots
        // with no filler.
        Inventory inventory = Bukkit.createInventory(new InventoryEditHolder(playerData, true), InventoryType.ENDER_CHEST.getDefaultSize(), (playerData.getName() != null ? playerData.getName() : playerData.getPlayerUUID().toString()) + " Ender Chest");
        byte[] enderChestBytes = playerData.getEnderChest();
        if (enderChestBytes != null) {
            ByteArrayInputStream bis = new ByteArrayInputStream(enderChestBytes);
            DataInputStream dis = new DataInputStream(bis);
            try {
                int size = dis.readInt();
                for (int i = 0; i < size; i++) {
                    int length = dis.readInt();
                    byte[] bytes = new byte[length];
                    dis.readFully(bytes);
                    Object nmsCompound = NBTReflectionUtil.readNBT(new ByteArrayInputStream(bytes));
                    NBTCompoundWrapper nbtCompound = new NBTCompoundWrapper(nmsCompound);
                    byte slot = nbtCompound.getByte("Slot");
                    int slotInt = slot & 0xFF;
                    ItemStack item = NBTItem.convertNBTtoItem(nbtCompound);
                    // Entries whose slot lies beyond the ender chest size are dropped.
                    if (slotInt >= 0 && slotInt < InventoryType.ENDER_CHEST.getDefaultSize()) {
                        inventory.setItem(slotInt, item);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return inventory;
    }

    /**
     * Uses the same count-plus-length-prefixed format as inv2data, with slot numbers equal to GUI
     * slots. It returns null when the chest is empty or when writing fails.
     */
    public static byte[] ender2data(Inventory inventory) {
        List<NBTCompound> nbtCompounds = new ArrayList<>();
        for (int i = 0; i < InventoryType.ENDER_CHEST.getDefaultSize(); i++) {
            ItemStack itemStack = inventory.getItem(i);
            if (itemStack == null || itemStack.getType() == Material.AIR) {
                continue;
            }
            NBTCompound compound = NBTItem.convertItemtoNBT(itemStack);
            compound.setByte("Slot", (byte) i);
            nbtCompounds.add(compound);
        }
        if (nbtCompounds.size() == 0) {
            return null;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeInt(nbtCompounds.size());
            for (NBTCompound compound : nbtCompounds) {
                ByteArrayOutputStream compoundOut = new ByteArrayOutputStream();
                NBTReflectionUtil.writeNBT(compound.getCompound(), compoundOut);
                byte[] bytes = compoundOut.toByteArray();
                dos.writeInt(bytes.length);
                dos.write(bytes);
            }
            return bos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
