package de.zaltanex.serverStatusAPI;

import com.google.common.util.concurrent.RateLimiter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * HTTP handler wrapper that implements rate limiting per IP.
 * Uses Token Bucket algorithm for smooth rate limiting.
 */
public class RateLimitingHandler implements HttpHandler {
    
    /**
     * Each wrapped handler keeps its own limiter map, so every endpoint has a separate budget per
     * IP.
     */
    private final HttpHandler delegate;
    private final Map<String, RateLimiter> limiters = new ConcurrentHashMap<>();
    private final double requestsPerSecond;
    private final boolean enabled;
    
    /**
     * Creates a rate limiting wrapper for an HTTP handler.
     * 
     * @param delegate The handler to wrap
     * @param requestsPerMinute Maximum requests per minute per IP (0 = disabled)
     */
    public RateLimitingHandler(HttpHandler delegate, int requestsPerMinute) {
        this.delegate = delegate;
        // Zero or negative disables limiting entirely; requests go straight to the delegate.
        this.enabled = requestsPerMinute > 0;
        // e.g. 120 requests per minute becomes 2.0 permits per second.
        this.requestsPerSecond = requestsPerMinute / 60.0;
    }
    
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!enabled) {
            delegate.handle(exchange);
            return;
        }
        
        // Keyed by the direct peer address, so clients behind one proxy share a single limiter.
        String clientIP = exchange.getRemoteAddress().getAddress().getHostAddress();
        
        // Get or create rate limiter for this IP
        RateLimiter limiter = limiters.computeIfAbsent(clientIP, 
            k -> RateLimiter.create(requestsPerSecond));
        
        // Try to acquire token (non-blocking)
        if (!limiter.tryAcquire()) {
            // Rate limit exceeded
            String response = "{\"error\":\"Rate limit exceeded. Please slow down.\"}";
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // Fixed 60-second hint, not derived from when the next token becomes available.
            exchange.getResponseHeaders().add("Retry-After", "60");
            // Length must match the bytes written below; both use the platform default charset.
            exchange.sendResponseHeaders(429, response.getBytes().length);
            exchange.getResponseBody().write(response.getBytes());
            exchange.getResponseBody().close();
            return;
        }
        
        // Rate limit OK, proceed with request
        delegate.handle(exchange);
    }
    
    /**
     * Cleanup rate limiters to bound memory use.
     * RestApiServer calls this once a minute while rate limiting is on.
     */
    public void cleanup() {
        // Once more than 1000 limiters are tracked, drop half of them regardless of last use
        if (limiters.size() > 1000) {
            // Removes whichever keys the map iterates first, so active clients can lose their
            // limiter and start over with a fresh one.
            int toRemove = limiters.size() / 2;
            limiters.keySet().stream().limit(toRemove).forEach(limiters::remove);
        }
    }
}
