/*
 * Owns the player data table. The constructor connects to MySQL through a HikariCP pool when the
 * database type is mysql, and otherwise to a SQLite file through ORMLite's pooled source. It then
 * creates the table under the configured prefix if missing and builds the DAO keyed by player UUID
 * that the query and save methods share. close shuts the ORMLite source and, for MySQL, the Hikari
 * pool.
 */
package pku.yim.magicsync.bungee.database;

import java.io.File;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import pku.yim.magicsync.common.config.Option;
import pku.yim.magicsync.common.data.PlayerData;
import pku.yim.magicsync.libs.ormlite.dao.Dao;
import pku.yim.magicsync.libs.ormlite.dao.DaoManager;
import pku.yim.magicsync.libs.ormlite.jdbc.DataSourceConnectionSource;
import pku.yim.magicsync.libs.ormlite.jdbc.JdbcPooledConnectionSource;
import pku.yim.magicsync.libs.ormlite.logger.Level;
import pku.yim.magicsync.libs.ormlite.logger.LogBackendType;
import pku.yim.magicsync.libs.ormlite.logger.Logger;
import pku.yim.magicsync.libs.ormlite.logger.LoggerFactory;
import pku.yim.magicsync.libs.ormlite.support.ConnectionSource;
import pku.yim.magicsync.libs.ormlite.table.DatabaseTableConfig;
import pku.yim.magicsync.libs.ormlite.table.TableUtils;

public class SqlDatabase {
    private final ConnectionSource connectionSource;
    private final Dao<PlayerData, UUID> playerDataDao;
    // Closing a DataSourceConnectionSource leaves its data source open
    private HikariDataSource dataSource;

    public SqlDatabase() throws SQLException {
        // Debug mode sends ORMLite's logging to the console at DEBUG level for all ORMLite
        // loggers.
        if (Option.DATABASE_DEBUG.get()) {
            LoggerFactory.setLogBackendType(LogBackendType.CONSOLE);
            Logger.setGlobalLogLevel(Level.DEBUG);
        }
        // Any other value, including a misspelling, selects SQLite; the comparison ignores case.
        if (Option.DATABASE_TYPE.get().equalsIgnoreCase("mysql")) {
            HikariConfig config = new HikariConfig();
            config.setDriverClassName("com.mysql.cj.jdbc.Driver");
            config.setJdbcUrl("jdbc:mysql://" + Option.DATABASE_MYSQL_IP.get() + ":" + Option.DATABASE_MYSQL_PORT.get() + "/"
                    + Option.DATABASE_MYSQL_DATABASE.get() + "?useSSL=" + Option.DATABASE_MYSQL_SSL.get());
            config.setUsername(Option.DATABASE_MYSQL_USER.get());
            config.setPassword(Option.DATABASE_MYSQL_PASSWORD.get());
            config.setMinimumIdle(Option.DATABASE_MYSQL_MINIMUM_IDLE.get());
            config.setMaximumPoolSize(Option.DATABASE_MYSQL_MAXIMUM_POOL_SIZE.get());
            config.setMaxLifetime(Option.DATABASE_MYSQL_MAX_LIFETIME.get());
            // dataSource is assigned inside the call so close can shut the pool later; it stays
            // null for SQLite.
            connectionSource = new DataSourceConnectionSource(dataSource = new HikariDataSource(config), config.getJdbcUrl());
        } else {
            // A relative folder resolves against the JVM's working directory, not the plugin data
            // folder.
            File folder = new File(Option.DATABASE_SQLITE_FOLDER.get());
            folder.mkdirs();
            // Example: folder data and database magicsync.db give jdbc:sqlite:data/magicsync.db,
            // with the platform's separator.
            connectionSource = new JdbcPooledConnectionSource("jdbc:sqlite:" + new File(folder, Option.DATABASE_SQLITE_DATABASE.get()).getPath());
        }
        DatabaseTableConfig<PlayerData> tableConfig = DatabaseTableConfig.fromClass(connectionSource.getDatabaseType(), PlayerData.class);
        // The prefix goes in front of the name ORMLite derives from PlayerData, so changing it
        // points to a different, possibly empty table.
        tableConfig.setTableName(Option.DATABASE_PREFIX.get() + tableConfig.getTableName());
        // An existing table is left as is; its columns are not altered.
        TableUtils.createTableIfNotExists(connectionSource, tableConfig);
        playerDataDao = DaoManager.createDao(connectionSource, tableConfig);
    }

    public PlayerData getPlayerData(UUID playerUUID) throws SQLException {
        // Null when no row has this UUID.
        return playerDataDao.queryForId(playerUUID);
    }

    public void savePlayerData(PlayerData playerData) throws SQLException {
        // Inserts a new row or updates the one with the same UUID.
        playerDataDao.createOrUpdate(playerData);
    }

    // Only the UUID and name of each player are read.
    public List<PlayerData> getPlayers() throws SQLException {
        // The other fields of the returned objects keep their defaults, so these objects serve
        // lookups only and are not fit to save or restore.
        return playerDataDao.queryBuilder().selectColumns("playerUUID", "name").query();
    }

    public void close() throws Exception {
        // The ORMLite source is closed before the Hikari pool it wraps.
        connectionSource.close();
        if (dataSource != null) {
            dataSource.close();
        }
    }
}
