// Stand-in for the Spigot server API (not the real Bukkit): a plug-in main class with its data folder, YAML config and logger.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private String name, version;
    private File dataFolder;
    private URLClassLoader loader;
    private FileConfiguration config;
    private Logger logger;

    public final void initialize(String name, String version, File dataFolder, URLClassLoader loader) {
        this.name = name;
        this.version = version;
        this.dataFolder = dataFolder;
        this.loader = loader;
        logger = new Logger(name, null) {
            public void log(LogRecord record) {
                // Prints only the raw message and drops the level and parameters. Bukkit's plugin
                // logger prefixes the record and hands it to the server logger.
                System.out.println("[" + name + "] " + record.getMessage());
            }
        };
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        return logger;
    }

    public Server getServer() {
        return Bukkit.getServer();
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        // Loads only the file in the data folder. Bukkit also sets the jar's bundled config.yml as
        // defaults here.
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
    }

    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (!file.exists()) {
            dataFolder.mkdirs();
            try (InputStream in = loader.findResource("config.yml").openStream()) {
                Files.copy(in, file.toPath());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
