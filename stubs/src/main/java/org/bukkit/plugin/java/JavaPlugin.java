// A stand-in for the game server's API, not the real one.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private String name;
    private File dataFolder;
    private URL description;
    private Logger logger;

    /**
     * Called by the stand-in server once it has created the plug-in from its plugin.yml.
     */
    public final void init(String name, File dataFolder, URL description, Iterable<?> commandNames) {
        this.name = name;
        this.dataFolder = dataFolder;
        this.description = description;
        this.logger = Logger.getLogger(name);

        for (Object command : commandNames) commands.put(String.valueOf(command), new PluginCommand());
    }

    public void onLoad() {
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public String getName() {
        return name;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        return logger;
    }

    /**
     * Null for a command that the plugin.yml does not declare.
     */
    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    /**
     * Copies the config.yml that stands beside the plugin.yml when the data folder has none.
     */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");

        if (file.exists()) return;

        try (InputStream input = new URL(description, "config.yml").openStream()) {
            Files.copy(input, file.toPath());
        } catch (IOException e) {
            logger.warning("Cannot save config.yml: " + e);
        }
    }
}
