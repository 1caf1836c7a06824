/*
 * Runs the index-related SQL diagnosers for one tenant-and-server pair over a time window, then
 * post-processes their findings. Work flows in two stages. First, each enabled diagnoser queries
 * its targets on an IO pool. Then each target is diagnosed by the inherited single-target routine
 * on a separate executor, timed under the diagnoser's type. The results are flattened into one
 * list. The service key, config key and scheduler returned to the base class tie this service to
 * its own configuration and threads.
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
import com.veldevel.ocp.perf.sql.diag.internal.diagnoser.AwfulPerfWithIndexDiagnoser;
import com.veldevel.ocp.perf.sql.diag.internal.diagnoser.IneffectiveHintDiagnoser;
import com.veldevel.ocp.perf.sql.diag.internal.diagnoser.TableScanIndexNoUsedDiagnoser;
import com.veldevel.ocp.perf.sql.diag.internal.diagnoser.TableScanIndexNotExistsDiagnoser;
import com.veldevel.ocp.perf.sql.diag.internal.util.DiagnoserUtils;
import com.veldevel.ocp.perf.sql.entity.SqlAuditRawStatEntity;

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
public class SqlIndexDiagnoseService extends AbstractDiagnoseService {
    private static final String SERVICE_KEY = "SQL_INDEX_DIAGNOSER";
    private static final String CONFIG_KEY = "ocp.perf.sql-diag.index-diagnoser-config";

    @Autowired
    private IneffectiveHintDiagnoser ineffectiveHintDiagnoser;

    @Autowired
    private TableScanIndexNoUsedDiagnoser tableScanIndexNoUsedDiagnoser;

    @Autowired
    private TableScanIndexNotExistsDiagnoser tableScanIndexNotExistsDiagnoser;

    @Autowired
    private AwfulPerfWithIndexDiagnoser awfulPerfWithIndexDiagnoser;

    /**
     * Runs the per-target diagnosis stage. It is kept apart from the IO stage pool below, so
     * target queries and diagnosis tasks use separate threads.
     */
    @Autowired
    @Qualifier("sqlDiagIndexExecutor")
    private ThreadPoolTaskExecutor sqlDiagIndexExecutor;

    @Autowired
    @Qualifier("sqlDiagIndexIoStage")
    private ThreadPoolTaskExecutor sqlDiagIndexIoStage;

    @Autowired
    @Qualifier("sqlDiagIndexScheduler")
    private ThreadPoolTaskScheduler sqlDiagIndexScheduler;

    @Override
    String getServiceKey() {
        return SERVICE_KEY;
    }

    @Override
    ThreadPoolTaskScheduler getTaskScheduler() {
        return sqlDiagIndexScheduler;
    }

    @Override
    String getConfigKey() {
        return CONFIG_KEY;
    }

    @Override
    public List<SqlDiagnosisEntity> diagnoseAndPersistent(Pair<Tenant, ObServer> pair, Interval diagInterval) {
        // Only diagnosers that DiagnoserUtils reports as enabled for this pair take part. With
        // none enabled, no query is issued and an empty list is returned.
        List<AbstractDiagnoser> enabledDiagnosers = DiagnoserUtils.getEnabledDiagnosers(pair, ineffectiveHintDiagnoser,
            tableScanIndexNoUsedDiagnoser, tableScanIndexNotExistsDiagnoser, awfulPerfWithIndexDiagnoser);
        if (enabledDiagnosers.isEmpty()) {
            return Collections.emptyList();
        }

        // Every target query is submitted before any result is awaited, so the queries of all
        // diagnosers run concurrently.
        List<CompletableFuture<Pair<AbstractDiagnoser, List<SqlAuditRawStatEntity>>>> ioStageFutures =
            enabledDiagnosers.stream().map(diagnoser -> CompletableFuture.supplyAsync(() -> {
                List<SqlAuditRawStatEntity> targets = diagnoser.getDiagnoseTargets(pair, diagInterval);
                return Pair.of(diagnoser, targets);
            }, sqlDiagIndexIoStage)).collect(Collectors.toList());

        List<CompletableFuture<List<SqlDiagnosisEntity>>> completableFutures = new ArrayList<>();
        // Futures are awaited in diagnoser order. The diagnosis tasks of an earlier diagnoser are
        // therefore already running while later target queries are still being awaited.
        for (CompletableFuture<Pair<AbstractDiagnoser, List<SqlAuditRawStatEntity>>> ioFuture : ioStageFutures) {
            Pair<AbstractDiagnoser, List<SqlAuditRawStatEntity>> ioResult;
            try {
                ioResult = ioFuture.get();
            } catch (Exception e) {
                // A failed or interrupted target query skips only that diagnoser; the remaining
                // ones still run.
                log.warn("Error in query diagnose targets {}", JsonUtils.toJsonString(pair), e);
                continue;
            }
            AbstractDiagnoser diagnoser = ioResult.getLeft();
            List<SqlAuditRawStatEntity> sqlAuditRawStatEntities = ioResult.getRight();

            if (sqlAuditRawStatEntities == null || sqlAuditRawStatEntities.isEmpty()) {
                log.info("{} {} sql index no diagnose targets", diagnoser.getDiagType(), JsonUtils.toJsonString(pair));
                continue;
            }
            // One diagnosis task is submitted per target. Example: with three enabled diagnosers,
            // where one query fails, one finds no targets and one finds four, exactly four tasks
            // are created.
            for (SqlAuditRawStatEntity sqlAudit : sqlAuditRawStatEntities) {
                CompletableFuture<List<SqlDiagnosisEntity>> future = CompletableFuture
                    .supplyAsync(
                        () -> diagnoseDuration.time(diagnoser.getDiagType(),
                            () -> diagnoseSingleAndPersistent(diagnoser, sqlAudit, diagInterval)),
                        sqlDiagIndexExecutor)
                    .handle((r, e) -> {
                        // The handler turns any diagnosis exception into an empty list. The join
                        // below therefore never throws for a diagnosis failure, and one bad target
                        // cannot discard the others' findings.
                        if (e != null) {
                            log.warn("Error in sql index diagnosing: {} with diagnoser:{}", sqlAudit, diagnoser.getDiagType(), e);
                            return Collections.emptyList();
                        }
                        return r;
                    });
                completableFutures.add(future);
            }
        }
        // join blocks until every diagnosis task has finished. Null and empty results are dropped
        // before flattening.
        return completableFutures.stream()
            .map(CompletableFuture::join)
            .filter(sqlDiagnosisEntities -> sqlDiagnosisEntities != null && !sqlDiagnosisEntities.isEmpty())
            .flatMap(Collection::stream)
            .collect(Collectors.toList());
    }

    /**
     * Mutates each finding in place. It stamps the window bounds in microseconds and looks up a
     * blank database name before filtering, so the filter sees the filled-in name.
     */
    @Override
    List<SqlDiagnosisEntity> postDiagnose(List<SqlDiagnosisEntity> diagnosis, Interval diagInterval) {
        return diagnosis
            .stream()
            .map(entity -> {
                entity.setBeginIntervalTime(TimeUtils.toUs(diagInterval.start));
                entity.setEndIntervalTime(TimeUtils.toUs(diagInterval.end));
                if (StringUtils.isBlank(entity.getDbName())) {
                    log.info("query db name");
                    entity.setDbName(statContextService.getDatabaseName(entity.getObClusterId(),
                        entity.getClusterName(), entity.getObTenantId(), entity.getObDbId()));
                }
                // A true result from the inherited filter discards the finding: it is mapped to
                // null here and removed by the nonNull step.
                if (diagnosisFilter.filter(entity, entity.getSqlText())) {
                    return null;
                }
                return entity;
            })
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
    }
}
