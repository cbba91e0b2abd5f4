/*
 * Wraps a backup folder so the rollbackall file command can take it as a typed argument.
 */
package pku.yim.magicsync.bungee.command.completion;

import java.io.File;

public class PlayerDataFolder {
    private final File folder;

    public PlayerDataFolder(File folder) {
        this.folder = folder;
    }

    public File getFolder() {
        return folder;
    }
}
