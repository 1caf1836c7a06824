/*
 * Describes one bucket of an elapsed-time histogram as a start and end Duration, a count and
 * per-field aggregation results. fromBasicBucket rebuilds the bucket's range from a microsecond
 * key and a list of delimiters, then copies the count and aggregation results.
 */
package com.veldevel.ocp.analyze.service.trace;

import com.veldevel.ocp.analyze.service.basic.Aggregator;
import com.veldevel.ocp.analyze.service.basic.BasicBucket;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ElapsedBucket {

    private final Duration from;
    private final Duration to;
    private final long count;
    /**
     * Starts as an immutable empty map, unlike TimeBucket's null. It becomes null only if
     * setAggregations is passed null.
     */
    private Map<String, Map<Aggregator, Double>> aggregations = Collections.emptyMap();

    public ElapsedBucket(Duration from, Duration to, long count) {
        this.from = from;
        this.to = to;
        this.count = count;
    }

    public Duration getFrom() {
        return from;
    }

    public Duration getTo() {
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
        return "Bucket{"
            + "from=" + from
            + ", to=" + to
            + ", count=" + count
            + ", aggregations=" + aggregations
            + '}';
    }

    /**
     * Take delimiters [1000, 5000, 10000] µs. Key "1000" matches at index 0 and gives a range of
     * 1000 to 5000 µs. Key "7000" finds no delimiter at or above it before the last one, so the
     * end stays at one day. Key "0" or below gives 0 to 1000 µs. Empty delimiters are rejected
     * first because the else branch reads index 0.
     */
    public static ElapsedBucket fromBasicBucket(BasicBucket bucket, List<Long> delimiters) {
        if (delimiters.size() == 0) {
            throw new IllegalArgumentException("empty delimiters");
        }
        String key = bucket.getKey();
        long tsFromUs = Long.parseLong(key);
        long tsToUs = TimeUnit.DAYS.toMicros(1);
        if (tsFromUs > 0) {
            for (int i = 0; i < delimiters.size() - 1; i++) {
                long delimiter = delimiters.get(i);
                if (delimiter >= tsFromUs) {
                    tsToUs = delimiters.get(i + 1);
                    break;
                }
            }
        } else {
            tsFromUs = 0;
            tsToUs = delimiters.get(0);
        }
        // Microseconds times 1000 gives the nanoseconds that Duration.ofNanos takes.
        Duration timeFrom = Duration.ofNanos(tsFromUs * 1000);
        Duration timeTo = Duration.ofNanos(tsToUs * 1000);
        ElapsedBucket ret = new ElapsedBucket(timeFrom, timeTo, bucket.getCount());
        ret.setAggregations(bucket.getAggregationResults());
        return ret;
    }

}
