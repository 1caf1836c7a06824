/*
 * Describes a trace search: a Condition holding a time window, a minimum elapsed time in
 * microseconds and tag filters, plus a search position and page size. Condition setters return the
 * condition for chaining, and Lombok generates getters for every field.
 */
package com.veldevel.ocp.analyze.service.trace;

import com.veldevel.ocp.analyze.service.common.SearchPosition;
import com.veldevel.ocp.analyze.service.common.TagEntry;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

@Getter
public class TraceQuery {
    @Getter
    public static class Condition {
        private final Instant startTime;
        private final Instant endTime;
        private long minElapsedUs;
        private List<TagEntry> tagConditions;

        public Condition(Instant startTime, Instant endTime) {
            this.startTime = startTime;
            this.endTime = endTime;
        }

        public Condition minElapsedUs(long minElapsed) {
            this.minElapsedUs = minElapsed;
            return this;
        }

        /**
         * Creates the tag list on first use; entries keep the order they were added in.
         */
        public Condition withTag(String key, String value) {
            if (tagConditions == null) {
                tagConditions = new ArrayList<>();
            }
            tagConditions.add(new TagEntry(key, value));
            return this;
        }

        /**
         * When no tags exist yet, the given list is adopted as is rather than copied, so later
         * withTag calls add to the caller's list.
         */
        public Condition tags(List<TagEntry> tags) {
            if (tagConditions == null) {
                tagConditions = tags;
            } else {
                tagConditions.addAll(tags);
            }
            return this;
        }
    }

    private Condition condition;
    private SearchPosition startPosition;
    private int limit;

    public TraceQuery(Condition condition, SearchPosition startPosition, int limit) {
        this.condition = condition;
        this.startPosition = startPosition;
        this.limit = limit;
    }

    /**
     * Starts with no search position and a page size of 50.
     */
    public TraceQuery(Condition condition) {
        this(condition, null, 50);
    }
}
