// A stand-in for the game server's API, not the real one.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {

    private YamlConfiguration(Map<?, ?> values) {
        super(values);
    }

    /**
     * A file that is missing or cannot be parsed gives an empty configuration.
     */
    public static YamlConfiguration loadConfiguration(File file) {
        Object data = null;

        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            data = new Yaml().load(reader);
        } catch (IOException | YAMLException e) {
            System.err.println("Cannot load " + file + ": " + e);
        }
        return new YamlConfiguration(data instanceof Map ? (Map<?, ?>) data : Map.of());
    }
}
