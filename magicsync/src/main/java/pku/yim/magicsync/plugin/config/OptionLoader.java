/*
 * Copies settings from the plugin's config into the Option constants. Each Option is given the
 * FileConfiguration getter for its own type: getBoolean, getString, getInt or getLong. It must run
 * after the config is loaded or reloaded, which MainCommand.reload does first. Otherwise the
 * Options keep the previous file's values.
 */
package pku.yim.magicsync.plugin.config;

import org.bukkit.configuration.file.FileConfiguration;

import pku.yim.magicsync.common.config.Option;
import pku.yim.magicsync.plugin.MagicSyncPlugin;

public class OptionLoader {

    public static void reload() {
        // The config object is fetched once, so every option below reads from the same
        // FileConfiguration.
        final FileConfiguration config = MagicSyncPlugin.getInstance().getConfig();
        Option.DEBUG.set(config::getBoolean);
        Option.REDIS_HOST.set(config::getString);
        // The port is read as an int, while the wait and crash timeouts below are read as longs.
        Option.REDIS_PORT.set(config::getInt);
        Option.REDIS_USER.set(config::getString);
        Option.REDIS_PASSWORD.set(config::getString);
        Option.REDIS_STATE_PREFIX.set(config::getString);
        Option.REDIS_DATA_PREFIX.set(config::getString);
        Option.REDIS_MESSAGE_CHANNEL.set(config::getString);
        Option.LOGIN_WAIT_TIMEOUT.set(config::getLong);
        Option.MAIN_WORLD_NAME.set(config::getString);
        Option.BACKUP_ON_WORLD_SAVE.set(config::getBoolean);
        // TeleportCommand compares this value with the requested server name to decide between a
        // local and a cross-server teleport.
        Option.SERVER_NAME_ON_BUNGEE.set(config::getString);
        // Only the options are set here; MainCommand.reload calls reloadWatchdog separately
        // afterwards.
        Option.CRASH_WATCHDOG.set(config::getBoolean);
        Option.CRASH_TIMEOUT.set(config::getLong);
        Option.SYNC_INVENTORY.set(config::getBoolean);
        Option.SYNC_ENDER_CHEST.set(config::getBoolean);
        Option.SYNC_HEALTH.set(config::getBoolean);
        Option.SYNC_ATTRIBUTES.set(config::getBoolean);
        Option.SYNC_FOOD_LEVEL.set(config::getBoolean);
        Option.SYNC_EXPERIENCE.set(config::getBoolean);
        Option.SYNC_POTION_EFFECTS.set(config::getBoolean);
        Option.SYNC_IS_FLYING.set(config::getBoolean);
        Option.SYNC_CAN_FLY.set(config::getBoolean);
        Option.SYNC_RECIPE_BOOK.set(config::getBoolean);
        Option.SYNC_MONEY.set(config::getBoolean);
        Option.SYNC_STATISTICS.set(config::getBoolean);
        Option.SYNC_GAME_MODE.set(config::getBoolean);
        Option.SYNC_ADVANCEMENTS.set(config::getBoolean);
        Option.SYNC_AIR_LEVEL.set(config::getBoolean);
        Option.SYNC_LOCATION.set(config::getBoolean);
        Option.SYNC_ROTATION.set(config::getBoolean);
    }

}
