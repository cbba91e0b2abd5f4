/*
 * Reads and writes a player's saved fields inside an entity NBT compound and copies them to or
 * from a PlayerData record. Scalar fields map to single NBT keys. Inventory, ender chest,
 * attributes and potion effects are packed by writeCompoundList into a byte format that
 * loadCompoundList reverses, while the recipe book is stored as one whole serialized compound.
 * saveToPlayerData and loadFromPlayerData walk the same groups of fields, each gated by its own
 * sync option, so a disabled group is neither read nor written.
 */
package pku.yim.magicsync.plugin.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.bukkit.Bukkit;

import pku.yim.magicsync.common.config.Option;
import pku.yim.magicsync.common.data.PlayerData;
import pku.yim.magicsync.libs.nbtapi.NBTCompound;
import pku.yim.magicsync.libs.nbtapi.NBTCompoundList;
import pku.yim.magicsync.libs.nbtapi.NBTReflectionUtil;
import pku.yim.magicsync.libs.nbtapi.iface.ReadWriteNBT;
import pku.yim.magicsync.plugin.hook.EconomyHook;

public class PlayerDataNBT {

    /**
     * Every getter and setter reads or writes this compound directly, so changes land in whatever
     * object the wrapper holds.
     */
    private final NBTCompound data;

    public PlayerDataNBT(NBTCompoundWrapper compound) {
        data = compound;
    }

    /**
     * Format: a 4-byte entry count, then for each entry a 4-byte length followed by that many
     * bytes of serialized NBT. Two entries of 30 and 45 bytes give 4 + (4+30) + (4+45) = 87 bytes,
     * and an empty list gives just the 4-byte count 0.
     */
    private static void writeCompoundList(NBTCompoundList nbtList, ByteArrayOutputStream bos){
        int size = nbtList.size();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeInt(size);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        for (ReadWriteNBT readWriteNBT : nbtList) {
            // The cast reaches the underlying compound object that writeNBT serializes.
            NBTCompound nbtCompound = (NBTCompound) readWriteNBT;
            ByteArrayOutputStream compoundOut = new ByteArrayOutputStream();
            NBTReflectionUtil.writeNBT(nbtCompound.getCompound(), compoundOut);
            try {
                byte[] bytes = compoundOut.toByteArray();
                dos.writeInt(bytes.length);
                dos.write(bytes);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Reverses writeCompoundList and replaces the list's contents. Each entry carries its own
     * length, so an entry that fails to parse is skipped without losing the position of the next
     * one. With three entries where the second is corrupt, the first and third are still added.
     */
    private static void loadCompoundList(NBTCompoundList nbtList, ByteArrayInputStream bis){
        DataInputStream dis = new DataInputStream(bis);
        int size;
        try {
            size = dis.readInt();
            // Cleared only after the count is read, so a stream too short to hold the count leaves
            // the list unchanged and surfaces as a RuntimeException.
            nbtList.clear();
            for(int i = 0;i<size;i++){
                try {
                    int length = dis.readInt();
                    byte[] bytes = new byte[length];
                    dis.readFully(bytes);
                    Object nmsCompound = NBTReflectionUtil.readNBT(new ByteArrayInputStream(bytes));
                    NBTCompoundWrapper nbtCompound = new NBTCompoundWrapper(nmsCompound);
                    nbtList.addCompound(nbtCompound);
                }catch (Exception e) {
                    e.printStackTrace();
                    //skip items that fail to load
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Inventory, ender chest and attributes share this shape. An empty list yields the 4-byte
     * count 0, never null.
     */
    public byte[] getInventory() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        NBTCompoundList nbtInventory = data.getCompoundList("Inventory");
        writeCompoundList(nbtInventory,bos);

        return bos.toByteArray();
    }

    public void setInventory(byte[] inventory) {
        NBTCompoundList nbtInventory = data.getCompoundList("Inventory");

        // A null array empties the inventory rather than leaving it as it was.
        if (inventory == null) {
            nbtInventory.clear();
            return;
        }
        ByteArrayInputStream bis = new ByteArrayInputStream(inventory);
        loadCompoundList(nbtInventory,bis);
    }

    public byte[] getEnderChest() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        NBTCompoundList nbtEnderChest = data.getCompoundList("EnderItems");
        writeCompoundList(nbtEnderChest, bos);

        return bos.toByteArray();
    }

    public void setEnderChest(byte[] enderChest) {
        NBTCompoundList nbtEnderChest = data.getCompoundList("EnderItems");

        // Same null rule as the inventory: null empties the ender chest.
        if (enderChest == null) {
            nbtEnderChest.clear();
            return;
        }
        ByteArrayInputStream bis = new ByteArrayInputStream(enderChest);
        loadCompoundList(nbtEnderChest,bis);
    }

    public float getHealth() {
        return data.getFloat("Health");
    }

    public void setHealth(float health) {
        data.setFloat("Health", health);
    }

    public byte[] getAttributes() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        NBTCompoundList nbtAttributes = data.getCompoundList("Attributes");
        writeCompoundList(nbtAttributes, bos);

        return bos.toByteArray();
    }

    public void setAttributes(byte[] attributes) {
        NBTCompoundList nbtAttributes = data.getCompoundList("Attributes");

        if (attributes == null) {
            nbtAttributes.clear();
            return;
        }
        ByteArrayInputStream bis = new ByteArrayInputStream(attributes);
        loadCompoundList(nbtAttributes,bis);
    }

    public int getFoodLevel() {
        return data.getInteger("foodLevel");
    }

    public void setFoodLevel(int foodLevel) {
        data.setInteger("foodLevel", foodLevel);
    }

    public float getSaturation() {
        return data.getFloat("foodSaturationLevel");
    }

    public void setSaturation(float saturation) {
        data.setFloat("foodSaturationLevel", saturation);
    }

    public float getSaturationExhaustion() {
        return data.getFloat("foodExhaustionLevel");
    }

    public void setSaturationExhaustion(float saturationExhaustion) {
        data.setFloat("foodExhaustionLevel", saturationExhaustion);
    }

    public int getSelectedItemSlot() {
        return data.getInteger("SelectedItemSlot");
    }

    public void setSelectedItemSlot(int selectedItemSlot) {
        data.setInteger("SelectedItemSlot", selectedItemSlot);
    }

    public int getTotalExperience() {
        return data.getInteger("XpTotal");
    }

    public void setTotalExperience(int totalExperience) {
        data.setInteger("XpTotal", totalExperience);
    }

    public int getExpLevel() {
        return data.getInteger("XpLevel");
    }

    public void setExpLevel(int expLevel) {
        data.setInteger("XpLevel", expLevel);
    }

    public float getExpProgress() {
        return data.getFloat("XpP");
    }

    public void setExpProgress(float expProgress) {
        data.setFloat("XpP", expProgress);
    }

    public int getGameMode() {
        return data.getInteger("playerGameType");
    }

    public void setGameMode(int gameMode) {
        data.setInteger("playerGameType", gameMode);
    }

    public int getAirLevel() {
        return data.getInteger("Air");
    }

    public void setAirLevel(int air) {
        data.setInteger("Air", air);
    }

    /**
     * Unlike the lists above, this returns null when the tag is absent, so a record can tell no
     * tag apart from an empty list.
     */
    public byte[] getPotionEffects() {
        if(data.hasTag("ActiveEffects")) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            NBTCompoundList nbtActiveEffects = data.getCompoundList("ActiveEffects");
            writeCompoundList(nbtActiveEffects, bos);
            return bos.toByteArray();
        }
        return null;
    }

    public void setPotionEffects(byte[] activeEffects) {

        // Null is the counterpart of the absent-tag case in getPotionEffects.
        if (activeEffects == null) {
            data.setObject("ActiveEffects", null);
            return;
        }
        ByteArrayInputStream bis = new ByteArrayInputStream(activeEffects);
        NBTCompoundList nbtActiveEffects = data.getCompoundList("ActiveEffects");
        loadCompoundList(nbtActiveEffects, bis);
    }

    /**
     * flying and mayfly live inside the nested abilities compound rather than at the top level.
     */
    public boolean getIsFlying() {
        NBTCompound nbtAbilities = data.getCompound("abilities");
        return nbtAbilities.getBoolean("flying");
    }

    public void setIsFlying(boolean isFlying) {
        NBTCompound nbtAbilities = data.getCompound("abilities");
        nbtAbilities.setBoolean("flying", isFlying);
    }

    public boolean getCanFly() {
        NBTCompound nbtAbilities = data.getCompound("abilities");
        return nbtAbilities.getBoolean("mayfly");
    }

    public void setCanFly(boolean canFly) {
        NBTCompound nbtAbilities = data.getCompound("abilities");
        nbtAbilities.setBoolean("mayfly", canFly);
    }

    /**
     * The recipe book is stored as one serialized compound, not in the count-prefixed list format,
     * and is null when the tag is absent.
     */
    public byte[] getRecipeBook() {
        if(data.hasTag("recipeBook")) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            NBTCompound nbtRecipes = data.getCompound("recipeBook");
            nbtRecipes.writeCompound(bos);
            return bos.toByteArray();
        }
        return null;
    }

    public void setRecipeBook(byte[] recipeBook) {
        if (recipeBook == null) {
            data.setObject("recipeBook", null);
            return;
        }
        ByteArrayInputStream bis = new ByteArrayInputStream(recipeBook);
        // The bytes are parsed back into a raw compound object and set under recipeBook in one
        // step, replacing the previous value.
        Object objRecipeBook = NBTReflectionUtil.readNBT(bis);
        data.setObject("recipeBook", objRecipeBook);
    }

    /**
     * Copies each enabled group from the compound into playerData. Groups whose option is off are
     * left untouched, which lets updatePlayerData keep their Redis values. Inventory and selected
     * slot travel together, as do the three food values and the three experience values.
     */
    public void saveToPlayerData(PlayerData playerData) {

        if(Option.SYNC_INVENTORY.get()) {
            playerData.setInventory(getInventory());
            playerData.setSelectedItemSlot(getSelectedItemSlot());
        }
        if(Option.SYNC_ENDER_CHEST.get()) {
            playerData.setEnderChest(getEnderChest());
        }
        if(Option.SYNC_HEALTH.get()) {
            playerData.setHealth(getHealth());
        }
        if(Option.SYNC_ATTRIBUTES.get()) {
            playerData.setAttributes(getAttributes());
        }
        if(Option.SYNC_FOOD_LEVEL.get()) {
            playerData.setFoodLevel(getFoodLevel());
            playerData.setSaturation(getSaturation());
            playerData.setSaturationExhaustion(getSaturationExhaustion());
        }
        if(Option.SYNC_EXPERIENCE.get()) {
            playerData.setExpLevel(getExpLevel());
            playerData.setExpProgress(getExpProgress());
            playerData.setExpTotal(getTotalExperience());
        }
        if(Option.SYNC_GAME_MODE.get()) {
            playerData.setGameMode(getGameMode());
        }
        if(Option.SYNC_AIR_LEVEL.get()) {
            playerData.setAirLevel(getAirLevel());
        }
        if(Option.SYNC_POTION_EFFECTS.get()) {
            playerData.setPotionEffects(getPotionEffects());
        }
        if(Option.SYNC_IS_FLYING.get()) {
            playerData.setFlying(getIsFlying());
        }
        if(Option.SYNC_CAN_FLY.get()) {
            playerData.setCanFly(getCanFly());
        }
        if(Option.SYNC_RECIPE_BOOK.get()) {
            playerData.setRecipeBook(getRecipeBook());
        }
        // Money comes from the economy hook for the player's UUID, not from NBT, and only when a
        // hook is present.
        if(Option.SYNC_MONEY.get() && EconomyHook.isHooked()) {
            playerData.setMoney(EconomyHook.get(Bukkit.getOfflinePlayer(playerData.getPlayerUUID())));
        }
    }

    /**
     * Writes the enabled groups from playerData into the compound. Null byte arrays clear
     * inventory, ender chest and attributes, and drop potion effects and the recipe book.
     */
    public void loadFromPlayerData(PlayerData playerData) {
        try {
            if (Option.SYNC_INVENTORY.get()) {
                setInventory(playerData.getInventory());
                setSelectedItemSlot(playerData.getSelectedItemSlot());
            }
            if (Option.SYNC_ENDER_CHEST.get()) {
                setEnderChest(playerData.getEnderChest());
            }
            if (Option.SYNC_HEALTH.get()) {
                setHealth(playerData.getHealth());
            }
            if (Option.SYNC_ATTRIBUTES.get()) {
                setAttributes(playerData.getAttributes());
            }
            if (Option.SYNC_FOOD_LEVEL.get()) {
                setFoodLevel(playerData.getFoodLevel());
                setSaturation(playerData.getSaturation());
                setSaturationExhaustion(playerData.getSaturationExhaustion());
            }
            if (Option.SYNC_EXPERIENCE.get()) {
                setExpLevel(playerData.getExpLevel());
                setExpProgress(playerData.getExpProgress());
                setTotalExperience(playerData.getExpTotal());
            }
            if (Option.SYNC_GAME_MODE.get()) {
                setGameMode(playerData.getGameMode());
            }
            if (Option.SYNC_AIR_LEVEL.get()) {
                setAirLevel(playerData.getAirLevel());
            }
            if (Option.SYNC_IS_FLYING.get()) {
                setIsFlying(playerData.isFlying());
            }
            if (Option.SYNC_CAN_FLY.get()) {
                setCanFly(playerData.isCanFly());
            }
            if (Option.SYNC_POTION_EFFECTS.get()) {
                setPotionEffects(playerData.getPotionEffects());
            }
            if (Option.SYNC_RECIPE_BOOK.get()) {
                setRecipeBook(playerData.getRecipeBook());
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
}
