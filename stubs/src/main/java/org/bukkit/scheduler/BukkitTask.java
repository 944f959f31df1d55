// Stand-in for the Paper server API: only the members the plug-in calls.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();

    boolean isCancelled();
}
