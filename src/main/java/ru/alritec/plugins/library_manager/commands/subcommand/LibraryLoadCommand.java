/*
 * Handles the load subcommand. It rejoins the name and checks that the file lies inside the libs
 * folder and exists. It refuses a library that already has a loader. Otherwise it calls
 * LibraryManagerAPI.loadLib, which fires the load event and logs the outcome.
 */
package ru.alritec.plugins.library_manager.commands.subcommand;

import java.io.File;
import java.nio.file.Path;

import org.bukkit.command.CommandSender;

import ru.alritec.plugins.library_manager.LibraryManager;
import ru.alritec.plugins.library_manager.LibraryManagerAPI;
import ru.alritec.plugins.library_manager.loader.LibraryClassLoader;
import ru.alritec.plugins.library_manager.settings.LibraryManagerSettings;
import ru.alritec.plugins.library_manager.settings.PluginMessages;

public class LibraryLoadCommand {

    private static boolean isInLibrariesFolder(File file) {
        Path base = LibraryManager.getInstance().getLibrariesFolder().toPath().toAbsolutePath().normalize();
        Path target = file.toPath().toAbsolutePath().normalize();
        return target.startsWith(base) && !target.equals(base);
    }

    public static void execute(CommandSender sender, String[] args) {
        if(args.length < 2) {
            PluginMessages.error(sender, LibraryManagerSettings.UNKNOWN_COMMAND_FORMAT_MESSAGE);
            PluginMessages.commandFormat(sender, LibraryManagerSettings.LIBRARY_LOAD_COMMAND_FORMAT);
            return;
        }

        StringBuilder nameBuilder = new StringBuilder(args[1]);

        for(int i = 2; i < args.length; i++) {
            nameBuilder.append(" ").append(args[i]);
        }

        String name = nameBuilder.toString();

        File file = new File(LibraryManager.getInstance().getLibrariesFolder(), name);

        // Only existence is checked here, not the .jar suffix, so any file in the folder can be
        // handed to the loader.
        if(!isInLibrariesFolder(file) || !file.exists()) {
            PluginMessages.error(sender, LibraryManagerSettings.FILE_NOT_FOUND_MESSAGE.replace("%file_name%", name));
            return;
        }

        LibraryClassLoader loader = LibraryClassLoader.getLibraryClassLoader(file);

        // Checking the loader map first keeps loadLib from creating a second loader for the same
        // file.
        if(loader != null) {
            PluginMessages.error(sender, LibraryManagerSettings.FILE_ALREADY_LOADED_MESSAGE.replace("%file_name%", name));
            return;
        }

        // On failure, loadLib closes the loader itself, so there is nothing left to clean up here.
        if(LibraryManagerAPI.loadLib(file)) {
            PluginMessages.success(sender, LibraryManagerSettings.FILE_SUCCEEDED_LOAD_MESSAGE.replace("%file_name%", name));
        } else {
            PluginMessages.error(sender, LibraryManagerSettings.FILE_ERRED_LOAD_MESSAGE.replace("%file_name%", name));
        }

    }
}
