/*
 * Turns per-server, per-tenant SQL execution counters from the metric service into partition-hit
 * history rows for one snapshot. generateSnapshot queries the three delta counters by tenant and
 * ip and groups the returned series by their ip and tenant labels. It folds each group into one
 * entity whose counts start at zero. Cluster name, ob cluster id, snapshot id and interval end
 * come from the snapshot context. Entities are saved in one call, and only when at least one group
 * came back.
 */
package com.veldevel.ocp.perf.awr.internal.operator;

import static com.veldevel.ocp.perf.sql.MetricUtils.groupByIpAndTenantLabels;

import com.veldevel.ocp.monitor.MetricService;
import com.veldevel.ocp.monitor.model.TopMetricValues;
import com.veldevel.ocp.monitor.param.MetricQueryParams;
import com.veldevel.ocp.perf.awr.entity.ObHistPartitionHitEntity;
import com.veldevel.ocp.perf.awr.internal.util.MetricUtils;
import com.veldevel.ocp.perf.awr.monitordb.repository.ObHistPartitionHitRepository;
import com.veldevel.ocp.perf.sql.MetricUtils.Labels;
import com.veldevel.ocp.perf.sql.MetricUtils.MetricValuesWithLabels;
import com.veldevel.ocp.perf.sql.MetricUtils.TimestampValue;
import com.veldevel.ocp.perf.sql.diag.internal.GenerateSnapshotContext;
import com.veldevel.ocp.perf.sql.diag.internal.operator.DeferredSnapshotItemOperator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component("PartitionHitOperator")
public class PartitionHitOperator implements DeferredSnapshotItemOperator {

    @Autowired
    MetricService metricService;

    @Autowired
    ObHistPartitionHitRepository partitionHitRepository;

    /**
     * These names double as the switch case labels in metricsToEntities, so a returned series
     * under any other name is logged and ignored.
     */
    static final String SQL_LOCAL_COUNT = "delta_sql_local_count";
    static final String SQL_REMOTE_COUNT = "delta_sql_remote_count";
    static final String SQL_DISTRIBUTED_COUNT = "delta_sql_distributed_count";

    @Override
    public String name() {
        return "PartitionHitOperator";
    }

    /**
     * Sets the order of the query only; results are matched back to counters by name, not by
     * position.
     */
    private static List<String> metrics() {
        return Arrays.asList(SQL_LOCAL_COUNT, SQL_REMOTE_COUNT, SQL_DISTRIBUTED_COUNT);
    }

    @Override
    public void generateSnapshot(GenerateSnapshotContext context) {
        MetricQueryParams queryParams = MetricUtils.buildTenantAndIpQueryParams(context, metrics(), 60L);
        List<TopMetricValues> metricValues = metricService.queryMetricsWithLabel(queryParams);
        List<ObHistPartitionHitEntity> entities = metricsToEntities(context, metricValues);
        // When nothing came back, saveAll is skipped, so the repository is not called at all.
        if (CollectionUtils.isEmpty(entities)) {
            return;
        }
        partitionHitRepository.saveAll(entities);
    }

    List<ObHistPartitionHitEntity> metricsToEntities(GenerateSnapshotContext context,
            List<TopMetricValues> metricValues) {
        List<ObHistPartitionHitEntity> entities = new ArrayList<>();
        // Each key is a label list whose first entry holds the ip and whose second holds the
        // tenant id, as read below; one entity is built per key.
        Map<Labels, List<MetricValuesWithLabels>> metricMap = groupByIpAndTenantLabels(metricValues);
        metricMap.forEach((key, value) -> {
            ObHistPartitionHitEntity entity = new ObHistPartitionHitEntity();
            entity.setClusterName(context.clusterEntity.getName());
            entity.setObClusterId(context.clusterEntity.getObClusterId());
            // A tenant label that is not numeric makes parseLong throw, which ends the snapshot
            // before anything is saved.
            entity.setObTenantId(Long.parseLong(key.get(1).labelValue));
            entity.setIp(key.get(0).labelValue);
            entity.setSnapshotId(context.snapshotId);
            entity.setEndIntervalTime(context.endIntervalTime);
            // Starting at zero means a counter that is absent from the group, or has no points, is
            // stored as 0 rather than left unset.
            entity.setLocalCount(0L);
            entity.setDistributeCount(0L);
            entity.setRemoteCount(0L);
            for (MetricValuesWithLabels metricValuesWithLabels : value) {
                String metricName = metricValuesWithLabels.values.metricName;
                List<TimestampValue> values = metricValuesWithLabels.values.values;
                if (CollectionUtils.isEmpty(values)) {
                    log.warn("Invalid metrics, no metrics named {}", metricName);
                    continue;
                }
                // Sums every point of the series and truncates to long; for example, points 2.0,
                // 3.5 and 4.7 give 10.2, stored as 10.
                long totalValue = values.stream().map(TimestampValue::getValue).reduce(Double::sum).orElse(0.0)
                        .longValue();
                // If one group holds two series with the same name, the later total overwrites the
                // earlier one.
                switch (metricName) {
                    case SQL_LOCAL_COUNT:
                        entity.setLocalCount(totalValue);
                        break;
                    case SQL_REMOTE_COUNT:
                        entity.setRemoteCount(totalValue);
                        break;
                    case SQL_DISTRIBUTED_COUNT:
                        entity.setDistributeCount(totalValue);
                        break;
                    default:
                        log.warn("Invalid metric name {}", metricName);
                        break;
                }
            }
            entities.add(entity);
        });
        return entities;
    }

}
