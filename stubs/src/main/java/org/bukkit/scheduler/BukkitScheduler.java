// Stand-in for the Bukkit API: runs tasks on real timers, 20 ticks a second.
package org.bukkit.scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {

    private static final long MILLIS_PER_TICK = 50;

    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2, task -> {
        Thread thread = new Thread(task, "Scheduler");
        thread.setDaemon(true);
        return thread;
    });

    public BukkitTask runTaskTimerAsynchronously(JavaPlugin plugin, Runnable task, long delay, long period) {
        // The plugin argument is ignored, so tasks outlive their plug-in, unlike Bukkit, which
        // cancels them when it is disabled.
        Future<?> future = executor.scheduleAtFixedRate(task, delay * MILLIS_PER_TICK,
                Math.max(1, period) * MILLIS_PER_TICK, TimeUnit.MILLISECONDS);
        return () -> future.cancel(false);
    }

    public BukkitTask runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        Future<?> future = executor.submit(task);
        return () -> future.cancel(false);
    }

    public void shutdown() {
        executor.shutdownNow();
    }
}
