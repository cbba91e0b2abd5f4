/*
 * Wraps a backup file so the rollback file command can take it as a typed argument.
 */
package pku.yim.magicsync.bungee.command.completion;

import java.io.File;

public class PlayerDataFile {
    private final File file;

    public PlayerDataFile(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
