/*
 * Summarises one trace: its time window, total elapsed microseconds, elapsed time split among
 * driver, proxy and ob components, and a whitelisted set of tags. Builder is fed span by span.
 * applySummarySpan adds a span's elapsed time to the component that matches its kind and widens
 * the window, while applyRequiredTagsFromSpan copies whitelisted tags. build returns the same
 * instance the builder writes to, so builder calls made after build still change the returned
 * summary.
 */
package com.veldevel.ocp.analyze.service.trace;

import com.veldevel.ocp.analyze.service.common.TagEntry;

import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.TreeSet;

public class TraceSummary {
    /**
     * Tag names kept by applyRequiredTagsFromSpan; matching is exact and case-sensitive.
     */
    private static final Set<String> requiredTags;

    static {
        requiredTags = new HashSet<>(Arrays.asList("sql_id", "plan_hash", "trans_id", "sess_id",
                "database_id", "obLogTrace", "obClusterId", "obClusterName", "tenant", "ip", "err_code"));
    }

    static boolean isRequiredTag(String key) {
        return requiredTags.contains(key);
    }

    private final String traceId;
    private String logTraceId;

    private Instant startTime;
    private Instant endTime;

    private long elapsedUs;
    private long driverElapsedUs;
    private long proxyElapsedUs;
    private long obElapsedUs;

    private Collection<TagEntry> tags;

    public static class Builder {
        private final TraceSummary ret;
        /**
         * Every span passed through resetStartEndTime is kept here; only toString reads it.
         */
        private final LinkedList<Span> spans = new LinkedList<>();

        Builder(String traceId) {
            this.ret = new TraceSummary(traceId);
        }

        public Builder startTime(Instant startTime) {
            this.ret.startTime = startTime;
            return this;
        }

        public Builder endTime(Instant endTime) {
            this.ret.endTime = endTime;
            return this;
        }

        public Builder elapsedUs(long elapsedUs) {
            this.ret.elapsedUs = elapsedUs;
            return this;
        }

        public Builder tags(Collection<TagEntry> tags) {
            this.ret.tags = tags;
            return this;
        }

        public Builder driverElapsedUs(long driverElapsedUs) {
            this.ret.driverElapsedUs = driverElapsedUs;
            return this;
        }

        public Builder proxyElapsedUs(long proxyElapsedUs) {
            this.ret.proxyElapsedUs = proxyElapsedUs;
            return this;
        }

        public Builder obElapsedUs(long obElapsedUs) {
            this.ret.obElapsedUs = obElapsedUs;
            return this;
        }

        public TraceSummary build() {
            return this.ret;
        }

        /**
         * Widens the window so that start is the earliest known start and end the latest known
         * end. While a bound is still null, the span's value is taken even if it is null too.
         * elapsedUs is recomputed once both bounds are set, overriding any value given through
         * elapsedUs(). Example: spans over .000 to .300 s and .100 to .500 s give start .000, end
         * .500 and elapsedUs 500_000.
         */
        void resetStartEndTime(Span span) {
            spans.add(span);
            if (this.ret.startTime == null) {
                this.ret.startTime = span.getStartTime();
            } else if (span.getStartTime() != null && span.getStartTime().isBefore(this.ret.startTime)) {
                this.ret.startTime = span.getStartTime();
            }

            if (this.ret.endTime == null) {
                this.ret.endTime = span.getEndTime();
            } else if (span.getEndTime() != null && span.getEndTime().isAfter(this.ret.endTime)) {
                this.ret.endTime = span.getEndTime();
            }
            if (ret.startTime != null && ret.endTime != null) {
                ret.elapsedUs = Duration.between(ret.startTime, ret.endTime).toNanos() / 1000;
            }
        }

        /**
         * adds the elapsed time of a summary span to the component it belongs to
         * @param span span
         * @return builder
         */
        public Builder applySummarySpan(Span span) {
            // Spans of the same kind add up; e.g. two ps_execute spans of 200 and 300 us give
            // obElapsedUs 500.
            switch (span.getKind()) {
                case "com_query_process":
                case "ps_execute":
                    ret.obElapsedUs += span.getElapsedUs();
                    break;
                case "ob_proxy":
                    ret.proxyElapsedUs += span.getElapsedUs();
                    break;
                case "obclient":
                case "oceanbase_jdbc":
                    ret.driverElapsedUs += span.getElapsedUs();
                    break;
                // Other kinds change neither the component totals nor the window.
                default:
                    // do nothing
                    return this;
            }
            resetStartEndTime(span);
            return this;
        }

        /**
         * copies the required tags of a span into the summary
         * @param span span
         * @return builder
         */
        public Builder applyRequiredTagsFromSpan(Span span) {
            if (span.getTags() == null) {
                return this;
            }
            // Tags start as a TreeSet, so entries that its ordering treats as equal are stored
            // once; if tags(...) supplied a collection earlier, entries go into that collection
            // instead.
            if (ret.tags == null) {
                ret.tags = new TreeSet<>();
            }
            for (TagEntry tag : span.getTags()) {
                if (isRequiredTag(tag.getName())) {
                    ret.tags.add(tag);
                }
                /* add err=1 */
                if (tag.getName().equals("err_code")) {
                    ret.tags.add(new TagEntry("err", "1"));
                }
            }
            return this;
        }

        @Override
        public String toString() {
            return "Builder{" +
                    "ret=" + ret +
                    ", spans=" + spans +
                    '}';
        }
    }

    public static Builder builder(String traceId) {
        return new Builder(traceId);
    }

    public TraceSummary(String traceId) {
        this.traceId = traceId;
    }

    public String getTraceId() {
        return traceId;
    }

    public Instant getStartTime() {
        return startTime;
    }

    public Instant getEndTime() {
        return endTime;
    }

    public long getElapsedUs() {
        return elapsedUs;
    }

    public String getLogTraceId() {
        return logTraceId;
    }

    public long getDriverElapsedUs() {
        return driverElapsedUs;
    }

    public long getProxyElapsedUs() {
        return proxyElapsedUs;
    }

    public long getObElapsedUs() {
        return obElapsedUs;
    }

    public Collection<TagEntry> getTags() {
        // Never returns null, so callers can iterate without a check.
        if (tags == null) {
            return Collections.emptySet();
        }
        return tags;
    }

    public void setLogTraceId(String logTraceId) {
        this.logTraceId = logTraceId;
    }

    @Override
    public String toString() {
        return "TraceSummary{" +
                "traceId='" + traceId + '\'' +
                ", logTraceId='" + logTraceId + '\'' +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", elapsedUs=" + elapsedUs +
                ", driverElapsedUs=" + driverElapsedUs +
                ", proxyElapsedUs=" + proxyElapsedUs +
                ", obElapsedUs=" + obElapsedUs +
                ", tags=" + tags +
                '}';
    }
}
