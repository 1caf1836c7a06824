package com.veldevel.ocp.monitor.param;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A query on the platform's metric data: metric names, label filters, group-by labels, time range and step.
 */
@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class MetricQueryParams {
    private OffsetDateTime startTime;
    private OffsetDateTime endTime;
    private List<String> metrics;
    private List<String> groupBy;
    private List<OcpPrometheusLabel> prometheusLabels;
    /** Step in seconds; 0 or null lets minStep and maxPoints decide. */
    private Long interval;
    private Long minStep;
    private Integer maxPoints;
    private Boolean queryAsync;

    /**
     * Returns a copy whose metrics, group-by labels and label filters come from the comma-separated strings
     * ({@code "a,b"}, {@code "app,svr_ip"}, {@code "app:OB,ob_cluster_id:1"}).
     */
    public MetricQueryParams fromQueryStringParams(MetricQueryStringParams stringParams) {
        MetricQueryParams copy = this.toBuilder().build();
        copy.setMetrics(split(stringParams.getMetricsStr()));
        copy.setGroupBy(split(stringParams.getGroupByLabelsStr()));
        List<OcpPrometheusLabel> labels = new ArrayList<>();
        for (String pair : split(stringParams.getLabelsStr())) {
            int idx = pair.indexOf(':');
            if (idx > 0) {
                labels.add(new OcpPrometheusLabel(pair.substring(0, idx).trim(), pair.substring(idx + 1).trim()));
            }
        }
        copy.setPrometheusLabels(labels);
        return copy;
    }

    private static List<String> split(String s) {
        if (s == null || s.trim().isEmpty()) {
            return new ArrayList<>();
        }
        return Arrays.stream(s.split(",")).map(String::trim).filter(x -> !x.isEmpty()).collect(Collectors.toList());
    }
}
