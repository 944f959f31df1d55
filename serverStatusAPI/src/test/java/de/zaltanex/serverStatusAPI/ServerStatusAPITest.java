package de.zaltanex.serverStatusAPI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import standin.StandInServer;

/** Runs the plug-in on the stand-in server, loaded from the plugin.yml on the test classpath. */
class ServerStatusAPITest {
    @TempDir
    Path dir;
    private StandInServer server;
    private int port;
    private final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    private ServerStatusAPI start(String config) throws Exception {
        // Binding port 0 makes the operating system pick a free port; the socket is closed again
        // so the plug-in can bind that port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Path data = Files.createDirectories(dir.resolve("plugins/ServerStatusAPI"));
        // metrics-interval 1 gives a snapshot about every second, which the waits below rely on.
        Files.writeString(data.resolve("config.yml"), "api-bind-address: 127.0.0.1\napi-port: " + port
                + "\nmetrics-interval: 1\nhistory-save-interval: 1\n" + config);
        server = new StandInServer(dir.toFile());
        // load enables the plug-in on the server thread before returning, so onEnable has already
        // started the API when the test sends requests.
        return (ServerStatusAPI) server.load(getClass().getClassLoader());
    }

    @AfterEach
    void stop() throws Exception {
        server.stop();
    }

    private HttpResponse<String> send(String method, String path) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .method(method, HttpRequest.BodyPublishers.noBody()).build();
        return http.send(request, HttpResponse.BodyHandlers.ofString());
    }

    private JsonElement get(String path) throws Exception {
        // Parses the body whatever the status code.
        return JsonParser.parseString(send("GET", path).body());
    }

    /**
     * Polls every 200 ms for up to 10 s; fail throws an AssertionError carrying the last response.
     */
    private JsonElement await(String path, Predicate<JsonElement> until) throws Exception {
        long deadline = System.currentTimeMillis() + 10_000;
        JsonElement json = get(path);
        while (!until.test(json)) {
            if (System.currentTimeMillis() > deadline) fail(path + " never matched: " + json);
            Thread.sleep(200);
            json = get(path);
        }
        return json;
    }

    private long count(String sql) throws Exception {
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("plugins/ServerStatusAPI/metrics.db"));
             Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
            // An empty result gives 0, and a NULL value, such as MIN over an empty table, also
            // reads as 0 through getLong.
            return rs.next() ? rs.getLong(1) : 0;
        }
    }

    private static Set<String> names(JsonArray players) {
        Set<String> names = new HashSet<>();
        players.forEach(p -> names.add(p.getAsJsonObject().get("name").getAsString()));
        return names;
    }

    @Test
    void currentAndHistoryShowThePlayers() throws Exception {
        start("history-limit: 2\nmax-history-limit: 3\n");
        server.console("join Alice 40");
        server.console("join Bob 60");
        // Waits until a snapshot has counted both joins; pings 40 and 60 give the asserted average
        // of 50.
        JsonObject current = await("/metrics/current", j -> j.getAsJsonObject().get("onlinePlayers").getAsInt() == 2).getAsJsonObject();
        assertEquals(50, current.get("ping").getAsInt());
        assertEquals(Set.of("Alice", "Bob"), names(current.getAsJsonArray("players")));

        long deadline = System.currentTimeMillis() + 10_000;
        while (count("SELECT COUNT(*) FROM metrics_full") < 4 && System.currentTimeMillis() < deadline) Thread.sleep(200);
        assertTrue(count("SELECT COUNT(*) FROM tps") >= 4);
        JsonArray history = get("/metrics/history").getAsJsonArray();
        // history-limit 2 is the default page size, and entries come newest first.
        assertEquals(2, history.size());
        assertTrue(history.get(0).getAsJsonObject().get("timestamp").getAsLong() >= history.get(1).getAsJsonObject().get("timestamp").getAsLong());
        assertEquals(Set.of("Alice", "Bob"), names(history.get(0).getAsJsonObject().getAsJsonArray("players")));
        // limit=0 is raised to 1, 999999 is capped at max-history-limit 3, and a non-number falls
        // back to the default 2.
        assertEquals(1, get("/metrics/history?limit=0").getAsJsonArray().size());
        assertEquals(3, get("/metrics/history?limit=999999").getAsJsonArray().size());
        assertEquals(2, get("/metrics/history?limit=abc").getAsJsonArray().size());
    }

    @Test
    void playtimeAddsUpSessionsAndSurvivesARestart() throws Exception {
        start("");
        server.console("join Alice 40");
        // The first session lasts at least 300 ms and the second stays open for at least 1200 ms,
        // so a total of at least 1500 shows that /metrics/players counts the open session too.
        Thread.sleep(300);
        server.console("quit Alice");
        server.console("join Alice 40");
        Thread.sleep(1200);
        JsonArray players = get("/metrics/players").getAsJsonArray();
        assertEquals(1, players.size());
        assertTrue(players.get(0).getAsJsonObject().get("totalPlaytimeMillis").getAsLong() >= 1500, players.toString());

        // stop fires no quit event, so the total survives only because onDisable credits open
        // sessions to the store.
        server.stop();
        long restarted = System.currentTimeMillis();
        start("");
        // Read before Alice joins again, this value comes from the store alone.
        assertTrue(get("/metrics/players").getAsJsonArray().get(0).getAsJsonObject().get("totalPlaytimeMillis").getAsLong() >= 1500);
        server.console("join Alice 40");
        // Waits for a snapshot taken after the restart that lists the rejoined Alice, whose total
        // was loaded from the store at join.
        JsonObject snapshot = await("/metrics/history?limit=1", j -> j.getAsJsonArray().size() == 1
                && j.getAsJsonArray().get(0).getAsJsonObject().get("timestamp").getAsLong() > restarted
                && j.getAsJsonArray().get(0).getAsJsonObject().getAsJsonArray("players").size() == 1)
                .getAsJsonArray().get(0).getAsJsonObject();
        long total = snapshot.getAsJsonArray("players").get(0).getAsJsonObject().get("totalPlaytimeMillis").getAsLong();
        assertTrue(total >= 1500, snapshot.toString());
    }

    @Test
    void entitiesAreCountedPerEnvironment() throws Exception {
        start("");
        // Adds a second NORMAL world; counts are keyed by environment, so world and second sum to
        // 2 + 3 + 1 = 6 under overworld, and world_nether gives nether 4.
        server.console("world second NORMAL");
        server.console("spawn world ZOMBIE 2");
        server.console("spawn second ZOMBIE 3");
        server.console("spawn second COW 1");
        server.console("spawn world_nether PIG 4");
        JsonObject entities = await("/metrics/entities", j -> j.getAsJsonObject().getAsJsonObject("counts").has("overworld")
                && j.getAsJsonObject().getAsJsonObject("counts").get("overworld").getAsInt() == 6).getAsJsonObject();
        assertEquals(4, entities.getAsJsonObject("counts").get("nether").getAsInt());
        assertEquals(5, entities.getAsJsonObject("distribution").getAsJsonObject("overworld").get("ZOMBIE").getAsInt());
        assertEquals(1, entities.getAsJsonObject("distribution").getAsJsonObject("overworld").get("COW").getAsInt());
        assertEquals(4, entities.getAsJsonObject("distribution").getAsJsonObject("nether").get("PIG").getAsInt());
    }

    @Test
    void reloadTurnsStorageOff() throws Exception {
        start("");
        await("/metrics/history", j -> j.getAsJsonArray().size() > 0);
        Files.writeString(dir.resolve("plugins/ServerStatusAPI/config.yml"), "api-bind-address: 127.0.0.1\napi-port: " + port
                + "\nmetrics-interval: 1\nhistory-save-interval: 1\nstore-metrics: false\n");
        assertEquals("/serverstatusapi reload", server.console("serverstatusapi"));
        assertTrue(server.console("serverstatusapi reload").contains("reloaded"));
        long rows = count("SELECT COUNT(*) FROM metrics_full");
        // 2.5 s spans more than two one-second intervals, yet no row may be added.
        Thread.sleep(2500);
        assertEquals(rows, count("SELECT COUNT(*) FROM metrics_full"));
    }

    @Test
    void corsMethodsAndRateLimit() throws Exception {
        start("enable-cors: true\nrate-limit-per-minute: 1\n");
        HttpResponse<String> options = send("OPTIONS", "/metrics/history");
        assertEquals(204, options.statusCode());
        assertEquals("*", options.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
        assertEquals("GET, OPTIONS", options.headers().firstValue("Access-Control-Allow-Methods").orElse(null));
        // Only GET and OPTIONS are allowed, so POST gets 405.
        assertEquals(405, send("POST", "/metrics/players").statusCode());
        assertEquals(200, send("GET", "/metrics/current").statusCode());
        HttpResponse<String> limited = send("GET", "/metrics/current");
        // The second GET to /metrics/current within the minute is refused with 429 and a 60-second
        // Retry-After, while requests to other paths before and after are not refused.
        assertEquals(429, limited.statusCode());
        assertEquals("60", limited.headers().firstValue("Retry-After").orElse(null));
        assertEquals(200, send("GET", "/metrics/entities").statusCode());
    }

    @Test
    void deleteOldMetricsKeepsNewerRows() throws Exception {
        ServerStatusAPI plugin = start("store-metrics: false\n");
        // A second store on the same plug-in opens the same metrics.db; store-metrics false keeps
        // the collector from adding rows meanwhile.
        SQLiteStore store = new SQLiteStore(plugin, plugin);
        long day = 24L * 60 * 60 * 1000;
        long now = System.currentTimeMillis();
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("plugins/ServerStatusAPI/metrics.db"));
             Statement stmt = conn.createStatement()) {
            // One row 31 days old and one 29 days old; deleteOldMetrics(30) must remove only the
            // first.
            stmt.executeUpdate("INSERT INTO metrics_full (timestamp) VALUES (" + (now - 31 * day) + "), (" + (now - 29 * day) + ")");
        }
        store.deleteOldMetrics(30);
        assertEquals(now - 29 * day, count("SELECT MIN(timestamp) FROM metrics_full"));
        assertEquals(1, count("SELECT COUNT(*) FROM metrics_full"));
    }
}
