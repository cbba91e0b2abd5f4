/*
 * Runs the proxy side of the plugin. onEnable loads config.yml (copying the bundled
 * bungee-config.yml on first run), options and messages, and opens the SQL database. It then
 * starts a daemon thread that passes Redis messages to RedisListener, registers the login
 * listeners and the admin command with its argument contexts and completions, schedules a
 * repeating backup check and finally calls license. The static instance and sqlDatabase are filled
 * in onEnable and read from other classes, so they are null before it runs. getMagicSyncAPI picks
 * Licensed or Unlicensed on every call, following whatever LicenseService reports at that moment.
 */
package pku.yim.magicsync.bungee;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginDescription;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

import pku.yim.magicsync.bungee.api.Licensed;
import pku.yim.magicsync.bungee.api.MagicSyncAPI;
import pku.yim.magicsync.bungee.api.Unlicensed;
import pku.yim.magicsync.bungee.command.AdminCommand;
import pku.yim.magicsync.bungee.command.completion.PlayerDataFile;
import pku.yim.magicsync.bungee.command.completion.PlayerDataFolder;
import pku.yim.magicsync.bungee.config.OptionLoader;
import pku.yim.magicsync.bungee.database.SqlDatabase;
import pku.yim.magicsync.bungee.listener.PostLoginListener;
import pku.yim.magicsync.bungee.listener.PreventLoginListener;
import pku.yim.magicsync.bungee.listener.RedisListener;
import pku.yim.magicsync.bungee.util.LicenseService;
import pku.yim.magicsync.common.config.Lang;
import pku.yim.magicsync.common.config.Option;
import pku.yim.magicsync.common.redis.RedisManager;
import pku.yim.magicsync.libs.acf.BungeeCommandManager;

public class MagicSyncBungee extends Plugin {
    private static final MagicSyncAPI UNLICENSED = new Unlicensed();
    private static final MagicSyncAPI LICENSED = new Licensed();
    private static MagicSyncBungee instance;
    /**
     * Static so the API and listener classes can reach the database through getSqlDatabase without
     * an instance; it holds whatever onEnable last created.
     */
    private static SqlDatabase sqlDatabase;
    private Configuration config;
    private BungeeCommandManager commandManager;

    public MagicSyncBungee() {
    }

    public MagicSyncBungee(ProxyServer proxy, PluginDescription description) {
        super(proxy, description);
    }

    public static MagicSyncBungee getInstance() {
        return instance;
    }

    public static MagicSyncAPI getMagicSyncAPI() {
        return LicenseService.isLicensed() ? LICENSED : UNLICENSED;
    }

    public static SqlDatabase getSqlDatabase() {
        return sqlDatabase;
    }

    public Configuration getConfig() {
        return config;
    }

    /**
     * Only a missing config.yml is replaced by the bundled default, so an edited file is kept; an
     * IOException is rethrown unchecked, which aborts onEnable because this runs first there.
     */
    public void reloadConfig() {
        File file = new File(getDataFolder(), "config.yml");
        try {
            if (!file.exists()) {
                // Files.copy does not create parent directories, so the data folder must exist
                // before the copy.
                getDataFolder().mkdirs();
                try (InputStream in = getResourceAsStream("bungee-config.yml")) {
                    Files.copy(in, file.toPath());
                }
            }
            config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onEnable() {
        instance = this;
        // Config is loaded before Lang.reload, whose lookup reads config for every key, and the
        // Option values used further down (database, login guard, backup timing) are read only
        // after OptionLoader.reload.
        reloadConfig();
        OptionLoader.reload();
        Lang.setConsoleSender(s -> getProxy().getConsole().sendMessage(s));
        // Each message key is looked up in config.yml with the Lang default as fallback, then '&'
        // colour codes are turned into section-sign codes.
        Lang.reload((key, def) -> ChatColor.translateAlternateColorCodes('&', config.getString(key, def)));
        try {
            // Connecting and creating the table happen in the constructor; a SQLException stops
            // the plugin from enabling.
            sqlDatabase = new SqlDatabase();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        // The Redis listener gets its own daemon thread named MagicSync-Redis, so
        // RedisListener.onRedisMessage runs off the proxy's own threads and the thread does not
        // hold the JVM open at shutdown.
        Thread subscriber = new Thread(RedisManager.getInstance().buildListener(RedisListener::onRedisMessage), "MagicSync-Redis");
        subscriber.setDaemon(true);
        subscriber.start();
        getProxy().getPluginManager().registerListener(this, new PostLoginListener());
        if (Option.PREVENT_LOGIN_BEFORE_LICENSE.get()) {
            getProxy().getPluginManager().registerListener(this, new PreventLoginListener());
        }

        File backups = new File(getDataFolder(), "backups");
        commandManager = new BungeeCommandManager(this);
        // Both contexts take the next argument as a path under the data folder's backups
        // directory, so 'a/b.dat' (the form backupfiles offers) becomes backups/a/b.dat and 'a'
        // becomes backups/a; existence is not checked here.
        commandManager.getCommandContexts().registerContext(PlayerDataFile.class, c -> new PlayerDataFile(new File(backups, c.popFirstArg())));
        commandManager.getCommandContexts().registerContext(PlayerDataFolder.class, c -> new PlayerDataFolder(new File(backups, c.popFirstArg())));
        // Recomputed on each request through whichever API getMagicSyncAPI returns at that moment.
        commandManager.getCommandCompletions().registerCompletion("playernames", c -> getMagicSyncAPI().getPlayerNames());
        commandManager.getCommandCompletions().registerCompletion("playernameanduuids", c -> {
            // A set, so a string that is both a name and a UUID appears once.
            Set<String> completions = new HashSet<>(getMagicSyncAPI().getPlayerNames());
            completions.addAll(getMagicSyncAPI().getPlayerUUIDs());
            return completions;
        });
        commandManager.getCommandCompletions().registerCompletion("backupfolders", c -> {
            List<String> completions = new ArrayList<>();
            for (File folder : listBackupFolders()) {
                completions.add(folder.getName());
            }
            return completions;
        });
        commandManager.getCommandCompletions().registerCompletion("backupfiles", c -> {
            List<String> completions = new ArrayList<>();
            for (File folder : listBackupFolders()) {
                for (String file : folder.list()) {
                    // Entries use folder/file form, which the PlayerDataFile context resolves back
                    // under backups.
                    completions.add(folder.getName() + "/" + file);
                }
            }
            return completions;
        });
        commandManager.getLocales().addMessageBundle("magicsync", Locale.ENGLISH);
        commandManager.registerCommand(new AdminCommand());

        // Interval in minutes; the first check runs one interval after enable, not at once, and
        // each run asks getMagicSyncAPI afresh. Example: 10 runs the check at 10, 20, 30 minutes.
        long checkInterval = Option.BACKUP_CHECK_INTERVAL.get();
        getProxy().getScheduler().schedule(this, () -> checkBackup(getMagicSyncAPI()), checkInterval, checkInterval, TimeUnit.MINUTES);
        license();
    }

    @Override
    public void onDisable() {
        // Assumes onEnable finished, since commandManager and sqlDatabase are used without null
        // checks.
        commandManager.unregisterCommands();
        // Cancels every task this plugin scheduled, including the periodic backup check.
        getProxy().getScheduler().cancel(this);
        RedisManager.getInstance().close();
        try {
            sqlDatabase.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the console and the host, port and user from the license section of config.yml to
     * LicenseService.
     */
    public void license() {
        LicenseService.license(getProxy().getConsole(), config.getString("license.host"), config.getInt("license.port"), config.getString("license.user"));
    }

    /**
     * listFiles gives null when backups is missing or unreadable; returning an empty array lets
     * callers loop without a check.
     */
    private File[] listBackupFolders() {
        File[] folders = new File(getDataFolder(), "backups").listFiles(File::isDirectory);
        return folders == null ? new File[0] : folders;
    }

    // Backs up when the newest backup is older than backup.interval minutes, keeping at most backup.max-backups folders.
    public void checkBackup(MagicSyncAPI api) {
        File[] folders = listBackupFolders();
        // With no backup folders newest stays 0, so the age below is the whole current time and
        // the first check backs up.
        long newest = 0;
        for (File folder : folders) {
            newest = Math.max(newest, folder.lastModified());
        }
        // Example: with backup.interval 60 and a newest folder modified 30 minutes ago, 1,800,000
        // < 3,600,000 ms, so the check returns. A folder's lastModified changes when entries
        // inside it are added or removed.
        if (System.currentTimeMillis() - newest < Option.BACKUP_INTERVAL.get() * 60000L) {
            return;
        }
        // Named by local time to the second; two backups within the same second write into one
        // folder.
        api.backupImmediately(new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date()));
        // Listed again so the new folder counts toward the limit.
        folders = listBackupFolders();
        // Oldest first, so the loop deletes the first length - max folders. Example: 7 folders
        // with backup.max-backups 5 removes the two oldest; when max is at least the count the
        // loop does nothing.
        Arrays.sort(folders, Comparator.comparingLong(File::lastModified));
        for (int i = 0; i < folders.length - Option.BACKUP_MAX_BACKUPS.get(); i++) {
            // File.delete removes only empty directories, so the files inside go first.
            for (File file : folders[i].listFiles()) {
                file.delete();
            }
            folders[i].delete();
        }
    }
}
