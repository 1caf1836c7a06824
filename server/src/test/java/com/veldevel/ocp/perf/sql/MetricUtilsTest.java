/*
 * Checks MetricUtils on TopMetricValues rows, each with svr_ip, ob_tenant_id and tenant_name
 * labels and a series of cpu points. groupByIpAndTenantLabels is expected to merge rows with equal
 * labels into one series per metric, and parserMetricsWithLabelOrderByTimeStamp to also sort each
 * series by timestamp. labels() rebuilds a group's key so the result map can be looked up by
 * value.
 */
package com.veldevel.ocp.perf.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.veldevel.ocp.monitor.model.MetricValues;
import com.veldevel.ocp.monitor.model.TopMetricValues;
import com.veldevel.ocp.perf.sql.MetricUtils.Label;
import com.veldevel.ocp.perf.sql.MetricUtils.Labels;
import com.veldevel.ocp.perf.sql.MetricUtils.MetricValuesWithLabels;
import com.veldevel.ocp.perf.sql.MetricUtils.TimestampValue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Regrouping of metric query rows into per-label, per-metric time series.
 */
class MetricUtilsTest {

    /**
     * tsAndCpu holds pairs of timestamp and cpu value, so its length must be even; an odd length
     * makes tsAndCpu[i + 1] run past the end.
     */
    private static TopMetricValues row(String ip, String tenant, long... tsAndCpu) {
        TopMetricValues row = new TopMetricValues();
        row.put("svr_ip", ip);
        row.put("ob_tenant_id", tenant);
        row.put("tenant_name", "t" + tenant);
        List<MetricValues> data = new java.util.ArrayList<>();
        for (int i = 0; i < tsAndCpu.length; i += 2) {
            MetricValues v = new MetricValues(tsAndCpu[i]);
            v.put("cpu", (double) tsAndCpu[i + 1]);
            data.add(v);
        }
        row.setData(data);
        return row;
    }

    /**
     * Adds the three labels with the same names and values, and in the same order, as row() puts
     * them, so the result can serve as the map key.
     */
    private static Labels labels(String ip, String tenant) {
        Labels labels = Labels.builder().build();
        labels.add(Label.builder().labelName("svr_ip").labelValue(ip).build());
        labels.add(Label.builder().labelName("ob_tenant_id").labelValue(tenant).build());
        labels.add(Label.builder().labelName("tenant_name").labelValue("t" + tenant).build());
        return labels;
    }

    @Test
    void groupsRowsByServerAndTenant() {
        Map<Labels, List<MetricValuesWithLabels>> groups = MetricUtils.groupByIpAndTenantLabels(List.of(
                row("127.0.0.1", "1001", 20, 5), row("127.0.0.2", "1001", 10, 7), row("127.0.0.1", "1001", 10, 3)));

        assertEquals(2, groups.size());
        List<MetricValuesWithLabels> first = groups.get(labels("127.0.0.1", "1001"));
        assertEquals(1, first.size());
        assertEquals("cpu", first.get(0).values.metricName);
        // Values stay in input order, 5.0 from timestamp 20 before 3.0 from timestamp 10: grouping
        // alone does not sort.
        assertEquals(List.of(5.0, 3.0), first.get(0).values.values.stream().map(TimestampValue::getValue)
                .collect(Collectors.toList()));
    }

    @Test
    void orderByTimestampSortsEachSeries() {
        // Both rows carry the same labels, so one series results, and its points at 30, 10 and 20
        // come back as 10, 20, 30.
        List<MetricValuesWithLabels> series = MetricUtils.parserMetricsWithLabelOrderByTimeStamp(
                List.of(row("127.0.0.1", "1001", 30, 1, 10, 2), row("127.0.0.1", "1001", 20, 3)), List.of("svr_ip"));

        assertEquals(1, series.size());
        assertEquals(List.of(10L, 20L, 30L), series.get(0).values.values.stream().map(TimestampValue::getTimestamp)
                .collect(Collectors.toList()));
    }
}
