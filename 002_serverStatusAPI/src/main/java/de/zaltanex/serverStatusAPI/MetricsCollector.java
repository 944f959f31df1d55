package de.zaltanex.serverStatusAPI;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Samples server, JVM, world and player statistics on a repeating main-thread task, refreshes the
 * plugin's live-stats cache every tick of the timer and, while storing is enabled, persists them.
 */
public class MetricsCollector implements Listener {

	private final MetricStore store;
	private final int intervalSeconds;
	private final ServerStatusAPI plugin;
	private boolean storeMetrics;

	public MetricsCollector(MetricStore store, int intervalSeconds, ServerStatusAPI plugin) {
		this.store = store;
		this.intervalSeconds = intervalSeconds;
		this.plugin = plugin;
		// Config einlesen	
		this.storeMetrics = plugin.getConfig().getBoolean("store-metrics", true);
		// Starts the timer from the constructor, so the store and plugin must be fully set up
		// before this object is created.
		startCollection();
	}

	/**
	 * Takes effect on the next timer run; the live-stats cache keeps updating either way.
	 */
	public void setStoreMetrics(boolean storeMetrics) {
		this.storeMetrics = storeMetrics;
		plugin.getLogger().info("Metrics storage " + (storeMetrics ? "enabled" : "disabled"));
	}

	private void startCollection() {
		new BukkitRunnable() {
			@Override
			public void run() {
				// TPS
				double tps = Bukkit.getServer().getTPS()[0];
				// RAM
				long usedMemory = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
				long maxMemory = Runtime.getRuntime().maxMemory();
				// Spieler
				int onlinePlayers = Bukkit.getOnlinePlayers().size();
				int maxPlayers = Bukkit.getMaxPlayers();
				// CPU Usage (nicht offiziell im Bukkit API, aber über OS Bean möglich)
				double cpuUsage = 0.0;
				java.lang.management.OperatingSystemMXBean osBean = java.lang.management.ManagementFactory
						.getOperatingSystemMXBean();
				if (osBean instanceof com.sun.management.OperatingSystemMXBean) {
					// getProcessCpuLoad returns a fraction from 0 to 1, or a negative value when
					// unavailable; 0.4567 becomes 45.67 after scaling and rounding. Without the
					// com.sun bean the value stays 0.0.
					cpuUsage = ((com.sun.management.OperatingSystemMXBean) osBean).getProcessCpuLoad() * 100.0;
					// Auf zwei Nachkommastellen runden
					cpuUsage = Math.round(cpuUsage * 100.0) / 100.0;
				}
				// Geladene Chunks und Entities (in allen Welten)
				int loadedChunks = 0;
				int entityCount = 0;
				for (org.bukkit.World world : Bukkit.getWorlds()) {
					loadedChunks += world.getLoadedChunks().length;
					entityCount += world.getEntities().size();
				}
				// Entities pro Welt und Typ
				java.util.Map<String, Integer> entityCountPerWorld = new java.util.HashMap<>();
				java.util.Map<String, java.util.Map<String, Integer>> entityDistributionPerWorld = new java.util.HashMap<>();
				for (org.bukkit.World world : Bukkit.getWorlds()) {
					// Keyed by environment, so two worlds with the same environment overwrite each
					// other's counts and only the last one iterated remains.
					String worldKey = world.getEnvironment().name().toLowerCase();
					int count = 0;
					java.util.Map<String, Integer> distribution = new java.util.HashMap<>();
					for (org.bukkit.entity.Entity e : world.getEntities()) {
						String type = e.getType().name();
						distribution.put(type, distribution.getOrDefault(type, 0) + 1);
						count++;
					}
					entityCountPerWorld.put(worldKey, count);
					entityDistributionPerWorld.put(worldKey, distribution);
				}
				// Ping und Playtime
				int pingSum = 0;

				java.util.List<ServerStatusAPI.PlayerInfo> playerInfos = new java.util.ArrayList<>();
				for (Player p : Bukkit.getOnlinePlayers()) {
					int ping = 0;
					try {
						// Throwable is caught so a server without getPing still yields a sample
						// with ping 0 instead of aborting the run.
						ping = p.getPing();
					} catch (Throwable ignored) {
					}
					pingSum += ping;

					long sessionStart = 0L;
					long totalPlaytime = 0L;
					// Each map is locked separately with its own monitor, so start and total are
					// read as two independent snapshots.
					synchronized (plugin.playerSessionStart) {
						Long start = plugin.playerSessionStart.get(p.getUniqueId());
						if (start != null)
							sessionStart = start;
					}
					synchronized (plugin.playerTotalPlaytime) {
						totalPlaytime = plugin.playerTotalPlaytime.getOrDefault(p.getUniqueId(), 0L);
					}

					// Adds the running session on top of the stored total; a start of 0 means no
					// session is known and nothing is added.
					if (sessionStart > 0) {
						totalPlaytime += System.currentTimeMillis() - sessionStart;
					}
					playerInfos.add(new ServerStatusAPI.PlayerInfo(p.getUniqueId(), p.getName(), ping, sessionStart, totalPlaytime));
				}
				// Integer division truncates: pings 50 and 55 over two players give 52.
				int avgPing = onlinePlayers > 0 ? pingSum / onlinePlayers : 0;
				// LiveStats-Cache aktualisieren
				plugin.updateLiveStats(tps, usedMemory, maxMemory, onlinePlayers, maxPlayers, cpuUsage, loadedChunks, entityCount, avgPing, playerInfos, entityCountPerWorld, entityDistributionPerWorld);
				// Metriken speichern nur wenn erlaubt
				if (storeMetrics) {
					store.saveTPS(tps);
					store.saveMemory(usedMemory, maxMemory);
					// Speichere für jeden Spieler Session- und Gesamtspielzeit
					org.json.simple.JSONArray playersArr = new org.json.simple.JSONArray();
					for (ServerStatusAPI.PlayerInfo info : playerInfos) {
						org.json.simple.JSONObject p = new org.json.simple.JSONObject();
						p.put("uuid", info.uuid.toString());
						p.put("ping", info.ping);
						// Session-online ms
						long sessionOnlineMillis = info.sessionStart > 0 ? System.currentTimeMillis() - info.sessionStart
								: 0L;
						// Plausibilisierung: Session darf nie größer als Gesamtspielzeit sein
						long totalPlaytimeMillis = info.totalPlaytime;
						// Clamps so the session value never exceeds the total, e.g. session 90000
						// with total 60000 is stored as 60000.
						if (sessionOnlineMillis > totalPlaytimeMillis)
							sessionOnlineMillis = totalPlaytimeMillis;
						p.put("sessionOnlineMillis", sessionOnlineMillis);
						p.put("totalPlaytimeMillis", totalPlaytimeMillis);
						playersArr.add(p);
					}
					// Speichere vollständigen Metrics-Eintrag mit allen Informationen (Store muss ein SQLiteStore sein)
					String serverAddress = Bukkit.getServer().getIp() + ":" + Bukkit.getServer().getPort();
					((SQLiteStore) store).saveFullMetrics(
						tps, usedMemory, maxMemory,
						onlinePlayers, maxPlayers, cpuUsage,
						loadedChunks, entityCount,
						plugin.getUptimeMillis(), avgPing,
						playersArr.toString(), serverAddress
					);
					// Alte Einträge bereinigen (konfigurierbar)
					int retentionDays = plugin.getConfig().getInt("history-retention-days", 30);

					((SQLiteStore) store).deleteOldMetrics(retentionDays);
				}
			}
		}.runTaskTimer(plugin, 0L, intervalSeconds * 20L);
	}

}
