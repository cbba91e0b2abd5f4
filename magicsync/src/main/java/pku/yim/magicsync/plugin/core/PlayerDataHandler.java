/*
 * Moves player state between the live server entity and the shared Redis record.
 * initVolatileCodeHandler must run first to pick the version-specific handler that other code
 * fetches through getVolatileCodeHandler. Quit, world save and plugin disable all funnel into
 * updatePlayerData, which reads the entity's NBT through PlayerDataNBT, merges it into the stored
 * PlayerData, writes it to Redis and sends a backup message. writeDataToPlayer runs the other way,
 * from a PlayerData into the entity. The three callers differ only in threading, whether the
 * player's state is freed, and whether a callback follows.
 */
package pku.yim.magicsync.plugin.core;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

import pku.yim.magicsync.common.config.Lang;
import pku.yim.magicsync.common.config.Option;
import pku.yim.magicsync.common.data.PlayerData;
import pku.yim.magicsync.common.data.state.PlayerDataStateFree;
import pku.yim.magicsync.common.redis.message.RedisMessageBackup;
import pku.yim.magicsync.libs.nbtapi.NBTReflectionUtil;
import pku.yim.magicsync.libs.nbtapi.utils.MinecraftVersion;
import pku.yim.magicsync.plugin.MagicSyncPlugin;
import pku.yim.magicsync.plugin.core.nms.VolatileCodeHandler;
import pku.yim.magicsync.plugin.core.nms.VolatileCodeHandlerDisabled;
import pku.yim.magicsync.plugin.core.nms.v1_10_R1.VolatileCode_v1_10_R1;
import pku.yim.magicsync.plugin.core.nms.v1_11_R1.VolatileCode_v1_11_R1;
import pku.yim.magicsync.plugin.core.nms.v1_12_R1.VolatileCode_v1_12_R1;
import pku.yim.magicsync.plugin.core.nms.v1_13_R2.VolatileCode_v1_13_R2;
import pku.yim.magicsync.plugin.core.nms.v1_14_R1.VolatileCode_v1_14_R1;
import pku.yim.magicsync.plugin.core.nms.v1_15_R1.VolatileCode_v1_15_R1;
import pku.yim.magicsync.plugin.core.nms.v1_16_R1.VolatileCode_v1_16_R1;
import pku.yim.magicsync.plugin.core.nms.v1_16_R2.VolatileCode_v1_16_R2;
import pku.yim.magicsync.plugin.core.nms.v1_16_R3.VolatileCode_v1_16_R3;
import pku.yim.magicsync.plugin.core.nms.v1_17_R1.VolatileCode_v1_17_R1;
import pku.yim.magicsync.plugin.core.nms.v1_18_R1.VolatileCode_v1_18_R1;
import pku.yim.magicsync.plugin.core.nms.v1_18_R2.VolatileCode_v1_18_R2;
import pku.yim.magicsync.plugin.core.nms.v1_19_R1.VolatileCode_v1_19_R1_1;
import pku.yim.magicsync.plugin.core.nms.v1_19_R1.VolatileCode_v1_19_R1_2;
import pku.yim.magicsync.plugin.core.nms.v1_19_R2.VolatileCode_v1_19_R2;
import pku.yim.magicsync.plugin.core.nms.v1_19_R3.VolatileCode_v1_19_R3;
import pku.yim.magicsync.plugin.core.nms.v1_8_R3.VolatileCode_v1_8_R3;
import pku.yim.magicsync.plugin.core.nms.v1_9_R1.VolatileCode_v1_9_R1;
import pku.yim.magicsync.plugin.core.nms.v1_9_R2.VolatileCode_v1_9_R2;

public class PlayerDataHandler {

    /**
     * Null until initVolatileCodeHandler runs; afterwards never null, because an unmatched version
     * or a failed constructor falls back to the disabled handler.
     */
    private static VolatileCodeHandler volatileCodeHandler = null;

    public static void initVolatileCodeHandler() {
        try {
            // Versions without a case leave the handler null and reach the fallback below.
            switch(MinecraftVersion.getVersion()) {
                case MC1_8_R3:
                    volatileCodeHandler = new VolatileCode_v1_8_R3();
                    break;

                case MC1_9_R1:
                    volatileCodeHandler = new VolatileCode_v1_9_R1();
                    break;

                case MC1_9_R2:
                    volatileCodeHandler = new VolatileCode_v1_9_R2();
                    break;

                case MC1_10_R1:
                    volatileCodeHandler = new VolatileCode_v1_10_R1();
                    break;

                case MC1_11_R1:
                    volatileCodeHandler = new VolatileCode_v1_11_R1();
                    break;

                case MC1_12_R1:
                    volatileCodeHandler = new VolatileCode_v1_12_R1();
                    break;

                case MC1_13_R2:
                    volatileCodeHandler = new VolatileCode_v1_13_R2();
                    break;

                case MC1_14_R1:
                    volatileCodeHandler = new VolatileCode_v1_14_R1();
                    break;

                case MC1_15_R1:
                    volatileCodeHandler = new VolatileCode_v1_15_R1();
                    break;

                case MC1_16_R1:
                    volatileCodeHandler = new VolatileCode_v1_16_R1();
                    break;

                case MC1_16_R2:
                    volatileCodeHandler = new VolatileCode_v1_16_R2();
                    break;

                case MC1_16_R3:
                    volatileCodeHandler = new VolatileCode_v1_16_R3();
                    break;

                case MC1_17_R1:
                    volatileCodeHandler = new VolatileCode_v1_17_R1();
                    break;

                case MC1_18_R1:
                    volatileCodeHandler = new VolatileCode_v1_18_R1();
                    break;

                case MC1_18_R2:
                    volatileCodeHandler = new VolatileCode_v1_18_R2();
                    break;

                case MC1_19_R1:
                    // The 1_19_R1 revision has two variants; isV1_19_R1_1 decides which
                    // implementation matches the running server.
                    volatileCodeHandler = VolatileCode_v1_19_R1_1.isV1_19_R1_1() ? new VolatileCode_v1_19_R1_1() : new VolatileCode_v1_19_R1_2();
                    break;

                case MC1_19_R2:
                    volatileCodeHandler = new VolatileCode_v1_19_R2();
                    break;

                case MC1_19_R3:
                    volatileCodeHandler = new VolatileCode_v1_19_R3();
                    break;
            }
        }catch (Exception e){
            // A constructor that throws is only logged, so the handler stays null and the fallback
            // below still applies.
            e.printStackTrace();
        }
        // The fallback keeps the handler non-null, and the console warning flags that syncing on
        // this version risks item loss or duplication.
        if(volatileCodeHandler==null){
            Lang.console("&cYour Minecraft version is not supported. It may resulted in item loss or duplication!");
            volatileCodeHandler = new VolatileCodeHandlerDisabled();
        }
    }

    /**
     * On quit the save runs asynchronously and frees the player's state afterwards. The callback
     * runs once that task ends, whether or not the save succeeded.
     */
    public static void onPlayerQuit(Player player, Runnable callback){
        updatePlayerData(player, true, true, callback);
    }

    /**
     * Saves each player on the calling thread and frees their state, so every save has finished
     * when this returns. Each player has its own try, so one failure does not stop the rest.
     */
    public static void onPluginDisable(Collection<? extends Player> players){
        for (Player player : players) {
            try {
                if(Option.DEBUG.get()){
                    Lang.console("[调试]&6正在保存玩家"+player.getName()+"的数据");
                }
                updatePlayerData(player, false, true, null);
            }catch (Throwable e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Applies playerData to an online player. The entity's NBT is read into a compound,
     * PlayerDataNBT rewrites the synced fields in it, and the compound is written back to the
     * entity.
     */
    public static void writeDataToPlayer(PlayerData playerData, Player player){
        Object nmsCompound = NBTReflectionUtil.getEntityNBTTagCompound(NBTReflectionUtil.getNMSEntity(player));
        PlayerDataNBT nbt = new PlayerDataNBT(new NBTCompoundWrapper(nmsCompound));
        nbt.loadFromPlayerData(playerData);
        // The edits above only touch nmsCompound, so they reach the player only through this
        // write-back.
        NBTReflectionUtil.setEntityNBTTag(nmsCompound, NBTReflectionUtil.getNMSEntity(player));
    }

    /**
     * Checkpoint while players stay online: runs asynchronously, does not free their state and has
     * no callback.
     */
    public static void onWorldSave(World world){
        for (Player player : world.getPlayers()) {
            try {
                updatePlayerData(player, true, false, null);
            }catch (Throwable e){
                e.printStackTrace();
            }
        }
    }

    /**
     * forceAsync picks the scheduler thread or the caller's thread. release marks the state free
     * after the Redis write. callback, if given, runs last in every case.
     */
    public static void updatePlayerData(Player player, boolean forceAsync, boolean release, Runnable callback){
        final UUID uuid = player.getUniqueId();
        final String name = player.getName();
        // Name, location and NBT are read here on the calling thread, so the runnable works only
        // from these captured values and never touches the Player.
        final Location location = player.getLocation();
        NBTCompoundWrapper nbtCompoundWrapper = new NBTCompoundWrapper(NBTReflectionUtil.getEntityNBTTagCompound(NBTReflectionUtil.getNMSEntity(player)));
        Runnable runnable = () -> {
            try {
                PlayerDataNBT playerDataNBT = new PlayerDataNBT(nbtCompoundWrapper);
                // An existing Redis record is updated, so fields whose sync option is off keep
                // their stored values. With no record, a fresh one keyed by the UUID is started.
                PlayerData playerData = PlayerData.fromRedis(uuid);
                if(playerData==null){
                    playerData = new PlayerData();
                    playerData.setPlayerUUID(uuid);
                }
                playerData.setName(name);
                playerDataNBT.saveToPlayerData(playerData);
                // Rotation is only stored when location syncing is also on.
                if(Option.SYNC_LOCATION.get()) {
                    playerData.setDimension(location.getWorld().getName());
                    playerData.setX(location.getX());
                    playerData.setY(location.getY());
                    playerData.setZ(location.getZ());
                    if(Option.SYNC_ROTATION.get()) {
                        playerData.setYaw(location.getYaw());
                        playerData.setPitch(location.getPitch());
                    }
                }
                // The backup message and, when release is set, the free state follow only if this
                // write did not throw.
                playerData.toRedis();
                //发送备份消息
                new RedisMessageBackup(uuid).send();
                if (release) {
                    PlayerDataStateFree.set(uuid);
                }
            }catch (Throwable e){
                e.printStackTrace();
            }finally {
                // In finally so that a quit callback runs even when the save fails.
                if(callback!=null){
                    callback.run();
                }
            }
        };
        // With forceAsync false the whole save, including the Redis calls, blocks the calling
        // thread.
        if(forceAsync){
            Bukkit.getScheduler().runTaskAsynchronously(MagicSyncPlugin.getInstance(), runnable);
        }else{
            runnable.run();
        }

    }

    /**
     * Returns the handler chosen by initVolatileCodeHandler, or null if that has not run yet.
     */
    public static VolatileCodeHandler getVolatileCodeHandler() {
        return volatileCodeHandler;
    }
}
