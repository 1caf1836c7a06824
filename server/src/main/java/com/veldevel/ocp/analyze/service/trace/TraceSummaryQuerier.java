/*
 * Returns paged trace summaries for a query, and histograms for a condition, split either into a
 * given number of time buckets or by elapsed-time bounds.
 */
package com.veldevel.ocp.analyze.service.trace;

import com.veldevel.ocp.analyze.service.basic.HistogramResult;
import com.veldevel.ocp.analyze.service.common.SearchResult;
import com.veldevel.ocp.analyze.service.common.TimeBucket;

import java.util.List;

public interface TraceSummaryQuerier {
    SearchResult<TraceSummary> queryTrace(TraceQuery query) throws Exception;

    HistogramResult<TimeBucket> timeHistogram(TraceQuery.Condition condition, int bucketCount) throws Exception;

    HistogramResult<ElapsedBucket> elapsedHistogram(TraceQuery.Condition condition, List<Long> bounds) throws Exception;
}
