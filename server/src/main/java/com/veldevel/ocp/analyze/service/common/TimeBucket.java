/*
 * Describes one time-histogram bucket as a start and end Instant, a count and optional per-field
 * aggregation results. fromBasicBucket builds one from a generic bucket whose key is an
 * epoch-millisecond start, adding the interval length to get the end.
 */
package com.veldevel.ocp.analyze.service.common;

import com.veldevel.ocp.analyze.service.basic.Aggregator;
import com.veldevel.ocp.analyze.service.basic.BasicBucket;

import java.time.Instant;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class TimeBucket {

    private final Instant from;
    private final Instant to;
    private final long count;
    /**
     * Stays null until setAggregations is called; fromBasicBucket stores whatever map the source
     * bucket returns, without copying it.
     */
    private Map<String, Map<Aggregator, Double>> aggregations = null;

    public TimeBucket(Instant from, Instant to, long count) {
        this.from = from;
        this.to = to;
        this.count = count;
    }

    public Instant getFrom() {
        return from;
    }

    public Instant getTo() {
        return to;
    }

    public long getCount() {
        return count;
    }

    public Map<String, Map<Aggregator, Double>> getAggregations() {
        return aggregations;
    }

    public void setAggregations(Map<String, Map<Aggregator, Double>> aggregations) {
        this.aggregations = aggregations;
    }

    @Override
    public String toString() {
        return "TimeBucket{"
            + "from=" + from
            + ", to=" + to
            + ", count=" + count
            + ", aggregations=" + aggregations
            + '}';
    }

    /**
     * Converts the millisecond key and interval to nanoseconds and then splits them into seconds
     * plus a nano adjustment, so Instant gets exact values. For key "1500" and intervalMs 1000,
     * tsFrom is 1,500,000,000 ns, which puts from at 1.5 s and to at 2.5 s after the epoch. A
     * non-numeric key makes Long.parseLong throw NumberFormatException.
     */
    public static TimeBucket fromBasicBucket(BasicBucket bucket, long intervalMs) {
        String key = bucket.getKey();
        long tsFrom = Long.parseLong(key) * TimeUnit.MILLISECONDS.toNanos(1);
        long tsTo = tsFrom + intervalMs * TimeUnit.MILLISECONDS.toNanos(1);
        long secondNano = TimeUnit.SECONDS.toNanos(1);
        Instant timeFrom = Instant.ofEpochSecond(tsFrom / secondNano, tsFrom % secondNano);
        Instant timeTo = Instant.ofEpochSecond(tsTo / secondNano, tsTo % secondNano);
        TimeBucket ret = new TimeBucket(timeFrom, timeTo, bucket.getCount());
        ret.setAggregations(bucket.getAggregationResults());
        return ret;
    }

}
