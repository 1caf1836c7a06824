/*
 * Turns memstore write-lock metrics for one cluster and interval into one row-lock history row per
 * tenant. generateSnapshot queries four lock metrics between the context's begin and end times,
 * filtered to this cluster and grouped down to tenant. It then groups the returned series by a key
 * of snapshot id, interval end and tenant id. Each metric is summed across that tenant's series
 * and points. Cluster fields are filled in before all rows are saved in one call.
 */
package com.veldevel.ocp.perf.awr.internal.operator;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import com.veldevel.ocp.common.time.TimeUtils;
import com.veldevel.ocp.monitor.MetricService;
import com.veldevel.ocp.monitor.model.MetricValues;
import com.veldevel.ocp.monitor.model.TopMetricValues;
import com.veldevel.ocp.monitor.param.MetricQueryParams;
import com.veldevel.ocp.monitor.param.OcpPrometheusLabel;
import com.veldevel.ocp.perf.awr.access.ObHistRowLockAccess;
import com.veldevel.ocp.perf.awr.entity.ObHistRowLockEntity;
import com.veldevel.ocp.perf.awr.entity.ObHistRowLockKey;
import com.veldevel.ocp.perf.sql.diag.internal.GenerateSnapshotContext;
import com.veldevel.ocp.perf.sql.diag.internal.operator.DeferredSnapshotItemOperator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component("RowLockSnapshotOperator")
public class RowLockOperator implements DeferredSnapshotItemOperator {

    private static final String METRIC_SUCC_COUNT = "memstore_write_lock_succ_count";
    private static final String METRIC_FAIL_COUNT = "memstore_write_lock_fail_count";
    private static final String METRIC_WAIT_TIME = "memstore_wait_write_lock_time";
    private static final String METRIC_TIMEOUT_COUNT = "memstore_write_lock_wait_timeout_count";

    /**
     * The same names serve as the query list and as the lookup keys in buildEntity.
     */
    private static final List<String> METRICS = Arrays.asList(
            METRIC_SUCC_COUNT,
            METRIC_FAIL_COUNT,
            METRIC_WAIT_TIME,
            METRIC_TIMEOUT_COUNT
    );

    @Autowired
    private MetricService metricService;

    @Autowired
    private ObHistRowLockAccess rowLockRepository;

    @Override
    public String name() {
        return "RowLockSnapshotOperator";
    }

    @Override
    public void generateSnapshot(GenerateSnapshotContext context) {
        log.debug("[row lock] context = {}", context);
        MetricQueryParams metricQueryParams = buildQueryParams(context);
        List<TopMetricValues> metricValuesList = metricService.queryMetricsWithLabel(metricQueryParams);
        List<ObHistRowLockEntity> entities = metricValuesToEntities(context, metricValuesList);
        // Cluster fields are set here because buildEntity sees only the key and the values, not
        // the context.
        entities.forEach(entity -> {
            entity.setClusterId(context.clusterEntity.getId());
            entity.setObClusterId(context.clusterEntity.getObClusterId());
            entity.setClusterName(context.clusterEntity.getName());
        });
        log.debug("[row lock] entities: {}", entities);
        rowLockRepository.saveAll(entities);
    }

    private MetricQueryParams buildQueryParams(GenerateSnapshotContext context) {
        MetricQueryParams params = new MetricQueryParams();
        // Context times are held in microseconds and are converted to UTC times for the query.
        params.setStartTime(TimeUtils.usToUtc(context.beginIntervalTime));
        params.setEndTime(TimeUtils.usToUtc(context.endIntervalTime));
        // Grouping goes down to tenant level, so every returned series carries the ob_tenant_id
        // label that metricValuesToEntities reads.
        params.setGroupBy(Arrays.asList("app", "ob_cluster_name", "ob_cluster_id", "tenant_name", "ob_tenant_id"));
        params.setMetrics(METRICS);
        List<OcpPrometheusLabel> labels = new ArrayList<>();
        // Filters series to this cluster by both its name and its ob cluster id.
        labels.add(new OcpPrometheusLabel("app", "ob"));
        labels.add(new OcpPrometheusLabel("ob_cluster_name", context.clusterEntity.getName()));
        labels.add(new OcpPrometheusLabel("ob_cluster_id", context.clusterEntity.getObClusterId().toString()));
        params.setPrometheusLabels(labels);
        // Interval and minimum step are both 60, the same factor buildEntity applies to each
        // point.
        params.setInterval(60L);
        params.setMinStep(60L);
        return params;
    }

    private List<ObHistRowLockEntity> metricValuesToEntities(GenerateSnapshotContext context,
            List<TopMetricValues> metricValuesList) {
        ImmutableMultimap.Builder<ObHistRowLockKey, TopMetricValues> builder = ImmutableMultimap.builder();
        for (TopMetricValues metricValues : metricValuesList) {
            // The cast expects a String label. A missing label or a non-numeric value throws here
            // and ends the snapshot before saveAll.
            Long obTenantId = Long.parseLong((String) metricValues.get("ob_tenant_id"));
            // Every key shares the snapshot id and interval end, so series gather per tenant id
            // through the key's equality.
            ObHistRowLockKey key = ObHistRowLockKey.builder()
                    .snapshotId(context.snapshotId)
                    .endIntervalTime(context.endIntervalTime)
                    .obTenantId(obTenantId)
                    .build();
            builder.put(key, metricValues);
        }
        Multimap<ObHistRowLockKey, TopMetricValues> multimap = builder.build();
        // asMap keeps keys in first-insertion order, so rows come out in the order their tenants
        // first appear in the result.
        return multimap.asMap().entrySet().stream().map(entry -> buildEntity(entry.getKey(), entry.getValue()))
                .collect(Collectors.toList());
    }

    private ObHistRowLockEntity buildEntity(ObHistRowLockKey key, Collection<TopMetricValues> values) {
        ImmutableMultimap.Builder<String, Double> builder = ImmutableMultimap.builder();
        for (TopMetricValues metricValues : values) {
            List<MetricValues> data = metricValues.getData();
            for (MetricValues d : data) {
                // Each MetricValues is walked as name/value pairs, so every point of every series
                // is collected under its metric name. ImmutableMultimap's builder rejects null
                // keys and values, so a null point throws.
                d.forEach(builder::put);
            }
        }
        Multimap<String, Double> multimap = builder.build();
        // Each point is multiplied by 60, summed, then truncated to long; for example, points 0.5
        // and 1.25 give 30 + 75 = 105. A metric with no points gives 0, and names outside METRICS
        // are collected but never read.
        long successCount = (long) multimap.get(METRIC_SUCC_COUNT).stream().mapToDouble(v -> v * 60).sum();
        long failCount = (long) multimap.get(METRIC_FAIL_COUNT).stream().mapToDouble(v -> v * 60).sum();
        long waitTime = (long) multimap.get(METRIC_WAIT_TIME).stream().mapToDouble(v -> v * 60).sum();
        long timeoutCount = (long) multimap.get(METRIC_TIMEOUT_COUNT).stream().mapToDouble(v -> v * 60).sum();
        return ObHistRowLockEntity.builder()
                .snapshotId(key.getSnapshotId())
                .obTenantId(key.getObTenantId())
                .endIntervalTime(key.getEndIntervalTime())
                .successCount(successCount)
                .failCount(failCount)
                .waitTime(waitTime)
                .timeoutCount(timeoutCount)
                .build();
    }

}
