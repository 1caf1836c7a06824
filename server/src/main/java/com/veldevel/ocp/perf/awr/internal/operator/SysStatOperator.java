/*
 * Builds per-second statistic rows for a snapshot from monitoring metrics, once per tenant and
 * once for the cluster as a whole. Both paths query the same metric list through metricService.
 * They group the returned points into one series per metric, and per tenant on the tenant path.
 * toDto then reduces each series to its count, total, median, minimum, maximum, and first and last
 * values. generateSnapshot saves the tenant rows, then the cluster rows, and afterwards logs a
 * warning if any series holds fewer samples than expected.
 */
package com.veldevel.ocp.perf.awr.internal.operator;

import com.veldevel.ocp.common.util.MathUtils;
import com.veldevel.ocp.monitor.MetricService;
import com.veldevel.ocp.monitor.model.MetricValues;
import com.veldevel.ocp.monitor.model.TopMetricValues;
import com.veldevel.ocp.perf.awr.access.ObHistSysStatAccess;
import com.veldevel.ocp.perf.awr.entity.ObHistSysStatEntity;
import com.veldevel.ocp.perf.awr.internal.util.MetricUtils;
import com.veldevel.ocp.perf.sql.MetricUtils.MetricValuesWithLabels;
import com.veldevel.ocp.perf.sql.MetricUtils.TimestampValue;
import com.veldevel.ocp.perf.sql.diag.internal.GenerateSnapshotContext;
import com.veldevel.ocp.perf.sql.diag.internal.operator.DeferredSnapshotItemOperator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component("SysStatSnapshotOperator")
public class SysStatOperator implements DeferredSnapshotItemOperator {

    @Autowired
    MetricService metricService;

    @Autowired
    ObHistSysStatAccess sysStatRepository;

    /**
     * Tenant id written on cluster-wide rows, which sets them apart from tenant rows; tenant rows
     * carry the id read from the metric labels.
     */
    final static long CLUSTER_TENANT_ID = 0L;

    private static void resetCreateTime(ObHistSysStatEntity sysStatEntity) {
        sysStatEntity.setCreateTime(null);
    }

    @Override
    public String name() {
        return "SysStatSnapshotOperator";
    }

    /**
     * Metric names queried on both paths. Each name that comes back becomes the stat name of one
     * row per tenant, or of one cluster row.
     */
    private static List<String> metrics() {
        return Arrays.asList(
                "db_time",
                "db_cpu",
                "tps",
                "tps_rt",
                "rollbacks",
                "rollback_rt",
                "sql_select_count",
                "sql_insert_count",
                "sql_update_count",
                "sql_delete_count",
                "sql_local_count",
                "sql_remote_count",
                "sql_distributed_count",
                "rpc_packet_in",
                "rpc_packet_out",
                "rpc_packet_in_rt",
                "physical_read_row_count",
                "logical_read_row_count",
                "io_read_size",
                "io_write_size",
                "io_read_rt",
                "io_write_rt",
                "io_read_count",
                "io_write_count"
        );
    }

    /**
     * get ob_hist_sysstat of tenants
     */
    public List<ObHistSysStatEntity> buildTenantSnapshotEntity(GenerateSnapshotContext context) {
        List<ObHistSysStatEntity> result = new ArrayList<>();
        List<TopMetricValues> metricValues = metricService.queryMetricsWithLabel(
                MetricUtils.buildTenantQueryParams(context, metrics(), 60L));
        // Labels are requested in this order, so labels.get(0) below is the tenant name and
        // labels.get(1) is the tenant id. Changing the list order changes which value each index
        // reads.
        List<MetricValuesWithLabels> metricList = com.veldevel.ocp.perf.sql.MetricUtils.parserMetricsWithLabel(
                metricValues, Arrays.asList("tenant_name", "ob_tenant_id"));
        for (MetricValuesWithLabels metric : metricList) {
            String tenantName = metric.labels.get(0).labelValue;
            long finalObTenantId;
            // A missing tenant id label gives -1 instead of failing. A present label must be a
            // decimal number, or Long.parseLong throws out of generateSnapshot before anything is
            // saved.
            if (null != metric.labels.get(1).labelValue) {
                finalObTenantId = Long.parseLong(metric.labels.get(1).labelValue);
            } else {
                finalObTenantId = -1L;
                log.warn("empty obTenantId from metric, tenant_name: {}", tenantName);
            }
            String metricName = metric.values.metricName;
            List<TimestampValue> value = metric.values.values;
            result.add(toDto(context, finalObTenantId, metricName, value));
        }
        return result;
    }

    // single metric data of cluster labels to Map<metricName, list of TimestampValue>
    private void buildClusterMetric(Map<String, List<TimestampValue>> singleMetricValueMap,
                                    TopMetricValues values) {
        List<MetricValues> data = values.getData();
        for (MetricValues metricValue : data) {
            // Each MetricValues holds one timestamp and a name-to-value map, and every entry
            // becomes a point appended to the list for that name. A metric seen at three
            // timestamps therefore ends with three points. Because the map is shared across calls,
            // points for one name from several query results merge into a single series.
            metricValue.entrySet().stream().forEach(entry -> {
                TimestampValue timestampValue =
                        new TimestampValue(metricValue.getTimestamp(), entry.getValue());
                if (singleMetricValueMap.containsKey(entry.getKey())) {
                    singleMetricValueMap.get(entry.getKey()).add(timestampValue);
                } else {
                    // The first point for a name starts a new list, built with an
                    // instance-initializer subclass of ArrayList; later points are appended to
                    // that list.
                    singleMetricValueMap.put(entry.getKey(), new ArrayList<TimestampValue>() {
                        private static final long serialVersionUID = 524702147486167852L;

                        {
                            add(timestampValue);
                        }
                    });
                }
            });
        }
    }

    /**
     * get ob_hist_sysstat of cluster
     */
    private List<ObHistSysStatEntity> buildClusterSnapshotEntity(GenerateSnapshotContext context) {
        List<TopMetricValues> metricValues = metricService.queryMetricsWithLabel(
                MetricUtils.buildClusterQueryParams(context, metrics(), 60L));
        Map<String, List<TimestampValue>> singleMetricValueMap =
                new HashMap<String, List<TimestampValue>>();
        // All query results feed one map, so the cluster path yields exactly one row per metric
        // name, however many results carry it.
        metricValues.forEach(values -> buildClusterMetric(singleMetricValueMap, values));

        return singleMetricValueMap.entrySet()
                .stream()
                .map(entry -> toDto(context, CLUSTER_TENANT_ID, entry.getKey(), entry.getValue()))
                .collect(Collectors.toList());
    }

    /**
     * Reduces one series to summary fields. Minimum and maximum start at sentinel values that the
     * loop treats as unset, so the first point always replaces them. Start and end values come
     * from the earliest and latest timestamps, not from list order. Example: points (t=3, 8),
     * (t=1, 5), (t=2, 3) give count 3, total 16, minimum 3 at t=2, maximum 8 at t=3, start value 5
     * and end value 8. An empty series keeps the sentinels, total 0 and count 0, and leaves start
     * and end values unset.
     */
    private ObHistSysStatEntity toDto(GenerateSnapshotContext context, Long obTenantId, String metricName,
                                      List<TimestampValue> values) {
        ObHistSysStatEntity entity = new ObHistSysStatEntity();
        entity.setClusterId(context.clusterEntity.getId());
        entity.setObClusterId(context.clusterEntity.getObClusterId());
        entity.setClusterName(context.clusterEntity.getName());
        entity.setSnapshotId(context.snapshotId);
        entity.setObTenantId(obTenantId);

        entity.setStatName(metricName);
        entity.setEndIntervalTime(context.endIntervalTime);

        entity.setMaxValuePerSecond(Double.MIN_VALUE);
        entity.setMinValuePerSecond(Double.MAX_VALUE);
        entity.setCount((long) values.size());
        entity.setTotalValue((double) 0);
        entity.setMedianValue(MathUtils.median(
                values.stream().map(v -> v.getValue()).collect(Collectors.toList())));

        long beginTimeStamp = Long.MAX_VALUE;
        long endTimestamp = Long.MIN_VALUE;
        for (TimestampValue value : values) {
            entity.setTotalValue(entity.getTotalValue() + value.value);
            if (entity.getMinValuePerSecond().equals(Double.MAX_VALUE)
                    || entity.getMinValuePerSecond() > value.value) {
                entity.setMinValuePerSecond(value.value);
                entity.setTimeOfMinValuePerSecond(value.timestamp);
            }

            if (entity.getMaxValuePerSecond().equals(Double.MIN_VALUE)
                    || entity.getMaxValuePerSecond() < value.value) {
                entity.setMaxValuePerSecond(value.value);
                entity.setTimeOfMaxValuePerSecond(value.timestamp);
            }

            if (beginTimeStamp == Long.MAX_VALUE || beginTimeStamp > value.timestamp) {
                beginTimeStamp = value.timestamp;
                entity.setStartValuePerSecond(value.value);
            }

            if (endTimestamp == Long.MIN_VALUE || endTimestamp < value.timestamp) {
                endTimestamp = value.timestamp;
                entity.setEndValuePerSecond(value.value);
            }
        }
        return entity;
    }

    @Override
    public void generateSnapshot(GenerateSnapshotContext context) {
        List<ObHistSysStatEntity> tenantSnapshotEntity = buildTenantSnapshotEntity(context);
        tenantSnapshotEntity.forEach(entity -> entity.setClusterId(context.clusterEntity.getId()));
        List<ObHistSysStatEntity> clusterSnapshotEntity = buildClusterSnapshotEntity(context);
        clusterSnapshotEntity.forEach(entity -> entity.setClusterId(context.clusterEntity.getId()));

        // Tenant rows are saved before cluster rows, and both are saved before the sample-count
        // check. Rows with too few samples are therefore still stored, and the check below only
        // decides which log line is written.
        sysStatRepository.saveAll(tenantSnapshotEntity);
        sysStatRepository.saveAll(clusterSnapshotEntity);

        // minimum number of samples expected per metric
        final long validMetricCount = 55L;

        log.info("ob_hist_sysstat snapshot generate data success, clusterName = {}, snapshotId = {}, endIntervalTime = {}",
                context.clusterEntity.getName(), context.snapshotId, context.endIntervalTime);

        // The cluster check runs on its own, whether or not any tenant row exists.
        if (tenantSnapshotEntity.stream().anyMatch(entity -> entity.getCount() < validMetricCount)
                || clusterSnapshotEntity.stream().anyMatch(snapshotEntity -> snapshotEntity.getCount() < validMetricCount)) {
            // Example: a tenant series with 50 points is below the threshold, so this warning is
            // logged and the method returns without the final success log.
            log.warn("ob_hist_sysstat snapshot generate data success, but metrics count are not enough, clusterName = {}, snapshotId = {}, endIntervalTime = {}",
                        context.clusterEntity.getName(), context.snapshotId, context.endIntervalTime);
            return;
        }
        log.info("ob_hist_sysstat snapshot generate data success, clusterName = {}, snapshotId = {}, endIntervalTime = {}",
                context.clusterEntity.getName(), context.snapshotId, context.endIntervalTime);
    }

}
