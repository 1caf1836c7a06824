/*
 * Catalog of detectable events with name key, alert threshold, duration in seconds and type;
 * static helpers match names case-insensitively against the CPU entry only.
 */
package com.veldevel.ocp.perf.event.center.enums;

public enum EventName {
    /**
     * cpu使用率，参数为(名称, 阈值，持续时间，事件类型)
     */
    CPU_PERCENT("cpu_percent", 85D, 60L, EventType.METRIC_ANOMALY);

    public final String name;
    public final Double threshold;
    public final Long intervalSec;
    public final EventType type;

    EventName(String name, Double threshold, Long interval, EventType type) {
        this.name = name;
        this.threshold = threshold;
        this.intervalSec = interval;
        this.type = type;
    }

    /**
     * Strictly above threshold: 85.0 gives false, 85.1 true; any other name always gives false.
     */
    public static boolean testValue(String thisName, Double value) {
        return CPU_PERCENT.name.equalsIgnoreCase(thisName) && CPU_PERCENT.threshold < value;
    }

    /**
     * Likewise, the duration must exceed 60 seconds, so exactly 60 fails.
     */
    public static boolean testInterval(String thisName, Long interval) {
        return CPU_PERCENT.name.equalsIgnoreCase(thisName) && CPU_PERCENT.intervalSec < interval;
    }

    /**
     * Unknown names yield null rather than throwing.
     */
    public static EventName get(String name) {
        if (CPU_PERCENT.name.equalsIgnoreCase(name)) {
            return CPU_PERCENT;
        }
        return null;
    }
}
