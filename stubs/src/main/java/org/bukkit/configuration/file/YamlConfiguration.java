// Stand-in for the Bukkit API: a FileConfiguration kept as YAML through SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    private static Yaml yaml() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return new Yaml(options);
    }

    /**
     * A missing or unreadable file loads as an empty configuration.
     */
    @SuppressWarnings("unchecked")
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (!file.exists()) {
            return config;
        }
        try {
            Object loaded = yaml().load(Files.readString(file.toPath(), StandardCharsets.UTF_8));
            // A document whose top level is not a map is dropped silently here, where Bukkit logs
            // it as an invalid configuration.
            if (loaded instanceof Map) {
                config.root = new LinkedHashMap<>((Map<String, Object>) loaded);
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("Cannot load " + file + ": " + e);
        }
        return config;
    }

    @Override
    protected String saveToString() {
        return root.isEmpty() ? "" : yaml().dump(root);
    }
}
