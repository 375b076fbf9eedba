/*
 * Handles the download subcommand. It rejoins the arguments into one URL string and passes it to
 * LibraryManagerAPI.downloadLib, which checks, downloads and loads the jar. The sender sees a
 * starting message and then either success or failure.
 */
package ru.alritec.plugins.library_manager.commands.subcommand;

import org.bukkit.command.CommandSender;

import ru.alritec.plugins.library_manager.LibraryManagerAPI;
import ru.alritec.plugins.library_manager.settings.LibraryManagerSettings;
import ru.alritec.plugins.library_manager.settings.PluginMessages;

public class LibraryDownloadCommand {

    public static void execute(CommandSender sender, String[] args) {
        if(args.length < 2) {
            PluginMessages.error(sender, LibraryManagerSettings.UNKNOWN_COMMAND_FORMAT_MESSAGE);
            PluginMessages.commandFormat(sender, LibraryManagerSettings.LIBRARY_DOWNLOAD_COMMAND_FORMAT);
            return;
        }

        StringBuilder urlBuilder = new StringBuilder(args[1]);

        for(int i = 2; i < args.length; i++) {
            urlBuilder.append(" ").append(args[i]);
        }

        String url = urlBuilder.toString();

        sender.sendMessage(LibraryManagerSettings.FILE_DOWNLOAD_STARTING_MESSAGE);

        // downloadLib blocks while the file is fetched and loaded. This method runs inside the
        // asynchronous task started by LibraryCommand.
        if(LibraryManagerAPI.downloadLib(url)) {
            PluginMessages.success(sender, LibraryManagerSettings.FILE_SUCCEEDED_DOWNLOAD_MESSAGE);
        } else {
            PluginMessages.error(sender, LibraryManagerSettings.FILE_ERRED_DOWNLOAD_MESSAGE);
        }

    }
}
