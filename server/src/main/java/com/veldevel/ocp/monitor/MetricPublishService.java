package com.veldevel.ocp.monitor;

import com.veldevel.ocp.monitor.model.metric.MetricLine;

public interface MetricPublishService {

    /**
     * Stores one sample with second precision.
     */
    void publishSecond(MetricLine line);
}
