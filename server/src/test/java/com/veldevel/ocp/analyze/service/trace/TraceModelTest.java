/*
 * Tests the trace model's pure data logic without any store. It covers span trees assembled from
 * unordered spans, with a placeholder for an absent parent, and per-tier elapsed times and tags in
 * a trace summary. It also maps raw buckets to time and elapsed ranges and checks that fluent
 * query conditions accumulate their filters. The span helper fixes the trace id to t1.
 */
package com.veldevel.ocp.analyze.service.trace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.veldevel.ocp.analyze.service.basic.Aggregator;
import com.veldevel.ocp.analyze.service.basic.BasicBucket;
import com.veldevel.ocp.analyze.service.common.TagEntry;
import com.veldevel.ocp.analyze.service.common.TimeBucket;
import com.veldevel.ocp.analyze.service.log.LogQuery;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class TraceModelTest {

    /**
     * Start and end are in microseconds, so each elapsed value asserted below is simply end minus
     * start.
     */
    private static Span span(String id, String parent, String kind, long startUs, long endUs, TagEntry... tags) {
        return new Span().traceId("t1").spanId(id).parentId(parent).kind(kind)
            .startTimestamp(startUs).endTimestamp(endUs).tags(List.of(tags));
    }

    private static List<String> ids(List<Trace.Node> nodes) {
        return nodes.stream().map(n -> n.getSpan().getSpanId()).collect(Collectors.toList());
    }

    @Test
    void spanTreeAndSummaryFromSpansInAnyOrder() {
        // Children arrive before their parents; x and y hang under a parent that never arrives.
        List<Span> spans = List.of(
            span("c", "b", CommonSpans.QUERY_PROCESS, 2000, 7000,
                new TagEntry("tenant", "sys"), new TagEntry("err_code", "4012"), new TagEntry("foo", "bar")),
            span("y", "gone", CommonSpans.SQL_COMPILE, 3200, 4000),
            span("b", "a", CommonSpans.OB_PROXY, 1500, 8000),
            span("x", "gone", CommonSpans.SQL_COMPILE, 3000, 3500),
            span("a", null, CommonSpans.OB_CLIENT, 1000, 9000,
                new TagEntry("sql_id", "S1"), new TagEntry("ip", "127.0.0.1")));

        // Root a has no parent, while x and y share parent "gone", which is absent, so fromSpans
        // adds one MISSING node as a second root spanning 3000 to 4000, from x's start to y's end,
        // and lists its children as x, y even though y came first.
        Trace trace = Trace.fromSpans(spans);
        assertEquals(List.of("a", "gone"), ids(trace.getRootNodes()));
        Trace.Node client = trace.getRootNodes().get(0);
        assertEquals(App.CLIENT, client.getSpan().getApp());
        assertEquals(List.of("b"), ids(client.getChildren()));
        assertEquals(List.of("c"), ids(client.getChildren().get(0).getChildren()));
        Span missing = trace.getRootNodes().get(1).getSpan();
        assertEquals(CommonSpans.MISSING, missing.getKind());
        assertEquals(3000, missing.getStartTimestamp());
        assertEquals(4000, missing.getEndTimestamp());
        assertEquals(List.of("x", "y"), ids(trace.getRootNodes().get(1).getChildren()));
        // The trace starts at its earliest span, 1000, and lasts 8000 because a runs from 1000 to
        // 9000.
        assertEquals(1000, trace.getStartTimestamp());
        assertEquals(8000, trace.getElapsedUs());

        TraceSummary.Builder builder = TraceSummary.builder("t1");
        spans.forEach(s -> builder.applySummarySpan(s).applyRequiredTagsFromSpan(s));
        TraceSummary summary = builder.build();
        // Each tier's time comes from its own span: client a 9000-1000=8000, proxy b
        // 8000-1500=6500, query c 7000-2000=5000.
        assertEquals(8000, summary.getDriverElapsedUs());
        assertEquals(6500, summary.getProxyElapsedUs());
        assertEquals(5000, summary.getObElapsedUs());
        assertEquals(Span.instantFromTimestampUs(1000), summary.getStartTime());
        assertEquals(8000, summary.getElapsedUs());
        // Tags come out sorted by name, and foo=bar is dropped; err=1 appears alongside c's
        // err_code even though no span sets it.
        assertEquals(List.of("err=1", "err_code=4012", "ip=127.0.0.1", "sql_id=S1", "tenant=sys"),
            summary.getTags().stream().map(t -> t.getName() + "=" + t.getValue()).collect(Collectors.toList()));
    }

    @Test
    void spansOfDifferentTracesAreRejected() {
        // Span z carries trace id t2 while the helper's spans use t1, so mixing them is rejected.
        Span other = new Span().traceId("t2").spanId("z").kind(CommonSpans.OB_JDBC);
        assertThrows(IllegalArgumentException.class,
            () -> Trace.fromSpans(List.of(span("a", null, CommonSpans.OB_CLIENT, 1, 2), other)));
    }

    @Test
    void bucketsBecomeTimeAndElapsedRanges() {
        Map<String, Map<Aggregator, Double>> aggs = Map.of("elapsed", Map.of(Aggregator.AVG, 2.5));
        // The key 1500 is the start in milliseconds, and the 1000 interval gives the end, 2500.
        TimeBucket time = TimeBucket.fromBasicBucket(new BasicBucket("1500", 3, aggs), 1000);
        assertEquals(Instant.ofEpochMilli(1500), time.getFrom());
        assertEquals(Instant.ofEpochMilli(2500), time.getTo());
        assertEquals(aggs, time.getAggregations());

        List<Long> delimiters = List.of(1000L, 5000L, 20000L);
        // Keys are delimiters in microseconds: key 0 spans 0 up to the first delimiter, 1 ms; key
        // 1000 ends at the next one, 5 ms; the last key, 20000, has no successor and ends at one
        // day; an empty delimiter list is refused.
        ElapsedBucket first = ElapsedBucket.fromBasicBucket(new BasicBucket("0", 1, null), delimiters);
        assertEquals(Duration.ZERO, first.getFrom());
        assertEquals(Duration.ofMillis(1), first.getTo());
        assertEquals(Duration.ofMillis(5), ElapsedBucket.fromBasicBucket(new BasicBucket("1000", 1, null), delimiters).getTo());
        assertEquals(Duration.ofDays(1), ElapsedBucket.fromBasicBucket(new BasicBucket("20000", 7, null), delimiters).getTo());
        assertThrows(IllegalArgumentException.class, () -> ElapsedBucket.fromBasicBucket(new BasicBucket("0", 1, null), List.of()));
    }

    @Test
    void conditionBuildersAccumulateFilters() {
        List<String> traceIds = new ArrayList<>(List.of("t1"));
        SpanQuery.Condition span = new SpanQuery.Condition(1000L, 2000L)
            .kind(CommonSpans.OB_PROXY, null).kind(List.of(CommonSpans.PS_EXECUTE))
            .traceId(traceIds).traceId("t2").withTag("tenant", "sys");
        assertEquals(List.of(CommonSpans.OB_PROXY, CommonSpans.PS_EXECUTE), span.getKind());
        assertEquals(List.of("t1", "t2"), span.getTraceId());
        assertEquals(List.of("t1"), traceIds);
        assertEquals(Instant.ofEpochMilli(1000), span.getStartTime());

        TraceQuery.Condition trace = new TraceQuery.Condition(Instant.EPOCH, Instant.EPOCH.plusSeconds(60))
            .minElapsedUs(500).withTag("ip", "127.0.0.1").tags(List.of(new TagEntry("err", "1")));
        assertEquals(List.of(new TagEntry("ip", "127.0.0.1"), new TagEntry("err", "1")), trace.getTagConditions());
        // Without an explicit limit a trace query uses 50.
        assertEquals(50, new TraceQuery(trace).getLimit());

        LogQuery.Condition log = new LogQuery.Condition(0L, 1000L).file("a.log").file("b.log").level("ERROR");
        assertEquals(List.of("a.log", "b.log"), log.getFiles());
        // Keywords that were never set stay null rather than becoming an empty list.
        assertNull(log.getKeywords());
    }
}
