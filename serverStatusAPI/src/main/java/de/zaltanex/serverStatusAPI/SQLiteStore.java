/*
 * Stores server metrics and player playtime in an SQLite file named metrics.db in the plugin's
 * data folder, and turns them into JSON strings. The constructor creates the tables and index
 * once. After that, each database method opens its own connection and closes it before returning.
 * SQL failures are logged or ignored rather than thrown, so callers get empty JSON, 0 or no write
 * instead. The live snapshot is built from values cached on the main plugin. The history view
 * reads metrics_full and adds stored player names. Playtime is split: finished sessions are summed
 * in the players table, and readers add the running session on top.
 */
package de.zaltanex.serverStatusAPI;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.bukkit.plugin.Plugin;

public class SQLiteStore implements MetricStore {

	/**
	 * Used for the logger and the data folder that holds the database file.
	 */
	private final Plugin plugin;
	/**
	 * Source of the cached live values and the online player list that the JSON methods read.
	 */
	private final ServerStatusAPI mainPlugin;

	public SQLiteStore(Plugin plugin, ServerStatusAPI mainPlugin) {
		this.plugin = plugin;
		this.mainPlugin = mainPlugin;
		// The schema must exist before any save or read. A failure here is only logged, so later
		// calls then fail and log their own warnings.
		init();
	}

	private void init() {
		try {
			// Loads the SQLite JDBC driver class so DriverManager can resolve jdbc:sqlite URLs.
			Class.forName("org.sqlite.JDBC");
			try (Connection conn = getConnection(); Statement stmt = conn.createStatement()) {
				stmt.executeUpdate("CREATE TABLE IF NOT EXISTS tps (timestamp INTEGER, value REAL)");
				stmt.executeUpdate("CREATE TABLE IF NOT EXISTS memory (timestamp INTEGER, used INTEGER, max INTEGER)");
				stmt.executeUpdate(
						"CREATE TABLE IF NOT EXISTS metrics_full (timestamp INTEGER, tps REAL, used INTEGER, max INTEGER, onlinePlayers INTEGER, maxPlayers INTEGER, cpuUsage REAL, loadedChunks INTEGER, entityCount INTEGER, uptimeMillis INTEGER, ping INTEGER, players TEXT, serverAddress TEXT)");
				// Tabelle für eindeutige Spieler
				stmt.executeUpdate(
					"CREATE TABLE IF NOT EXISTS players (uuid TEXT PRIMARY KEY, name TEXT, totalPlaytime INTEGER)");
				// Index auf timestamp
				stmt.executeUpdate(
					"CREATE INDEX IF NOT EXISTS idx_metrics_full_timestamp ON metrics_full(timestamp)");
			}
		} catch (Exception e) {
			plugin.getLogger().severe("SQLite initialization failed: " + e.getMessage());
		}
	}

	private Connection getConnection() throws SQLException {
		// The path is rebuilt on every call, so each method works on its own short-lived
		// connection to the same file.
		return DriverManager.getConnection("jdbc:sqlite:" + plugin.getDataFolder() + "/metrics.db");
	}

	@Override
	public void saveTPS(double tps) {
		try (Connection conn = getConnection();
				PreparedStatement ps = conn.prepareStatement("INSERT INTO tps (timestamp, value) VALUES (?, ?);")) {
			// Rows carry the wall-clock time of the insert, not of the measurement.
			ps.setLong(1, System.currentTimeMillis());
			ps.setDouble(2, tps);
			ps.executeUpdate();
		} catch (SQLException e) {
			plugin.getLogger().warning("Failed to save TPS: " + e.getMessage());
		}
	}

	@Override
	public void saveMemory(long used, long max) {
		try (Connection conn = getConnection();
				PreparedStatement ps = conn
						.prepareStatement("INSERT INTO memory (timestamp, used, max) VALUES (?, ?, ?);")) {
			ps.setLong(1, System.currentTimeMillis());
			ps.setLong(2, used);
			ps.setLong(3, max);
			ps.executeUpdate();
		} catch (SQLException e) {
			plugin.getLogger().warning("Failed to save RAM: " + e.getMessage());
		}
	}

	// Speichert einen vollständigen Metrics-Eintrag
	public void saveFullMetrics(double tps, long used, long max, int onlinePlayers, int maxPlayers, double cpuUsage,
			int loadedChunks, int entityCount, long uptimeMillis, int ping, String playersJson,
			String serverAddress) {
		try (Connection conn = getConnection();
				PreparedStatement ps = conn.prepareStatement(
						"INSERT INTO metrics_full (timestamp, tps, used, max, onlinePlayers, maxPlayers, cpuUsage, loadedChunks, entityCount, uptimeMillis, ping, players, serverAddress) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);")) {
			// The timestamp is set at insert time. deleteOldMetrics and the history ordering both
			// rely on this column.
			ps.setLong(1, System.currentTimeMillis());
			ps.setDouble(2, tps);
			ps.setLong(3, used);
			ps.setLong(4, max);
			ps.setInt(5, onlinePlayers);
			ps.setInt(6, maxPlayers);
			ps.setDouble(7, cpuUsage);
			ps.setInt(8, loadedChunks);
			ps.setInt(9, entityCount);
			ps.setLong(10, uptimeMillis);
			ps.setInt(11, ping);
			// Stored as raw text. getHistoryMetricsJson later parses it as a JSON array of objects
			// with a uuid key.
			ps.setString(12, playersJson);
			ps.setString(13, serverAddress);
			ps.executeUpdate();
		} catch (SQLException e) {
			plugin.getLogger().warning("Failed to save FullMetrics: " + e.getMessage());
		}
	}

	// Löscht alte Metrics-Einträge, die älter als maxAgeDays Tage sind
	public void deleteOldMetrics(int maxAgeDays) {
		// The cast to long before multiplying prevents int overflow. For example, 25 days ×
		// 86,400,000 ms = 2,160,000,000, which is above the int maximum. With 7 days, rows older
		// than now − 604,800,000 ms are removed. Only metrics_full is pruned.
		long cutoff = System.currentTimeMillis() - (long) maxAgeDays * 24 * 60 * 60 * 1000;
		try (Connection conn = getConnection();
				PreparedStatement ps = conn.prepareStatement("DELETE FROM metrics_full WHERE timestamp < ?")) {
			ps.setLong(1, cutoff);
			ps.executeUpdate();
		} catch (SQLException e) {
			plugin.getLogger().warning("Failed to delete old metrics: " + e.getMessage());
		}
	}

	@Override
	public String getCurrentMetricsJson() {
		// Builds the snapshot without touching the database, using the main plugin's last cached
		// values plus the current time.
		org.json.simple.JSONObject obj = new org.json.simple.JSONObject();
		obj.put("tps", mainPlugin.getLastTps());
		org.json.simple.JSONObject mem = new org.json.simple.JSONObject();
		mem.put("used", mainPlugin.getLastUsed());
		mem.put("max", mainPlugin.getLastMax());
		obj.put("memory", mem);
		obj.put("timestamp", System.currentTimeMillis());
		obj.put("onlinePlayers", mainPlugin.getLastOnlinePlayers());
		obj.put("maxPlayers", mainPlugin.getLastMaxPlayers());
		obj.put("cpuUsage", mainPlugin.getLastCpuUsage());
		obj.put("loadedChunks", mainPlugin.getLastLoadedChunks());
		obj.put("serverAddress", org.bukkit.Bukkit.getServer().getIp() + ":" + org.bukkit.Bukkit.getServer().getPort());
		obj.put("uptimeMillis", mainPlugin.getUptimeMillis());
		obj.put("ping", mainPlugin.getLastPing());
		// Spielerliste inkl. Ping und Session-Online-Zeit
		org.json.simple.JSONArray players = new org.json.simple.JSONArray();
		for (ServerStatusAPI.PlayerInfo info : mainPlugin.getLastPlayers()) {
			org.json.simple.JSONObject p = new org.json.simple.JSONObject();
			p.put("uuid", info.uuid.toString());
			p.put("name", info.name);
			p.put("ping", info.ping);
			// A sessionStart of 0 or less yields 0. Otherwise the result is the elapsed time, for
			// example now 1,000,000 with start 400,000 gives 600,000 ms.
			long sessionOnlineMillis = info.sessionStart > 0 ? System.currentTimeMillis() - info.sessionStart : 0L;
			p.put("sessionOnlineMillis", sessionOnlineMillis);
			players.add(p);
		}
		obj.put("players", players);
		return obj.toString();
	}

	@Override
	public String getHistoryMetricsJson(int limit) {
		org.json.simple.JSONArray arr = new org.json.simple.JSONArray();
		try (Connection conn = getConnection(); Statement stmt = conn.createStatement()) {
			// The newest rows come first, and at most limit rows are returned.
			ResultSet rs = stmt.executeQuery(
					"SELECT timestamp, tps, used, max, onlinePlayers, maxPlayers, cpuUsage, loadedChunks, entityCount, uptimeMillis, ping, players, serverAddress FROM metrics_full ORDER BY timestamp DESC LIMIT "
							+ limit);
			while (rs.next()) {
				org.json.simple.JSONObject obj = new org.json.simple.JSONObject();
				obj.put("timestamp", rs.getLong(1));
				obj.put("tps", rs.getDouble(2));
				org.json.simple.JSONObject mem = new org.json.simple.JSONObject();
				mem.put("used", rs.getLong(3));
				mem.put("max", rs.getLong(4));
				obj.put("memory", mem);
				obj.put("onlinePlayers", rs.getInt(5));
				obj.put("maxPlayers", rs.getInt(6));
				obj.put("cpuUsage", rs.getDouble(7));
				obj.put("loadedChunks", rs.getInt(8));
				obj.put("entityCount", rs.getInt(9));
				obj.put("uptimeMillis", rs.getLong(10));
				obj.put("ping", rs.getInt(11));
				// Spieler als Array mit Namen (statt nur UUID)
				org.json.simple.JSONArray playersArray = new org.json.simple.JSONArray();
				// If the stored text does not parse to a JSON array, the entry gets an empty
				// players array.
				Object playersRaw = org.json.simple.JSONValue.parse(rs.getString(12));
				if (playersRaw instanceof org.json.simple.JSONArray arrPlayers) {
					for (Object pObj : arrPlayers) {
						if (pObj instanceof org.json.simple.JSONObject playerJson) {
							String uuid = (String) playerJson.get("uuid");
							// Namen suchen
							String name = null;
							// Opens a second connection per player while the outer result set is
							// still open. A failed lookup is ignored and leaves the entry without
							// a stored name.
							try (Connection conn2 = getConnection();
									PreparedStatement ps = conn2
											.prepareStatement("SELECT name FROM players WHERE uuid = ?")) {
								ps.setString(1, uuid);
								try (ResultSet rs2 = ps.executeQuery()) {
									if (rs2.next())
										name = rs2.getString(1);
								}
							} catch (SQLException ignored) {
							}
							// Only an existing players row overrides the name. Elements that are
							// not JSON objects are still copied unchanged.
							if (name != null)
								playerJson.put("name", name);
						}
						playersArray.add(pObj);
					}
				}
				obj.put("players", playersArray);
				obj.put("serverAddress", rs.getString(13));
				arr.add(obj);
			}
			rs.close();
		} catch (SQLException e) {
			plugin.getLogger().warning("Failed to read historical metrics: " + e.getMessage());
		}
		return arr.toString();
	}

	// Upsert-Methode für Spieler
	public void upsertPlayer(String uuid, String name) {
		// For a new uuid the subquery finds no row, so COALESCE inserts 0. For an existing uuid
		// the conflict clause updates only the name and keeps the accumulated playtime.
		try (Connection conn = getConnection();
				PreparedStatement ps = conn.prepareStatement(
					"INSERT INTO players (uuid, name, totalPlaytime) VALUES (?, ?, " +
					"COALESCE((SELECT totalPlaytime FROM players WHERE uuid = ?), 0)) " +
					"ON CONFLICT(uuid) DO UPDATE SET name = excluded.name")) {
			ps.setString(1, uuid);
			ps.setString(2, name);
			// The same uuid is bound twice, once for the row and once for the subquery lookup.
			ps.setString(3, uuid);
			// totalPlaytime bleibt bei bestehenden Spielern unverändert
			ps.executeUpdate();
		} catch (SQLException e) {
			plugin.getLogger().warning("Failed to upsert player: " + e.getMessage());
		}
	}

	// Addiere Spielzeit auf Spieler
	public void addPlaytime(String uuid, long addMillis) {
		// Updates only existing rows. A uuid never passed to upsertPlayer matches nothing, and the
		// time is dropped without a warning.
		try (Connection conn = getConnection();
				PreparedStatement ps = conn
						.prepareStatement("UPDATE players SET totalPlaytime = COALESCE(totalPlaytime, 0) + ? WHERE uuid = ?")) {
			ps.setLong(1, addMillis);
			ps.setString(2, uuid);
			ps.executeUpdate();
		} catch (SQLException e) {
			plugin.getLogger().warning("Failed to add playtime: " + e.getMessage());
		}
	}

	// Gespeicherte Gesamtspielzeit eines Spielers, 0 für unbekannte Spieler
	public long getPlaytime(String uuid) {
		// Returns the stored total only, without any running session. On a missing row or an error
		// it falls through to 0.
		try (Connection conn = getConnection();
				PreparedStatement ps = conn.prepareStatement("SELECT COALESCE(totalPlaytime, 0) FROM players WHERE uuid = ?")) {
			ps.setString(1, uuid);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next())
					return rs.getLong(1);
			}
		} catch (SQLException e) {
			plugin.getLogger().warning("Failed to read playtime: " + e.getMessage());
		}
		return 0L;
	}

	// Getter für alle Spieler
	public String getAllPlayersJson() {
		org.json.simple.JSONArray arr = new org.json.simple.JSONArray();
		try (Connection conn = getConnection(); Statement stmt = conn.createStatement()) {
			ResultSet rs = stmt.executeQuery("SELECT uuid, name, COALESCE(totalPlaytime, 0) FROM players");
			while (rs.next()) {
				org.json.simple.JSONObject o = new org.json.simple.JSONObject();
				String uuid = rs.getString(1);
				String name = rs.getString(2);
				// Für online Spieler: aktuelle Laufzeit aus LiveStats holen und addieren
				long totalPlaytimeMillis = rs.getLong(3);
				// Online players are matched by uuid string. The first match adds now −
				// sessionStart, so the total covers the stored sessions plus the current one.
				for (ServerStatusAPI.PlayerInfo info : mainPlugin.getLastPlayers()) {
					if (info.uuid.toString().equals(uuid)) {
						if (info.sessionStart > 0) {
							totalPlaytimeMillis += System.currentTimeMillis() - info.sessionStart;
						}
						// Stops at the first match, so a duplicate uuid in the live list is
						// counted once.
						break;
					}
				}
				o.put("uuid", uuid);
				o.put("name", name);
				o.put("totalPlaytimeMillis", totalPlaytimeMillis);
				arr.add(o);
			}
			rs.close();
		} catch (SQLException e) {
			plugin.getLogger().warning("Failed to read all players: " + e.getMessage());
		}
		return arr.toString();
	}

	public void setLiveStats(int onlinePlayers, int maxPlayers, double cpuUsage, int loadedChunks, int entityCount) {
		throw new UnsupportedOperationException("Unimplemented method 'setLiveStats'");
	}

	public ServerStatusAPI getMainPlugin() {
		// Exposes the same instance that was passed to the constructor.
		return this.mainPlugin;
	}
}
