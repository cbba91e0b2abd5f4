/*
 * Carries a player's synchronized data through login, join and quit on servers that share Redis.
 * The async pre-login handler reads the data state, asks another holding server to release it and
 * waits, then caches the PlayerData in memoryDataCache. The spawn handler uses that cache for the
 * location, and the join handler marks the state as in use by this server, then consumes the cache
 * entry and writes it onto the player. On quit, data is saved only while this server still holds
 * the state. The listener also saves edits from DataEditor GUIs when they close, and keeps a
 * shared map of online players.
 */
package pku.yim.magicsync.plugin.listener;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.WorldSaveEvent;
import org.spigotmc.event.player.PlayerSpawnLocationEvent;

import pku.yim.magicsync.common.config.Lang;
import pku.yim.magicsync.common.config.Option;
import pku.yim.magicsync.common.data.PlayerData;
import pku.yim.magicsync.common.data.state.PlayerDataState;
import pku.yim.magicsync.common.data.state.PlayerDataStateFree;
import pku.yim.magicsync.common.data.state.PlayerDataStateInUse;
import pku.yim.magicsync.common.redis.message.RedisMessageDisconnect;
import pku.yim.magicsync.common.redis.message.RedisMessageRelease;
import pku.yim.magicsync.plugin.MagicSyncPlugin;
import pku.yim.magicsync.plugin.core.PlayerDataHandler;
import pku.yim.magicsync.plugin.gui.DataEditor;
import pku.yim.magicsync.plugin.gui.InventoryEditHolder;
import pku.yim.magicsync.plugin.hook.EconomyHook;
import pku.yim.magicsync.plugin.teleport.TeleportLocation;
import pku.yim.magicsync.plugin.teleport.TeleportManager;

public class PlayerListener implements Listener {
    /**
     * Filled during pre-login, read at spawn, and removed at join or on a refused login. It is a
     * concurrent map because pre-login runs off the main server thread.
     */
    private static final Map<UUID, PlayerData> memoryDataCache = new ConcurrentHashMap<>();
    private static final Map<UUID, Player> onlinePlayers = new ConcurrentHashMap<>();

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onAsyncPlayerPreLogin(AsyncPlayerPreLoginEvent event) {
        // Runs at HIGHEST priority, so it can skip all Redis work when an earlier handler has
        // already denied the login.
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            return;
        }
        final UUID playerUUID = event.getUniqueId();
        PlayerDataState state = PlayerDataState.fromRedis(playerUUID);
        // No state means a new player. Nothing is cached, so the join handler finds no data and
        // only marks the state in use.
        if (state == null) {
            if (Option.DEBUG.get()) {
                Lang.console("[调试]&6新玩家 " + playerUUID + " 即将加入游戏");
            }
            return;
        }
        if (state instanceof PlayerDataStateInUse) {
            PlayerDataStateInUse inUseState = (PlayerDataStateInUse) state;
            String serverUUID = inUseState.getServerUUID();
            // When the data is in use by this server itself, no release is requested and loading
            // proceeds directly.
            if (!serverUUID.equals(MagicSyncPlugin.getServerUUID())) {
                if (Option.DEBUG.get()) {
                    Lang.console("[调试]&6玩家 " + playerUUID + " 在其他服务器: " + serverUUID + ", 发送释放请求");
                }
                new RedisMessageRelease(playerUUID, serverUUID).send();
                // Wait until the other server releases the data or the timeout passes
                long timeout = System.currentTimeMillis() + Option.LOGIN_WAIT_TIMEOUT.get();
                state = PlayerDataState.fromRedis(playerUUID);
                while (!(state instanceof PlayerDataStateFree) && System.currentTimeMillis() < timeout) {
                    state = PlayerDataState.fromRedis(playerUUID);
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // Restores the interrupt flag. Leaving the loop with a non-free state
                        // leads to the kick below.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                if (!(state instanceof PlayerDataStateFree)) {
                    event.setLoginResult(AsyncPlayerPreLoginEvent.Result.KICK_OTHER);
                    Lang.PLAYER_DATA_IN_USE.console();
                    Lang.console("PlayerUUID: " + playerUUID + ", ServerUUID: " + MagicSyncPlugin.getServerUUID());
                    return;
                }
            }
        }
        // At this point the state exists and is either free or held by this server, so stored data
        // is expected.
        PlayerData data = PlayerData.fromRedis(playerUUID);
        if (data == null) {
            event.setLoginResult(AsyncPlayerPreLoginEvent.Result.KICK_OTHER);
            MagicSyncPlugin.getInstance().getLogger().severe("Player data is null, this should not happen");
            return;
        }
        memoryDataCache.put(playerUUID, data);
        if (Option.DEBUG.get()) {
            Lang.console("[调试]&6玩家 " + playerUUID + "数据已经准备就绪, 等待玩家加入游戏");
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerLogin(PlayerLoginEvent event) {
        // A login refused after pre-login already cached data, so the entry is dropped and a
        // disconnect message is sent for this server.
        if (event.getResult() != PlayerLoginEvent.Result.ALLOWED) {
            UUID uuid = event.getPlayer().getUniqueId();
            Lang.console("[调试]&6玩家 " + uuid + "登陆被禁止, 将其链接断开");
            new RedisMessageDisconnect(uuid, MagicSyncPlugin.getServerUUID()).send();
            memoryDataCache.remove(uuid);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerSpawn(PlayerSpawnLocationEvent event) {
        UUID playerUUID = event.getPlayer().getUniqueId();
        PlayerData data = memoryDataCache.get(playerUUID);
        // The pending teleport is popped on every spawn so it is consumed once, and when present
        // it takes precedence over the synced location. LOWEST priority lets later handlers still
        // change the spawn location.
        TeleportLocation location = TeleportManager.popTeleportLocation(playerUUID);
        if (data != null && Option.SYNC_LOCATION.get() && location == null) {
            syncLocation(data, event);
        }
        if (location != null) {
            event.setSpawnLocation(location.getLocation());
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID playerUUID = player.getUniqueId();
        // The disconnect message is sent from a task scheduled on the main thread rather than
        // inside this handler.
        Bukkit.getScheduler().runTask(MagicSyncPlugin.getInstance(),()-> new RedisMessageDisconnect(playerUUID, MagicSyncPlugin.getServerUUID()).send());
        // The state is marked in use by this server even when nothing was cached, for example for
        // a new player.
        PlayerDataStateInUse.set(playerUUID, MagicSyncPlugin.getServerUUID());
        onlinePlayers.put(playerUUID, player);
        if (Option.DEBUG.get()) {
            Lang.console("[调试]&6玩家" + playerUUID + "数据已在本服锁定");
        }
        // Removing the entry consumes it, so the data is written to the player at most once per
        // login.
        PlayerData data = memoryDataCache.remove(playerUUID);
        if (data == null) {
            return;
        }
        PlayerDataHandler.writeDataToPlayer(data, event.getPlayer());
        if (Option.DEBUG.get()) {
            Lang.console("[调试]&6玩家 " + playerUUID + "数据已经写入玩家nbt");
        }
        if (Option.SYNC_MONEY.get() && EconomyHook.isHooked()) {
            // Sets the balance to the stored amount by depositing or withdrawing the difference.
            EconomyHook.set(player, data.getMoney());
            if (Option.DEBUG.get()) {
                Lang.console("[调试]&6玩家 " + playerUUID + "金币已经同步");
            }
        }
    }

    private void syncLocation(PlayerData data, PlayerSpawnLocationEvent event) {
        String worldName = data.getDimension();
        // A missing world name, or a world not loaded on this server, leaves the default spawn
        // location in place.
        if (worldName == null) {
            return;
        }
        World world = Bukkit.getWorld(worldName);
        if (world == null) {
            return;
        }
        Location location;
        if (Option.SYNC_ROTATION.get()) {
            location = new Location(world, data.getX(), data.getY(), data.getZ(), data.getYaw(), data.getPitch());
        } else {
            location = new Location(world, data.getX(), data.getY(), data.getZ());
        }
        event.setSpawnLocation(location);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerQuit(PlayerQuitEvent event) {
        final UUID uuid = event.getPlayer().getUniqueId();
        // The player is removed from the online map before the state check, so the map is updated
        // even if the check below throws.
        onlinePlayers.remove(uuid);
        PlayerDataState state = PlayerDataState.fromRedis(uuid);
        if (state == null) {
            throw new RuntimeException("Player data state is null");
        }
        // Only save the data if it is still locked by this server
        if (state instanceof PlayerDataStateInUse) {
            PlayerDataStateInUse inUseState = (PlayerDataStateInUse) state;
            String serverUUID = inUseState.getServerUUID();
            if (serverUUID.equals(MagicSyncPlugin.getServerUUID())) {
                PlayerDataHandler.onPlayerQuit(event.getPlayer(), null);
                if (Option.DEBUG.get()) {
                    Lang.console("[调试]&6玩家 " + uuid + "已经退出游戏, NBT数据已经写入redis");
                }
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onWorldSave(WorldSaveEvent event) {
        // Backups on world save run only when the option is enabled.
        if (Option.BACKUP_ON_WORLD_SAVE.get()) {
            PlayerDataHandler.onWorldSave(event.getWorld());
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        // Only GUIs built by DataEditor carry this holder, so every other inventory is ignored.
        if (!(event.getInventory().getHolder() instanceof InventoryEditHolder)) {
            return;
        }
        InventoryEditHolder holder = (InventoryEditHolder) event.getInventory().getHolder();
        // This PlayerData was loaded when the GUI opened. Only its inventory or ender chest bytes
        // are replaced before it is written back to Redis.
        PlayerData data = holder.getPlayerData();
        if (holder.isEnderChest()) {
            // An empty chest encodes to null, and that null is stored as the ender chest value.
            data.setEnderChest(DataEditor.ender2data(event.getInventory()));
            data.toRedis();
            event.getPlayer().sendMessage(Lang.PLAYER_ENDER_CHEST_SAVE_SUCCESS.toString());
        } else {
            data.setInventory(DataEditor.inv2data(event.getInventory()));
            data.toRedis();
            event.getPlayer().sendMessage(Lang.PLAYER_INVENTORY_SAVE_SUCCESS.toString());
        }
    }

    /**
     * Returns the live concurrent map itself, not a copy.
     */
    public static Map<UUID, Player> getOnlinePlayers() {
        return onlinePlayers;
    }
}
