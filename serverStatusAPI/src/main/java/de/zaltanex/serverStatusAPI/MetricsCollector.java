/*
 * Samples server health on a repeating main-thread task and keeps a slower hourly cleanup task
 * running off the main thread; both are started by the constructor. Each sample reads TPS, heap,
 * players, CPU, chunks and entities, then hands the live snapshot to the plugin through
 * updateLiveStats. Samples are persisted only on the runs where the accumulated interval reaches
 * the history-save interval and storage is on. That persistence goes through the MetricStore calls
 * plus the extra methods of SQLiteStore, which the store must therefore be. stopCollection cancels
 * both tasks.
 */
package de.zaltanex.serverStatusAPI;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class MetricsCollector implements Listener {
    private final MetricStore store;
    private final int intervalSeconds;
    /**
     * Seconds between persisted history rows, read from "history-save-interval" (default 60); it
     * is compared against collectionCount times intervalSeconds, not against wall-clock time.
     */
    private final int historySaveInterval;
    private final ServerStatusAPI plugin;
    /**
     * Not final: setStoreMetrics flips it at runtime, and both the save step and the cleanup task
     * read it on every run.
     */
    private boolean storeMetrics;
    private BukkitTask collectionTask;
    private BukkitTask cleanupTask;
    /**
     * Number of collection runs since the last save; it is reset to 0 only inside the save branch.
     */
    private int collectionCount = 0;

    public MetricsCollector(MetricStore store, int intervalSeconds, ServerStatusAPI plugin) {
        this.store = store;
        this.intervalSeconds = intervalSeconds;
        this.plugin = plugin;
        // Both settings are read once at construction, so changing them later in the config has no
        // effect on this instance.
        this.storeMetrics = plugin.getConfig().getBoolean("store-metrics", true);
        this.historySaveInterval = plugin.getConfig().getInt("history-save-interval", 60);
        
        plugin.getLogger().info("Metrics collection interval: " + intervalSeconds + "s");
        if (storeMetrics) {
            plugin.getLogger().info("History save interval: " + historySaveInterval + "s");
        }
        
        // Scheduling happens right here, so building a collector immediately starts sampling;
        // Bukkit only schedules tasks for an enabled plugin.
        startCollection();
        startCleanupTask();
    }

    /**
     * Affects the next save check and the next cleanup run; collectionCount is left as it is.
     */
    public void setStoreMetrics(boolean storeMetrics) {
        this.storeMetrics = storeMetrics;
        plugin.getLogger().info("Metrics storage " + (storeMetrics ? "enabled" : "disabled"));
    }

    private void startCollection() {
        // Runs on the main server thread, which the world, entity and player reads below need,
        // with no initial delay and a period of intervalSeconds * 20 ticks (for example, 5 s gives
        // 100 ticks).
        collectionTask = new BukkitRunnable() {
            @Override
            public void run() {
                try {
                    // On Paper, getTPS returns the 1-, 5- and 15-minute averages, so index 0 is
                    // the 1-minute average.
                    double tps = Bukkit.getServer().getTPS()[0];
                    // Heap in use is the allocated heap minus its free part; maxMemory is the heap
                    // ceiling. Both are in bytes.
                    long usedMemory = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
                    long maxMemory = Runtime.getRuntime().maxMemory();
                    int onlinePlayers = Bukkit.getOnlinePlayers().size();
                    int maxPlayers = Bukkit.getMaxPlayers();
                    // CPU load (percentage)
                    double cpuUsage = 0.0;
                    OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();
                    if (osBean instanceof com.sun.management.OperatingSystemMXBean) {
                        // getProcessCpuLoad returns a fraction from 0.0 to 1.0, or a negative
                        // value when unavailable, which leaves CPU at 0.0.
                        cpuUsage = Math.max(0.0, ((com.sun.management.OperatingSystemMXBean) osBean).getProcessCpuLoad() * 100.0);
                        // Rounding example: a load of 12.3456 becomes 1234.56, rounds to 1235, and
                        // is divided back to 12.35.
                        cpuUsage = Math.round(cpuUsage * 100.0) / 100.0; // Runden auf 2 Nachkommastellen
                    }
                    // Chunks gesamt
                    int loadedChunks = 0;
                    int entityCount = 0;
                    // The first pass only totals chunks and entities across all worlds; the
                    // per-environment breakdown is built in the second pass.
                    for (World world : Bukkit.getWorlds()) {
                        if (world == null) continue;
                        loadedChunks += world.getLoadedChunks().length;
                        entityCount += world.getEntities().size();
                    }
                    // Entities per world
                    Map<String, Integer> entityCountPerWorld = new HashMap<>();
                    Map<String, Map<String, Integer>> entityDistributionPerWorld = new HashMap<>();
                    for (World world : Bukkit.getWorlds()) {
                        if (world == null) continue;
                        // Keyed by environment name; worlds with the same environment are summed
                        // in both maps.
                        String worldKey = world.getEnvironment().name().toLowerCase();
                        int count = 0;
                        // computeIfAbsent hands back the existing inner map when an earlier world
                        // had the same environment, so type counts accumulate into it.
                        Map<String, Integer> distribution = entityDistributionPerWorld.computeIfAbsent(worldKey, k -> new HashMap<>());
                        for (Entity e : world.getEntities()) {
                            if (e == null) continue;
                            String type = e.getType().name();
                            distribution.put(type, distribution.getOrDefault(type, 0) + 1);
                            count++;
                        }
                        // merge adds to any count already stored under this environment instead of
                        // overwriting it.
                        entityCountPerWorld.merge(worldKey, count, Integer::sum);
                    }
                    // Average ping and player infos
                    int pingSum = 0;
                    List<ServerStatusAPI.PlayerInfo> playerInfos = new ArrayList<>();
                    for (Player p : Bukkit.getOnlinePlayers()) {
                        if (p == null) continue;
                        int ping = 0;
                        try {
                            // Any Throwable from getPing leaves this player's ping at 0, and that
                            // 0 still enters the sum used for the average.
                            ping = p.getPing();
                        } catch (Throwable ignored) {
                        }
                        pingSum += ping;
                        long sessionStart = 0L;
                        long totalPlaytime = 0L;
                        // Each shared plugin map is read while holding that map's own monitor, so
                        // the read cannot interleave with other code that synchronizes on the same
                        // map.
                        synchronized (plugin.playerSessionStart) {
                            Long start = plugin.playerSessionStart.get(p.getUniqueId());
                            if (start != null) sessionStart = start;
                        }
                        synchronized (plugin.playerTotalPlaytime) {
                            totalPlaytime = plugin.playerTotalPlaytime.getOrDefault(p.getUniqueId(), 0L);
                        }
                        // A sessionStart of 0 means no recorded session, so nothing is added.
                        // Otherwise the stored total plus the time elapsed in the current session
                        // gives the playtime so far.
                        if (sessionStart > 0) {
                            totalPlaytime += System.currentTimeMillis() - sessionStart;
                        }
                        playerInfos.add(new ServerStatusAPI.PlayerInfo(p.getUniqueId(), p.getName(), ping, sessionStart, totalPlaytime));
                    }
                    // Integer division over the player count read earlier. For example, pings of
                    // 40 and 55 give 95 / 2 = 47. With no players the result is 0, which avoids
                    // dividing by zero.
                    int avgPing = onlinePlayers > 0 ? pingSum / onlinePlayers : 0;
                    // Update the live stats held by the plugin
                    plugin.updateLiveStats(tps, usedMemory, maxMemory, onlinePlayers, maxPlayers, cpuUsage, loadedChunks, entityCount, avgPing, playerInfos, entityCountPerWorld, entityDistributionPerWorld);
                    
                    // Increment collection counter
                    collectionCount++;
                    // For example, a 5 s interval with a 60 s history interval makes this true on
                    // the 12th run (12 * 5 = 60).
                    boolean shouldSaveHistory = (collectionCount * intervalSeconds) >= historySaveInterval;
                    
                    // Save metrics to store if enabled and history interval reached
                    if (storeMetrics && shouldSaveHistory) {
                        // The counter is cleared before the writes, so if a write throws, the next
                        // save still waits a full history interval.
                        collectionCount = 0; // Reset counter
                        // After the two MetricStore calls, the full row goes through a cast to
                        // SQLiteStore. A store of another type throws there, and the exception
                        // lands in the catch at the end of run.
                        store.saveTPS(tps);
                        store.saveMemory(usedMemory, maxMemory);
                        
                        // Build playersArr
                        JsonArray playersArr = new JsonArray();
                        for (ServerStatusAPI.PlayerInfo info : playerInfos) {
                            JsonObject p = new JsonObject();
                            p.addProperty("uuid", info.uuid.toString());
                            p.addProperty("ping", info.ping);
                    // totalPlaytime already includes the current session up to the earlier
                    // timestamp. Because this line reads the clock again, the session length can
                    // come out a few milliseconds above the total, and the clamp keeps it at or
                    // below the total.
                    long sessionOnlineMillis = info.sessionStart > 0 ? System.currentTimeMillis() - info.sessionStart : 0L;
                    long totalPlaytimeMillis = info.totalPlaytime;
                    if (sessionOnlineMillis > totalPlaytimeMillis) {
                        sessionOnlineMillis = totalPlaytimeMillis;
                    }
                    p.addProperty("sessionOnlineMillis", sessionOnlineMillis);
                    p.addProperty("totalPlaytimeMillis", totalPlaytimeMillis);
                            playersArr.add(p);
                        }
                        
                        // Get server address
                        String serverAddress = Bukkit.getServer().getIp() + ":" + Bukkit.getServer().getPort();
                        
                        // Call extended saveFullMetrics
                        ((SQLiteStore) store).saveFullMetrics(
                            tps,
                            usedMemory,
                            maxMemory,
                            onlinePlayers,
                            maxPlayers,
                            cpuUsage,
                            loadedChunks,
                            entityCount,
                            plugin.getUptimeMillis(),
                            avgPing,
                            playersArr.toString(),
                            serverAddress
                        );
                    }
                    
                    // Print all metrics in debug mode
                    if (plugin.getConfig().getBoolean("debug-mode", false)) {
                        // shouldSaveHistory was computed before the counter reset, so this tag
                        // marks exactly the runs that took the save branch above.
                        String savedMsg = (shouldSaveHistory && storeMetrics) ? " [SAVED TO DB]" : "";
                        plugin.getLogger().info(String.format(
                            "[DEBUG] Metrics collected - TPS: %.2f, Memory: %dMB/%dMB, Players: %d/%d, CPU: %.2f%%, Chunks: %d, Entities: %d, Ping: %dms%s",
                            tps,
                            usedMemory / 1024 / 1024,
                            maxMemory / 1024 / 1024,
                            onlinePlayers,
                            maxPlayers,
                            cpuUsage,
                            loadedChunks,
                            entityCount,
                            avgPing,
                            savedMsg
                        ));
                    }
                } catch (Exception e) {
                    // The failure is logged with its stack trace and the run simply ends; the
                    // timer stays scheduled, so the next sample happens as usual.
                    plugin.getLogger().severe("Error during metrics collection: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }.runTaskTimer(plugin, 0, intervalSeconds * 20L); // 20 ticks per second
    }
    
    /**
     * Start periodic cleanup of old metrics.
     * Runs once per hour to remove metrics older than retention period.
     */
    private void startCleanupTask() {
        // Runs asynchronously with a one-hour delay and period (20 * 60 * 60 = 72000 ticks), so
        // the first cleanup happens an hour after start.
        cleanupTask = new BukkitRunnable() {
            @Override
            public void run() {
                try {
                    if (storeMetrics) {
                        // The retention period is read from the config on every run rather than
                        // once; the default is 30 days.
                        int retentionDays = plugin.getConfig().getInt("history-retention-days", 30);
                        ((SQLiteStore) store).deleteOldMetrics(retentionDays);
                        plugin.getLogger().info("Old metrics cleaned up (older than " + retentionDays + " days)");
                    }
                } catch (Exception e) {
                    plugin.getLogger().warning("Error during metrics cleanup: " + e.getMessage());
                }
            }
        }.runTaskTimerAsynchronously(plugin, 20L * 60 * 60, 20L * 60 * 60); // Every hour
    }
    
    /**
     * Stops the metrics collection and cleanup tasks.
     */
    public void stopCollection() {
        // The isCancelled checks mean a second call cancels nothing again and logs nothing again.
        if (collectionTask != null && !collectionTask.isCancelled()) {
            collectionTask.cancel();
            plugin.getLogger().info("Metrics collection task stopped.");
        }
        if (cleanupTask != null && !cleanupTask.isCancelled()) {
            cleanupTask.cancel();
        }
    }
}
