/*
 * Handles the reload subcommand. For a library that exists in the libs folder and is loaded, it
 * unloads the current loader. It then loads the same file again through the new loader that
 * LibraryManagerAPI.loadLib creates.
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

public class LibraryReloadCommand {

    /**
     * Rejects paths that normalize outside the libs folder or onto the folder itself, for example
     * ../x.jar or a single dot.
     */
    private static boolean isInLibrariesFolder(File file) {
        Path base = LibraryManager.getInstance().getLibrariesFolder().toPath().toAbsolutePath().normalize();
        Path target = file.toPath().toAbsolutePath().normalize();
        return target.startsWith(base) && !target.equals(base);
    }

    public static void execute(CommandSender sender, String[] args) {
        if(args.length < 2) {
            PluginMessages.error(sender, LibraryManagerSettings.UNKNOWN_COMMAND_FORMAT_MESSAGE);
            PluginMessages.commandFormat(sender, LibraryManagerSettings.LIBRARY_RELOAD_COMMAND_FORMAT);
            return;
        }

        // Arguments are rejoined with spaces, so reload a b.jar targets the file a b.jar.
        StringBuilder nameBuilder = new StringBuilder(args[1]);

        for(int i = 2; i < args.length; i++) {
            nameBuilder.append(" ").append(args[i]);
        }

        String name = nameBuilder.toString();

        File file = new File(LibraryManager.getInstance().getLibrariesFolder(), name);

        if(!isInLibrariesFolder(file) || !file.exists()) {
            PluginMessages.error(sender, LibraryManagerSettings.FILE_NOT_FOUND_MESSAGE.replace("%file_name%", name));
            return;
        }

        LibraryClassLoader loader = LibraryClassLoader.getLibraryClassLoader(file);

        // A reload needs a current loader. A file that is not loaded gets the not-loaded message
        // and is not loaded here.
        if(loader == null) {
            PluginMessages.error(sender, LibraryManagerSettings.FILE_NOT_LOADED_MESSAGE.replace("%file_name%", name));
            return;
        }

        // Unload and load are separate steps, and each fires its own event. A failed or cancelled
        // unload stops the reload.
        if(!LibraryManagerAPI.unloadLib(loader)) {
            PluginMessages.error(sender, LibraryManagerSettings.FILE_ERRED_RELOAD_MESSAGE.replace("%file_name%", name));
            return;
        }

        // If this load fails after a successful unload, the library stays unloaded. The same
        // reload-error message is used for a failed unload and for a failed load.
        if(LibraryManagerAPI.loadLib(file)) {
            PluginMessages.success(sender, LibraryManagerSettings.FILE_SUCCEEDED_RELOAD_MESSAGE.replace("%file_name%", name));
        } else {
            PluginMessages.error(sender, LibraryManagerSettings.FILE_ERRED_RELOAD_MESSAGE.replace("%file_name%", name));
        }
    }
}
