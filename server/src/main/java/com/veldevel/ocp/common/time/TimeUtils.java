package com.veldevel.ocp.common.time;

import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

/**
 * Conversions between microseconds since the epoch ("us"), {@link Instant}, UTC {@link OffsetDateTime} and
 * display strings.
 */
public final class TimeUtils {

    private static final DateTimeFormatter LOCAL_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private TimeUtils() {}

    public static long toUs(Instant instant) {
        return Math.addExact(Math.multiplyExact(instant.getEpochSecond(), 1_000_000L), instant.getNano() / 1_000);
    }

    public static long toUs(OffsetDateTime time) {
        return toUs(time.toInstant());
    }

    public static long toUs(Duration duration) {
        return Math.addExact(Math.multiplyExact(duration.getSeconds(), 1_000_000L), duration.getNano() / 1_000);
    }

    public static Instant usToInstant(long us) {
        return Instant.ofEpochSecond(Math.floorDiv(us, 1_000_000L), Math.floorMod(us, 1_000_000L) * 1_000L);
    }

    public static OffsetDateTime usToUtc(long us) {
        return toUtc(usToInstant(us));
    }

    public static OffsetDateTime toUtc(Instant instant) {
        return instant.atOffset(ZoneOffset.UTC);
    }

    /** ISO-8601 UTC text of a microsecond time, e.g. 2024-01-02T03:04:05Z. */
    public static String usToUtcString(long us) {
        return usToUtc(us).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    /** Midnight (UTC) of the day holding the instant. */
    public static OffsetDateTime atUtcStartOfDay(Instant instant) {
        return toUtc(instant).truncatedTo(ChronoUnit.DAYS);
    }

    /** Midnight (UTC) of the day holding the time. */
    public static OffsetDateTime atUtcStartOfDay(OffsetDateTime time) {
        return atUtcStartOfDay(time.toInstant());
    }

    /** Midnight (UTC) of the day holding the microsecond time. */
    public static OffsetDateTime atUtcStartOfDay(long us) {
        return atUtcStartOfDay(usToInstant(us));
    }

    /** "yyyy-MM-dd HH:mm:ss" in the server's time zone. */
    public static String toLocalString(OffsetDateTime time) {
        return time == null ? null : time.atZoneSameInstant(ZoneId.systemDefault()).format(LOCAL_FORMAT);
    }

    /** "yyyy-MM-dd HH:mm:ss" in the server's time zone of a microsecond time. */
    public static String toLocalString(Long us) {
        return us == null ? null : toLocalString(usToUtc(us));
    }
}
