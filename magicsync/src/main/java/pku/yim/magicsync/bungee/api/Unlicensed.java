/*
 * Stands in for the API with every action left as a no-op: both name and UUID queries return a new
 * empty set, and UUID lookup returns null.
 */
package pku.yim.magicsync.bungee.api;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.connection.ProxiedPlayer;

public class Unlicensed implements MagicSyncAPI {

    @Override
    public void rollbackFromSql(String playerNameOrUUID) {

    }

    @Override
    public void rollbackFromFile(File file) {

    }

    @Override
    public void rollbackFromFolder(File folder) {

    }

    @Override
    public void backupImmediately(String folderName) {

    }

    @Override
    public Set<String> getPlayerUUIDs() {
        return new HashSet<>();
    }

    @Override
    public Set<String> getPlayerNames() {
        return new HashSet<>();
    }

    @Override
    public void freeAll() {

    }

    @Override
    public void tploc(ProxiedPlayer player, String server, String world, double x, double y, double z, float yaw, float pitch) {

    }

    /**
     * Callers that look up a player by name, such as the free and playerid commands, get null back
     * from this class.
     */
    @Override
    public UUID getPlayerUUID(String name) {
        return null;
    }
}
