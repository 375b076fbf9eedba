package ru.alritec.plugins.library_manager.loader;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.bukkit.plugin.java.JavaPlugin;

import ru.alritec.plugins.library_manager.settings.LibraryManagerSettings;

/**
 * The class loader of one library jar. Its parent is the class loader of the plugin that owns the
 * library.
 */
public class LibraryClassLoader extends URLClassLoader {
    private static final Map<File, LibraryClassLoader> libraryClassLoaders = new ConcurrentHashMap<>();

    private final JavaPlugin plugin;
    private final File file;
    private final List<Class<?>> classes = new ArrayList<>();
    private State state = State.UNLOADED;

    public LibraryClassLoader(JavaPlugin plugin, File file) {
        super(new URL[0], plugin.getClass().getClassLoader());
        this.plugin = plugin;
        this.file = file;
    }

    /**
     * Every class of the jar is loaded through this loader, and then the loader is registered
     * under its file. A file that is not a jar, or a class that cannot be loaded, gives false and
     * leaves nothing registered.
     */
    public boolean load() {
        state = State.LOADING;

        try (JarFile jar = new JarFile(file)) {
            addURL(file.toURI().toURL());
            Enumeration<JarEntry> entries = jar.entries();

            while (entries.hasMoreElements()) {
                String name = entries.nextElement().getName();

                // module-info is no class that a loader can define.
                if (!name.endsWith(".class") || name.endsWith("module-info.class")) continue;

                classes.add(loadClass(name.substring(0, name.length() - 6).replace('/', '.')));
            }
        } catch (IOException | ClassNotFoundException | LinkageError e) {
            plugin.getLogger().warning("Cannot load " + file.getName() + ": " + e);
            classes.clear();
            state = State.UNLOADED;

            return false;
        }

        libraryClassLoaders.put(file, this);
        state = State.LOADED;

        return true;
    }

    /**
     * Drops the classes and the registration. With close the loader is closed as well, and a
     * failure to close gives false.
     */
    public boolean unload(boolean close) {
        state = State.UNLOADING;
        libraryClassLoaders.remove(file, this);
        classes.clear();

        try {
            if (close) close();
        } catch (IOException e) {
            plugin.getLogger().warning("Cannot close " + file.getName() + ": " + e);

            return false;
        } finally {
            state = State.UNLOADED;
        }

        return true;
    }

    public static Map<File, LibraryClassLoader> getLibraryClassLoaders() {
        return libraryClassLoaders;
    }

    public static LibraryClassLoader getLibraryClassLoader(File file) {
        return libraryClassLoaders.get(file);
    }

    public JavaPlugin getPlugin() {
        return plugin;
    }

    public File getFile() {
        return file;
    }

    public List<Class<?>> getClasses() {
        return classes;
    }

    public State getState() {
        return state;
    }

    /**
     * The names of the states come from the config.
     */
    public enum State {
        LOADING, LOADED, UNLOADING, UNLOADED;

        @Override
        public String toString() {
            switch (this) {
                case LOADING: return LibraryManagerSettings.LOADING_STATE_NAME;
                case LOADED: return LibraryManagerSettings.LOADED_STATE_NAME;
                case UNLOADING: return LibraryManagerSettings.UNLOADING_STATE_NAME;
                default: return LibraryManagerSettings.UNLOADED_STATE_NAME;
            }
        }
    }
}
