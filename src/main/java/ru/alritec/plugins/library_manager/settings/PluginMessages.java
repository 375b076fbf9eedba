/*
 * Sends a sender one chat line built from a format loaded by LibraryManagerSettings.loadConfigs.
 * Each method fills the format's placeholder with the given text, so the formats must be loaded
 * before any call.
 */
package ru.alritec.plugins.library_manager.settings;

import org.bukkit.command.CommandSender;

public class PluginMessages{

    public static void error(CommandSender sender, String content){
        String format = LibraryManagerSettings.ERROR_MESSAGE_FORMAT;
        // Every occurrence of %content% is replaced, and a format without the placeholder is sent
        // unchanged.
        format = format.replace("%content%", content);
        sender.sendMessage(format);
    }

    public static void commandFormat(CommandSender sender, String commandFormat){
        String format = LibraryManagerSettings.CORRECT_COMMAND_MESSAGE_FORMAT;
        format = format.replace("%command_format%", commandFormat);

        sender.sendMessage(format);
    }

    public static void success(CommandSender sender, String content){
        String format = LibraryManagerSettings.SUCCESS_MESSAGE_FORMAT;
        format = format.replace("%content%", content);
        sender.sendMessage(format);
    }
}
