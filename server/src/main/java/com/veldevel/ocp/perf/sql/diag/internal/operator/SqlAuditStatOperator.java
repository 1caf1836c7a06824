/*
 * Builds the SQL audit statistics part of a cluster snapshot, timing each run in a Micrometer
 * distribution summary. The cluster is split by the partition service into (tenant, server) pairs,
 * and each pair is handled on the dedicated executor. All pairs are awaited before the call
 * returns. The database version read once at startup picks the path for every pair: on newer
 * versions the access layer replaces the snapshot rows itself, otherwise rows are queried, merged
 * per SQL key in memory and batch-inserted.
 */
package com.veldevel.ocp.perf.sql.diag.internal.operator;

import com.veldevel.ocp.common.lang.Pair;
import com.veldevel.ocp.common.meter.MeterUtils;
import com.veldevel.ocp.obops.tenant.model.Tenant;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObServer;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.perf.sql.SqlStatProperties;
import com.veldevel.ocp.perf.data.access.sql.CommonAccess;
import com.veldevel.ocp.perf.data.access.diag.SqlAuditStatAccess;
import com.veldevel.ocp.perf.sql.diag.internal.GenerateSnapshotContext;
import com.veldevel.ocp.perf.sql.diag.internal.SqlDiagnoseTaskPartitionService;
import com.veldevel.ocp.perf.sql.diag.util.SqlDiagnoseDataConverter;
import com.veldevel.ocp.perf.sql.entity.SqlAuditStatEntity;
import com.veldevel.ocp.perf.sql.internal.util.SqlStatMapper;
import com.veldevel.ocp.perf.sql.param.SqlAuditStatQueryParam;

import io.micrometer.core.instrument.DistributionSummary;
import io.micrometer.core.instrument.MeterRegistry;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;

@Slf4j
@Component("sqlAuditSnapshotOperator")
public class SqlAuditStatOperator implements DeferredSnapshotItemOperator {
    /**
     * Set in init; generateSnapshot records into it, so init must have run first.
     */
    private DistributionSummary produceDuration;
    /**
     * Fallback only; init overwrites it with the version parsed from the monitor database, and all
     * executor threads read it afterwards.
     */
    private String dbVersion = "1.4.79";
    @Autowired
    private SqlDiagnoseTaskPartitionService taskPartitionService;
    @Autowired
    private SqlAuditStatAccess sqlAuditStatDao;
    @Autowired
    private CommonAccess monitordbMapper;
    @Autowired
    MeterRegistry meterRegistry;
    @Autowired
    private SqlStatProperties sqlStatProperties;
    @Autowired
    @Qualifier("sqlAuditStatsExecutor")
    private ThreadPoolTaskExecutor sqlAuditStatsExecutor;

    @Override
    public String name() {
        return "sqlAuditSnapshotOperator";
    }

    /**
     * The objectives are 5, 10, 20, 30 and 50 minutes expressed in milliseconds, matching the "ms"
     * base unit of the recorded durations.
     */
    @PostConstruct
    public void init() {
        this.produceDuration = DistributionSummary.builder("ocp_perf_sql_audit_snapshot_schedule_duration")
                .baseUnit("ms")
                .serviceLevelObjectives(new double[] {5 * 60 * 1000d, 10 * 60 * 1000d, 20 * 60 * 1000d, 30 * 60 * 1000d,
                        50 * 60 * 1000d})
                .register(meterRegistry);
        // The version is read once here rather than per run, so a database upgrade is not seen
        // until the bean is recreated.
        String versionComment = monitordbMapper.getVersionComment();
        dbVersion = ObSdkUtils.parseVersionComment(versionComment);
    }

    @Override
    public void generateSnapshot(GenerateSnapshotContext context) {
        // The whole fan-out is inside the timed block, so the recorded duration covers waiting for
        // every pair, not just submission.
        MeterUtils.time(produceDuration, () -> {
            long endTimeUs = context.endIntervalTime;
            long startTimeUs = context.beginIntervalTime;
            try {
                // Each pair is one tenant on one server; an empty list submits nothing and allOf
                // completes at once.
                List<Pair<Tenant, ObServer>> partitions = taskPartitionService.getTaskPartitions(context.clusterEntity.getId());
                log.info("Produce base for {}, {}, between {}:{}", context.clusterEntity.getId(), partitions,
                        startTimeUs, endTimeUs);
                CompletableFuture<?>[] completableFutures = partitions.stream()
                        .map(part -> CompletableFuture.runAsync(
                                () -> produceSnapshot(context.snapshotId, startTimeUs, endTimeUs, part),
                                sqlAuditStatsExecutor))
                        .toArray(CompletableFuture[]::new);
                // Blocks until every pair finishes; per-pair errors are already caught inside
                // produceSnapshot, so this catch mainly covers partition lookup failures.
                CompletableFuture.allOf(completableFutures).join();
            } catch (Exception e) {
                log.warn("Error in produce snapshot", e);
            } finally {
                log.info("Finished Producing base for cluster: {}, between {}:{}", context.clusterEntity.getId(),
                        startTimeUs, endTimeUs);
            }
        });
    }

    /**
     * Handles one (tenant, server) pair; failures are logged and swallowed so the other pairs keep
     * running.
     */
    private void produceSnapshot(Long snapshotId, long startTimeUs, long endTimeUs, Pair<Tenant, ObServer> pair) {
        SqlAuditStatQueryParam param = SqlDiagnoseDataConverter.toSqlAuditStatQueryParam(pair.getLeft(),
                pair.getRight(), startTimeUs, endTimeUs, snapshotId);
        param.setTimeout(sqlStatProperties.getQueryTimeout());
        try {
            // On versions after 2.0.00 the aggregation happens in the database through
            // replaceSnapshot, so nothing is merged here.
            if (ObSdkUtils.versionAfter(dbVersion, "2.0.00")) {
                sqlAuditStatDao.replaceSnapshot(param);
            } else {
                List<SqlAuditStatEntity> entities;
                entities = sqlAuditStatDao.queryForSnapshot(param);
                if (!CollectionUtils.isEmpty(entities)) {
                    // Rows sharing a SQL key are folded with SqlStatMapper.accumulate into one
                    // row; for example keys A, A, B become two rows, one summing both A rows.
                    entities = entities.stream()
                            .collect(Collectors.groupingBy(
                                    SqlAuditStatEntity::getSqlKey))
                            .values()
                            .stream()
                            .map(v -> v.stream()
                                    .reduce(SqlStatMapper::accumulate)
                                    .orElse(null))
                            .filter(Objects::nonNull)
                            .collect(Collectors.toList());
                }
                // Skips the insert when the query returned no rows.
                if (entities.size() > 0) {
                    sqlAuditStatDao.batchInsert(entities);
                }
            }
        } catch (Exception e) {
            log.warn("Error in produce snapshot,{}, {}", pair.getLeft(), pair.getRight(), e);
        }
    }
}
