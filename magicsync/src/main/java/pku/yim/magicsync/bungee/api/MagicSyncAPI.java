package pku.yim.magicsync.bungee.api;

import java.io.File;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.connection.ProxiedPlayer;

/**
 * The Bungee MagicSync API.
 */
public interface MagicSyncAPI {

    /**
     * Rollback player data from sql
     *
     * @param playerNameOrUUID The player name or uuid string.
     */
    void rollbackFromSql(String playerNameOrUUID);

    /**
     * Rollback data from a backup file
     *
     * @param file The backup file.
     */
    void rollbackFromFile(File file);

    /**
     * Rollback data from folder
     *
     * @param folder The backup folder.
     */
    void rollbackFromFolder(File folder);

    /**
     * Backup all data immediately.
     *
     * @param folderName The backup folder name.
     */
    void backupImmediately(String folderName);

    /**
     * Known player UUIDs as strings. The Unlicensed implementation returns a new empty set, never
     * null.
     */
    Set<String> getPlayerUUIDs();

    Set<String> getPlayerNames();

    /**
     * Set all players data free.
     */
    void freeAll();

    /**
     * Teleport player to a location.
     *
     * @param player The player need to be teleported.
     * @param server The server name.
     * @param world The world name.
     * @param x Teleport to x.
     * @param y Teleport to y.
     * @param z Teleport to z.
     * @param yaw Teleport to yaw.
     * @param pitch Teleport to pitch.
     */
    void tploc(ProxiedPlayer player, String server, String world, double x, double y, double z, float yaw, float pitch);

    /**
     * Get player uuid from name
     *
     * @param name The player name.
     */
    UUID getPlayerUUID(String name);
}
