package com.veldevel.ocp.monitor.model;

/**
 * Values of the queried metrics at one timestamp (epoch seconds) of a series.
 */
public class MetricValues extends MetricSerialValues {

    private static final long serialVersionUID = 1L;

    public MetricValues() {}

    public MetricValues(long timestamp) {
        setTimestamp(timestamp);
    }
}
