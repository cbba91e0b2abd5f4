/*
 * Runs the game-server side of the plugin. onEnable writes the default config, loads options and
 * messages, and loads or creates a persistent server UUID in server_uuid.yml. It then starts the
 * Redis subscriber thread, sets up player data handling, the optional economy hook, the player
 * listener and four commands, and starts the crash watchdog. An invalid stored UUID disables the
 * plugin before any of that, and onDisable uses a null commandManager to recognise that case. The
 * static instance and serverUUID are set early in onEnable for other classes to read.
 */
package pku.yim.magicsync.plugin;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Timer;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

import pku.yim.magicsync.common.config.Lang;
import pku.yim.magicsync.common.config.Option;
import pku.yim.magicsync.common.redis.RedisManager;
import pku.yim.magicsync.common.util.Util;
import pku.yim.magicsync.libs.acf.BukkitCommandManager;
import pku.yim.magicsync.plugin.command.InventoryCommand;
import pku.yim.magicsync.plugin.command.MainCommand;
import pku.yim.magicsync.plugin.command.TeleportCommand;
import pku.yim.magicsync.plugin.command.TestCommand;
import pku.yim.magicsync.plugin.config.OptionLoader;
import pku.yim.magicsync.plugin.core.PlayerDataHandler;
import pku.yim.magicsync.plugin.hook.EconomyHook;
import pku.yim.magicsync.plugin.listener.PlayerListener;
import pku.yim.magicsync.plugin.listener.RedisListener;
import pku.yim.magicsync.plugin.watchdog.CrashWatchdog;

public class MagicSyncPlugin extends JavaPlugin {
    private static MagicSyncPlugin instance;
    private static String serverUUID;
    private BukkitCommandManager commandManager;
    private Timer watchdogTimer;
    private BukkitTask watchdogFeeder;

    public static MagicSyncPlugin getInstance() {
        return instance;
    }

    public static String getServerUUID() {
        return serverUUID;
    }

    @Override
    public void onEnable() {
        instance = this;
        // Writes the bundled config.yml only when none exists, before options and messages are
        // read from it.
        saveDefaultConfig();
        OptionLoader.reload();
        Lang.setConsoleSender(s -> Bukkit.getConsoleSender().sendMessage(s));
        Lang.reload((key, def) -> ChatColor.translateAlternateColorCodes('&', getConfig().getString(key, def)));

        File serverUUIDFile = new File(getDataFolder(), "server_uuid.yml");
        YamlConfiguration serverUUIDConfig = YamlConfiguration.loadConfiguration(serverUUIDFile);
        serverUUID = serverUUIDConfig.getString("server-uuid");
        // On first start the missing server-uuid key gives null, so a random UUID is created and
        // saved to keep the same ID on later starts; if saving fails, this run uses the new ID and
        // the next start makes another.
        if (serverUUID == null) {
            serverUUID = UUID.randomUUID().toString();
            serverUUIDConfig.set("server-uuid", serverUUID);
            try {
                serverUUIDConfig.save(serverUUIDFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (!Util.isValidUUID(serverUUID)) {
            Lang.SERVER_UUID_INVALID.console();
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }
        // An empty name only logs a warning; startup continues.
        if (Option.SERVER_NAME_ON_BUNGEE.get().isEmpty()) {
            Lang.SERVER_NAME_ON_BUNGEE_NOT_SET.console();
        }

        // The same daemon-thread arrangement as on the proxy: RedisListener.onRedisMessage runs on
        // MagicSync-Redis, off the server thread.
        Thread subscriber = new Thread(RedisManager.getInstance().buildListener(RedisListener::onRedisMessage), "MagicSync-Redis");
        subscriber.setDaemon(true);
        subscriber.start();
        PlayerDataHandler.initVolatileCodeHandler();
        if (Option.SYNC_MONEY.get()) {
            EconomyHook.init();
        }
        Bukkit.getPluginManager().registerEvents(new PlayerListener(), this);

        commandManager = new BukkitCommandManager(this);
        commandManager.getLocales().addMessageBundle("magicsync", Locale.ENGLISH);
        commandManager.registerCommand(new MainCommand());
        commandManager.registerCommand(new InventoryCommand());
        commandManager.registerCommand(new TeleportCommand());
        commandManager.registerCommand(new TestCommand());
        reloadWatchdog();
    }

    @Override
    public void onDisable() {
        if (commandManager == null) {
            // Not started: the server UUID was invalid
            return;
        }
        // Always set here, because reloadWatchdog creates the timer even when the watchdog option
        // is off.
        watchdogTimer.cancel();
        commandManager.unregisterCommands();
        // Runs before RedisManager.close, so the handler still has an open Redis connection.
        PlayerDataHandler.onPluginDisable(Bukkit.getOnlinePlayers());
        RedisManager.getInstance().close();
    }

    // The watchdog runs every crash-timeout ms and is fed each tick by the server thread.
    public void reloadWatchdog() {
        // The old timer and feeder are cancelled first, so calling this again does not leave two
        // watchdogs running.
        if (watchdogTimer != null) {
            watchdogTimer.cancel();
        }
        if (watchdogFeeder != null) {
            watchdogFeeder.cancel();
        }
        watchdogTimer = new Timer("MagicSync-Watchdog", true);
        if (!Option.CRASH_WATCHDOG.get()) {
            return;
        }
        // The watchdog is given the thread calling this method, which is the server main thread
        // when called from onEnable; a reload must call it from that thread too.
        CrashWatchdog watchdog = new CrashWatchdog(Thread.currentThread());
        // First run after one timeout, then every timeout in milliseconds; for example, 30000
        // checks every 30 seconds.
        watchdogTimer.schedule(watchdog, Option.CRASH_TIMEOUT.get(), Option.CRASH_TIMEOUT.get());
        // feed runs on the server thread every tick from the first tick on, so feeding stops
        // whenever that thread stalls.
        watchdogFeeder = Bukkit.getScheduler().runTaskTimer(this, watchdog::feed, 1, 1);
    }
}
