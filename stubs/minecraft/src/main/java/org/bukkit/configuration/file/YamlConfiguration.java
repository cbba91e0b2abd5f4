// Stand-in for the Spigot server API (not the real Bukkit): YAML files through snakeyaml.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    @SuppressWarnings("unchecked")
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        // A missing file silently gives an empty configuration here, whereas Bukkit tries to load
        // it and logs the failure.
        if (file.exists()) {
            try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                Object data = new Yaml().load(in);
                if (data instanceof Map) {
                    config.root = (Map<String, Object>) data;
                }
            } catch (Exception e) {
                System.out.println("Cannot load " + file + ": " + e);
            }
        }
        return config;
    }

    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        Files.writeString(file.toPath(), new Yaml(options).dump(root), StandardCharsets.UTF_8);
    }
}
