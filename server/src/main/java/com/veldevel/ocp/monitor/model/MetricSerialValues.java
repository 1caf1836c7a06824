package com.veldevel.ocp.monitor.model;

import java.util.HashMap;

import lombok.Getter;
import lombok.Setter;

/**
 * One point of a metric series: metric name to value, at a timestamp in epoch seconds.
 */
@Getter
@Setter
public class MetricSerialValues extends HashMap<String, Double> {

    private static final long serialVersionUID = 1L;

    private long timestamp;

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && o instanceof MetricSerialValues && ((MetricSerialValues) o).timestamp == timestamp;
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + Long.hashCode(timestamp);
    }
}
