/*
 * Holds one snapshot of a player's synchronized state (health, food, experience, game mode,
 * position, several opaque byte-array payloads and money) as a Java-serializable object that
 * ORMLite annotations also map to the "playerdata" table. Data moves as bytes: toByteArray and
 * fromByteArray use Java object serialization. toRedis and fromRedis store those bytes under a key
 * made of the configured prefix plus the UUID's 16 bytes, while toFile and fromFile wrap the same
 * bytes in GZIP. Every write stamps version with the current time, so saving changes the object.
 * Reads accept only an allowlist of classes and return null on failure.
 */
package pku.yim.magicsync.common.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import pku.yim.magicsync.common.config.Option;
import pku.yim.magicsync.common.redis.RedisManager;
import pku.yim.magicsync.libs.ormlite.field.DataType;
import pku.yim.magicsync.libs.ormlite.field.DatabaseField;
import pku.yim.magicsync.libs.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "playerdata")
public class PlayerData implements Serializable {
    /**
     * Kept at 1 so bytes already stored in Redis or files still deserialize; changing it makes
     * fromByteArray fail on old data and return null.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Obtained once when the class initializes and shared by every static and instance Redis call;
     * being static, it is never written by object serialization.
     */
    private static final RedisManager redisManager = RedisManager.getInstance();
    /**
     * Primary key column, and also the source of the Redis key, so toRedis needs it non-null:
     * getMostSignificantBits on null throws before anything is written.
     */
    @DatabaseField(id = true, dataType = DataType.UUID)
    private UUID playerUUID;
    //数据版本，每次序列化时更新为当前时间
    @DatabaseField(dataType = DataType.DATE_LONG)
    private Date version;
    @DatabaseField
    private String name;

    //Start Player Basic
    //下面的是需要同步的字段
    //玩家血量
    @DatabaseField
    private float health;
    //玩家饥饿值
    @DatabaseField
    private int foodLevel;
    //玩家饱和度
    @DatabaseField
    private float saturation;
    @DatabaseField
    private float saturationExhaustion;
    @DatabaseField
    private int selectedItemSlot;

    @DatabaseField
    private int expTotal;
    @DatabaseField
    private int expLevel;
    @DatabaseField
    private float expProgress;
    @DatabaseField
    private int gameMode;

    @DatabaseField
    private int airLevel;
    @DatabaseField
    private boolean isFlying;
    @DatabaseField
    private boolean canFly;

    //End Player Basic
    //世界ID
    @DatabaseField
    private String dimension;
    //玩家坐标
    @DatabaseField
    private double x;
    @DatabaseField
    private double y;
    @DatabaseField
    private double z;
    @DatabaseField
    private float yaw;
    @DatabaseField
    private float pitch;
    /**
     * The byte-array fields are opaque payloads built elsewhere; this class only stores,
     * serializes and compares them by content.
     */
    @DatabaseField(dataType = DataType.BYTE_ARRAY)
    private byte[] inventory;
    @DatabaseField(dataType = DataType.BYTE_ARRAY)
    private byte[] enderChest;
    @DatabaseField(dataType = DataType.BYTE_ARRAY)
    private byte[] attributes;
    @DatabaseField(dataType = DataType.BYTE_ARRAY)
    private byte[] potionEffects;
    @DatabaseField(dataType = DataType.BYTE_ARRAY)
    private byte[] recipeBook;

    /**
     * Compared with Double.compare in equals, so NaN equals NaN while 0.0 and -0.0 differ.
     */
    @DatabaseField
    private double money;

    @DatabaseField(dataType = DataType.BYTE_ARRAY)
    private byte[] extraItems;
    /**
     * Returns null both when Redis holds no bytes for the key and when decoding fails, so callers
     * cannot tell the two cases apart from the result.
     */
    public static PlayerData fromRedis(UUID playerUUID){
        byte[] playerDataByteArray = getPlayerDataByteFromRedis(playerUUID);
        if(playerDataByteArray==null){
            return null;
        }
        return fromByteArray(playerDataByteArray);
    }

    /**
     * Decodes bytes from toByteArray. Any IOException or ClassNotFoundException, including a
     * rejected class, is printed and turned into null.
     */
    public static PlayerData fromByteArray(byte[] byteArray) {
        try(
            ByteArrayInputStream in = new ByteArrayInputStream(byteArray);
            ObjectInputStream oin = new ObjectInputStream(in) {
                // Every class descriptor in the stream passes through here before its class is
                // loaded. Anything outside isPlayerDataClass aborts the read with
                // InvalidClassException, an IOException caught below.
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    if (!isPlayerDataClass(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "Unexpected class in player data");
                    }
                    return super.resolveClass(desc);
                }
            };
        ) {
            // Strings and primitive fields are not class descriptors, so they need no allowlist
            // entry. A new field of another object type would need its classes added to
            // isPlayerDataClass, or every read would fail.
            PlayerData playerData = (PlayerData)oin.readObject();
            // Data serialized without a version gets the read time instead, so a returned object
            // never has a null version.
            if(playerData.version==null){
                playerData.version = new Date();
            }
            return playerData;
        }catch (IOException | ClassNotFoundException e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Lists each class a serialized PlayerData may contain: itself, Date and UUID for its object
     * fields, and byte[] (JVM name "[B") for the payload arrays.
     */
    private static boolean isPlayerDataClass(String className) {
        return PlayerData.class.getName().equals(className)
            || Date.class.getName().equals(className)
            || UUID.class.getName().equals(className)
            || byte[].class.getName().equals(className);
    }

    //Redis键：配置的前缀 + UUID的16字节
    private static byte[] getPlayerDataRedisKey(UUID playerUUID){
        // The prefix is encoded as UTF-8 and followed by 16 raw UUID bytes, so a 5-character ASCII
        // prefix gives a 21-byte key.
        byte[] keyByteArray = Option.REDIS_DATA_PREFIX.get().getBytes(StandardCharsets.UTF_8);
        ByteBuffer bb = ByteBuffer.allocate(keyByteArray.length+16);
        bb.put(keyByteArray);
        // ByteBuffer is big-endian by default, so the high 64 bits come first and then the low 64.
        // This is the UUID's binary form, not its text form.
        bb.putLong(playerUUID.getMostSignificantBits());
        bb.putLong(playerUUID.getLeastSignificantBits());
        // The buffer was sized exactly, so its backing array is the full key with no unused tail.
        return bb.array();
    }

    /**
     * Gives the raw stored bytes without decoding; the result is null when the key is absent, as
     * fromRedis checks.
     */
    public static byte[] getPlayerDataByteFromRedis(UUID playerUUID){
        return redisManager.get(getPlayerDataRedisKey(playerUUID));
    }

    /**
     * Decompresses a file written by toFile fully into memory, then decodes it. A missing file or
     * corrupt GZIP data is printed and yields null, as does a decode failure.
     */
    public static PlayerData fromFile(File playerDataFile) {
        try(
            FileInputStream fis = new FileInputStream(playerDataFile);
            GZIPInputStream gzipIn = new GZIPInputStream(fis);
        ){
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int read = 0;
            byte[] buffer = new byte[1024];
            // read returns -1 only at end of stream; otherwise only the first read bytes of the
            // buffer are valid, so just those are copied.
            while( (read=gzipIn.read(buffer)) != -1) {
                out.write(buffer,0,read);
            }
            return fromByteArray(out.toByteArray());
        }catch (IOException e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The key is built before toByteArray runs, so a null UUID throws before version is touched.
     * On success this object's version becomes the save time.
     */
    public void toRedis(){
        redisManager.set(getPlayerDataRedisKey(this.playerUUID) , toByteArray());
    }

    /**
     * version is set before writeObject so the bytes carry the new timestamp. Unlike the readers,
     * failures here throw an unchecked RuntimeException rather than returning null.
     */
    public byte[] toByteArray(){
        this.version = new Date();
        try(
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ObjectOutputStream oout = new ObjectOutputStream(out);
        ){
            oout.writeObject(this);
            // ObjectOutputStream buffers internally, and the return expression runs before the
            // streams close, so without this flush the returned array could miss trailing data.
            oout.flush();
            return out.toByteArray();
        }catch (IOException e){
            throw new RuntimeException(e);
        }
    }

    /**
     * FileOutputStream truncates an existing file. Resources close in reverse order, so gzipOut
     * writes its trailer before fos closes.
     */
    public void toFile(File playerDataFile){
        try(
            FileOutputStream fos = new FileOutputStream(playerDataFile);
            GZIPOutputStream gzipOut = new GZIPOutputStream(fos);
        ){
            // Writes the plain serialized form, so fromFile reverses it by decompressing and then
            // calling fromByteArray.
            gzipOut.write(toByteArray());
        }catch (IOException e){
            throw new RuntimeException(e);
        }
    }

    public UUID getPlayerUUID() {
        return this.playerUUID;
    }

    public Date getVersion() {
        return this.version;
    }

    public String getName() {
        return this.name;
    }

    public float getHealth() {
        return this.health;
    }

    public int getFoodLevel() {
        return this.foodLevel;
    }

    public float getSaturation() {
        return this.saturation;
    }

    public float getSaturationExhaustion() {
        return this.saturationExhaustion;
    }

    public int getSelectedItemSlot() {
        return this.selectedItemSlot;
    }

    public int getExpTotal() {
        return this.expTotal;
    }

    public int getExpLevel() {
        return this.expLevel;
    }

    public float getExpProgress() {
        return this.expProgress;
    }

    public int getGameMode() {
        return this.gameMode;
    }

    public int getAirLevel() {
        return this.airLevel;
    }

    public boolean isFlying() {
        return this.isFlying;
    }

    public boolean isCanFly() {
        return this.canFly;
    }

    public String getDimension() {
        return this.dimension;
    }

    public double getX() {
        return this.x;
    }

    public double getY() {
        return this.y;
    }

    public double getZ() {
        return this.z;
    }

    public float getYaw() {
        return this.yaw;
    }

    public float getPitch() {
        return this.pitch;
    }

    /**
     * The byte-array getters and setters pass the same array object, so a caller that changes it
     * changes this object's state and hash code.
     */
    public byte[] getInventory() {
        return this.inventory;
    }

    public byte[] getEnderChest() {
        return this.enderChest;
    }

    public byte[] getAttributes() {
        return this.attributes;
    }

    public byte[] getPotionEffects() {
        return this.potionEffects;
    }

    public byte[] getRecipeBook() {
        return this.recipeBook;
    }

    public double getMoney() {
        return this.money;
    }

    public byte[] getExtraItems() {
        return this.extraItems;
    }

    public void setPlayerUUID(UUID playerUUID) {
        this.playerUUID = playerUUID;
    }

    public void setVersion(Date version) {
        this.version = version;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setHealth(float health) {
        this.health = health;
    }

    public void setFoodLevel(int foodLevel) {
        this.foodLevel = foodLevel;
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    public void setSaturationExhaustion(float saturationExhaustion) {
        this.saturationExhaustion = saturationExhaustion;
    }

    public void setSelectedItemSlot(int selectedItemSlot) {
        this.selectedItemSlot = selectedItemSlot;
    }

    public void setExpTotal(int expTotal) {
        this.expTotal = expTotal;
    }

    public void setExpLevel(int expLevel) {
        this.expLevel = expLevel;
    }

    public void setExpProgress(float expProgress) {
        this.expProgress = expProgress;
    }

    public void setGameMode(int gameMode) {
        this.gameMode = gameMode;
    }

    public void setAirLevel(int airLevel) {
        this.airLevel = airLevel;
    }

    public void setFlying(boolean isFlying) {
        this.isFlying = isFlying;
    }

    public void setCanFly(boolean canFly) {
        this.canFly = canFly;
    }

    public void setDimension(String dimension) {
        this.dimension = dimension;
    }

    public void setX(double x) {
        this.x = x;
    }

    public void setY(double y) {
        this.y = y;
    }

    public void setZ(double z) {
        this.z = z;
    }

    public void setYaw(float yaw) {
        this.yaw = yaw;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    public void setInventory(byte[] inventory) {
        this.inventory = inventory;
    }

    public void setEnderChest(byte[] enderChest) {
        this.enderChest = enderChest;
    }

    public void setAttributes(byte[] attributes) {
        this.attributes = attributes;
    }

    public void setPotionEffects(byte[] potionEffects) {
        this.potionEffects = potionEffects;
    }

    public void setRecipeBook(byte[] recipeBook) {
        this.recipeBook = recipeBook;
    }

    public void setMoney(double money) {
        this.money = money;
    }

    public void setExtraItems(byte[] extraItems) {
        this.extraItems = extraItems;
    }

    /**
     * Compares every field, version included. Because each save restamps version, two snapshots of
     * the same game state saved at different times are unequal.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof PlayerData)) return false;
        final PlayerData other = (PlayerData) o;
        // Asking the other object as well keeps equality symmetric when a subclass overrides
        // canEqual to refuse plain PlayerData.
        if (!other.canEqual(this)) return false;
        // Float.compare treats NaN as equal to itself and tells 0.0f from -0.0f, unlike ==.
        if (java.lang.Float.compare(this.getHealth(), other.getHealth()) != 0) return false;
        if (this.getFoodLevel() != other.getFoodLevel()) return false;
        if (java.lang.Float.compare(this.getSaturation(), other.getSaturation()) != 0) return false;
        if (java.lang.Float.compare(this.getSaturationExhaustion(), other.getSaturationExhaustion()) != 0)
            return false;
        if (this.getSelectedItemSlot() != other.getSelectedItemSlot()) return false;
        if (this.getExpTotal() != other.getExpTotal()) return false;
        if (this.getExpLevel() != other.getExpLevel()) return false;
        if (java.lang.Float.compare(this.getExpProgress(), other.getExpProgress()) != 0) return false;
        if (this.getGameMode() != other.getGameMode()) return false;
        if (this.getAirLevel() != other.getAirLevel()) return false;
        if (this.isFlying() != other.isFlying()) return false;
        if (this.isCanFly() != other.isCanFly()) return false;
        if (java.lang.Double.compare(this.getX(), other.getX()) != 0) return false;
        if (java.lang.Double.compare(this.getY(), other.getY()) != 0) return false;
        if (java.lang.Double.compare(this.getZ(), other.getZ()) != 0) return false;
        if (java.lang.Float.compare(this.getYaw(), other.getYaw()) != 0) return false;
        if (java.lang.Float.compare(this.getPitch(), other.getPitch()) != 0) return false;
        if (java.lang.Double.compare(this.getMoney(), other.getMoney()) != 0) return false;
        // Nullable object fields match when both are null, or when equals holds otherwise.
        final Object this$playerUUID = this.getPlayerUUID();
        final Object other$playerUUID = other.getPlayerUUID();
        if (this$playerUUID == null ? other$playerUUID != null : !this$playerUUID.equals(other$playerUUID))
            return false;
        final Object this$version = this.getVersion();
        final Object other$version = other.getVersion();
        if (this$version == null ? other$version != null : !this$version.equals(other$version)) return false;
        final Object this$name = this.getName();
        final Object other$name = other.getName();
        if (this$name == null ? other$name != null : !this$name.equals(other$name)) return false;
        final Object this$dimension = this.getDimension();
        final Object other$dimension = other.getDimension();
        if (this$dimension == null ? other$dimension != null : !this$dimension.equals(other$dimension)) return false;
        // Arrays.equals compares contents, so two distinct arrays with the same bytes match, and
        // null matches only null.
        if (!java.util.Arrays.equals(this.getInventory(), other.getInventory())) return false;
        if (!java.util.Arrays.equals(this.getEnderChest(), other.getEnderChest())) return false;
        if (!java.util.Arrays.equals(this.getAttributes(), other.getAttributes())) return false;
        if (!java.util.Arrays.equals(this.getPotionEffects(), other.getPotionEffects())) return false;
        if (!java.util.Arrays.equals(this.getRecipeBook(), other.getRecipeBook())) return false;
        if (!java.util.Arrays.equals(this.getExtraItems(), other.getExtraItems())) return false;
        return true;
    }

    /**
     * Hook for subclasses; returning false for some types makes equals reject them from both
     * sides.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof PlayerData;
    }

    /**
     * Folds the same fields equals uses into result * 59 + fieldHash, letting int overflow wrap.
     * With health 0.0f (bits 0) the first step gives 1 * 59 + 0 = 59; a foodLevel of 20 then gives
     * 59 * 59 + 20 = 3501.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + java.lang.Float.floatToIntBits(this.getHealth());
        result = result * PRIME + this.getFoodLevel();
        result = result * PRIME + java.lang.Float.floatToIntBits(this.getSaturation());
        result = result * PRIME + java.lang.Float.floatToIntBits(this.getSaturationExhaustion());
        result = result * PRIME + this.getSelectedItemSlot();
        result = result * PRIME + this.getExpTotal();
        result = result * PRIME + this.getExpLevel();
        result = result * PRIME + java.lang.Float.floatToIntBits(this.getExpProgress());
        result = result * PRIME + this.getGameMode();
        result = result * PRIME + this.getAirLevel();
        // Booleans add 79 for true and 97 for false, so flipping a flag always changes the hash.
        result = result * PRIME + (this.isFlying() ? 79 : 97);
        result = result * PRIME + (this.isCanFly() ? 79 : 97);
        final long $x = java.lang.Double.doubleToLongBits(this.getX());
        // A double's 64 bits are folded into an int by XOR-ing the high half onto the low half
        // before the cast.
        result = result * PRIME + (int) ($x >>> 32 ^ $x);
        final long $y = java.lang.Double.doubleToLongBits(this.getY());
        result = result * PRIME + (int) ($y >>> 32 ^ $y);
        final long $z = java.lang.Double.doubleToLongBits(this.getZ());
        result = result * PRIME + (int) ($z >>> 32 ^ $z);
        result = result * PRIME + java.lang.Float.floatToIntBits(this.getYaw());
        result = result * PRIME + java.lang.Float.floatToIntBits(this.getPitch());
        final long $money = java.lang.Double.doubleToLongBits(this.getMoney());
        result = result * PRIME + (int) ($money >>> 32 ^ $money);
        final Object $playerUUID = this.getPlayerUUID();
        // A null object field adds the constant 43, matching equals, where two nulls are equal.
        result = result * PRIME + ($playerUUID == null ? 43 : $playerUUID.hashCode());
        final Object $version = this.getVersion();
        result = result * PRIME + ($version == null ? 43 : $version.hashCode());
        final Object $name = this.getName();
        result = result * PRIME + ($name == null ? 43 : $name.hashCode());
        final Object $dimension = this.getDimension();
        result = result * PRIME + ($dimension == null ? 43 : $dimension.hashCode());
        // Arrays.hashCode hashes by content and gives 0 for null, consistent with Arrays.equals
        // above.
        result = result * PRIME + java.util.Arrays.hashCode(this.getInventory());
        result = result * PRIME + java.util.Arrays.hashCode(this.getEnderChest());
        result = result * PRIME + java.util.Arrays.hashCode(this.getAttributes());
        result = result * PRIME + java.util.Arrays.hashCode(this.getPotionEffects());
        result = result * PRIME + java.util.Arrays.hashCode(this.getRecipeBook());
        result = result * PRIME + java.util.Arrays.hashCode(this.getExtraItems());
        return result;
    }

    /**
     * Prints every field, including each full byte array via Arrays.toString, so the string grows
     * with the size of the inventory and other payloads.
     */
    @Override
    public String toString() {
        return "PlayerData(playerUUID=" + this.getPlayerUUID() + ", version=" + this.getVersion() + ", name=" + this.getName() + ", health=" + this.getHealth() + ", foodLevel=" + this.getFoodLevel() + ", saturation=" + this.getSaturation() + ", saturationExhaustion=" + this.getSaturationExhaustion() + ", selectedItemSlot=" + this.getSelectedItemSlot() + ", expTotal=" + this.getExpTotal() + ", expLevel=" + this.getExpLevel() + ", expProgress=" + this.getExpProgress() + ", gameMode=" + this.getGameMode() + ", airLevel=" + this.getAirLevel() + ", isFlying=" + this.isFlying() + ", canFly=" + this.isCanFly() + ", dimension=" + this.getDimension() + ", x=" + this.getX() + ", y=" + this.getY() + ", z=" + this.getZ() + ", yaw=" + this.getYaw() + ", pitch=" + this.getPitch() + ", inventory=" + java.util.Arrays.toString(this.getInventory()) + ", enderChest=" + java.util.Arrays.toString(this.getEnderChest()) + ", attributes=" + java.util.Arrays.toString(this.getAttributes()) + ", potionEffects=" + java.util.Arrays.toString(this.getPotionEffects()) + ", recipeBook=" + java.util.Arrays.toString(this.getRecipeBook()) + ", money=" + this.getMoney() + ", extraItems=" + java.util.Arrays.toString(this.getExtraItems()) + ")";
    }
}
