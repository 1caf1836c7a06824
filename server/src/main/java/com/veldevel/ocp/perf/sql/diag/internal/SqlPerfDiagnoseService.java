/*
 * Runs five performance SQL diagnosers for one tenant-and-server pair over a time window. It uses
 * a two-stage pipeline: concurrent target queries on an IO pool, then one diagnosis task per
 * target on a separate executor, each timed under the diagnoser's type. Post-processing fills
 * missing database names and stamps the window on each finding. Where a finding lacks SQL text, it
 * fetches the statement to filter on, and drops findings with no usable statement or rejected by
 * the inherited filter.
 */
package com.veldevel.ocp.perf.sql.diag.internal;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.lang.Pair;
import com.veldevel.ocp.common.time.Interval;
import com.veldevel.ocp.common.time.TimeUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.obops.tenant.model.Tenant;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObServer;
import com.veldevel.ocp.perf.sql.diag.entity.SqlDiagnosisEntity;
import com.veldevel.ocp.perf.sql.diag.internal.diagnoser.AbstractDiagnoser;
import com.veldevel.ocp.perf.sql.diag.internal.diagnoser.CpuTimeProportionHighDiagnoser;
import com.veldevel.ocp.perf.sql.diag.internal.diagnoser.DmlWithUnnecessaryPartitionDiagnoser;
import com.veldevel.ocp.perf.sql.diag.internal.diagnoser.ExecutionSpikeDiagnoser;
import com.veldevel.ocp.perf.sql.diag.internal.diagnoser.PerformanceDegradationDiagnoser;
import com.veldevel.ocp.perf.sql.diag.internal.diagnoser.RowLockContentionHighDiagnoser;
import com.veldevel.ocp.perf.sql.diag.internal.util.DiagnoserUtils;
import com.veldevel.ocp.perf.sql.entity.SqlAuditRawStatEntity;
import com.veldevel.ocp.perf.sql.model.SqlInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class SqlPerfDiagnoseService extends AbstractDiagnoseService {

    private static final String SERVICE_KEY = "SQL_PERF_DIAGNOSER";
    private static final String CONFIG_KEY = "ocp.perf.sql-diag.perf-diagnoser-config";

    @Autowired
    RowLockContentionHighDiagnoser rowLockContentionHighDiagnoser;

    @Autowired
    PerformanceDegradationDiagnoser performanceDegradationDiagnoser;

    @Autowired
    ExecutionSpikeDiagnoser executionSpikeDiagnoser;

    @Autowired
    CpuTimeProportionHighDiagnoser cpuTimeProportionHighDiagnoser;

    @Autowired
    DmlWithUnnecessaryPartitionDiagnoser dmlWithUnnecessaryPartitionDiagnoser;

    @Autowired
    @Qualifier("sqlDiagPerfExecutor")
    private ThreadPoolTaskExecutor sqlDiagPerfExecutor;

    @Autowired
    @Qualifier("sqlDiagPerfIoStage")
    private ThreadPoolTaskExecutor sqlDiagPerfIoStage;

    @Autowired
    @Qualifier("sqlDiagPerfScheduler")
    private ThreadPoolTaskScheduler sqlDiagPerfScheduler;

    @Override
    String getServiceKey() {
        return SERVICE_KEY;
    }

    @Override
    ThreadPoolTaskScheduler getTaskScheduler() {
        return sqlDiagPerfScheduler;
    }

    @Override
    String getConfigKey() {
        return CONFIG_KEY;
    }

    @Override
    public List<SqlDiagnosisEntity> diagnoseAndPersistent(Pair<Tenant, ObServer> pair, Interval diagInterval) {

        // The diagnosers are passed in a fixed order, which also sets the order in which their
        // target queries are awaited below. If none is enabled for the pair, the method returns an
        // empty list without querying.
        List<AbstractDiagnoser> enabledDiagnosers = DiagnoserUtils.getEnabledDiagnosers(pair,
            rowLockContentionHighDiagnoser,
            performanceDegradationDiagnoser,
            executionSpikeDiagnoser,
            cpuTimeProportionHighDiagnoser,
            dmlWithUnnecessaryPartitionDiagnoser
        );
        if (enabledDiagnosers.isEmpty()) {
            return Collections.emptyList();
        }

        // All target queries are submitted to the IO pool up front, so a slow diagnoser does not
        // delay the start of the others.
        List<CompletableFuture<Pair<AbstractDiagnoser, List<SqlAuditRawStatEntity>>>> ioStageFutures =
            enabledDiagnosers.stream().map(diagnoser -> CompletableFuture.supplyAsync(() -> {
                List<SqlAuditRawStatEntity> targets = diagnoser.getDiagnoseTargets(pair, diagInterval);
                return Pair.of(diagnoser, targets);
            }, sqlDiagPerfIoStage)).collect(Collectors.toList());

        List<CompletableFuture<List<SqlDiagnosisEntity>>> completableFutures = new ArrayList<>();
        // Awaiting proceeds in diagnoser order, while diagnosis tasks already submitted for
        // earlier diagnosers keep running on their own executor.
        for (CompletableFuture<Pair<AbstractDiagnoser, List<SqlAuditRawStatEntity>>> ioFuture : ioStageFutures) {
            Pair<AbstractDiagnoser, List<SqlAuditRawStatEntity>> ioResult;
            try {
                ioResult = ioFuture.get();
            } catch (Exception e) {
                // A failed or interrupted target query loses only that diagnoser's targets; the
                // loop continues with the next one.
                log.warn("Error in query diagnose targets {}", JsonUtils.toJsonString(pair), e);
                continue;
            }
            AbstractDiagnoser diagnoser = ioResult.getLeft();
            List<SqlAuditRawStatEntity> sqlAuditRawStatEntities = ioResult.getRight();
            // A diagnoser with null or no targets is logged and contributes no tasks.
            if (sqlAuditRawStatEntities == null || sqlAuditRawStatEntities.isEmpty()) {
                log.info("{} {} sql perf no diagnose targets", diagnoser.getDiagType(), JsonUtils.toJsonString(pair));
                continue;
            }
            // One task per target. Example: two enabled diagnosers finding three and five targets
            // give eight tasks.
            for (SqlAuditRawStatEntity sqlAudit : sqlAuditRawStatEntities) {
                CompletableFuture<List<SqlDiagnosisEntity>> future = CompletableFuture
                    .supplyAsync(
                        () -> diagnoseDuration.time(diagnoser.getDiagType(),
                            () -> diagnoseSingleAndPersistent(diagnoser, sqlAudit, diagInterval)),
                        sqlDiagPerfExecutor)
                    .handle((r, e) -> {
                        // A diagnosis exception is logged with its target and diagnoser type, then
                        // replaced by an empty list. This keeps the final join free of diagnosis
                        // failures.
                        if (e != null) {
                            log.warn("Error in sql perf diagnosing: {} with diagnoser:{}", sqlAudit, diagnoser.getDiagType(), e);
                            return Collections.emptyList();
                        }
                        return r;
                    });
                completableFutures.add(future);
            }
        }
        // Waits for every task, drops null or empty results, and flattens the rest into one list.
        return completableFutures.stream()
            .map(CompletableFuture::join)
            .filter(sqlDiagnosisEntities -> sqlDiagnosisEntities != null && !sqlDiagnosisEntities.isEmpty())
            .flatMap(Collection::stream)
            .collect(Collectors.toList());
    }

    /**
     * Mutates each finding in place and returns only those that survive, in their original order.
     * The database name is filled first, and the window bounds are stored in microseconds.
     */
    @Override
    List<SqlDiagnosisEntity> postDiagnose(List<SqlDiagnosisEntity> diagnosis, Interval diagInterval) {
        return diagnosis.stream().map(entity -> {
            if (StringUtils.isBlank(entity.getDbName())) {
                log.info("query db name");
                entity.setDbName(statContextService.getDatabaseName(entity.getObClusterId(), entity.getClusterName(), entity.getObTenantId(), entity.getObDbId()));
            }

            entity.setBeginIntervalTime(TimeUtils.toUs(diagInterval.start));
            entity.setEndIntervalTime(TimeUtils.toUs(diagInterval.end));

            String sqlTextForFilter;
            SqlInfo sqlInfoForMeta;
            // A finding without SQL text falls back to a statement looked up from its raw stat
            // entity.
            if (StringUtils.isEmpty(entity.getSqlText())) {
                SqlInfo sqlInfo = sqlTextService.getAny(entity.getSqlAuditRawStatEntity());
                // With no stored statement, or only a blank one, the finding is dropped before
                // filtering.
                if (sqlInfo == null || StringUtils.isBlank(sqlInfo.getStatement())) {
                    return null;
                }
                // The fetched text is used only for filtering and metadata; the entity's own SQL
                // text field is not set from it.
                sqlTextForFilter = sqlInfo.sqlText;
                sqlInfoForMeta = sqlInfo;
            } else {
                sqlTextForFilter = entity.getSqlText();
                sqlInfoForMeta = null;
            }

            // The filter sees the finding's own text when present, otherwise the fetched text. A
            // true result drops the finding.
            if (diagnosisFilter.filter(entity, sqlTextForFilter)) {
                return null;
            }

            // Short text and user name are copied only when the text was fetched, and only after
            // the filter has passed. Findings that carried their own text keep their existing
            // values.
            if (sqlInfoForMeta != null) {
                entity.setSqlTextShort(sqlInfoForMeta.sqlTextShort);
                entity.setUserName(sqlInfoForMeta.userName);
            }

            return entity;
        }).filter(Objects::nonNull).collect(Collectors.toList());
    }
}
