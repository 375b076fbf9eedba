/*
 * Routes the library command: the first argument picks a subcommand class, and that class's
 * execute receives the sender and the whole argument array, including the first word. The
 * permission check, the dispatch and the subcommands all run inside an asynchronous scheduler
 * task. So onCommand returns at once, and any feedback reaches the sender later. Tab completion
 * runs in the calling thread. It builds suggestions from the libs folder listing or from the map
 * of registered loaders, then passes them to LibraryManagerSettings.filter together with the typed
 * arguments.
 */
package ru.alritec.plugins.library_manager.commands;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import ru.alritec.plugins.library_manager.LibraryManager;
import ru.alritec.plugins.library_manager.commands.subcommand.LibraryDeleteCommand;
import ru.alritec.plugins.library_manager.commands.subcommand.LibraryDownloadCommand;
import ru.alritec.plugins.library_manager.commands.subcommand.LibraryInfoCommand;
import ru.alritec.plugins.library_manager.commands.subcommand.LibraryListCommand;
import ru.alritec.plugins.library_manager.commands.subcommand.LibraryLoadCommand;
import ru.alritec.plugins.library_manager.commands.subcommand.LibraryReloadCommand;
import ru.alritec.plugins.library_manager.commands.subcommand.LibraryUnloadCommand;
import ru.alritec.plugins.library_manager.loader.LibraryClassLoader;
import ru.alritec.plugins.library_manager.settings.LibraryManagerSettings;
import ru.alritec.plugins.library_manager.settings.PluginMessages;

/**
 * Обработчик команды управления библиотеками
 */
public class LibraryCommand implements TabExecutor {

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // Returning true right after scheduling means Bukkit never prints the command's usage
        // text. Format errors are reported by the task itself through PluginMessages.
        Bukkit.getScheduler().runTaskAsynchronously(LibraryManager.getInstance(), () -> {
            if(!sender.hasPermission(LibraryManagerSettings.LIBRARY_COMMAND_PERMISSION)) {
                PluginMessages.error(sender, LibraryManagerSettings.NOT_ENOUGH_PERMISSION_MESSAGE);
                return;
            }

            // A bare command with no subcommand gets the error message and then the general format
            // line.
            if(args.length == 0) {
                PluginMessages.error(sender, LibraryManagerSettings.UNKNOWN_COMMAND_FORMAT_MESSAGE);
                PluginMessages.commandFormat(sender, LibraryManagerSettings.LIBRARY_COMMAND_FORMAT);
                return;
            }

            // Matching ignores case, so LOAD and load both reach LibraryLoadCommand. args is
            // passed whole, so each subcommand reads its own arguments from index 1.
            if(args[0].equalsIgnoreCase("load")) {
                LibraryLoadCommand.execute(sender, args);
            } else if(args[0].equalsIgnoreCase("unload")) {
                LibraryUnloadCommand.execute(sender, args);
            } else if(args[0].equalsIgnoreCase("reload")) {
                LibraryReloadCommand.execute(sender, args);
            } else if(args[0].equalsIgnoreCase("info")) {
                LibraryInfoCommand.execute(sender, args);
            } else if(args[0].equalsIgnoreCase("list")) {
                LibraryListCommand.execute(sender, args);
            } else if(args[0].equalsIgnoreCase("download")) {
                LibraryDownloadCommand.execute(sender, args);
            } else if(args[0].equalsIgnoreCase("delete")) {
                LibraryDeleteCommand.execute(sender, args);
            } else {
                PluginMessages.error(sender, LibraryManagerSettings.UNKNOWN_COMMAND_FORMAT_MESSAGE);
                PluginMessages.commandFormat(sender, LibraryManagerSettings.LIBRARY_COMMAND_FORMAT);
            }
        });

        return true;
    }

    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        // Returning null rather than an empty list lets Bukkit fall back to its default
        // suggestions for senders without the permission.
        if(!sender.hasPermission(LibraryManagerSettings.LIBRARY_COMMAND_PERMISSION)) return null;

        List<String> result = new ArrayList<>();

        // args.length counts the word being typed. Length 1 means the subcommand name is being
        // completed, and length 2 means its first argument.
        if(args.length == 1) {
            result.add("load");
            result.add("unload");
            result.add("reload");
            result.add("info");
            result.add("list");
            result.add("delete");
            result.add("download");
        } else if(args.length == 2) {
            // listFiles returns null when the folder is missing or cannot be read, so the guard
            // keeps the loop from iterating null.
            if(args[0].equalsIgnoreCase("load") || args[0].equalsIgnoreCase("delete")) {
                if(LibraryManager.getInstance().getLibrariesFolder().listFiles() != null) {
                    for(File file : LibraryManager.getInstance().getLibrariesFolder().listFiles()) {
                        // "load" suggests only libraries that are not loaded yet
                        if((args[0].equalsIgnoreCase("load")) && LibraryClassLoader.getLibraryClassLoader(file) != null) continue;

                        // Only the bare file name is offered, because the subcommands resolve the
                        // name against the libs folder.
                        if(file.getName().endsWith(".jar")) result.add(file.getName());
                    }
                }
            } else if(args[0].equalsIgnoreCase("unload") || args[0].equalsIgnoreCase("reload") || args[0].equalsIgnoreCase("info")) {
                // Unload, reload and info need a loaded library, so their names come from the
                // loader map rather than from the folder.
                for(LibraryClassLoader loader : LibraryClassLoader.getLibraryClassLoaders().values()) {
                    result.add(loader.getFile().getName());
                }
            }
        }

        // For a third or later argument, an empty list reaches filter.
        return LibraryManagerSettings.filter(result, args);
    }
}
