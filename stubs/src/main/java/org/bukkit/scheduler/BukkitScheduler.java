// A stand-in for the game server's API, not the real one.
package org.bukkit.scheduler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Scheduler worker");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Tasks run in the order they were given, one at a time, on one worker thread.
     */
    public void runTaskAsynchronously(Plugin plugin, Runnable task) {
        worker.execute(() -> {
            try {
                task.run();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Returns once every task given so far has run.
     */
    public void waitForTasks() throws Exception {
        worker.submit(() -> { }).get();
    }
}
