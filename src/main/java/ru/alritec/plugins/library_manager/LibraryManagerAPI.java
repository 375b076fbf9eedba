package ru.alritec.plugins.library_manager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

import ru.alritec.plugins.library_manager.events.LibraryDownloadEvent;
import ru.alritec.plugins.library_manager.events.LibraryLoadEvent;
import ru.alritec.plugins.library_manager.events.LibraryUnloadEvent;
import ru.alritec.plugins.library_manager.loader.LibraryClassLoader;

/**
 * Здесь собраны основные функции для работы с данным плагином
 */
public class LibraryManagerAPI {

    /**
     * True only for a path strictly inside the libraries folder after normalizing. A name like
     * "../x.jar", an absolute path elsewhere, or the folder itself gives false.
     */
    private static boolean isInLibrariesFolder(File file) {
        Path base = LibraryManager.getInstance().getLibrariesFolder().toPath().toAbsolutePath().normalize();
        Path target = file.toPath().toAbsolutePath().normalize();
        return target.startsWith(base) && !target.equals(base);
    }

    /**
     * Загрузка всех библиотек из папки плагина
     */
    public static void loadLibs() {
        LibraryManager plugin = LibraryManager.getInstance();

        // listFiles() returns null when the libs folder is missing or is not a directory, and then
        // nothing is loaded.
        if(plugin.getLibrariesFolder().listFiles() == null) return;

        for (File file : plugin.getLibrariesFolder().listFiles()) {
            // Only regular files ending in ".jar" are loaded. Subfolders and other files are
            // skipped.
            if (file.isFile() && file.getName().endsWith(".jar")) {
                loadLib(file);
            }
        }
    }

    /**
     * Загрузка определенной библиотеки
     * После загрузки библиотеки, возвращается то, загрузилась ли она или нет
     * @param file файл библиотеки
     * @return Результат загрузки библиотеки (true - загружена, false - не загружена)
     */
    public static boolean loadLib(File file) {
        return loadLib(file, LibraryManager.getInstance());
    }

    /**
     * A new loader owned by the given plugin is created for the jar. A cancelled LibraryLoadEvent
     * stops the load before load() runs. If load() fails, the loader is closed and false is
     * returned.
     */
    public static boolean loadLib(File file, JavaPlugin plugin) {
        LibraryClassLoader loader = new LibraryClassLoader(plugin, file);

        plugin.getLogger().info("An attempt to load the " + file.getName() + " library has been started...");

        LibraryLoadEvent event = new LibraryLoadEvent(loader);

        Bukkit.getPluginManager().callEvent(event);

        if (event.isCancelled()) {
            plugin.getLogger().info("The library loading event is canceled...");

            return false;
        }

        if (loader.load()) {
            plugin.getLogger().info("The " + file.getName() + " is loaded...");
            plugin.getLogger().info("The number of loaded classes from the " + file.getName() + " file: " + loader.getClasses().size());

            return true;
        } else {
            plugin.getLogger().warning("An error occurred when loading " + file.getName() + " library...");
            plugin.getLogger().warning("Cancelling the loading of the " + file.getName() + " library...");

            // Errors from close are ignored, because the result is already false.
            try {
                loader.close();
            } catch (IOException ignored) {
            }
        }

        return false;
    }

    /**
     * Загружена ли данная библиотека
     * @param file файл библиотеки
     * @return Результат загрузки библиотеки (true - загружена, false - не загружена)
     */
    public static boolean isLoaded(File file) {
        return LibraryClassLoader.getLibraryClassLoader(file) != null;
    }

    /**
     * Получение загрузчика классов конкретной библиотеки
     * @param file файл библиотеки
     * @return Класс, с помощью которого были загружены классы библиотеки
     */
    public static LibraryClassLoader getLibraryClassLoader(File file) {
        return LibraryClassLoader.getLibraryClassLoader(file);
    }

    /**
     * Получение загруженных в данный момент библиотек
     * @return Set с файлами библиотек
     */
    public static Set<File> getLoadedLibraries() {
        return LibraryClassLoader.getLibraryClassLoaders().keySet();
    }

    /**
     * Выгрузка определенной библиотеки
     * После выгрузки библиотеки, возвращается то, выгрузилась ли она или нет
     * @param file файл библиотеки
     * @return Результат выгрузки библиотеки (true - выгружена, false - не выгружена)
     */
    public static boolean unloadLib(File file) {
        // A file that has no loader gives null, which the overload below logs and answers with
        // false.
        LibraryClassLoader loader = LibraryClassLoader.getLibraryClassLoader(file);

        return unloadLib(loader);
    }

    /**
     * Выгрузка определенной библиотеки
     *
     * @param loader ClassLoader загруженной библиотеки
     * @return Результат выгрузки библиотеки (true - выгружена, false - не выгружена)
     */
    public static boolean unloadLib(LibraryClassLoader loader) {

        // A null loader means the file is not loaded.
        if(loader == null) {
            LibraryManager.getInstance().getLogger().warning("An attempt is made to unload a library that does not exist...");

            return false;
        }

        // Messages go to the logger of the plugin that loaded the library, which may be a plugin
        // other than this one.
        JavaPlugin plugin = loader.getPlugin();

        File file = loader.getFile();

        plugin.getLogger().info("An attempt to unload the " + file.getName() + " library has been started...");

        LibraryUnloadEvent event = new LibraryUnloadEvent(loader);

        Bukkit.getPluginManager().callEvent(event);

        if (event.isCancelled()) {
            plugin.getLogger().info("The library unloading event is canceled...");

            return false;
        }

        if (loader.unload(true)) {
            plugin.getLogger().info("Library " + file.getName() + " unloaded...");

            return true;
        } else {
            plugin.getLogger().warning("An error occurred when unloading " + file.getName() + " library...");

            try {
                loader.close();
            } catch (IOException ignored) {
            }
        }

        return false;
    }


    /**
     * Скачивание библиотеки
     * После скачивания, возвращается то или иное сообщение о результате загрузки
     * @param fileURL URL ссылка на скачивание Jar файла
     * @return Результат скачивания (true - скачана, false - не скачана).
     */
    public static boolean downloadLib(String fileURL) {
        return downloadLib(fileURL, LibraryManager.getInstance());
    }

    /**
     * The checks run in this order: event, ".jar" suffix, name inside the folder, not loaded, not
     * on disk, URL syntax. Any failure returns false before the network is touched.
     */
    public static boolean downloadLib(String fileURL, JavaPlugin plugin) {
        plugin.getLogger().info("Started an attempt to download the library " + fileURL + "...");

        LibraryDownloadEvent event = new LibraryDownloadEvent(fileURL);

        Bukkit.getPluginManager().callEvent(event);

        if (event.isCancelled()) {
            plugin.getLogger().info("The library download event has been cancelled...");

            return false;
        }

        if (!fileURL.endsWith(".jar")) {
            plugin.getLogger().warning("The " + fileURL + " URL is not a link to download the jar file...");

            return false;
        }

        // The file name is the decoded last path segment, e.g. ".../files/my%20lib.jar" gives "my
        // lib.jar". Decoding can turn "..%2F" into "../", so the folder check comes after
        // decoding.
        String fileName = URLDecoder.decode(fileURL.substring(fileURL.lastIndexOf("/") + 1), StandardCharsets.UTF_8);

        File file = new File(LibraryManager.getInstance().getLibrariesFolder(), fileName);

        if (!isInLibrariesFolder(file)) {
            plugin.getLogger().warning("The " + fileURL + " URL does not point to a valid jar file name...");
            return false;
        }

        // Both a loaded library and an existing file refuse the download, so the download never
        // writes over a jar that is already there.
        if(LibraryClassLoader.getLibraryClassLoader(file) != null) {
            plugin.getLogger().warning("The file whose download link is the " + fileURL + " URL has already been downloaded");
            return false;
        }

        if (file.exists()) {
            plugin.getLogger().warning("The file whose download link is the " + fileURL + " URL has already been downloaded");
            return false;
        }

        URL url;

        try {
            url = new URL(fileURL);
        } catch (MalformedURLException e) {
            plugin.getLogger().warning("Incorrect URL: " + fileURL);

            return false;
        }

        plugin.getLogger().info("Downloading the " + file.getName() + " library...");

        try (InputStream input = url.openStream()) {
            Files.copy(input, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            plugin.getLogger().warning("An error occurred when connecting to the " + fileURL + " URL");
            return false;
        }

        if (!file.exists()) {
            plugin.getLogger().warning("The " + file.getName() + " file was not created");
            return false;
        }

        // A downloaded jar that fails to load, including one whose load event is cancelled, is
        // deleted and false is returned.
        if (!loadLib(file)) {
            plugin.getLogger().warning("The " + file.getName() + " file could not be loaded. Deleting the file...");

            file.delete();

            return false;
        }

        return true;
    }
}
