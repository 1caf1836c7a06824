/*
 * Holds one trace span, set through chained methods that return the span itself. Times are stored
 * as Instants but can also be read or written as epoch microseconds through the static conversion
 * helpers. Setting kind also sets app, so app is null until kind is called. traceId and spanId can
 * each be set once and afterwards only repeated with an equal value.
 */
package com.veldevel.ocp.analyze.service.trace;

import com.veldevel.ocp.analyze.service.common.TagEntry;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;

public class Span {

    private String traceId;
    private String spanId;
    private String parentId;
    private Instant startTime;
    private Instant endTime;
    private boolean async;
    private String kind;
    private App app;
    private List<TagEntry> tags;
    private List<StoredEntry> stored;

    public String getTraceId() {
        return traceId;
    }

    /**
     * The first call accepts any value. A later call with a different value, null included, throws
     * IllegalArgumentException.
     */
    public Span traceId(String traceId) {
        if (this.traceId != null && !this.traceId.equals(traceId)) {
            throw new IllegalArgumentException("not a same traceId " + this.traceId + " != " + traceId);
        }
        this.traceId = traceId;
        return this;
    }

    public String getSpanId() {
        return spanId;
    }

    public Span spanId(String spanId) {
        if (this.spanId != null && !this.spanId.equals(spanId)) {
            throw new IllegalArgumentException("not a same spanId " + this.spanId + " != " + spanId);
        }
        this.spanId = spanId;
        return this;
    }

    public String getParentId() {
        return parentId;
    }

    /**
     * A span counts as root when it has no usable parent: a parentId that is null, empty, the
     * all-zero id, or equal to the span's own spanId.
     */
    public boolean isRoot() {
        return parentId == null
            || parentId.isEmpty()
            || parentId.equals("00000000-0000-0000-0000-000000000000")
            || parentId.equals(spanId);
    }

    public Span parentId(String parentId) {
        this.parentId = parentId;
        return this;
    }

    public Instant getStartTime() {
        return startTime;
    }

    public Span startTime(Instant startTime) {
        this.startTime = startTime;
        return this;
    }

    public Instant getEndTime() {
        return endTime;
    }

    public Span endTime(Instant endTime) {
        this.endTime = endTime;
        return this;
    }

    /**
     * A null instant maps to 0, which getElapsedUs reads as an unset end. MICROS.between drops any
     * part below a microsecond.
     */
    public static long instantToTimestampUs(Instant instant) {
        if (instant == null) {
            return 0L;
        }
        return ChronoUnit.MICROS.between(Instant.EPOCH, instant);
    }

    public static Instant instantFromTimestampUs(long timestamp) {
        return Instant.EPOCH.plus(timestamp, ChronoUnit.MICROS);
    }

    public long getStartTimestamp() {
        return instantToTimestampUs(startTime);
    }

    public Span startTimestamp(long timestamp) {
        this.startTime = instantFromTimestampUs(timestamp);
        return this;
    }

    public long getEndTimestamp() {
        return instantToTimestampUs(endTime);
    }

    public Span endTimestamp(long timestamp) {
        this.endTime = instantFromTimestampUs(timestamp);
        return this;
    }

    public boolean isAsync() {
        return async;
    }

    public Span async(boolean async) {
        this.async = async;
        return this;
    }

    public App getApp() {
        return app;
    }

    public String getKind() {
        return kind;
    }

    /**
     * kind must not be null, because a switch on a null String throws NullPointerException. Any
     * kind other than the two client kinds and names starting with ob_proxy is classed as
     * OBSERVER.
     */
    public Span kind(String kind) {
        switch (kind) {
            case CommonSpans.OB_CLIENT:
            case CommonSpans.OB_JDBC:
                this.app = App.CLIENT;
                break;
            default:
                if (kind.startsWith("ob_proxy")) {
                    this.app = App.OBPROXY;
                } else {
                    this.app = App.OBSERVER;
                }
                break;
        }
        this.kind = kind;
        return this;
    }

    public List<TagEntry> getTags() {
        return tags;
    }

    public Span tags(List<TagEntry> tags) {
        this.tags = tags;
        return this;
    }

    public List<StoredEntry> getStored() {
        return stored;
    }

    public Span stored(List<StoredEntry> stored) {
        this.stored = stored;
        return this;
    }

    /**
     * With start at 1000 µs and end at 1500 µs this returns 500. An end that is unset, or at or
     * before the epoch, gives 0. An unset start counts as 0, so the result is the end timestamp
     * itself.
     */
    public long getElapsedUs() {
        long endTimestamp = getEndTimestamp();
        long startTimestamp = getStartTimestamp();
        if (endTimestamp > 0) {
            return endTimestamp - startTimestamp;
        }
        return 0;
    }

    @Override
    public String toString() {
        return "Span{"
            + "traceId='" + traceId + '\''
            + ", spanId='" + spanId + '\''
            + ", parentId='" + parentId + '\''
            + ", startTime=" + startTime
            + ", endTime=" + endTime
            + ", async=" + async
            + ", kind='" + kind + '\''
            + ", app='" + app + '\''
            + ", tags=" + tags
            + ", stored=" + stored
            + '}';
    }

}
