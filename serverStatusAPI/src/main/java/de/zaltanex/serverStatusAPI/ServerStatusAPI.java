/*
 * Starts a SQLiteStore, a MetricsCollector and a RestApiServer in onEnable, stops them in
 * onDisable, and listens for joins and quits to keep playtime. Session start times and running
 * totals live in two UUID-keyed maps, each guarded by synchronizing on the map itself.
 * updateLiveStats overwrites a set of volatile fields that the getters return to other threads.
 * The reload command reapplies only the store-metrics setting.
 */
package de.zaltanex.serverStatusAPI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main class: creates the store, the collector and the REST API, tracks player sessions and holds
 * the live stats of the latest collector run for the HTTP threads.
 */
public class ServerStatusAPI extends JavaPlugin implements Listener {
    /**
     * Join time in epoch milliseconds for each UUID with an open session; an entry exists from
     * onPlayerJoin until endSession removes it, and every access here locks this map.
     */
    final Map<UUID, Long> playerSessionStart = new HashMap<>();
    /**
     * Total loaded from the store at join plus every session ended since; this class never removes
     * entries, and every access locks this map.
     */
    final Map<UUID, Long> playerTotalPlaytime = new HashMap<>();
    private SQLiteStore store;
    private MetricsCollector collector;
    private RestApiServer apiServer;
    private long enabledAt;

    // Live stats, written by the collector on the main thread and read by the HTTP threads
    private volatile double lastTps;
    private volatile long lastUsed;
    private volatile long lastMax;
    private volatile int lastOnlinePlayers;
    private volatile int lastMaxPlayers;
    private volatile double lastCpuUsage;
    private volatile int lastLoadedChunks;
    private volatile int lastPing;
    /**
     * These start as empty collections, so before the first updateLiveStats call the getters
     * return empty collections rather than null.
     */
    private volatile List<PlayerInfo> lastPlayers = Collections.emptyList();
    private volatile Map<String, Integer> entityCountPerWorld = Collections.emptyMap();
    private volatile Map<String, Map<String, Integer>> entityDistributionPerWorld = Collections.emptyMap();

    public static class PlayerInfo {
        public final UUID uuid;
        public final String name;
        public final int ping;
        public final long sessionStart;
        public final long totalPlaytime;

        public PlayerInfo(UUID uuid, String name, int ping, long sessionStart, long totalPlaytime) {
            this.uuid = uuid;
            this.name = name;
            this.ping = ping;
            this.sessionStart = sessionStart;
            this.totalPlaytime = totalPlaytime;
        }
    }

    @Override
    public void onEnable() {
        // Copies the bundled config.yml only when none exists, so the getConfig calls below read
        // the admin's file.
        saveDefaultConfig();
        enabledAt = System.currentTimeMillis();
        store = new SQLiteStore(this, this);
        collector = new MetricsCollector(store, getConfig().getInt("metrics-interval", 5), this);
        apiServer = new RestApiServer(store,
            getConfig().getInt("api-port", 8080),
            getConfig().getString("api-bind-address", "0.0.0.0"),
            getConfig().getBoolean("enable-cors", false),
            getConfig().getBoolean("log-api-access", false),
            getConfig().getInt("rate-limit-per-minute", 0),
            this);
        // A failed start, such as a port already in use, is only logged; enabling continues and
        // the join and quit listeners are still registered.
        try {
            apiServer.start();
        } catch (IOException e) {
            getLogger().severe("Failed to start REST API server: " + e.getMessage());
        }
        getServer().getPluginManager().registerEvents(this, this);
    }

    @Override
    public void onDisable() {
        collector.stopCollection();
        apiServer.stop();
        // The server disables plugins before its players leave, so open sessions are credited here
        List<UUID> online;
        // The keys are copied under the lock, and the lock is released before endSession, which
        // locks and removes from the same map; removing while iterating the key set would throw
        // ConcurrentModificationException.
        synchronized (playerSessionStart) {
            online = new ArrayList<>(playerSessionStart.keySet());
        }
        for (UUID uuid : online) {
            endSession(uuid);
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only exactly one argument equal to reload, in any case, is handled; returning false lets
        // the server show the command's usage.
        if (args.length != 1 || !args[0].equalsIgnoreCase("reload")) return false;
        reloadConfig();
        // Only store-metrics is reapplied; port, bind address, interval and the other keys read in
        // onEnable keep their values until the next enable.
        collector.setStoreMetrics(getConfig().getBoolean("store-metrics", true));
        sender.sendMessage("ServerStatusAPI configuration reloaded.");
        return true;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        store.upsertPlayer(uuid.toString(), event.getPlayer().getName());
        // Seeds the in-memory total with what the store already holds, so totals shown during a
        // session include earlier sessions.
        long storedTotal = store.getPlaytime(uuid.toString());
        synchronized (playerTotalPlaytime) {
            playerTotalPlaytime.put(uuid, storedTotal);
        }
        synchronized (playerSessionStart) {
            playerSessionStart.put(uuid, System.currentTimeMillis());
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        endSession(event.getPlayer().getUniqueId());
    }

    /**
     * Credits a session once: remove returns the start only on the first call after a join, so a
     * quit followed by onDisable, or a UUID that never joined, adds nothing. Example: start 10_000
     * and now 11_200 add 1_200 ms to the store and to the in-memory total.
     */
    private void endSession(UUID uuid) {
        Long start;
        synchronized (playerSessionStart) {
            start = playerSessionStart.remove(uuid);
        }
        if (start == null) return;
        long session = System.currentTimeMillis() - start;
        store.addPlaytime(uuid.toString(), session);
        synchronized (playerTotalPlaytime) {
            // merge adds to an existing total, or stores the session length alone if no total was
            // put at join.
            playerTotalPlaytime.merge(uuid, session, Long::sum);
        }
    }

    /**
     * Each value goes to its own volatile field; lists and maps are kept as passed rather than
     * copied.
     */
    public void updateLiveStats(double tps, long used, long max, int onlinePlayers, int maxPlayers, double cpuUsage,
            int loadedChunks, int entityCount, int avgPing, List<PlayerInfo> players,
            Map<String, Integer> entityCountPerWorld, Map<String, Map<String, Integer>> entityDistributionPerWorld) {
        this.lastTps = tps;
        this.lastUsed = used;
        this.lastMax = max;
        this.lastOnlinePlayers = onlinePlayers;
        this.lastMaxPlayers = maxPlayers;
        this.lastCpuUsage = cpuUsage;
        this.lastLoadedChunks = loadedChunks;
        this.lastPing = avgPing;
        this.lastPlayers = players;
        this.entityCountPerWorld = entityCountPerWorld;
        this.entityDistributionPerWorld = entityDistributionPerWorld;
    }

    public long getUptimeMillis() {
        return System.currentTimeMillis() - enabledAt;
    }

    public double getLastTps() {
        return lastTps;
    }

    public long getLastUsed() {
        return lastUsed;
    }

    public long getLastMax() {
        return lastMax;
    }

    public int getLastOnlinePlayers() {
        return lastOnlinePlayers;
    }

    public int getLastMaxPlayers() {
        return lastMaxPlayers;
    }

    public double getLastCpuUsage() {
        return lastCpuUsage;
    }

    public int getLastLoadedChunks() {
        return lastLoadedChunks;
    }

    public int getLastPing() {
        return lastPing;
    }

    public List<PlayerInfo> getLastPlayers() {
        return lastPlayers;
    }

    public Map<String, Integer> getEntityCountPerWorld() {
        return entityCountPerWorld;
    }

    public Map<String, Map<String, Integer>> getEntityDistributionPerWorld() {
        return entityDistributionPerWorld;
    }
}
