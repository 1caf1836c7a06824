package com.veldevel.ocp.monitor.model.metric;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;

/**
 * Labels of a metric line, in the order they were added.
 */
@Data
public class MetricLabels {

    private Map<String, String> labels = new LinkedHashMap<>();

    public MetricLabels addLabel(String name, String value) {
        labels.put(name, value);
        return this;
    }
}
