package de.zaltanex.serverStatusAPI;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

class SecurityUtilsTest {
    @Test
    void sanitizeForLogReplacesControlCharacters() {
        assertEquals("/metrics__[API] forged__", SecurityUtils.sanitizeForLog("/metrics\r\n[API] forged\t\u0007"));
    }

    @Test
    void parseQueryParamsDecodesPairs() {
        assertEquals(Map.of("limit", "5", "name", "a b", "flag", "", "ü", "&"),
                SecurityUtils.parseQueryParams("limit=5&name=a+b&flag&%C3%BC=%26"));
    }

    @Test
    void parseIntSafeClampsOrFallsBack() {
        assertEquals(60, SecurityUtils.parseIntSafe(null, 60, 1, 10000));
        assertEquals(60, SecurityUtils.parseIntSafe("abc", 60, 1, 10000));
        assertEquals(1, SecurityUtils.parseIntSafe("0", 60, 1, 10000));
        assertEquals(10000, SecurityUtils.parseIntSafe("999999", 60, 1, 10000));
        assertEquals(25, SecurityUtils.parseIntSafe("25", 60, 1, 10000));
    }
}
