/*
 * Categories grouping events; the CPU catalog entry is a metric anomaly.
 */
package com.veldevel.ocp.perf.event.center.enums;

public enum EventType {
    /**
     * 指标异常类型
     */
    METRIC_ANOMALY
}
