/*
 * Plugin entry point: while loading it stores the singleton, checks and reads the settings, then
 * loads each .jar file from the libs folder. Commands are registered only once the plugin is
 * enabled.
 */
package ru.alritec.plugins.library_manager;

import java.io.File;

import org.bukkit.plugin.java.JavaPlugin;

import ru.alritec.plugins.library_manager.loader.LibraryClassLoader;
import ru.alritec.plugins.library_manager.settings.LibraryManagerSettings;

public final class LibraryManager extends JavaPlugin {
    private static LibraryManager instance;

    @Override
    public void onLoad() {
        // This is set first because the library loading below reaches the plugin through
        // getInstance.
        instance = this;

        LibraryManagerSettings.checkConfigs();
        LibraryManagerSettings.loadConfigs();

        LibraryManagerAPI.loadLibs();

        getLogger().info("Library Manager loaded (" +  LibraryClassLoader.getLibraryClassLoaders().size() + " libraries loaded)");
    }

    @Override
    public void onEnable() {
        LibraryManagerSettings.loadCommands();
    }

    @Override
    public void onDisable() {
    }

    public File getLibrariesFolder() {
        // The path is built on each call and is not cached. This method does not create the
        // folder.
        return new File(getDataFolder(), "libs");
    }

    public static LibraryManager getInstance() {
        return instance;
    }
}
