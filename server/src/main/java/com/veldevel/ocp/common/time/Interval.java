/*
 * Holds a validated pair of instants as a half-open range, built from Instants or from
 * microseconds since the epoch, with value equality over both ends.
 */
package com.veldevel.ocp.common.time;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;

/**
 * A time range [start, end).
 */
public final class Interval {

    public final Instant start;
    public final Instant end;

    /**
     * Both ends must be non-null, and end may equal start, which gives an empty range. An end
     * earlier than start throws IllegalArgumentException, so toDuration is never negative.
     */
    private Interval(Instant start, Instant end) {
        this.start = Objects.requireNonNull(start, "start");
        this.end = Objects.requireNonNull(end, "end");
        if (end.isBefore(start)) {
            throw new IllegalArgumentException("interval end " + end + " is before start " + start);
        }
    }

    public static Interval of(Instant start, Instant end) {
        return new Interval(start, end);
    }

    /**
     * Microseconds go through TimeUtils.usToInstant, which floors, so -1 us becomes one
     * microsecond before the epoch.
     */
    public static Interval ofEpochMicro(long startUs, long endUs) {
        return new Interval(TimeUtils.usToInstant(startUs), TimeUtils.usToInstant(endUs));
    }

    public Duration toDuration() {
        return Duration.between(start, end);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Interval)) {
            return false;
        }
        Interval other = (Interval) o;
        return start.equals(other.start) && end.equals(other.end);
    }

    @Override
    public int hashCode() {
        return Objects.hash(start, end);
    }

    @Override
    public String toString() {
        return "[" + start + ", " + end + ")";
    }
}
