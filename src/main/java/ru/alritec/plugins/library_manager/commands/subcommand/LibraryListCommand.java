/*
 * Handles the list subcommand. It sends a header, then one line for each registered library
 * loader, then a closing line whose name placeholder is filled with an ellipsis.
 */
package ru.alritec.plugins.library_manager.commands.subcommand;

import org.bukkit.command.CommandSender;

import ru.alritec.plugins.library_manager.loader.LibraryClassLoader;
import ru.alritec.plugins.library_manager.settings.LibraryManagerSettings;
import ru.alritec.plugins.library_manager.settings.PluginMessages;

public class LibraryListCommand {

    public static void execute(CommandSender sender, String[] args) {
        // No extra arguments are accepted, so list foo is treated as a format error.
        if(args.length != 1) {
            PluginMessages.error(sender, LibraryManagerSettings.UNKNOWN_COMMAND_FORMAT_MESSAGE);
            PluginMessages.commandFormat(sender, LibraryManagerSettings.LIBRARY_LIST_COMMAND_FORMAT);
            return;
        }

        sender.sendMessage(LibraryManagerSettings.LIBRARY_LIST_MESSAGE);

        // The order of lines follows the loader map, which this code does not sort.
        for(LibraryClassLoader loader : LibraryClassLoader.getLibraryClassLoaders().values()) {
            sender.sendMessage(LibraryManagerSettings.LIBRARY_LIST_INFO_MESSAGE.replace("%file_name%", loader.getFile().getName()));
        }

        sender.sendMessage(LibraryManagerSettings.LIBRARY_LIST_INFO_MESSAGE.replace("%file_name%", "..."));
    }
}
