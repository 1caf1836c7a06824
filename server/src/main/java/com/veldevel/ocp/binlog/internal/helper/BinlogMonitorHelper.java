/*
 * Publishes one binlog cluster connection check result as the per-second metric
 * "binlog_node_available", with labels for the cluster, server IP and failure reason.
 */
package com.veldevel.ocp.binlog.internal.helper;

import com.veldevel.ocp.monitor.model.metric.MetricLabels;
import com.veldevel.ocp.monitor.model.metric.MetricLine;
import com.veldevel.ocp.service.task.util.Beans;

public class BinlogMonitorHelper {

    public static void storeBinlogClusterStatusMetric(String binlogCluster, Long binlogClusterId, String svrIp,
            String failedReason, double connectValue) {
        MetricLabels labels = new MetricLabels().addLabel("app", "OB").addLabel("binlog_cluster", binlogCluster)
                .addLabel("binlog_cluster_id", binlogClusterId.toString()).addLabel("svr_ip", svrIp)
                .addLabel("check_item", "cluster connection").addLabel("failed_reason", fixMetricLabel(failedReason));
        // The sample's timestamp is the current epoch time in whole seconds, because the
        // milliseconds value is divided by 1000 with integer truncation.
        Beans.metricPublishService().publishSecond(new MetricLine("binlog_node_available", labels, connectValue,
                System.currentTimeMillis() / 1000));
    }

    /**
     * Replaces every '=' with ':' so the failure reason can be used as a label value. A null
     * reason throws NullPointerException here.
     */
    private static String fixMetricLabel(String value) {
        return value.replaceAll("=", ":");
    }

}
