package de.zaltanex.serverStatusAPI;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Helpers for handling client input: log sanitizing and query parameter parsing.
 */
public final class SecurityUtils {

    private SecurityUtils() {
    }

    /**
     * Replaces CR, LF and other control characters, so a request cannot forge log lines.
     */
    public static String sanitizeForLog(String text) {
        if (text == null) return null;
        // \p{Cntrl} matches ASCII 0 to 31 and 127, so "/a\r\nb" becomes "/a__b". Non-ASCII
        // characters are left as they are.
        return text.replaceAll("\\p{Cntrl}", "_");
    }

    /**
     * Splits name=value pairs on '&' and URL-decodes them as UTF-8; a pair without '=' maps to "".
     */
    public static Map<String, String> parseQueryParams(String query) {
        Map<String, String> params = new HashMap<>();
        // query must not be null. Empty segments from "a=1&&b=2" or a trailing '&' are skipped
        // below.
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq >= 0 ? pair.substring(0, eq) : pair;
            // Only the first '=' splits, so "a=b=c" gives name "a" and value "b=c".
            String value = eq >= 0 ? pair.substring(eq + 1) : "";
            try {
                // A repeated name keeps its last value. URLDecoder turns '+' into a space, as in
                // "a+b" -> "a b".
                params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException ignored) {
                // Malformed percent-encoding: the pair is skipped
            }
        }
        return params;
    }

    /**
     * Returns the default for a missing or non-integer value, else the value clamped to [min, max].
     */
    public static int parseIntSafe(String value, int defaultValue, int min, int max) {
        if (value == null) return defaultValue;
        try {
            // Trims surrounding whitespace before parsing. With min 1 and max 10000, "0" gives 1
            // and "999999" gives 10000.
            return Math.max(min, Math.min(max, Integer.parseInt(value.trim())));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
