/*
 * Serves plugin metrics over the JDK HttpServer at four GET endpoints under /metrics. Each
 * endpoint's handler logs the access when enabled, adds CORS headers when enabled, answers OPTIONS
 * with 204 and any method other than GET with 405, and otherwise writes a JSON body. When a
 * per-minute limit is set, every handler is wrapped in a per-IP RateLimitingHandler, and a daemon
 * timer prunes the limiters once a minute. start binds and launches the server and stop shuts down
 * both the server and the timer; the players and entities endpoints reach through the store cast
 * to SQLiteStore.
 */
package de.zaltanex.serverStatusAPI;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

public class RestApiServer {
    private final MetricStore store;
    private final Plugin plugin;
    private HttpServer server;
    /**
     * Only created when rate limiting is on, which is why stop checks it for null.
     */
    private Timer cleanupTimer;
    private final int port;
    private final String bindAddress;
    private final boolean enableCors;
    private final boolean logApiAccess;
    /**
     * Zero or below turns rate limiting off entirely, and no cleanup timer is created.
     */
    private final int rateLimitPerMinute;
    private final Logger logger;

    /**
     * Defaults: all interfaces, no CORS, no access logging, no rate limit, and no plugin. With no
     * plugin, logging goes to a logger named "RestApiServer" and the history endpoint falls back
     * to its built-in limits.
     */
    public RestApiServer(MetricStore store, int port) {
        this(store, port, "0.0.0.0", false, false, 0, null);
    }

    public RestApiServer(MetricStore store, int port, String bindAddress, boolean enableCors, boolean logApiAccess, int rateLimitPerMinute, Plugin plugin) {
        this.store = store;
        this.port = port;
        this.bindAddress = bindAddress;
        this.enableCors = enableCors;
        this.logApiAccess = logApiAccess;
        this.rateLimitPerMinute = rateLimitPerMinute;
        this.plugin = plugin;
        this.logger = plugin != null ? plugin.getLogger() : Logger.getLogger("RestApiServer");
    }

    public void start() throws IOException {
        // Bind to specific address (default: all interfaces)
        InetAddress address = InetAddress.getByName(bindAddress);
        // A backlog of 0 lets the system choose the pending-connection queue length.
        server = HttpServer.create(new InetSocketAddress(address, port), 0);
        
        HttpHandler currentHandler = new CurrentMetricsHandler(store, enableCors, logApiAccess, logger);
        HttpHandler historyHandler = new HistoryMetricsHandler(store, enableCors, logApiAccess, logger, plugin);
        HttpHandler playersHandler = new PlayersHandler(store, enableCors, logApiAccess, logger);
        HttpHandler entitiesHandler = new EntitiesHandler(store, enableCors, logApiAccess, logger);
        
        // Optional rate limiting
        if (rateLimitPerMinute > 0) {
            currentHandler = new RateLimitingHandler(currentHandler, rateLimitPerMinute);
            historyHandler = new RateLimitingHandler(historyHandler, rateLimitPerMinute);
            playersHandler = new RateLimitingHandler(playersHandler, rateLimitPerMinute);
            entitiesHandler = new RateLimitingHandler(entitiesHandler, rateLimitPerMinute);
            // These casts hold because all four variables were just reassigned to
            // RateLimitingHandler wrappers. The list captures those exact wrappers so that cleanup
            // works on the limiters that are actually in use.
            List<RateLimitingHandler> limited = List.of((RateLimitingHandler) currentHandler, (RateLimitingHandler) historyHandler,
                (RateLimitingHandler) playersHandler, (RateLimitingHandler) entitiesHandler);
            // Created as a daemon timer so that it cannot keep the JVM alive on its own. The first
            // pruning runs 60 000 ms after start and then every 60 000 ms.
            cleanupTimer = new Timer("RateLimiter-Cleanup", true);
            cleanupTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    limited.forEach(RateLimitingHandler::cleanup);
                }
            }, 60_000, 60_000);
        }
        
        // HttpServer matches a request to the context with the longest path prefix, so a path such
        // as /metrics/current/x also reaches this handler.
        server.createContext("/metrics/current", currentHandler);
        server.createContext("/metrics/history", historyHandler);
        server.createContext("/metrics/players", playersHandler);
        server.createContext("/metrics/entities", entitiesHandler);
        
        // With no executor set, HttpServer handles exchanges on the thread that start creates, so
        // a slow store query delays every other request.
        server.setExecutor(null); // Use default executor
        server.start();
        
        // Security warning if bound to all interfaces
        if ("0.0.0.0".equals(bindAddress)) {
            logger.warning("API server is binding to 0.0.0.0 (all interfaces). This exposes the API to the internet!");
            logger.warning("Consider setting 'api-bind-address: 127.0.0.1' in config.yml for local-only access.");
        }
    }

    public void stop() {
        // A delay of 0 closes the server without waiting for exchanges still in progress.
        if (server != null) server.stop(0);
        if (cleanupTimer != null) cleanupTimer.cancel();
    }
    
    /**
     * This must be called before sendResponseHeaders, because headers added after that are not
     * sent. Each handler calls it first, so 204 and 405 replies carry the headers too.
     */
    private static void addCorsHeaders(HttpExchange exchange, boolean enableCors) {
        if (enableCors) {
            exchange.getResponseHeaders().add("Access-Control-Allow-Origin", "*");
            exchange.getResponseHeaders().add("Access-Control-Allow-Methods", "GET, OPTIONS");
            exchange.getResponseHeaders().add("Access-Control-Allow-Headers", "Content-Type");
        }
    }
    
    /**
     * Method, path, query and client IP all pass through sanitizeForLog before they reach the log
     * line. The "?" is only added when a query string exists.
     */
    private static void logAccess(HttpExchange exchange, boolean logApiAccess, Logger logger) {
        if (logApiAccess) {
            String clientIP = exchange.getRemoteAddress().getAddress().getHostAddress();
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getQuery();
            logger.info(String.format("[API] %s %s%s from %s",
                SecurityUtils.sanitizeForLog(method),
                SecurityUtils.sanitizeForLog(path),
                query != null ? "?" + SecurityUtils.sanitizeForLog(query) : "",
                SecurityUtils.sanitizeForLog(clientIP)));
        }
    }

    /**
     * Serves the store's current-metrics JSON unchanged.
     */
    static class CurrentMetricsHandler implements HttpHandler {
        private final MetricStore store;
        private final boolean enableCors;
        private final boolean logApiAccess;
        private final Logger logger;
        
        public CurrentMetricsHandler(MetricStore store, boolean enableCors, boolean logApiAccess, Logger logger) {
            this.store = store;
            this.enableCors = enableCors;
            this.logApiAccess = logApiAccess;
            this.logger = logger;
        }
        
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            logAccess(exchange, logApiAccess, logger);
            addCorsHeaders(exchange, enableCors);
            
            if (exchange.getRequestMethod().equalsIgnoreCase("OPTIONS")) {
                // A length of -1 tells HttpServer that the response has no body.
                exchange.sendResponseHeaders(204, -1);
                return;
            }
            
            if (!exchange.getRequestMethod().equalsIgnoreCase("GET")) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            
            String json = store.getCurrentMetricsJson();
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The declared length and the bytes written both come from the same getBytes() call
            // form, so the Content-Length matches the body.
            exchange.sendResponseHeaders(200, json.getBytes().length);
            OutputStream os = exchange.getResponseBody();
            os.write(json.getBytes());
            os.close();
        }
    }

    /**
     * Serves recent history rows, with the row count taken from the optional "limit" query
     * parameter.
     */
    static class HistoryMetricsHandler implements HttpHandler {
        private final MetricStore store;
        private final boolean enableCors;
        private final boolean logApiAccess;
        private final Logger logger;
        private final Plugin plugin;
        
        public HistoryMetricsHandler(MetricStore store, boolean enableCors, boolean logApiAccess, Logger logger, Plugin plugin) {
            this.store = store;
            this.enableCors = enableCors;
            this.logApiAccess = logApiAccess;
            this.logger = logger;
            this.plugin = plugin;
        }
        
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            logAccess(exchange, logApiAccess, logger);
            addCorsHeaders(exchange, enableCors);
            
            if (exchange.getRequestMethod().equalsIgnoreCase("OPTIONS")) {
                exchange.sendResponseHeaders(204, -1);
                return;
            }
            
            if (!exchange.getRequestMethod().equalsIgnoreCase("GET")) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            
            // The default comes from "history-limit" (60 if unset or when there is no plugin). A
            // request with no query string, or with a query that lacks "limit", always gets this
            // default.
            int defaultLimit = plugin != null ? plugin.getConfig().getInt("history-limit", 60) : 60;
            int limit = defaultLimit;
            String query = exchange.getRequestURI().getQuery();
            if (query != null) {
                Map<String, String> params = SecurityUtils.parseQueryParams(query);
                if (params.containsKey("limit")) {
                    int maxLimit = plugin != null ? plugin.getConfig().getInt("max-history-limit", 10000) : 10000;
                    // The raw value is passed to SecurityUtils.parseIntSafe along with the default
                    // and the range 1 to "max-history-limit" (10000 if unset), and whatever it
                    // returns becomes the row count.
                    limit = SecurityUtils.parseIntSafe(params.get("limit"), defaultLimit, 1, maxLimit);
                }
            }
            
            String json = store.getHistoryMetricsJson(limit);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, json.getBytes().length);
            OutputStream os = exchange.getResponseBody();
            os.write(json.getBytes());
            os.close();
        }
    }

    /**
     * Serves all known players from SQLiteStore.getAllPlayersJson, so the store must be a
     * SQLiteStore, or the cast throws.
     */
    static class PlayersHandler implements HttpHandler {
        private final MetricStore store;
        private final boolean enableCors;
        private final boolean logApiAccess;
        private final Logger logger;
        
        public PlayersHandler(MetricStore store, boolean enableCors, boolean logApiAccess, Logger logger) {
            this.store = store;
            this.enableCors = enableCors;
            this.logApiAccess = logApiAccess;
            this.logger = logger;
        }
        
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            logAccess(exchange, logApiAccess, logger);
            addCorsHeaders(exchange, enableCors);
            
            if (exchange.getRequestMethod().equalsIgnoreCase("OPTIONS")) {
                exchange.sendResponseHeaders(204, -1);
                return;
            }
            
            if (!exchange.getRequestMethod().equalsIgnoreCase("GET")) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            
            String json = ((SQLiteStore) store).getAllPlayersJson();
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, json.getBytes().length);
            OutputStream os = exchange.getResponseBody();
            os.write(json.getBytes());
            os.close();
        }
    }

    /**
     * Serves the live per-environment entity counts and type breakdown that the collection task
     * last pushed to the plugin, not rows from stored history.
     */
    static class EntitiesHandler implements HttpHandler {
        private final MetricStore store;
        private final boolean enableCors;
        private final boolean logApiAccess;
        private final Logger logger;
        
        public EntitiesHandler(MetricStore store, boolean enableCors, boolean logApiAccess, Logger logger) {
            this.store = store;
            this.enableCors = enableCors;
            this.logApiAccess = logApiAccess;
            this.logger = logger;
        }
        
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            logAccess(exchange, logApiAccess, logger);
            addCorsHeaders(exchange, enableCors);
            
            if (exchange.getRequestMethod().equalsIgnoreCase("OPTIONS")) {
                exchange.sendResponseHeaders(204, -1);
                return;
            }
            
            if (!exchange.getRequestMethod().equalsIgnoreCase("GET")) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
        
            // Both maps are fetched through the store's main plugin, which again requires the
            // store to be a SQLiteStore.
            Map<String, Map<String, Integer>> entityDist = ((SQLiteStore) store)
                .getMainPlugin().getEntityDistributionPerWorld();
            Map<String, Integer> entityCounts = ((SQLiteStore) store)
                .getMainPlugin().getEntityCountPerWorld();
            
            Gson gson = new Gson();
            
            // entityDist: Map<Weltname -> Map<EntityType -> Int>>; "normal" is exposed as "overworld"
            JsonObject distObj = new JsonObject();
            for (String world : entityDist.keySet()) {
                String worldName = world;
                // Keys are lowercase environment names set by the collector, so "normal" is
                // published as "overworld", while names such as "nether" or "the_end" pass through
                // unchanged.
                if ("normal".equalsIgnoreCase(world)) worldName = "overworld";
                distObj.add(worldName, gson.toJsonTree(entityDist.get(world)));
            }
            
            // entityCounts: Map<Weltname, Integer>
            JsonObject countsObj = new JsonObject();
            for (String world : entityCounts.keySet()) {
                String worldName = world;
                if ("normal".equalsIgnoreCase(world)) worldName = "overworld";
                countsObj.addProperty(worldName, entityCounts.get(world));
            }
            
            // The response shape is {"distribution":{world:{TYPE:n}},"counts":{world:n}}, and both
            // objects use the same renamed world keys.
            JsonObject result = new JsonObject();
            result.add("distribution", distObj);
            result.add("counts", countsObj);
            
            String json = gson.toJson(result);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, json.getBytes().length);
            OutputStream os = exchange.getResponseBody();
            os.write(json.getBytes());
            os.close();
        }
    }
}
