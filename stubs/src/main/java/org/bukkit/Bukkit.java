// A stand-in for the game server's API, not the real one: StandInServer sets these fields at start.
package org.bukkit;

import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    static PluginManager pluginManager;
    static BukkitScheduler scheduler;
    static Thread primaryThread;

    public static PluginManager getPluginManager() {
        return pluginManager;
    }

    public static BukkitScheduler getScheduler() {
        return scheduler;
    }

    public static boolean isPrimaryThread() {
        return Thread.currentThread() == primaryThread;
    }
}
