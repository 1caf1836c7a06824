/*
 * Contract for log backends: query returns one page of Log entries for a LogQuery, and
 * timeHistogram returns buckets for a condition given a requested bucket count.
 */
package com.veldevel.ocp.analyze.service.log;

import com.veldevel.ocp.analyze.service.basic.BasicBucket;
import com.veldevel.ocp.analyze.service.basic.HistogramResult;
import com.veldevel.ocp.analyze.service.common.SearchResult;

public interface LogQuerier {
    SearchResult<Log> query(LogQuery condition) throws Exception;

    /**
     * 时间直方图
     */
    HistogramResult<BasicBucket> timeHistogram(LogQuery.Condition condition, int bucketCount) throws Exception;
}
