/*
 * Describes a paged span search: a Condition with a required time range and optional filters on
 * minimum elapsed value, kinds, tags and trace ids, plus a start position and a page size.
 * Condition methods return the condition so calls can be chained. Repeated calls to the same
 * filter add to it rather than replace it.
 */
package com.veldevel.ocp.analyze.service.trace;

import com.veldevel.ocp.analyze.service.common.SearchPosition;
import com.veldevel.ocp.analyze.service.common.TagEntry;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;

import lombok.Getter;

@Getter
public class SpanQuery {

    private Condition condition;
    private SearchPosition startPosition;
    private int limit;

    public SpanQuery(Condition condition, SearchPosition startPosition, int limit) {
        this.condition = condition;
        this.startPosition = startPosition;
        this.limit = limit;
    }

    /**
     * Starts with a null start position and a page size of 50.
     */
    public SpanQuery(Condition condition) {
        this(condition, null, 50);
    }

    @Getter
    public static class Condition {

        private final Instant startTime;
        private final Instant endTime;
        private long minElapsed;
        private Collection<String> kind;
        private Collection<TagEntry> tagConditions;
        private Collection<String> traceId;

        /**
         * Both arguments are read as epoch milliseconds.
         */
        public Condition(long timestampStart, long timestampEnd) {
            this.startTime = Instant.ofEpochMilli(timestampStart);
            this.endTime = Instant.ofEpochMilli(timestampEnd);
        }

        public Condition(Instant startTime, Instant endTime) {
            this.startTime = startTime;
            this.endTime = endTime;
        }

        public Condition minElapsed(long minElapsed) {
            this.minElapsed = minElapsed;
            return this;
        }

        /**
         * Null entries are skipped, so kind((String) null) leaves an empty list rather than none.
         * The varargs array itself must not be null.
         */
        public Condition kind(String... kind) {
            if (this.kind == null) {
                this.kind = new ArrayList<>(kind.length);
            }
            for (String aKind : kind) {
                if (aKind != null) {
                    this.kind.add(aKind);
                }
            }
            return this;
        }

        /**
         * When no kinds are set yet, the given collection is stored as is, so later kind calls add
         * into the caller's collection. tags works the same way, while traceId(Collection) copies
         * into a new list.
         */
        public Condition kind(Collection<String> kind) {
            if (this.kind == null) {
                this.kind = kind;
            } else {
                this.kind.addAll(kind);
            }
            return this;
        }

        public Condition traceId(String... traceId) {
            if (this.traceId == null) {
                this.traceId = new ArrayList<>(traceId.length);
            }
            for (String aTraceId : traceId) {
                if (aTraceId != null) {
                    this.traceId.add(aTraceId);
                }
            }
            return this;
        }

        public Condition traceId(Collection<String> traceId) {
            if (this.traceId == null) {
                this.traceId = new ArrayList<>(traceId);
            } else {
                this.traceId.addAll(traceId);
            }
            return this;
        }

        public Condition withTag(String key, String value) {
            if (tagConditions == null) {
                tagConditions = new ArrayList<>();
            }
            tagConditions.add(new TagEntry(key, value));
            return this;
        }

        public Condition tags(Collection<TagEntry> tags) {
            if (this.tagConditions == null) {
                this.tagConditions = tags;
            } else {
                this.tagConditions.addAll(tags);
            }
            return this;
        }

    }
}
