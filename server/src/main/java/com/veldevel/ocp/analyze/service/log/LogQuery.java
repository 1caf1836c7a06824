/*
 * Describes a paged log search: a Condition holding a required time range and optional filters, a
 * start position and a page size. Condition is built by chained calls. Each singular method (file,
 * level, withTag, keyword) creates its list on first use and appends to it. Each plural method
 * replaces the whole list with the one passed in. Lombok generates getters for every field of both
 * classes.
 */
package com.veldevel.ocp.analyze.service.log;

import com.veldevel.ocp.analyze.service.common.SearchPosition;
import com.veldevel.ocp.analyze.service.common.TagEntry;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

@Getter
public class LogQuery {

    private Condition condition;
    private SearchPosition startPosition;
    private int limit;

    public LogQuery(Condition condition, SearchPosition startPosition, int limit) {
        this.condition = condition;
        this.startPosition = startPosition;
        this.limit = limit;
    }

    /**
     * Starts from the first page, with a null start position, and asks for a page size of 50.
     */
    public LogQuery(Condition condition) {
        this(condition, null, 50);
    }

    @Getter
    public static class Condition {

        private final Instant startTime;
        private final Instant endTime;
        /**
         * Filters that are never set stay null rather than empty lists.
         */
        private String app;
        private List<String> files;
        private List<String> levels;
        private List<TagEntry> tagConditions;
        private List<String> keywords;

        /**
         * Both bounds are read as epoch milliseconds, so 1000 becomes one second after the epoch.
         */
        public Condition(long timestampStartMs, long timestampEndMs) {
            this(Instant.ofEpochMilli(timestampStartMs), Instant.ofEpochMilli(timestampEndMs));
        }

        public Condition(Instant startTime, Instant endTime) {
            this.startTime = startTime;
            this.endTime = endTime;
        }

        public Condition app(String app) {
            this.app = app;
            return this;
        }

        public Condition file(String file) {
            if (files == null) {
                files = new ArrayList<>();
            }
            files.add(file);
            return this;
        }

        /**
         * The list is stored without copying, so a later file call appends to the caller's own
         * list.
         */
        public Condition files(List<String> files) {
            this.files = files;
            return this;
        }

        public Condition level(String level) {
            if (levels == null) {
                levels = new ArrayList<>();
            }
            levels.add(level);
            return this;
        }

        public Condition levels(List<String> levels) {
            this.levels = levels;
            return this;
        }

        public Condition withTag(String key, String value) {
            if (tagConditions == null) {
                tagConditions = new ArrayList<>();
            }
            tagConditions.add(new TagEntry(key, value));
            return this;
        }

        public Condition tags(List<TagEntry> tags) {
            this.tagConditions = tags;
            return this;
        }

        public Condition keyword(String keyword) {
            if (keywords == null) {
                keywords = new ArrayList<>();
            }
            keywords.add(keyword);
            return this;
        }

        public Condition keywords(List<String> keywords) {
            this.keywords = keywords;
            return this;
        }

    }
}
