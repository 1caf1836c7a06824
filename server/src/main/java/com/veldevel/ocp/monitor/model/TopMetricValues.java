package com.veldevel.ocp.monitor.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One series of a metric query: its group-by label values by label name, and under "data" the points in
 * time order.
 */
public class TopMetricValues extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    public static final String DATA = "data";

    @SuppressWarnings("unchecked")
    public List<MetricValues> getData() {
        Object data = get(DATA);
        return data == null ? new ArrayList<>() : (List<MetricValues>) data;
    }

    public void setData(List<MetricValues> data) {
        put(DATA, data);
    }

    public Map<Object, Object> toMap() {
        return new LinkedHashMap<>(this);
    }
}
