// Stand-in for Minecraft's EntityPlayer (not the real server): a player's state to and from NBT; generic getBukkitEntity suits every version's CraftPlayer.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.nbt.NBTBase;
import net.minecraft.nbt.NBTNumber;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.network.PlayerConnection;
import net.minecraft.world.entity.Entity;

import org.bukkit.Material;
import org.bukkit.craftbukkit.v1_19_R3.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_19_R3.inventory.CraftItemStack;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class EntityPlayer extends Entity {
    private final GameProfile profile;
    private final WorldServer world;
    private final CraftPlayer bukkit;
    public PlayerConnection b;
    public final PlayerInventory inventory;
    public final Inventory enderChest;
    public float health = 20, saturation = 5, exhaustion, xpP, yaw, pitch;
    public int food = 20, selectedSlot, xpLevel, xpTotal, gameType, air = 300;
    public boolean flying, mayfly;
    public double x, y = 64, z;
    public long lastPlayed;
    private NBTTagList effects = new NBTTagList(), attributes = new NBTTagList();
    private NBTTagCompound recipeBook = new NBTTagCompound();

    public EntityPlayer(DedicatedServer server, WorldServer world, GameProfile profile) {
        this.world = s = t = world;
        this.profile = profile;
        bukkit = new CraftPlayer(this);
        inventory = new PlayerInventory(bukkit);
        enderChest = new Inventory(bukkit, 27, "Ender Chest");
        // Only max health is seeded as an attribute, while a Minecraft player starts with several,
        // such as movement speed and attack damage.
        NBTTagCompound health = new NBTTagCompound();
        health.setString("Name", "minecraft:generic.max_health");
        health.setDouble("Base", 20);
        attributes.add(health);
        recipeBook.set("recipes", new NBTTagList());
        recipeBook.set("toBeDisplayed", new NBTTagList());
    }

    /**
     * The public key is dropped here, whereas Minecraft keeps it with the player.
     */
    public EntityPlayer(DedicatedServer server, WorldServer world, GameProfile profile, Object publicKey) {
        this(server, world, profile);
    }

    @SuppressWarnings("unchecked")
    public <T> T getBukkitEntity() {
        return (T) bukkit;
    }

    public WorldServer x() {
        return world;
    }

    public String ct() {
        return profile.getName();
    }

    public UUID cs() {
        return profile.getId();
    }

    public String cr() {
        return ct();
    }

    public String cq() {
        return ct();
    }

    public String co() {
        return profile.getName();
    }

    public String getName() {
        return profile.getName();
    }

    public UUID cp() {
        return cs();
    }

    public UUID cm() {
        return cs();
    }

    public UUID getUniqueID() {
        return cs();
    }

    public void save(NBTTagCompound nbt) {
        // Only the fields below are written; Minecraft also saves the player's UUID, motion, fire
        // ticks, spawn point and other state.
        nbt.set("Pos", list(new NBTNumber(6, x), new NBTNumber(6, y), new NBTNumber(6, z)));
        nbt.set("Rotation", list(new NBTNumber(5, yaw), new NBTNumber(5, pitch)));
        // The dimension is always overworld here and load never reads it, while Minecraft records
        // the player's actual world.
        nbt.setString("Dimension", "minecraft:overworld");
        nbt.setFloat("Health", health);
        nbt.setShort("Air", (short) air);
        nbt.setInt("foodLevel", food);
        nbt.setFloat("foodSaturationLevel", saturation);
        nbt.setFloat("foodExhaustionLevel", exhaustion);
        nbt.setInt("SelectedItemSlot", selectedSlot);
        nbt.setInt("XpLevel", xpLevel);
        nbt.setFloat("XpP", xpP);
        nbt.setInt("XpTotal", xpTotal);
        nbt.setInt("playerGameType", gameType);
        nbt.set("Inventory", saveItems(inventory));
        nbt.set("EnderItems", saveItems(enderChest));
        NBTTagCompound abilities = new NBTTagCompound();
        abilities.setBoolean("flying", flying);
        abilities.setBoolean("mayfly", mayfly);
        nbt.set("abilities", abilities);
        if (effects.size() > 0) {
            nbt.set("ActiveEffects", effects.copy());
        }
        nbt.set("Attributes", attributes.copy());
        nbt.set("recipeBook", recipeBook.copy());
        // CraftBukkit also writes firstPlayed and other keys to this compound; this stub keeps
        // only the two below.
        NBTTagCompound extra = new NBTTagCompound();
        extra.setLong("lastPlayed", lastPlayed);
        extra.setString("lastKnownName", profile.getName());
        nbt.set("bukkit", extra);
    }

    public void load(NBTTagCompound nbt) {
        NBTTagList pos = nbt.getList("Pos"), rot = nbt.getList("Rotation");
        if (pos.size() == 3 && rot.size() == 2) {
            x = num(pos, 0).doubleValue();
            y = num(pos, 1).doubleValue();
            z = num(pos, 2).doubleValue();
            yaw = num(rot, 0).floatValue();
            pitch = num(rot, 1).floatValue();
        }
        health = nbt.getFloat("Health");
        air = nbt.getInt("Air");
        food = nbt.getInt("foodLevel");
        saturation = nbt.getFloat("foodSaturationLevel");
        exhaustion = nbt.getFloat("foodExhaustionLevel");
        selectedSlot = nbt.getInt("SelectedItemSlot");
        xpLevel = nbt.getInt("XpLevel");
        xpP = nbt.getFloat("XpP");
        xpTotal = nbt.getInt("XpTotal");
        gameType = nbt.getInt("playerGameType");
        loadItems(inventory, nbt.getList("Inventory"));
        loadItems(enderChest, nbt.getList("EnderItems"));
        flying = nbt.getCompound("abilities").getBoolean("flying");
        mayfly = nbt.getCompound("abilities").getBoolean("mayfly");
        effects = nbt.getList("ActiveEffects").copy();
        attributes = nbt.getList("Attributes").copy();
        recipeBook = nbt.getCompound("recipeBook").copy();
        lastPlayed = nbt.getCompound("bukkit").getLong("lastPlayed");
    }

    private static Number num(NBTTagList list, int i) {
        return ((NBTNumber) list.list.get(i)).value;
    }

    private static NBTTagList list(NBTBase... tags) {
        NBTTagList list = new NBTTagList();
        for (NBTBase tag : tags) {
            list.add(tag);
        }
        return list;
    }

    private static NBTTagList saveItems(Inventory inv) {
        NBTTagList list = new NBTTagList();
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack item = inv.getItem(i);
            if (item != null && item.getType() != Material.AIR) {
                NBTTagCompound nbt = CraftItemStack.save(item);
                nbt.setByte("Slot", (byte) (inv instanceof PlayerInventory && i >= 36 ? (i < 40 ? i + 64 : 150) : i));
                list.add(nbt);
            }
        }
        return list;
    }

    private static void loadItems(Inventory inv, NBTTagList list) {
        for (int i = 0; i < inv.getSize(); i++) {
            inv.setItem(i, null);
        }
        for (NBTBase tag : list.list) {
            NBTTagCompound nbt = (NBTTagCompound) tag;
            int slot = nbt.getByte("Slot") & 255;
            int i = inv instanceof PlayerInventory && slot >= 100 ? (slot < 104 ? slot - 64 : 40) : slot;
            if (i < inv.getSize()) {
                inv.setItem(i, CraftItemStack.load(nbt));
            }
        }
    }
}
