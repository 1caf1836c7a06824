package com.veldevel.ocp.monitor;

import com.veldevel.ocp.monitor.model.TopMetricValues;
import com.veldevel.ocp.monitor.param.MetricQueryParams;

import java.util.List;

public interface MetricService {

    /**
     * Series of the requested metrics, filtered by the labels, summed per group of the group-by labels,
     * one point per step.
     */
    List<TopMetricValues> queryMetricsWithLabel(MetricQueryParams params);
}
