/*
 * Handles the delete subcommand. It rebuilds the file name from the arguments and resolves it
 * inside the libs folder. If the library is loaded, it unloads it, and then it removes the file
 * from disk. The sender is told about each failure with its own message.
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

public class LibraryDeleteCommand {

    /**
     * Both paths are normalized before comparing. A name such as ../config.yml resolves to the
     * data folder and is rejected. An empty name or . equals the folder itself and is rejected as
     * well.
     */
    private static boolean isInLibrariesFolder(File file) {
        Path base = LibraryManager.getInstance().getLibrariesFolder().toPath().toAbsolutePath().normalize();
        Path target = file.toPath().toAbsolutePath().normalize();
        return target.startsWith(base) && !target.equals(base);
    }

    public static void execute(CommandSender sender, String[] args) {
        if(args.length < 2) {
            PluginMessages.error(sender, LibraryManagerSettings.UNKNOWN_COMMAND_FORMAT_MESSAGE);
            PluginMessages.commandFormat(sender, LibraryManagerSettings.LIBRARY_DELETE_COMMAND_FORMAT);
            return;
        }

        // Arguments from index 1 onward are rejoined with single spaces, so delete my lib.jar
        // targets the file my lib.jar.
        StringBuilder nameBuilder = new StringBuilder(args[1]);

        for(int i = 2; i < args.length; i++) {
            nameBuilder.append(" ").append(args[i]);
        }

        String name = nameBuilder.toString();

        File file = new File(LibraryManager.getInstance().getLibrariesFolder(), name);

        // A name outside the folder gets the same not-found message as a file that does not exist.
        if(!isInLibrariesFolder(file) || !file.exists()) {
            PluginMessages.error(sender, LibraryManagerSettings.FILE_NOT_FOUND_MESSAGE.replace("%file_name%", name));
            return;
        }

        LibraryClassLoader loader = LibraryClassLoader.getLibraryClassLoader(file);

        // A loaded library is unloaded first. If the unload fails or is cancelled, the file is
        // kept.
        if(loader != null && !LibraryManagerAPI.unloadLib(loader)) {
            PluginMessages.error(sender, LibraryManagerSettings.FILE_ERRED_UNLOAD_MESSAGE.replace("%file_name%", name));
            return;
        }

        if(!file.delete()) {
            PluginMessages.error(sender, LibraryManagerSettings.FILE_ERRED_DELETE_MESSAGE.replace("%file_name%", name));
            return;
        }

        sender.sendMessage(LibraryManagerSettings.FILE_DELETED_MESSAGE.replace("%file_name%", name));
    }
}
