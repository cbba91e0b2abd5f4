/*
 * Copies the proxy config into the shared Option values.
 */
package pku.yim.magicsync.bungee.config;

import net.md_5.bungee.config.Configuration;

import pku.yim.magicsync.bungee.MagicSyncBungee;
import pku.yim.magicsync.common.config.Option;

public class OptionLoader {
    /**
     * Must run after the config is loaded, since it reads MagicSyncBungee's current config object;
     * the reload command calls it right after reloading the config.
     */
    public static void reload() {
        Configuration config = MagicSyncBungee.getInstance().getConfig();
        // Each option receives a reader taking its key and default, so config::getBoolean, getInt,
        // getLong or getString is chosen to match the option's type.
        Option.DEBUG.set(config::getBoolean);
        Option.PREVENT_LOGIN_BEFORE_LICENSE.set(config::getBoolean);
        Option.BACKUP_INTERVAL.set(config::getInt);
        Option.BACKUP_CHECK_INTERVAL.set(config::getInt);
        Option.BACKUP_MAX_BACKUPS.set(config::getInt);
        Option.DATABASE_DEBUG.set(config::getBoolean);
        Option.DATABASE_TYPE.set(config::getString);
        Option.DATABASE_PREFIX.set(config::getString);
        Option.DATABASE_MYSQL_MINIMUM_IDLE.set(config::getInt);
        Option.DATABASE_MYSQL_MAXIMUM_POOL_SIZE.set(config::getInt);
        Option.DATABASE_MYSQL_MAX_LIFETIME.set(config::getLong);
        Option.DATABASE_MYSQL_IP.set(config::getString);
        Option.DATABASE_MYSQL_PORT.set(config::getInt);
        Option.DATABASE_MYSQL_DATABASE.set(config::getString);
        Option.DATABASE_MYSQL_USER.set(config::getString);
        Option.DATABASE_MYSQL_PASSWORD.set(config::getString);
        Option.DATABASE_MYSQL_SSL.set(config::getBoolean);
        Option.DATABASE_SQLITE_DATABASE.set(config::getString);
        // Ignores both the key and the default and always points the SQLite folder at the plugin's
        // data folder.
        Option.DATABASE_SQLITE_FOLDER.set((key, def) -> MagicSyncBungee.getInstance().getDataFolder().getPath());
        Option.REDIS_HOST.set(config::getString);
        Option.REDIS_PORT.set(config::getInt);
        Option.REDIS_USER.set(config::getString);
        Option.REDIS_PASSWORD.set(config::getString);
        Option.REDIS_STATE_PREFIX.set(config::getString);
        Option.REDIS_DATA_PREFIX.set(config::getString);
        Option.REDIS_MESSAGE_CHANNEL.set(config::getString);
    }
}
