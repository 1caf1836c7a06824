/*
 * Checks conversions between Instant, OffsetDateTime, Duration and epoch microseconds, truncation
 * of times to the start of their UTC day, and that Interval refuses an end before its start.
 * Date-times come back at offset UTC whatever offset went in.
 */
package com.veldevel.ocp.common.time;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;

import org.junit.jupiter.api.Test;

class TimeUtilsTest {

    @Test
    void microsecondConversions() {
        Instant t = Instant.parse("2024-03-04T05:06:07.123456Z");
        long us = TimeUtils.toUs(t);
        // 2024-03-04T05:06:07Z is 1709528767 s after the epoch; times 1,000,000 plus the 123456 µs
        // fraction gives this count.
        assertEquals(1709528767123456L, us);
        assertEquals(t, TimeUtils.usToInstant(us));
        assertEquals(OffsetDateTime.parse("2024-03-04T05:06:07.123456Z"), TimeUtils.usToUtc(us));
        // 13:06 at +08:00 is the same instant as 05:06 UTC, so it yields the same count.
        assertEquals(us, TimeUtils.toUs(OffsetDateTime.parse("2024-03-04T13:06:07.123456+08:00")));
        assertEquals(90_000_000L, TimeUtils.toUs(Duration.ofSeconds(90)));
        // Negative counts fall before the epoch: -1 lands one microsecond before midnight of
        // 1970-01-01.
        assertEquals(Instant.parse("1969-12-31T23:59:59.999999Z"), TimeUtils.usToInstant(-1L));
    }

    @Test
    void startOfUtcDay() {
        OffsetDateTime midnight = OffsetDateTime.of(2024, 3, 4, 0, 0, 0, 0, ZoneOffset.UTC);
        assertEquals(midnight, TimeUtils.atUtcStartOfDay(Instant.parse("2024-03-04T23:59:59Z")));
        // 02:00 at +08:00 is still the previous day in UTC
        assertEquals(midnight, TimeUtils.atUtcStartOfDay(OffsetDateTime.parse("2024-03-05T02:00:00+08:00")));
        // This overload takes epoch microseconds, so noon of that day maps to the same midnight.
        assertEquals(midnight, TimeUtils.atUtcStartOfDay(TimeUtils.toUs(Instant.parse("2024-03-04T12:00:00Z"))));
    }

    @Test
    void intervalRejectsEndBeforeStart() {
        Instant now = Instant.parse("2024-03-04T00:00:00Z");
        // A 3600 s span gives exactly one hour; an end one second before the start throws.
        assertEquals(Duration.ofHours(1), Interval.of(now, now.plusSeconds(3600)).toDuration());
        assertThrows(IllegalArgumentException.class, () -> Interval.of(now, now.minusSeconds(1)));
    }
}
