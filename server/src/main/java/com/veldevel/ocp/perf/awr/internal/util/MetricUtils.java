/*
 * Builds metric query parameters for a snapshot window; three public entry points share one
 * private builder and differ only in their group-by label lists, from cluster level up to tenant
 * plus server IP.
 */
package com.veldevel.ocp.perf.awr.internal.util;

import com.veldevel.ocp.common.time.TimeUtils;
import com.veldevel.ocp.monitor.param.MetricQueryParams;
import com.veldevel.ocp.monitor.param.OcpPrometheusLabel;
import com.veldevel.ocp.perf.sql.diag.internal.GenerateSnapshotContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MetricUtils {

    public static MetricQueryParams buildClusterQueryParams(GenerateSnapshotContext context, List<String> metrics,
            Long queryInterval) {
        return buildQueryParams(context, metrics, queryInterval,
                Arrays.asList("app", "ob_cluster_name", "ob_cluster_id"));
    }

    public static MetricQueryParams buildTenantQueryParams(GenerateSnapshotContext context, List<String> metrics,
            Long queryInterval) {
        return buildQueryParams(context, metrics, queryInterval,
                Arrays.asList("app", "ob_cluster_name", "ob_cluster_id", "ob_tenant_id",
                        "tenant_name"));
    }

    public static MetricQueryParams buildTenantAndIpQueryParams(GenerateSnapshotContext context, List<String> metrics,
            Long queryInterval) {
        return buildQueryParams(context, metrics, queryInterval,
                Arrays.asList("app", "ob_cluster_name", "ob_cluster_id", "ob_tenant_id",
                        "svr_ip", "tenant_name"));
    }

    /**
     * Start and end come from the context's microsecond interval bounds converted to UTC; the
     * label filter is the same for every caller, pinning app, cluster name and cluster id, so
     * tenant or IP grouping only splits series within that one cluster.
     */
    private static MetricQueryParams buildQueryParams(GenerateSnapshotContext context, List<String> metrics,
            Long queryInterval, List<String> groupByList) {
        MetricQueryParams params = new MetricQueryParams();
        params.setEndTime(TimeUtils.usToUtc(context.endIntervalTime));
        params.setStartTime(TimeUtils.usToUtc(context.beginIntervalTime));
        params.setGroupBy(groupByList);
        params.setMetrics(metrics);
        List<OcpPrometheusLabel> labels = new ArrayList<>();
        labels.add(new OcpPrometheusLabel("app", "ob"));
        labels.add(new OcpPrometheusLabel("ob_cluster_name", context.clusterEntity.getName()));
        // A null cluster id raises a NullPointerException here, before any labels are set on the
        // params.
        labels.add(new OcpPrometheusLabel("ob_cluster_id", context.clusterEntity.getObClusterId().toString()));
        params.setPrometheusLabels(labels);
        // The same queryInterval value is passed as both the query interval and the minimum step.
        params.setInterval(queryInterval);
        params.setMinStep(queryInterval);
        return params;
    }

}
