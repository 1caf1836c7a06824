/*
 * Lists two anomaly events: observer CPU and tenant queue time over limit.
 */
package com.veldevel.ocp.perf.oas.internal.enums;

public enum AnomalyEvent {
    OBSERVER_CPU_EXCEED_LIMIT,
    TENANT_QUEUE_TIME_EXCEED_LIMIT;
}
