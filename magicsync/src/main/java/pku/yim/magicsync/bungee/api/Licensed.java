/*
 * Implements the proxy API against Redis, SQL and backup files. Rollbacks take a player's data
 * from SQL, one backup file or every file in a folder, write it to Redis and publish a rollback
 * message for that UUID; backupImmediately goes the other way, writing every player with a Redis
 * state key to a .dat file under backups/<folderName>. Name and UUID lookups scan the rows from
 * SqlDatabase.getPlayers, which carry only UUID and name. SQL errors are printed and treated as no
 * data, so callers get a not-found message or an empty result instead of an exception.
 */
package pku.yim.magicsync.bungee.api;

import java.io.File;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;

import pku.yim.magicsync.bungee.MagicSyncBungee;
import pku.yim.magicsync.common.config.Lang;
import pku.yim.magicsync.common.config.Option;
import pku.yim.magicsync.common.data.PlayerData;
import pku.yim.magicsync.common.data.state.PlayerDataStateFree;
import pku.yim.magicsync.common.redis.RedisManager;
import pku.yim.magicsync.common.redis.message.RedisMessageRollback;
import pku.yim.magicsync.common.redis.message.RedisMessageTeleportLocation;
import pku.yim.magicsync.common.util.Util;
import pku.yim.magicsync.libs.uuid.FastUUID;

public class Licensed implements MagicSyncAPI {

    @Override
    public void rollbackFromSql(String playerNameOrUUID) {
        // A string in UUID form is parsed directly; anything else is taken as a name, which gives
        // null when no row matches.
        UUID playerUUID = Util.isValidUUID(playerNameOrUUID) ? FastUUID.parseUUID(playerNameOrUUID) : getPlayerUUID(playerNameOrUUID);
        PlayerData playerData = null;
        try {
            if (playerUUID != null) {
                // With a null UUID the query is skipped and the not-found message below is sent.
                playerData = MagicSyncBungee.getSqlDatabase().getPlayerData(playerUUID);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // An unknown player and a SQL failure both end here with the same console message naming
        // the input.
        if (playerData == null) {
            Lang.console(Lang.COMMAND_PLAYER_DATA_NOT_FOUND + playerNameOrUUID);
            return;
        }
        rollback(playerData);
    }

    @Override
    public void rollbackFromFile(File file) {
        // A directory or missing path is reported as not found without being read.
        PlayerData playerData = file.isFile() ? PlayerData.fromFile(file) : null;
        if (playerData == null) {
            Lang.console(Lang.COMMAND_PLAYER_DATA_FILE_NOT_FOUND + file.getPath());
            return;
        }
        rollback(playerData);
    }

    @Override
    public void rollbackFromFolder(File folder) {
        // listFiles gives null when the path is not a readable directory, reported once;
        // subdirectories are skipped, an empty folder does nothing, and each file goes through
        // rollbackFromFile so a bad file reports only itself.
        File[] files = folder.listFiles(File::isFile);
        if (files == null) {
            Lang.console(Lang.COMMAND_PLAYER_DATA_FILE_NOT_FOUND + folder.getPath());
            return;
        }
        for (File file : files) {
            rollbackFromFile(file);
        }
    }

    /**
     * Redis is written before the rollback message for the same UUID is published, so the data is
     * already in place when the message goes out.
     */
    private static void rollback(PlayerData playerData) {
        playerData.toRedis();
        new RedisMessageRollback(playerData.getPlayerUUID()).send();
    }

    @Override
    public void backupImmediately(String folderName) {
        // The same backups tree that MagicSyncBungee lists and prunes; mkdirs also creates backups
        // itself on first use.
        File folder = new File(MagicSyncBungee.getInstance().getDataFolder(), "backups" + File.separator + folderName);
        folder.mkdirs();
        for (UUID playerUUID : getRedisPlayerUUIDs()) {
            PlayerData playerData = PlayerData.fromRedis(playerUUID);
            // A player for whom fromRedis returns null gets no file.
            if (playerData != null) {
                playerData.toFile(new File(folder, playerUUID + ".dat"));
            }
        }
    }

    // Every player with a state in Redis
    private static Set<UUID> getRedisPlayerUUIDs() {
        Set<UUID> playerUUIDs = new HashSet<>();
        String prefix = Option.REDIS_STATE_PREFIX.get();
        // Keys are matched as prefix + '*' and the prefix is cut off, so the rest of every
        // matching key is parsed as a UUID; the set drops duplicates.
        for (String key : RedisManager.getInstance().getKeys(prefix + "*")) {
            playerUUIDs.add(FastUUID.parseUUID(key.substring(prefix.length())));
        }
        return playerUUIDs;
    }

    private static List<PlayerData> getSqlPlayers() {
        try {
            return MagicSyncBungee.getSqlDatabase().getPlayers();
        } catch (SQLException e) {
            e.printStackTrace();
            return List.of();
        }
    }

    @Override
    public Set<String> getPlayerUUIDs() {
        Set<String> playerUUIDs = new HashSet<>();
        for (PlayerData playerData : getSqlPlayers()) {
            playerUUIDs.add(FastUUID.toString(playerData.getPlayerUUID()));
        }
        return playerUUIDs;
    }

    @Override
    public Set<String> getPlayerNames() {
        Set<String> playerNames = new HashSet<>();
        for (PlayerData playerData : getSqlPlayers()) {
            // Rows without a name are left out.
            if (playerData.getName() != null) {
                playerNames.add(playerData.getName());
            }
        }
        return playerNames;
    }

    @Override
    public void freeAll() {
        for (UUID playerUUID : getRedisPlayerUUIDs()) {
            // Only players not connected to this proxy are set free; online players keep their
            // state.
            if (ProxyServer.getInstance().getPlayer(playerUUID) == null) {
                PlayerDataStateFree.set(playerUUID);
            }
        }
    }

    @Override
    public void tploc(ProxiedPlayer player, String server, String world, double x, double y, double z, float yaw, float pitch) {
        RedisMessageTeleportLocation message = new RedisMessageTeleportLocation();
        message.setSourceServerID("bungee");
        message.setPlayerUUID(player.getUniqueId());
        message.setServerName(server);
        message.setWorldName(world);
        message.setX(x);
        message.setY(y);
        message.setZ(z);
        message.setYaw(yaw);
        message.setPitch(pitch);
        message.send();
    }

    @Override
    public UUID getPlayerUUID(String name) {
        for (PlayerData playerData : getSqlPlayers()) {
            // The first row with an exactly equal, case-sensitive name wins; each call reads all
            // rows again, and a null name throws NullPointerException.
            if (name.equals(playerData.getName())) {
                return playerData.getPlayerUUID();
            }
        }
        return null;
    }
}
