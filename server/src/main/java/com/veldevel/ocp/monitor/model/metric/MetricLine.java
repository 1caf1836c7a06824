package com.veldevel.ocp.monitor.model.metric;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One sample to publish: metric name, labels, value and its time in epoch seconds.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MetricLine {
    private String metric;
    private MetricLabels labels;
    private double value;
    private long timestamp;
}
