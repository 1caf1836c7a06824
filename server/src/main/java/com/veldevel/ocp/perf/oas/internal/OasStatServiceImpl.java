/*
 * Builds SQL-diagnosis dashboard statistics for OceanBase clusters and, for one cluster, for each
 * of its tenants. getClusterStat starts four async fetches on a dedicated task executor: SQL
 * counters, transaction stats, session stats and outline history. It then merges them into one
 * OasClusterStat per cluster, matching entries by cluster keys. The session and outline fetches
 * fan out per cluster through parallel streams run inside a dedicated ForkJoinPool. Every worker
 * thread re-applies the caller's trace id and user before doing work. getTenantSqlStat repeats the
 * SQL counting for a single cluster, grouped by tenant. Both pools are created in init and shut
 * down by name in clear.
 */
package com.veldevel.ocp.perf.oas.internal;

import com.veldevel.ocp.common.lang.Pair;
import com.veldevel.ocp.common.time.TimeUtils;
import com.veldevel.ocp.common.trace.TraceUtils;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.info.OcpBuildInfo;
import com.veldevel.ocp.core.info.OcpEdition;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.security.AuthenticationFacade;
import com.veldevel.ocp.core.security.AuthorizationFacade;
import com.veldevel.ocp.core.security.util.ResourceFilterHelper;
import com.veldevel.ocp.core.thread.ThreadPoolManager;
import com.veldevel.ocp.core.thread.model.ForkJoinPoolConfig;
import com.veldevel.ocp.core.thread.model.TaskExecutorConfig;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.perf.data.access.oas.OasDiagnosisDataAccess;
import com.veldevel.ocp.perf.data.access.oas.OasHighRiskSqlAccess;
import com.veldevel.ocp.perf.data.access.oas.OasNewSqlAccess;
import com.veldevel.ocp.perf.data.access.oas.OasSampleDataAccess;
import com.veldevel.ocp.perf.oas.OasProperties;
import com.veldevel.ocp.perf.oas.OasSessionStatService;
import com.veldevel.ocp.perf.oas.OasStatService;
import com.veldevel.ocp.perf.oas.entity.ClusterStatCounter;
import com.veldevel.ocp.perf.oas.entity.SqlEntity;
import com.veldevel.ocp.perf.oas.entity.TenantAnomalySqlStatEntity;
import com.veldevel.ocp.perf.oas.entity.TenantNewSqlStatEntity;
import com.veldevel.ocp.perf.oas.entity.TenantSlowSqlStatEntity;
import com.veldevel.ocp.perf.oas.entity.TenantStatCounter;
import com.veldevel.ocp.perf.oas.internal.model.ClusterSessionStat;
import com.veldevel.ocp.perf.oas.model.OasClusterStat;
import com.veldevel.ocp.perf.oas.model.OasTenantSessionStat;
import com.veldevel.ocp.perf.oas.model.OasTenantSqlStat;
import com.veldevel.ocp.perf.oas.monitordb.param.ClusterHighRiskSqlParam;
import com.veldevel.ocp.perf.oas.monitordb.param.ClusterNewSqlParam;
import com.veldevel.ocp.perf.sql.SqlStatProperties;
import com.veldevel.ocp.perf.sql.diag.OutlineService;
import com.veldevel.ocp.perf.sql.diag.model.Outline;
import com.veldevel.ocp.perf.transaction.ObTransactionDiagService;
import com.veldevel.ocp.perf.transaction.model.ClusterTransStat;
import com.veldevel.ocp.service.util.AuthUtils;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;

/**
 * Spring registers this bean only when ocp.env is not "oas" (compared case-insensitively) and
 * ocp.perf.oas.stat.enabled is "true"; under any other configuration this implementation is
 * absent.
 */
@Slf4j
@Service
@ConditionalOnExpression("!'${ocp.env}'.equalsIgnoreCase('oas') and '${ocp.perf.oas.stat.enabled}'.equalsIgnoreCase('true')")
public class OasStatServiceImpl implements OasStatService {
    private static final String OAS = "oas";

    @Autowired
    private OasDiagnosisDataAccess sqlDiagnosisDao;

    @Autowired
    private OasSampleDataAccess sampleDao;

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    @Autowired
    private TenantDaoManager tenantDaoManager;

    @Autowired
    private SqlStatProperties properties;

    @Autowired
    private ObTransactionDiagService transactionDiagService;

    @Autowired
    private OutlineService outlineService;

    @Autowired
    private OasProperties oasProperties;

    @Autowired
    private OasNewSqlAccess newSqlAccess;

    @Autowired
    private OasHighRiskSqlAccess highRiskSqlAccess;

    @Autowired
    private AuthenticationFacade authenticationFacade;

    @Autowired
    private OasSessionStatService sessionStatService;

    @Autowired
    private AuthorizationFacade authorizationFacade;

    @Autowired
    private OcpBuildInfo ocpBuildInfo;

    @Autowired
    private ResourceFilterHelper resourceFilterHelper;

    @Autowired
    private ThreadPoolManager threadPoolManager;

    /**
     * Runs the per-cluster parallel streams of the session and outline fetches, so they do not use
     * the JVM common pool; its parallelism is the configured OAS thread count.
     */
    private ForkJoinPool forkJoinPool;

    /**
     * Runs the four top-level futures of getClusterStat; init sets its core and max size both to
     * the configured thread count, so at most that many fetches run at once.
     */
    ThreadPoolTaskExecutor taskExecutor;

    /**
     * Defaults to "private" when ocp.env is not set.
     */
    @Value("${ocp.env:private}")
    private String env = "private";

    /**
     * Must complete before any statistics call, because getClusterStat hands its futures to
     * taskExecutor and the nested fetches submit to forkJoinPool. Both pools are registered with
     * the manager under fixed names that clear reuses.
     */
    @PostConstruct
    public void init() {
        ForkJoinPoolConfig forkJoinPoolConfig = ForkJoinPoolConfig.builder()
                .name("oas-stats-fork-join")
                .parallelism(oasProperties.getThreadCount())
                .build();
        this.forkJoinPool = threadPoolManager.newForkJoinPool(forkJoinPoolConfig);

        TaskExecutorConfig taskExecutorConfig = TaskExecutorConfig.builder()
                .name("oas-stats-executor")
                .corePoolSize(oasProperties.getThreadCount())
                .maxPoolSize(oasProperties.getThreadCount())
                .build();
        this.taskExecutor = threadPoolManager.newTaskExecutor(taskExecutorConfig);
    }

    /**
     * Shuts the pools down by the same names passed to the builders in init; renaming a pool there
     * requires renaming it here too.
     */
    @PreDestroy
    public void clear() {
        threadPoolManager.shutdown("oas-stats-fork-join");
        threadPoolManager.shutdown("oas-stats-executor");
    }

    /**
     * The SQL-stat future supplies the base list, and the other three results only enrich its
     * entries. If that future fails or the wait is interrupted, the outer catch logs the error and
     * the method returns the list as it stands, normally empty. A failure in any of the other
     * three futures is logged, and its fields stay at their defaults.
     */
    @Override
    public List<OasClusterStat> getClusterStat(List<Long> clusterIds, OffsetDateTime endTime) {
        // Synchronized list; all additions here happen on the calling thread after the futures
        // complete.
        List<OasClusterStat> clusterStats = Collections.synchronizedList(new ArrayList<>());
        try {
            // User name and trace id are captured on the calling thread so each async task can
            // re-apply them on its worker thread before resolving clusters. This way the access
            // filter in getClusters evaluates the caller's permissions.
            String currentUserName = this.authenticationFacade.currentUserName();
            final String traceId = TraceUtils.getTraceId();
            CompletableFuture<List<OasClusterStat>> getSqlStat = CompletableFuture.supplyAsync(() -> {
                TraceUtils.trace(traceId);
                AuthUtils.asUser(currentUserName);
                // Each task resolves the cluster list independently, so the four tasks share no
                // mutable list.
                List<ObClusterEntity> clusters = getClusters(clusterIds);
                return getClusterSqlStat(clusters, endTime);
            }, taskExecutor);
            CompletableFuture<List<ClusterTransStat>> getTransStat = CompletableFuture.supplyAsync(() -> {
                TraceUtils.trace(traceId);
                AuthUtils.asUser(currentUserName);
                List<ObClusterEntity> clusters = getClusters(clusterIds);
                return transactionDiagService.getClusterTransStat(clusters);
            }, taskExecutor);
            CompletableFuture<List<ClusterSessionStat>> getSessionStat = CompletableFuture.supplyAsync(() -> {
                TraceUtils.trace(traceId);
                AuthUtils.asUser(currentUserName);
                List<ObClusterEntity> clusters = getClusters(clusterIds);
                return getClusterSessionStat(currentUserName, clusters);
            }, taskExecutor);
            CompletableFuture<List<ClusterStatCounter>> getOutlineStat = CompletableFuture.supplyAsync(() -> {
                TraceUtils.trace(traceId);
                AuthUtils.asUser(currentUserName);
                List<ObClusterEntity> clusters = getClusters(clusterIds);
                return getClusterOutlineHistory(currentUserName, clusters, endTime);
            }, taskExecutor);

            // All four tasks are already running; the calling thread blocks on each in turn,
            // starting with the SQL stats that the others attach to.
            clusterStats.addAll(getSqlStat.get());
            try {
                List<ClusterTransStat> trans = getTransStat.get();
                attachTransStat(clusterStats, trans);
            } catch (Exception e) {
                // The warning re-resolves the cluster list on the calling thread only to log which
                // clusters were requested.
                log.warn("Failed to get cluster trans statistics, cluster list:{}", getClusters(clusterIds), e);
            }
            try {
                List<ClusterSessionStat> sessions = getSessionStat.get();
                attachSessionStat(clusterStats, sessions);
            } catch (Exception e) {
                log.warn("Failed to get cluster session statistics, cluster list:{}", getClusters(clusterIds), e);
            }
            try {
                List<ClusterStatCounter> outlines = getOutlineStat.get();
                attachOutlines(clusterStats, outlines);
            } catch (Exception e) {
                log.warn("Failed to get cluster outline statistics, cluster list:{}", getClusters(clusterIds), e);
            }
            // Every stat gets queryStartTime set to endTime, the upper bound of the query window.
            attachTime(clusterStats, endTime);
        } catch (ExecutionException | InterruptedException e) {
            log.warn("fail to execute, cluster list:{}", getClusters(clusterIds), e);
        }
        return clusterStats;
    }

    /**
     * A null or empty id list selects every cluster; otherwise only clusters whose internal id is
     * in the list are kept, and unknown ids are silently ignored. The result is then narrowed to
     * clusters the current user may read ("CLUSTER:READ"), keyed by internal id. For example, ids
     * [3, 7] against clusters 3, 5 and 7 keep 3 and 7, then drop any that the user cannot read.
     */
    private List<ObClusterEntity> getClusters(List<Long> clusterIds) {
        List<ObClusterEntity> clusters;
        if (CollectionUtils.isEmpty(clusterIds)) {
            clusters = clusterDaoManager.allCluster();
        } else {
            clusters = clusterDaoManager.allCluster().stream().filter(c -> clusterIds.contains(c.getId())).collect(
                    Collectors.toList());
        }
        clusters = resourceFilterHelper.getAccessibleResources("CLUSTER:READ", clusters,
                ObClusterEntity::getId);
        return clusters;
    }

    private void attachTime(List<OasClusterStat> clusterStats, OffsetDateTime time) {
        clusterStats.forEach(c -> {
            c.setQueryStartTime(time);
        });
    }

    /**
     * The window starts the configured number of optimized-interval days before endTime; with 7
     * days, the window is the 7 days ending at endTime. Each cluster yields exactly one counter,
     * because per-cluster failures are turned into zero counts rather than thrown.
     */
    List<ClusterStatCounter> getClusterOutlineHistory(String currentUserName, List<ObClusterEntity> clusters,
            OffsetDateTime endTime) {
        if (CollectionUtils.isEmpty(clusters)) {
            return Collections.emptyList();
        }
        log.info("begin to get outline history");
        OffsetDateTime startTime = endTime.minusDays(properties.getOasQueryIntervalForOptimizedInDays());
        List<ClusterStatCounter> outlines = Collections.synchronizedList(new ArrayList<>());
        final String traceId = TraceUtils.getTraceId();
        // run the parallel stream inside the dedicated pool instead of the common pool
        this.forkJoinPool.submit(() -> {
            clusters.parallelStream().forEach(c -> {
                // Parallel-stream elements may run on any pool thread, so identity and trace id
                // are re-applied for every cluster.
                AuthUtils.asUser(currentUserName);
                TraceUtils.trace(traceId);
                outlines.add(getClusterOutlineHistory(c, startTime, endTime));
            });
        }).join();
        log.info("finish fetching outline history");
        return outlines;
    }

    /**
     * Counts the outlines returned for the window. On any exception it logs the failure and
     * returns a count of 0, so the cluster still appears in the result with zero optimized SQL.
     */
    private ClusterStatCounter getClusterOutlineHistory(ObClusterEntity cluster, OffsetDateTime startTime,
            OffsetDateTime endTime) {
        try {
            List<Outline> outlines = outlineService.getOutlineHistory(cluster, startTime, endTime, false);
            return ClusterStatCounter.builder()
                    .obClusterId(cluster.getObClusterId())
                    .clusterName(cluster.getName())
                    .count((long) outlines.size())
                    .build();
        } catch (Exception e) {
            log.warn("Failed to get outline history of :{}", cluster.getName(), e);
            return ClusterStatCounter.builder()
                    .obClusterId(cluster.getObClusterId())
                    .clusterName(cluster.getName())
                    .count(0L)
                    .build();
        }
    }

    /**
     * Each cluster's value is the sum of its tenants' session stats; for example, tenants with 2
     * and 3 active sessions give 5. A cluster whose fetch or summing throws is logged and left out
     * of the result, unlike the outline path, which reports 0. Such a cluster keeps its default
     * session fields after attachSessionStat.
     */
    List<ClusterSessionStat> getClusterSessionStat(String currentUserName, List<ObClusterEntity> clusterEntities) {
        if (CollectionUtils.isEmpty(clusterEntities)) {
            return Collections.emptyList();
        }
        log.info("begin to get cluster session stat");
        List<ClusterSessionStat> result = Collections.synchronizedList(new ArrayList<>());
        final String traceId = TraceUtils.getTraceId();
        this.forkJoinPool.submit(() -> {
            // Each cluster runs inside its own try, so one cluster's failure does not stop the
            // others.
            clusterEntities.parallelStream().forEach(c -> {
                try {
                    AuthUtils.asUser(currentUserName);
                    TraceUtils.trace(traceId);
                    log.info("begin to get tenant session stat of {}", c.getName());
                    List<OasTenantSessionStat> clusterSession =
                            sessionStatService.getTenantSessionStat(c);
                    log.info("finish  fetching tenant session stat of {}", c.getName());
                    ClusterSessionStat stat = ClusterSessionStat.builder()
                            .clusterId(c.getId())
                            .activeSessionCount(
                                    clusterSession.stream()
                                            .mapToLong(OasTenantSessionStat::getActiveSessionCount).sum())
                            .sessionCount(
                                    clusterSession.stream().mapToLong(
                                            OasTenantSessionStat::getSessionCount).sum())
                            .deadLockCount(
                                    clusterSession.stream().mapToLong(OasTenantSessionStat::getDeadLockCount).sum())
                            .build();
                    result.add(stat);
                } catch (Exception e) {
                    log.warn("Failed to get session info of :{}", c.getName(), e);
                }
            });
        }).join();
        log.info("finish fetching session stat");
        return result;
    }

    /**
     * A trans stat is matched by obClusterId and a case-insensitive cluster name; the first match
     * wins. Stats with no match keep their existing transaction counts.
     */
    private void attachTransStat(List<OasClusterStat> clusterStats, List<ClusterTransStat> transStats) {
        clusterStats.forEach(s -> {
            ClusterTransStat clusterTransStat =
                    transStats.stream().filter(t -> t.getObClusterId().equals(s.getObClusterId())
                            && t.getClusterName().equalsIgnoreCase(s.getClusterName())).findAny()
                            .orElse(null);
            if (null != clusterTransStat) {
                s.setLongTransactionCount(clusterTransStat.getLongTransactionCount());
                s.setPendingTransactionCount(clusterTransStat.getPendingTransactionCount());
            }
        });
    }

    /**
     * Session stats are matched on the internal clusterId alone, not on obClusterId and name as
     * the other attach methods do.
     */
    private void attachSessionStat(List<OasClusterStat> clusterStats, List<ClusterSessionStat> sessions) {
        clusterStats.forEach(s -> {
            ClusterSessionStat session = sessions.stream().filter(
                    t -> t.getClusterId().equals(s.getClusterId())).findAny().orElse(null);
            if (null != session) {
                s.setDeadLockCount(session.getDeadLockCount());
                s.setActiveSessionCount(session.getActiveSessionCount());
                s.setSessionCount(session.getSessionCount());
            }
        });
    }

    /**
     * Matched like attachTransStat, by obClusterId and case-insensitive name; only a match sets
     * optimizedCount.
     */
    private void attachOutlines(List<OasClusterStat> clusterStats, List<ClusterStatCounter> outlineStats) {
        clusterStats.forEach(s -> outlineStats.stream().filter(
                t -> t.getObClusterId().equals(s.getObClusterId())
                        && t.getClusterName().equalsIgnoreCase(s.getClusterName())).findAny().ifPresent(
                                outline -> s.setOptimizedCount(outline.count)));
    }

    /**
     * The window is endTime minus the configured SQL interval in hours; with 24, it covers the 24
     * hours before endTime, passed to the DAOs in microseconds. Each counter source runs in its
     * own try, so a failing source leaves its map empty and its count becomes 0 for every cluster.
     * High-risk and new-SQL counts are queried only on the ENTERPRISE edition; other editions
     * report 0 for both. All maps are keyed by the pair (obClusterId, cluster name).
     */
    List<OasClusterStat> getClusterSqlStat(List<ObClusterEntity> clusters, OffsetDateTime endTime) {
        if (CollectionUtils.isEmpty(clusters)) {
            return Collections.emptyList();
        }
        log.info("begin to get Cluster Sql Stat");
        OffsetDateTime startTime = endTime.minusHours(properties.getOasQueryIntervalForSqlInHours());
        Map<Pair<Long, String>, List<TenantSlowSqlStatEntity>> slowSqlCounterMap = new HashMap<>();
        try {
            log.info("begin to get cluster slow Sql Stat");
            // Slow-SQL counts come from two sources combined into one list; addAll mutates the
            // list returned by the first call. A tenant present in both sources contributes both
            // counts to the sum.
            List<TenantSlowSqlStatEntity> tenantSlowSqlStatEntities = sampleDao
                    .countGroupByTenantFromStatistics(TimeUtils.toUs(startTime),
                            TimeUtils.toUs(endTime));
            tenantSlowSqlStatEntities.addAll(sampleDao
                    .countGroupByTenant(TimeUtils.toUs(startTime), TimeUtils.toUs(endTime)));
            // The grouping key uses the exact name, so the lookup later in this method matches
            // names case-sensitively, unlike the attach methods.
            slowSqlCounterMap = tenantSlowSqlStatEntities
                    .stream()
                    .collect(Collectors.groupingBy(s -> Pair.of(s.getObClusterId(), s.getClusterName())));
        } catch (Exception e) {
            log.warn("Fail to get slow sql counter", e);
        }
        Map<Pair<Long, String>, List<TenantAnomalySqlStatEntity>> anomalySqlCounterMap = new HashMap<>();
        try {
            log.info("begin to get cluster anomaly sql Stat");
            anomalySqlCounterMap =
                    sqlDiagnosisDao.countGroupByTenant(TimeUtils.toUs(startTime), TimeUtils.toUs(endTime)).stream()
                            .collect(Collectors.groupingBy(s -> Pair.of(s.getObClusterId(), s.getClusterName())));
        } catch (Exception e) {
            log.warn("Fail to get anomaly sql counter", e);
        }
        Map<Pair<Long, String>, List<SqlEntity>> highRiskSqlCounterMap = new HashMap<>();
        Map<Pair<Long, String>, List<TenantNewSqlStatEntity>> newSqlCounterMap = new HashMap<>();
        OcpEdition ocpEdition = ocpBuildInfo.getEdition();
        if (OcpEdition.ENTERPRISE.equals(ocpEdition)) {
            try {
                log.info("begin to get Cluster high risk Sql Stat");
                // Passes null for cluster id and name, whereas the tenant path passes a single
                // cluster's values; the window is given in microseconds.
                highRiskSqlCounterMap = queryHighRiskSql(null, null, TimeUtils.toUs(startTime),
                        TimeUtils.toUs(endTime)).stream()
                        .collect(Collectors.groupingBy(s -> Pair.of(s.getObClusterId(), s.getClusterName())));
            } catch (Exception e) {
                log.warn("Fail to get anomaly sql counter", e);
            }
            // toDays truncates the configured range to whole days; for example, 36 hours gives 1.
            long newSqlCompareInterval = properties.getNewSqlMaxQueryRange().toDays();
            try {
                log.info("begin to get cluster new sql Stat");
                newSqlCounterMap = newSqlAccess.countGroupByTenant(buildNewSqlParam(startTime, endTime,
                        null, null, newSqlCompareInterval, properties.getQueryTimeout())).stream()
                        .collect(Collectors.groupingBy(s -> Pair.of(s.getObClusterId(), s.getClusterName())));
            } catch (Exception e) {
                log.warn("Fail to get anomaly sql counter", e);
            }
        }
        // The maps are reassigned inside try blocks, so effectively final copies are needed for
        // use in the lambda.
        Map<Pair<Long, String>, List<TenantSlowSqlStatEntity>> finalSlowSqlCounterMap = slowSqlCounterMap;
        Map<Pair<Long, String>, List<TenantAnomalySqlStatEntity>> finalAnomalySqlCounterMap = anomalySqlCounterMap;
        Map<Pair<Long, String>, List<TenantNewSqlStatEntity>> finalNewSqlCounterMap = newSqlCounterMap;
        Map<Pair<Long, String>, List<SqlEntity>> finalHighRiskSqlCounterMap = highRiskSqlCounterMap;
        log.info("finish fetching cluster sql stat");
        // Produces one stat per input cluster, in input order; clusters with no counters get null
        // lists, which mapToClusterStat turns into zeros.
        return clusters
                .stream()
                .map(c -> mapToClusterStat(c,
                        finalSlowSqlCounterMap.get(Pair.of(c.getObClusterId(), c.getName())),
                        finalAnomalySqlCounterMap.get(Pair.of(c.getObClusterId(), c.getName())),
                        finalNewSqlCounterMap.get(Pair.of(c.getObClusterId(), c.getName())),
                        finalHighRiskSqlCounterMap.get(Pair.of(c.getObClusterId(), c.getName()))))
                .collect(Collectors.toList());
    }

    /**
     * Combines the audit and text lists and removes duplicates with distinct, which relies on
     * SqlEntity equality. Each remaining entry counts once toward the high-risk total.
     */
    private List<SqlEntity> queryHighRiskSql(Long obClusterId, String clusterName, Long startTime, Long endTime) {
        List<SqlEntity> result = new ArrayList<>();
        ClusterHighRiskSqlParam param =
                buildHighRiskSqlParam(obClusterId, clusterName, startTime, endTime, properties.getQueryTimeout());
        log.info("begin to list high risk sql audit");
        result.addAll(highRiskSqlAccess.listHighRiskSqlAudit(param));
        log.info("begin to list high risk sql text");
        result.addAll(highRiskSqlAccess.listHighRiskSqlText(param));
        log.info("finish fetching hish risk sql");
        return result.stream().distinct().collect(Collectors.toList());
    }

    /**
     * startTime and endTime are passed through unchanged, while the collect bounds are each time
     * moved to the start of its UTC day and converted to microseconds. The Integer timeout is
     * widened to long.
     */
    private ClusterHighRiskSqlParam buildHighRiskSqlParam(Long obClusterId, String clusterName, Long startTime,
            Long endTime, Integer timeout) {
        Long startCollectTime = TimeUtils.toUs(TimeUtils.atUtcStartOfDay(startTime.longValue()));
        Long endCollectTime = TimeUtils.toUs(TimeUtils.atUtcStartOfDay(endTime.longValue()));
        return ClusterHighRiskSqlParam.builder()
                .obClusterId(obClusterId)
                .clusterName(clusterName)
                .startTime(startTime)
                .endTime(endTime)
                .startCollectTime(startCollectTime)
                .endCollectTime(endCollectTime)
                .timeout(timeout.longValue())
                .build();
    }

    /**
     * The comparison window begins newSqlCompareInterval days before startTime; with 7,
     * compareStartTime is startTime minus 7 days. Each collect bound is its time moved to the
     * start of its UTC day. Every time in the param is in microseconds.
     */
    private ClusterNewSqlParam buildNewSqlParam(OffsetDateTime startTime, OffsetDateTime endTime, Long obClusterId,
            String clusterName, Long newSqlCompareInterval, Integer timeout) {
        OffsetDateTime compareStartTimeOffsetTime = startTime.minusDays(newSqlCompareInterval);
        Long startCollectTime = TimeUtils.toUs(TimeUtils.atUtcStartOfDay(startTime));
        Long endCollectTime = TimeUtils.toUs(TimeUtils.atUtcStartOfDay(endTime));
        Long compareStartCollectTime = TimeUtils.toUs(TimeUtils.atUtcStartOfDay(compareStartTimeOffsetTime));
        Long compareStartTime = TimeUtils.toUs(compareStartTimeOffsetTime);
        return ClusterNewSqlParam.builder()
                .startTime(TimeUtils.toUs(startTime))
                .endTime(TimeUtils.toUs(endTime))
                .endCollectTime(endCollectTime)
                .startCollectTime(startCollectTime)
                .compareStartTime(compareStartTime)
                .compareStartCollectTime(compareStartCollectTime)
                .clusterName(clusterName)
                .obClusterId(obClusterId)
                .timeout(timeout)
                .build();
    }

    /**
     * A null or empty list yields 0 for that counter. Slow, anomaly and new SQL counts add
     * getCount across the cluster's tenants; for example, anomaly counts 4 and 6 give 10.
     * High-risk SQL counts the number of entries instead of adding counts.
     */
    OasClusterStat mapToClusterStat(ObClusterEntity cluster, List<TenantSlowSqlStatEntity> tenantStatsOfSlowSql,
            List<TenantAnomalySqlStatEntity> tenantStatsOfAnomalySql, List<TenantNewSqlStatEntity> tenantStatsOfNewSql,
            List<SqlEntity> tenantStatsOfHighRiskSql) {
        OasClusterStat.OasClusterStatBuilder builder = OasClusterStat.builder()
                .clusterId(cluster.getId())
                .obClusterId(cluster.getObClusterId())
                .obVersion(cluster.getObVersion())
                .clusterName(cluster.getName());
        if (CollectionUtils.isNotEmpty(tenantStatsOfAnomalySql)) {
            builder.anomalySqlCount(tenantStatsOfAnomalySql.stream().mapToLong(TenantStatCounter::getCount).sum());
        } else {
            builder.anomalySqlCount(0L);
        }
        if (CollectionUtils.isNotEmpty(tenantStatsOfSlowSql)) {
            builder.slowSqlCount(tenantStatsOfSlowSql.stream().mapToLong(TenantStatCounter::getCount).sum());
        } else {
            builder.slowSqlCount(0L);
        }
        if (CollectionUtils.isNotEmpty(tenantStatsOfNewSql)) {
            builder.newSqlCount(tenantStatsOfNewSql.stream().mapToLong(TenantStatCounter::getCount).sum());
        } else {
            builder.newSqlCount(0L);
        }
        if (CollectionUtils.isNotEmpty(tenantStatsOfHighRiskSql)) {
            long sum = tenantStatsOfHighRiskSql.size();
            builder.highRiskSqlCount(sum);
        } else {
            builder.highRiskSqlCount(0L);
        }
        return builder.build();
    }

    /**
     * Resolves the cluster by internal id and fails with OB_CLUSTER_ID_NOT_FOUND when it does not
     * exist.
     */
    @Override
    public List<OasTenantSqlStat> getTenantSqlStat(Long clusterId, OffsetDateTime startTime,
            OffsetDateTime endTime) {
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(clusterId);
        ExceptionUtils.require(cluster != null, ErrorCodes.OB_CLUSTER_ID_NOT_FOUND, clusterId);
        return getTenantSqlStat(cluster, startTime, endTime);
    }

    /**
     * Runs the same four counter sources, scoped to this cluster's obClusterId and name and
     * grouped by obTenantId. Here the high-risk and new-SQL queries run on every edition, and each
     * failing source only zeroes its own counter. The result has one entry per tenant the user may
     * read.
     */
    List<OasTenantSqlStat> getTenantSqlStat(ObClusterEntity cluster, OffsetDateTime startTime,
            OffsetDateTime endTime) {
        ExceptionUtils.require(cluster != null, ErrorCodes.OB_CLUSTER_ID_NOT_FOUND, cluster.getId());
        Long obClusterId = cluster.getObClusterId();
        String name = cluster.getName();
        Map<Long, List<TenantSlowSqlStatEntity>> slowSqlCounterMap = new HashMap<>();
        try {
            List<TenantSlowSqlStatEntity> tenantSlowSqlStatEntities = sampleDao.countGroupByTenantFromStatistics(
                    TimeUtils.toUs(startTime),
                    TimeUtils.toUs(endTime), obClusterId, name);
            tenantSlowSqlStatEntities.addAll(sampleDao.countGroupByTenant(TimeUtils.toUs(startTime),
                    TimeUtils.toUs(endTime), obClusterId, name));
            slowSqlCounterMap = tenantSlowSqlStatEntities
                    .stream()
                    .collect(Collectors.groupingBy(TenantStatCounter::getObTenantId));
        } catch (Exception e) {
            log.warn("Failed to count group by tenant", e);
        }
        Map<Long, List<TenantAnomalySqlStatEntity>> anomalySqlCounterMap = new HashMap<>();
        try {
            anomalySqlCounterMap = sqlDiagnosisDao.countGroupByTenant(
                    TimeUtils.toUs(startTime), TimeUtils.toUs(endTime),
                    obClusterId, name).stream()
                    .collect(Collectors.groupingBy(TenantStatCounter::getObTenantId));
        } catch (Exception e) {
            log.warn("Failed to count group by tenant", e);
        }
        long newSqlCompareInterval = properties.getNewSqlMaxQueryRange().toDays();
        Map<Long, List<TenantNewSqlStatEntity>> newSqlCounterMap = new HashMap<>();
        try {
            newSqlCounterMap = newSqlAccess.countGroupByTenant(
                    buildNewSqlParam(startTime, endTime, cluster.getObClusterId(), cluster.getName(),
                            newSqlCompareInterval, properties.getQueryTimeout())).stream()
                    .collect(Collectors.groupingBy(TenantStatCounter::getObTenantId));
        } catch (Exception e) {
            log.warn("Failed to count group by tenant", e);
        }
        Map<Long, List<SqlEntity>> highRiskSqlCounterMap = new HashMap<>();
        try {
            highRiskSqlCounterMap = queryHighRiskSql(obClusterId, cluster.getName(), TimeUtils.toUs(startTime),
                    TimeUtils.toUs(endTime)).stream()
                    .collect(Collectors.groupingBy(SqlEntity::getObTenantId));
        } catch (Exception e) {
            log.warn("Failed to count group by tenant", e);
        }
        // Effectively final copies of the reassigned maps for use in the mapping lambda.
        Map<Long, List<TenantSlowSqlStatEntity>> finalSlowSqlCounterMap = slowSqlCounterMap;
        Map<Long, List<TenantAnomalySqlStatEntity>> finalAnomalySqlCounterMap = anomalySqlCounterMap;
        Map<Long, List<TenantNewSqlStatEntity>> finalNewSqlCounterMap = newSqlCounterMap;
        Map<Long, List<SqlEntity>> finalHighRiskSqlCounterMap = highRiskSqlCounterMap;
        // Tenants are filtered for "TENANT:READ" by internal tenant id, while the counter maps are
        // looked up by obTenantId. Tenants without counters get zeros.
        List<ObTenantEntity> tenantEntities = resourceFilterHelper.getAccessibleResources("TENANT:READ",
                cluster.getTenants(), ObTenantEntity::getId);
        return tenantEntities
                .stream()
                .map(t -> mapToTenantStat(t,
                        finalSlowSqlCounterMap.get(t.getObTenantId()),
                        finalAnomalySqlCounterMap.get(t.getObTenantId()),
                        finalNewSqlCounterMap.get(t.getObTenantId()),
                        finalHighRiskSqlCounterMap.get(t.getObTenantId())))
                .collect(Collectors.toList());
    }

    /**
     * Same rules as mapToClusterStat: null or empty lists give 0, the three counters add getCount,
     * and the high-risk count is the number of entries.
     */
    private OasTenantSqlStat mapToTenantStat(ObTenantEntity tenant,
            List<TenantSlowSqlStatEntity> tenantStatsOfSlowSql, List<TenantAnomalySqlStatEntity> tenantStatsOfAnomalySql,
            List<TenantNewSqlStatEntity> tenantStatsOfNewSql, List<SqlEntity> tenantStatsOfHighRiskSql) {
        OasTenantSqlStat.OasTenantSqlStatBuilder builder = OasTenantSqlStat.builder()
                .tenantId(tenant.getId())
                .tenantName(tenant.getName());
        if (CollectionUtils.isNotEmpty(tenantStatsOfAnomalySql)) {
            builder.anomalySqlCount(tenantStatsOfAnomalySql.stream().mapToLong(TenantStatCounter::getCount).sum());
        } else {
            builder.anomalySqlCount(0L);
        }
        if (CollectionUtils.isNotEmpty(tenantStatsOfSlowSql)) {
            builder.slowSqlCount(tenantStatsOfSlowSql.stream().mapToLong(TenantStatCounter::getCount).sum());
        } else {
            builder.slowSqlCount(0L);
        }
        if (CollectionUtils.isNotEmpty(tenantStatsOfNewSql)) {
            builder.newSqlCount(tenantStatsOfNewSql.stream().mapToLong(TenantStatCounter::getCount).sum());
        } else {
            builder.newSqlCount(0L);
        }
        if (CollectionUtils.isNotEmpty(tenantStatsOfHighRiskSql)) {
            builder.highRiskSqlCount((long) tenantStatsOfHighRiskSql.size());
        } else {
            builder.highRiskSqlCount(0L);
        }
        return builder.build();
    }
}
