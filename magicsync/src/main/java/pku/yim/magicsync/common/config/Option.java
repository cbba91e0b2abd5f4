/*
 * Declares the configuration settings as typed constants, each holding a key and a default value.
 * A setting has no loaded value until set() is called on it with a lookup function. While the
 * loaded value is null, get() falls back to the default. Unlike the message list there is no
 * registry here, so whatever loads the configuration must call set() on each constant it wants
 * loaded. Constants left untouched keep returning their defaults.
 */
package pku.yim.magicsync.common.config;

import java.util.function.BiFunction;

public class Option<T> {
    /**
     * The type argument fixes what get() returns. For example, DEBUG.get() yields a Boolean, and
     * BACKUP_INTERVAL.get() yields an Integer that is 120 until set.
     */
    public static final Option<Boolean> DEBUG = new Option<>("debug", false);
    public static final Option<Boolean> PREVENT_LOGIN_BEFORE_LICENSE = new Option<>("prevent-login-before-license", true);
    public static final Option<Integer> BACKUP_INTERVAL = new Option<>("backup.interval", 120);
    public static final Option<Integer> BACKUP_CHECK_INTERVAL = new Option<>("backup.check-interval", 10);
    public static final Option<Integer> BACKUP_MAX_BACKUPS = new Option<>("backup.max-backups", 20);
    public static final Option<String> REDIS_MESSAGE_CHANNEL = new Option<>("redis.message-channel", "msync-message:");
    public static final Option<String> REDIS_DATA_PREFIX = new Option<>("redis.data-prefix", "msync-data:");
    public static final Option<String> REDIS_STATE_PREFIX = new Option<>("redis.state-prefix", "msync-data-state:");
    public static final Option<Boolean> DATABASE_DEBUG = new Option<>("database.debug", false);
    public static final Option<String> DATABASE_TYPE = new Option<>("database.type", "sqlite");
    public static final Option<String> DATABASE_PREFIX = new Option<>("database.prefix", "");
    public static final Option<Integer> DATABASE_MYSQL_MINIMUM_IDLE = new Option<>("database.mysql.minimum-idle", 8);
    public static final Option<Integer> DATABASE_MYSQL_MAXIMUM_POOL_SIZE = new Option<>("database.mysql.maximum-pool-size", 20);
    /**
     * Long defaults carry the L suffix because the declared Option<Long> makes T Long, and an int
     * literal cannot be boxed to Long.
     */
    public static final Option<Long> DATABASE_MYSQL_MAX_LIFETIME = new Option<>("database.mysql.max-lifetime", 1800000L);
    public static final Option<String> DATABASE_MYSQL_IP = new Option<>("database.mysql.ip", "localhost");
    public static final Option<Integer> DATABASE_MYSQL_PORT = new Option<>("database.mysql.port", 3306);
    public static final Option<String> DATABASE_MYSQL_DATABASE = new Option<>("database.mysql.database", "MagicSync");
    public static final Option<String> DATABASE_MYSQL_USER = new Option<>("database.mysql.user", "root");
    public static final Option<String> DATABASE_MYSQL_PASSWORD = new Option<>("database.mysql.password", "123456");
    public static final Option<Boolean> DATABASE_MYSQL_SSL = new Option<>("database.mysql.ssl", false);
    public static final Option<String> DATABASE_SQLITE_DATABASE = new Option<>("database.sqlite.database", "MagicSync.db");
    public static final Option<String> DATABASE_SQLITE_FOLDER = new Option<>("database.sqlite.folder", "");
    public static final Option<String> REDIS_HOST = new Option<>("redis.host", "localhost");
    public static final Option<Integer> REDIS_PORT = new Option<>("redis.port", 6379);
    public static final Option<String> REDIS_USER = new Option<>("redis.user", "");
    public static final Option<String> REDIS_PASSWORD = new Option<>("redis.password", "");
    public static final Option<String> MAIN_WORLD_NAME = new Option<>("main-world", "world");
    public static final Option<Boolean> BACKUP_ON_WORLD_SAVE = new Option<>("backup-on-world-save", true);
    public static final Option<Long> LOGIN_WAIT_TIMEOUT = new Option<>("login.wait-timeout", 10000L);
    public static final Option<String> SERVER_NAME_ON_BUNGEE = new Option<>("server-name-on-bungee", "");
    public static final Option<Boolean> CRASH_WATCHDOG = new Option<>("crash-watchdog", true);
    public static final Option<Long> CRASH_TIMEOUT = new Option<>("crash-timeout", 15000L);
    public static final Option<Boolean> SYNC_INVENTORY = new Option<>("sync.inventory", true);
    public static final Option<Boolean> SYNC_ENDER_CHEST = new Option<>("sync.ender_chest", true);
    public static final Option<Boolean> SYNC_HEALTH = new Option<>("sync.health", true);
    public static final Option<Boolean> SYNC_ATTRIBUTES = new Option<>("sync.attributes", true);
    public static final Option<Boolean> SYNC_FOOD_LEVEL = new Option<>("sync.food_level", true);
    public static final Option<Boolean> SYNC_EXPERIENCE = new Option<>("sync.experience", true);
    public static final Option<Boolean> SYNC_POTION_EFFECTS = new Option<>("sync.potion_effects", true);
    public static final Option<Boolean> SYNC_GAME_MODE = new Option<>("sync.game_mode", true);
    public static final Option<Boolean> SYNC_AIR_LEVEL = new Option<>("sync.air_level", true);
    public static final Option<Boolean> SYNC_ADVANCEMENTS = new Option<>("sync.advancements", false);
    public static final Option<Boolean> SYNC_STATISTICS = new Option<>("sync.statistics", false);
    public static final Option<Boolean> SYNC_LOCATION = new Option<>("sync.location", false);
    public static final Option<Boolean> SYNC_ROTATION = new Option<>("sync.rotation", false);
    public static final Option<Boolean> SYNC_IS_FLYING = new Option<>("sync.is_flying", false);
    public static final Option<Boolean> SYNC_CAN_FLY = new Option<>("sync.can_fly", false);
    public static final Option<Boolean> SYNC_RECIPE_BOOK = new Option<>("sync.recipe_book", false);
    public static final Option<Boolean> SYNC_MONEY = new Option<>("sync.money", false);
    private final String key;
    private final T defaultValue;
    /**
     * Null means not loaded yet. The field is not final, so a later set() can replace it, for
     * example on reload.
     */
    private T value;

    /**
     * Construction performs no lookup; a constant stays at its default until its set() runs.
     */
    public Option(String key, T defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
        this.value = null;
    }

    /**
     * The setter receives the key and the default, and its result is stored as-is. It may return
     * the default itself, or null, which get() also treats as the default.
     */
    public void set(BiFunction<String, T, T> setter) {
        this.value = setter.apply(key, defaultValue);
    }

    public T get() {
        // Example: BACKUP_MAX_BACKUPS.get() returns 20 before set(). After a setter returning 30
        // it returns 30. After a later setter returning null it returns 20 again.
        return value == null ? defaultValue : value;
    }
}
