package com.veldevel.ocp.analyze.service.basic;

/**
 * An aggregate function computed over a field within a bucket; used as a key of the bucket's
 * aggregation results.
 */
public enum Aggregator {

    COUNT,
    SUM,
    AVG,
    MIN,
    MAX
}
