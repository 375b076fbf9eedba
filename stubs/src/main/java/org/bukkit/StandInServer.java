// A stand-in for the game server, not the real one: it starts the plug-ins in <folder>/plugins and
// types the lines of standard input at their commands. Start: java -jar bukkit-stand-in.jar [folder]
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer {

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        File folder = new File(args.length > 0 ? args[0] : ".");
        List<URL> jars = new ArrayList<>();
        File[] files = new File(folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));

        if (files != null)
            for (File file : files) jars.add(file.toURI().toURL());

        // One class loader over every plug-in jar, so plug-ins see each other's classes.
        List<JavaPlugin> plugins = start(folder, new URLClassLoader(jars.toArray(new URL[0]), StandInServer.class.getClassLoader()));
        CommandSender console = new CommandSender() {
            public void sendMessage(String message) {
                System.out.println(message);
            }

            public boolean hasPermission(String name) {
                return true;
            }
        };
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));

        // Each line's tasks finish before the next line is read, so the output keeps the input's order.
        for (String line = input.readLine(); line != null && !line.trim().equals("stop"); line = input.readLine()) {
            run(plugins, console, line);
            Bukkit.scheduler.waitForTasks();
        }
        for (JavaPlugin plugin : plugins) plugin.onDisable();
    }

    /**
     * Creates the main class of every plugin.yml that the loader finds, then calls every onLoad
     * and every onEnable.
     */
    public static List<JavaPlugin> start(File folder, ClassLoader loader) throws Exception {
        Bukkit.pluginManager = new PluginManager();
        Bukkit.scheduler = new BukkitScheduler();
        Bukkit.primaryThread = Thread.currentThread();
        new File(folder, "plugins").mkdirs();
        List<JavaPlugin> plugins = new ArrayList<>();

        for (URL url : Collections.list(loader.getResources("plugin.yml"))) {
            Map<?, ?> description;

            try (InputStream stream = url.openStream()) {
                description = new Yaml().load(stream);
            }
            String name = (String) description.get("name");
            Object commands = description.get("commands");
            JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader).getDeclaredConstructor().newInstance();
            plugin.init(name, new File(folder, "plugins/" + name), url, commands instanceof Map ? ((Map<?, ?>) commands).keySet() : List.of());
            plugins.add(plugin);
        }
        for (JavaPlugin plugin : plugins) plugin.onLoad();
        for (JavaPlugin plugin : plugins) plugin.onEnable();

        return plugins;
    }

    /**
     * The first word names a command and the rest are its args. A line ending in a tab prints the
     * command's tab completions instead.
     */
    public static void run(List<JavaPlugin> plugins, CommandSender sender, String line) {
        boolean complete = line.endsWith("\t");
        String[] words = complete ? line.substring(0, line.length() - 1).split(" ", -1) : line.trim().split(" +");
        PluginCommand command = null;

        if (words[0].isEmpty()) return;

        for (JavaPlugin plugin : plugins)
            if (command == null) command = plugin.getCommand(words[0]);

        if (command == null || command.getExecutor() == null) {
            System.out.println("Unknown command: " + words[0]);
            return;
        }
        String[] args = Arrays.copyOfRange(words, 1, words.length);

        if (!complete)
            command.getExecutor().onCommand(sender, command, words[0], args);
        else if (command.getExecutor() instanceof TabCompleter && args.length > 0)
            System.out.println(((TabCompleter) command.getExecutor()).onTabComplete(sender, command, words[0], args));
        else
            System.out.println(List.of());
    }
}
