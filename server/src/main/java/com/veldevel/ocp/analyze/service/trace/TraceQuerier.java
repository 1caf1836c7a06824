/*
 * Declares lookups for a whole trace by id, for one span within a trace, and a paged span search.
 */
package com.veldevel.ocp.analyze.service.trace;

import com.veldevel.ocp.analyze.service.common.SearchResult;

public interface TraceQuerier {
    Trace getTrace(String traceId) throws Exception;
    Span getSpan(String traceId, String spanId) throws Exception;
    SearchResult<Span> querySpan(SpanQuery query) throws Exception;
}
