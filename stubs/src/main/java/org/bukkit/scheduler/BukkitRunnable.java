// Stand-in for the Paper server API: only the members the plug-in calls.
package org.bukkit.scheduler;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

import standin.StandInServer;

/** Runs on the stand-in's server thread (sync) or its async thread; 1 tick = 50 ms. */
public abstract class BukkitRunnable implements Runnable {
    /**
     * Schedules again on every call here, unlike Bukkit, which throws IllegalStateException if the
     * runnable is already scheduled.
     */
    public BukkitTask runTaskTimer(Plugin plugin, long delay, long period) {
        return schedule(StandInServer.SERVER_THREAD, plugin, delay, period);
    }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, long delay, long period) {
        return schedule(StandInServer.ASYNC, plugin, delay, period);
    }

    private BukkitTask schedule(ScheduledExecutorService executor, Plugin plugin, long delay, long period) {
        ScheduledFuture<?> future = executor.scheduleAtFixedRate(() -> {
            try {
                run();
            } catch (Throwable t) {
                plugin.getLogger().log(Level.SEVERE, "Task threw an exception", t);
            }
        }, delay * 50, period * 50, TimeUnit.MILLISECONDS);
        return new BukkitTask() {
            @Override
            public void cancel() {
                future.cancel(false);
            }

            @Override
            public boolean isCancelled() {
                return future.isCancelled();
            }
        };
    }
}
