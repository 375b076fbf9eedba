/*
 * Holds the plugin's configurable texts in public static fields and fills them by reflection from
 * config.yml, so other classes read settings as plain static values. checkConfigs prepares the
 * data folder, the default config and the libraries folder. loadConfigs then copies each leaf
 * value into the field matching its key, and loadCommands binds the executor for the library
 * command. filter keeps the candidates that start with the last argument typed.
 */
package ru.alritec.plugins.library_manager.settings;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

import ru.alritec.plugins.library_manager.LibraryManager;
import ru.alritec.plugins.library_manager.commands.LibraryCommand;

public class LibraryManagerSettings {

    /**
     * Each of these stays null until loadConfigs finds a config key whose last segment, uppercased
     * with dashes turned to underscores, equals the field name.
     */
    public static String LIBRARY_COMMAND_PERMISSION;
    public static String LOADED_STATE_NAME;
    public static String LOADING_STATE_NAME;
    public static String UNLOADED_STATE_NAME;
    public static String UNLOADING_STATE_NAME;

    public static String NOT_ENOUGH_PERMISSION_MESSAGE;
    public static String UNKNOWN_COMMAND_FORMAT_MESSAGE;
    public static String FILE_NOT_FOUND_MESSAGE;
    public static String FILE_ALREADY_LOADED_MESSAGE;
    public static String FILE_NOT_LOADED_MESSAGE;
    public static String FILE_SUCCEEDED_LOAD_MESSAGE;
    public static String FILE_ERRED_LOAD_MESSAGE;
    public static String FILE_SUCCEEDED_UNLOAD_MESSAGE;
    public static String FILE_ERRED_UNLOAD_MESSAGE;
    public static String FILE_SUCCEEDED_RELOAD_MESSAGE;
    public static String FILE_ERRED_RELOAD_MESSAGE;
    public static String FILE_SUCCEEDED_DOWNLOAD_MESSAGE;
    public static String FILE_ERRED_DOWNLOAD_MESSAGE;
    public static String FILE_DOWNLOAD_STARTING_MESSAGE;
    public static String FILE_DELETED_MESSAGE;
    public static String FILE_ERRED_DELETE_MESSAGE;
    public static String LIBRARY_INFO_MESSAGE;
    public static String LIBRARY_LIST_MESSAGE;
    public static String LIBRARY_LIST_INFO_MESSAGE;
    public static String ERROR_MESSAGE_FORMAT;
    public static String SUCCESS_MESSAGE_FORMAT;
    public static String CORRECT_COMMAND_MESSAGE_FORMAT;

    public static String LIBRARY_COMMAND_FORMAT;
    public static String LIBRARY_INFO_COMMAND_FORMAT;
    public static String LIBRARY_LIST_COMMAND_FORMAT;
    public static String LIBRARY_LOAD_COMMAND_FORMAT;
    public static String LIBRARY_UNLOAD_COMMAND_FORMAT;
    public static String LIBRARY_RELOAD_COMMAND_FORMAT;
    public static String LIBRARY_DELETE_COMMAND_FORMAT;
    public static String LIBRARY_DOWNLOAD_COMMAND_FORMAT;

    public static void checkConfigs(){
        LibraryManager plugin = LibraryManager.getInstance();
        // The data folder is created first so that saveDefaultConfig has a directory to write
        // into; mkdir creates only this one level.
        if (!plugin.getDataFolder().exists())
            //noinspection ResultOfMethodCallIgnored
            plugin.getDataFolder().mkdir();

        // Writes the bundled config.yml only when none exists yet, so the user's edits are kept.
        plugin.saveDefaultConfig();

        if (!plugin.getLibrariesFolder().exists())
            //noinspection ResultOfMethodCallIgnored
            plugin.getLibrariesFolder().mkdir();
    }

    public static void loadConfigs() {
        LibraryManager plugin = LibraryManager.getInstance();
        File file = new File(plugin.getDataFolder(), "config.yml");

        FileConfiguration config = YamlConfiguration.loadConfiguration(file);

        // Deep key listing returns section keys as well as leaves, and the loop skips the
        // sections.
        for (String key : config.getKeys(true)) {
            try {
                Object obj = config.get(key);

                if(obj instanceof ConfigurationSection)
                    continue;

                // For example, "messages.file-not-found" gives "file-not-found" and then
                // "FILE_NOT_FOUND". Keys in different sections with the same last segment write
                // the same field, and the later one in iteration order wins.
                String name = key.substring(key.lastIndexOf(".") + 1);
                name = name.toUpperCase().replace("-", "_");

                Field field;
                try {
                    field = LibraryManagerSettings.class.getField(name);
                } catch (NoSuchFieldException e) {
                    // Keys with no matching public field are ignored, so unrelated config entries
                    // do no harm.
                    continue;
                }

                if (obj instanceof String) {
                    String str = (String) obj;
                    // Turns a literal backslash-n written in YAML into a real line break.
                    str = str.replace("\\n", "\n");
                    String regex = "#([0-9a-fA-F])([0-9a-fA-F])([0-9a-fA-F])([0-9a-fA-F])([0-9a-fA-F])([0-9a-fA-F])";
                    str = str.replaceAll(regex, "&x&$1&$2&$3&$4&$5&$6"); // #RRGGBB hex colors to &x&R&R&G&G&B&B form
                    // Converts & codes, including the expanded hex form, into Bukkit's colour-code
                    // character.
                    str = ChatColor.translateAlternateColorCodes('&', str);

                    field.set(null, str);
                } else
                    field.set(null, obj);

            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }
    public static void loadCommands(){
        LibraryManager plugin = LibraryManager.getInstance();

        // getCommand returns the command declared in the plugin's description, so "library" must
        // be declared there.
        plugin.getCommand("library").setExecutor(new LibraryCommand());
    }


    /**
     * The match is case-sensitive. An empty last argument matches every candidate, and the order
     * of the input is kept.
     */
    public static List<String> filter(List<String> variables, String[] args){
        List<String> result = new ArrayList<>();
        // args must hold at least one element, or this index is out of range.
        String lastArgument = args[args.length - 1];

        for(String variable : variables){
            if (variable.startsWith(lastArgument)) result.add(variable);
        }
        return result;
    }
}
