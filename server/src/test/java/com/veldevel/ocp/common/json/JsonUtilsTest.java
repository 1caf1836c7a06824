/*
 * Checks the JSON helpers. Blank or null text reads as null instead of failing, and date-times are
 * written as ISO-8601 strings. Unknown fields are skipped when binding to a class, lists bind to
 * the requested element type, and unparseable text surfaces as IllegalArgumentException.
 */
package com.veldevel.ocp.common.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JsonUtilsTest {

    @Test
    void emptyOrNullTextGivesNull() {
        assertNull(JsonUtils.fromJson("", Map.class));
        assertNull(JsonUtils.fromJson(null, Map.class));
        assertNull(JsonUtils.fromJsonList("", String.class));
    }

    @Test
    void roundTripKeepsTimesAndIgnoresUnknownFields() {
        OffsetDateTime t = OffsetDateTime.parse("2024-01-02T03:04:05Z");
        String json = JsonUtils.toJsonString(Map.of("t", t));
        // The offset date-time is written as its text form, not as a numeric epoch value.
        assertEquals("{\"t\":\"2024-01-02T03:04:05Z\"}", json);
        Sample s = JsonUtils.fromJson("{\"name\":\"a\",\"other\":1}", Sample.class);
        assertEquals("a", s.name);
        // Each element is bound as Long, so the list equals List.of(1L, 2L) and not a list of
        // Integer values.
        assertEquals(List.of(1L, 2L), JsonUtils.fromJsonList("[1,2]", Long.class));
    }

    @Test
    void malformedTextIsRejected() {
        assertThrows(IllegalArgumentException.class, () -> JsonUtils.fromJson("{oops", Map.class));
    }

    /**
     * Only name is declared, so "other" in the input must be ignored rather than rejected.
     */
    static class Sample {
        public String name;
    }
}
