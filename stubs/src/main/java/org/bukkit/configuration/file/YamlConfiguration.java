// Stand-in for the game server's API.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.Reader;
import java.nio.file.NoSuchFileException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * A configuration stored as YAML through SnakeYAML.
 */
public class YamlConfiguration extends FileConfiguration {

    @Override
    public String saveToString() {
        Map<String, Object> values = toMap(this);
        if (values.isEmpty()) {
            return "";
        }
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        return new Yaml(options).dump(values);
    }

    @Override
    public void loadFromString(String contents) {
        Object data;
        try {
            data = new Yaml().load(contents);
        } catch (RuntimeException e) {
            // Bukkit throws the checked InvalidConfigurationException for malformed text; this
            // stub wraps the parser's error in an IllegalArgumentException instead.
            throw new IllegalArgumentException("Invalid YAML: " + e.getMessage(), e);
        }
        if (data != null && !(data instanceof Map)) {
            throw new IllegalArgumentException("Top level of the YAML is not a map");
        }
        map.clear();
        if (data != null) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) data).entrySet()) {
                set(String.valueOf(entry.getKey()), entry.getValue());
            }
        }
    }

    /** An empty configuration when the file is missing or unreadable (the latter is logged). */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (NoSuchFileException ignored) {
        } catch (Exception e) {
            Logger.getLogger("standin").log(Level.SEVERE, "Cannot load " + file + ": " + e.getMessage());
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (Exception e) {
            Logger.getLogger("standin").log(Level.SEVERE, "Cannot load configuration from reader: " + e.getMessage());
        }
        return config;
    }
}
