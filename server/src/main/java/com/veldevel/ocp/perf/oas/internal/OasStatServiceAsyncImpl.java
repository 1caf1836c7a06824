/*
 * Builds per-cluster dashboard summaries for the clusters the current user may read: cluster info,
 * SQL counts (slow, anomaly, high-risk, new), transaction, session and outline counts. Each public
 * method starts from one shared, briefly cached list of all clusters and filters it by the
 * "CLUSTER:READ" permission. It then queries stats once across all clusters, or per cluster on a
 * private fork-join pool, and joins the results back onto each cluster by its identifiers.
 * Clusters with no matching stats still appear in the output, with zero or unset counts. The pool
 * and cache are created in init, which must run before any query; clear shuts the pool down.
 */
package com.veldevel.ocp.perf.oas.internal;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.veldevel.ocp.common.lang.Pair;
import com.veldevel.ocp.common.time.TimeUtils;
import com.veldevel.ocp.common.trace.TraceUtils;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.security.AuthenticationFacade;
import com.veldevel.ocp.core.security.AuthorizationFacade;
import com.veldevel.ocp.core.security.util.ResourceFilterHelper;
import com.veldevel.ocp.core.thread.ThreadPoolManager;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.perf.data.access.oas.OasDiagnosisDataAccess;
import com.veldevel.ocp.perf.data.access.oas.OasHighRiskSqlAccess;
import com.veldevel.ocp.perf.data.access.oas.OasNewSqlAccess;
import com.veldevel.ocp.perf.data.access.oas.OasSampleDataAccess;
import com.veldevel.ocp.perf.oas.OasProperties;
import com.veldevel.ocp.perf.oas.OasSessionStatService;
import com.veldevel.ocp.perf.oas.OasStatServiceAsync;
import com.veldevel.ocp.perf.oas.entity.ClusterStatCounter;
import com.veldevel.ocp.perf.oas.entity.SqlEntity;
import com.veldevel.ocp.perf.oas.entity.TenantAnomalySqlStatEntity;
import com.veldevel.ocp.perf.oas.entity.TenantNewSqlStatEntity;
import com.veldevel.ocp.perf.oas.entity.TenantSlowSqlStatEntity;
import com.veldevel.ocp.perf.oas.entity.TenantStatCounter;
import com.veldevel.ocp.perf.oas.internal.model.ClusterSessionStat;
import com.veldevel.ocp.perf.oas.model.OasClusterStatClusterInfoStat;
import com.veldevel.ocp.perf.oas.model.OasClusterStatNewSqlStat;
import com.veldevel.ocp.perf.oas.model.OasClusterStatOutlineStat;
import com.veldevel.ocp.perf.oas.model.OasClusterStatSessionStat;
import com.veldevel.ocp.perf.oas.model.OasClusterStatSqlStat;
import com.veldevel.ocp.perf.oas.model.OasClusterStatTransactionStat;
import com.veldevel.ocp.perf.oas.model.OasTenantSessionStat;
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
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Service;

/**
 * The bean exists only when ocp.env is not "oas" (case-insensitive) and ocp.perf.oas.stat.enabled
 * is "true"; otherwise this class supplies no implementation of the interface.
 */
@Slf4j
@Service
@ConditionalOnExpression("!'${ocp.env}'.equalsIgnoreCase('oas') and "
    + "'${ocp.perf.oas.stat.enabled}'.equalsIgnoreCase('true')")
public class OasStatServiceAsyncImpl implements OasStatServiceAsync {

    /**
     * Environment name compared case-insensitively with env; in that environment, listing all
     * clusters is refused.
     */
    private static final String OAS = "oas";
    @Autowired
    private OasDiagnosisDataAccess sqlDiagnosisDao;
    @Autowired
    private OasSampleDataAccess    sampleDao;
    @Autowired
    private ClusterDaoManager      clusterDaoManager;
    @Autowired
    private SqlStatProperties      properties;
    @Autowired
    private ObTransactionDiagService transactionDiagService;
    @Autowired
    private OutlineService           outlineService;
    @Autowired
    private OasProperties            oasProperties;
    @Autowired
    private OasNewSqlAccess          newSqlAccess;
    @Autowired
    private OasHighRiskSqlAccess     highRiskSqlAccess;
    @Autowired
    private AuthenticationFacade     authenticationFacade;
    @Autowired
    private OasSessionStatService     sessionStatService;
    @Autowired
    private AuthorizationFacade authorizationFacade;
    @Autowired
    private ResourceFilterHelper resourceFilterHelper;
    @Autowired
    private ThreadPoolManager threadPoolManager;

    /**
     * Private pool for the per-cluster session and outline fetches. Running a parallel stream
     * inside a task submitted here keeps that work on this pool instead of the common pool.
     */
    private ForkJoinPool forkJoinPool;
    /**
     * Holds the unfiltered list of all clusters under the single key CACHE. Entries live 10
     * seconds, so one fetch is shared by the stat calls a dashboard makes together and by all
     * users. Permission filtering is applied afterwards, on each call.
     */
    Cache<String, List<ObClusterEntity>> allClusterStatCache;
    /**
     * Defaults to "private" both when the property is absent and before injection runs.
     */
    @Value("${ocp.env:private}")
    private String env = "private";

    /**
     * The only key ever used in allClusterStatCache, which is why maximumSize(1) is enough.
     */
    private final String CACHE = "CACHE";


    /**
     * Spring calls this after injection; every stat method depends on the pool and cache created
     * here.
     */
    @PostConstruct
    public void init() {
        // The pool name is the handle clear uses to shut the pool down, so both strings must stay
        // equal.
        this.forkJoinPool = threadPoolManager.newForkJoinPool("oas-stat-async-fork-join", oasProperties.getThreadCount());
        this.allClusterStatCache = Caffeine.newBuilder()
            .expireAfterWrite(10L, TimeUnit.SECONDS)
            .maximumSize(1)
            .build();
    }

    /**
     * Shuts down, when the bean is destroyed, the pool that init registered under the same name.
     */
    @PreDestroy
    public void clear() {
        threadPoolManager.shutdown("oas-stat-async-fork-join");
    }

    /**
     * A cache miss and a cached empty list are treated alike, so an empty result is fetched again
     * on every call instead of being served for 10 seconds. The check and the put are separate
     * steps, so concurrent callers on a miss may each query, and the last put wins.
     */
    private List<ObClusterEntity> getAllClusterStatFromCache() {
        List<ObClusterEntity> obClusterList = allClusterStatCache.getIfPresent(CACHE);
        if (CollectionUtils.isEmpty(obClusterList)) {
            obClusterList = getAllClusterStatWithoutFilterAuthorized();
            allClusterStatCache.put(CACHE, obClusterList);
        }
        return obClusterList;
    }

    /**
     * 不需要检查权限
     */
    private List<ObClusterEntity> getAllClusterStatWithoutFilterAuthorized() {
        // Listing every cluster is rejected in the "oas" environment, where callers must name a
        // cluster.
        if (OAS.equalsIgnoreCase(env)) {
            throw new IllegalArgumentException("Need specify cluster id");
        }
        // A null or empty result from the DAO becomes a new empty list, so callers can stream it
        // without a null check.
        List<ObClusterEntity> clusters = clusterDaoManager.allCluster();
        if (CollectionUtils.isEmpty(clusters)) {
            return new ArrayList<>();
        }
        return clusters;
    }

    /**
     * No stat queries here: the filtered cached clusters are mapped to their identifiers, with
     * endTime echoed back as queryStartTime.
     */
    @Override
    public List<OasClusterStatClusterInfoStat> getAllClusterStatClusterInfo(OffsetDateTime endTime) {
        List<ObClusterEntity> clusters = getAllClusterStatFromCache();
        // Filtering happens per call, after the shared cache, so the cache never holds a per-user
        // view.
        clusters = resourceFilterHelper.getAccessibleResources("CLUSTER:READ", clusters, ObClusterEntity::getId);
        return clusters.stream().map(
            cluster -> OasClusterStatClusterInfoStat.builder()
                .clusterId(cluster.getId())
                .obClusterId(cluster.getObClusterId())
                .obVersion(cluster.getObVersion())
                .clusterName(cluster.getName())
                .queryStartTime(endTime)
                .build())
            .collect(Collectors.toList());
    }

    /**
     * Counts slow, anomaly and high-risk SQL per cluster over one window. Each category is fetched
     * once for all clusters and grouped by (obClusterId, cluster name). Each category has its own
     * try block, so one failing source only zeroes that column and the whole response still
     * succeeds.
     */
    @Override
    public List<OasClusterStatSqlStat> getAllClusterStatSqlWithOutNew(OffsetDateTime endTime) {
        List<ObClusterEntity> clusters = getAllClusterStatFromCache();
        clusters = resourceFilterHelper.getAccessibleResources("CLUSTER:READ", clusters, ObClusterEntity::getId);
        log.info("begin to get Cluster Sql Stat");
        // Window is [endTime minus the configured hours, endTime]. Example: with a 24-hour
        // interval and endTime at 12:00, the window starts at 12:00 the previous day; both bounds
        // are passed on after toUs.
        OffsetDateTime startTime = endTime.minusHours(properties.getOasQueryIntervalForSqlInHours());
        Map<Pair<Long, String>,
            List<TenantSlowSqlStatEntity>>
            slowSqlCounterMap = new HashMap<>();
        try {
            log.info("begin to get cluster slow Sql Stat");
            // Slow SQL comes from two sources, the statistics query and the raw-sample query,
            // concatenated before grouping. If either call throws, the catch leaves the slow map
            // empty and every cluster reports 0 slow SQL.
            List<TenantSlowSqlStatEntity> tenantSlowSqlStatEntities =
                sampleDao.countGroupByTenantFromStatistics(TimeUtils.toUs(startTime), TimeUtils.toUs(endTime));
            tenantSlowSqlStatEntities.addAll(
                sampleDao.countGroupByTenant(TimeUtils.toUs(startTime), TimeUtils.toUs(endTime))
            );
            // The grouping key must match the lookup key built in the return stream: the cluster's
            // obClusterId plus its name, compared exactly.
            slowSqlCounterMap = tenantSlowSqlStatEntities
                .stream().collect(Collectors.groupingBy(s -> Pair.of(s.getObClusterId(), s.getClusterName())));
        } catch (Exception e) {
            log.warn("Fail to get slow sql counter", e);
        }

        Map<Pair<Long, String>,
            List<TenantAnomalySqlStatEntity>>
            anomalySqlCounterMap = new HashMap<>();
        try {
            log.info("begin to get cluster anomaly sql Stat");
            anomalySqlCounterMap =
                sqlDiagnosisDao.countGroupByTenant(TimeUtils.toUs(startTime), TimeUtils.toUs(endTime))
                    .stream().collect(Collectors.groupingBy(s -> Pair.of(s.getObClusterId(), s.getClusterName())));
        } catch (Exception e) {
            log.warn("Fail to get anomaly sql counter", e);
        }

        Map<Pair<Long, String>,
            List<SqlEntity>>
            highRiskSqlCounterMap = new HashMap<>();
        try {
            log.info("begin to get Cluster high risk Sql Stat");
            // Cluster id and name are passed as null here; the whole result is split by cluster
            // afterwards.
            highRiskSqlCounterMap = queryHighRiskSql(null, null, TimeUtils.toUs(startTime), TimeUtils.toUs(endTime))
                .stream().collect(Collectors.groupingBy(s -> Pair.of(s.getObClusterId(), s.getClusterName())));
        } catch (Exception e) {
            log.warn("Fail to get anomaly sql counter", e);
        }

        // The maps are reassigned inside the try blocks, so they are not effectively final; these
        // copies exist so the lambdas below can capture them.
        Map<Pair<Long, String>,
            List<TenantSlowSqlStatEntity>>
            finalSlowSqlCounterMap = slowSqlCounterMap;
        Map<Pair<Long, String>,
            List<TenantAnomalySqlStatEntity>>
            finalAnomalySqlCounterMap = anomalySqlCounterMap;
        Map<Pair<Long, String>,
            List<SqlEntity>>
            finalHighRiskSqlCounterMap = highRiskSqlCounterMap;
        log.info("finish fetching cluster sql stat");
        // A cluster with no entry in a map gets null, which mapToClusterStatWithOutNew turns into
        // a zero count; peek then stamps endTime on each row as queryStartTime.
        return clusters.stream()
            .map(c -> mapToClusterStatWithOutNew(c,
                finalSlowSqlCounterMap.get(Pair.of(c.getObClusterId(), c.getName())),
                finalAnomalySqlCounterMap.get(Pair.of(c.getObClusterId(), c.getName())),
                finalHighRiskSqlCounterMap.get(Pair.of(c.getObClusterId(), c.getName()))
            ))
            .peek(c -> c.setQueryStartTime(endTime))
            .collect(Collectors.toList());
    }


    /**
     * Concatenates high-risk SQL from the audit source and the text source, then removes
     * duplicates by SqlEntity.equals, so a statement reported by both counts once. The timeout
     * comes from properties.getQueryTimeout().
     */
    private List<SqlEntity> queryHighRiskSql(Long obClusterId, String clusterName, Long startTime, Long endTime) {
        List<SqlEntity> result = new ArrayList<>();
        ClusterHighRiskSqlParam param = buildHighRiskSqlParam(obClusterId, clusterName, startTime, endTime,
            properties.getQueryTimeout());
        log.info("begin to list high risk sql audit");
        result.addAll(highRiskSqlAccess.listHighRiskSqlAudit(param));

        log.info("begin to list high risk sql text");
        result.addAll(highRiskSqlAccess.listHighRiskSqlText(param));

        log.info("finish fetching high risk sql");
        return result.stream().distinct().collect(Collectors.toList());
    }

    /**
     * Besides the raw bounds, sets each collect bound to the UTC start of the day containing that
     * bound, converted with toUs. Example: a window from 20:00 one day to 08:00 the next gives
     * collect bounds at the two UTC midnights that begin those days. timeout must be non-null,
     * since longValue is called on it.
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
     * Builds one cluster's SQL row from its already-grouped lists; each null or empty list yields
     * 0 for its column.
     */
    OasClusterStatSqlStat
    mapToClusterStatWithOutNew(ObClusterEntity cluster,
                               List<TenantSlowSqlStatEntity> tenantStatsOfSlowSql,
                               List<TenantAnomalySqlStatEntity> tenantStatsOfAnomalySql,
                               List<SqlEntity> tenantStatsOfHighRiskSql) {
        OasClusterStatSqlStat.OasClusterStatSqlStatBuilder<?, ?> builder =
            OasClusterStatSqlStat.builder()
                .clusterId(cluster.getId())
                .obClusterId(cluster.getObClusterId())
                .obVersion(cluster.getObVersion())
                .clusterName(cluster.getName());
        /**
         * 异常sql
         */
        if (CollectionUtils.isNotEmpty(tenantStatsOfAnomalySql)) {
            // Anomaly and slow counts sum the per-tenant counters. Example: tenants with counts 3
            // and 5 give 8.
            builder.anomalySqlCount(tenantStatsOfAnomalySql.stream().mapToLong(TenantStatCounter::getCount).sum());
        } else {
            builder.anomalySqlCount(0L);
        }
        /**
         * 慢sql
         */
        if (CollectionUtils.isNotEmpty(tenantStatsOfSlowSql)) {
            builder.slowSqlCount(tenantStatsOfSlowSql.stream().mapToLong(TenantStatCounter::getCount).sum());
        } else {
            builder.slowSqlCount(0L);
        }

        /**
         * 高危sql
         */
        if (CollectionUtils.isNotEmpty(tenantStatsOfHighRiskSql)) {
            // High-risk SQL counts entities, not a counter field: each distinct SqlEntity for the
            // cluster adds 1.
            long sum =
                tenantStatsOfHighRiskSql.size();
            builder.highRiskSqlCount(sum);
        } else {
            builder.highRiskSqlCount(0L);
        }

        return builder.build();
    }

    @Override
    public List<OasClusterStatNewSqlStat> getAllClusterStatSqlNewOnly(OffsetDateTime endTime) {
        List<ObClusterEntity> clusters = getAllClusterStatFromCache();
        clusters = resourceFilterHelper.getAccessibleResources("CLUSTER:READ", clusters, ObClusterEntity::getId);
        OffsetDateTime startTime = endTime.minusHours(properties.getOasQueryIntervalForSqlInHours());
        // toDays truncates, so a configured range of 36 hours gives 1 day.
        long newSqlCompareInterval = properties.getNewSqlMaxQueryRange().toDays();
        Map<Pair<Long, String>,
            List<TenantNewSqlStatEntity>>
            newSqlCounterMap = new HashMap<>();
        try {
            log.info("begin to get cluster new sql Stat");
            newSqlCounterMap =
                newSqlAccess
                    .countGroupByTenant(buildNewSqlParam(startTime, endTime, null, null,
                        newSqlCompareInterval, properties.getQueryTimeout())
                    ).stream().collect(Collectors.groupingBy(s -> Pair.of(s.getObClusterId(), s.getClusterName())));
        } catch (Exception e) {
            log.warn("Fail to get anomaly sql counter", e);
        }

        Map<Pair<Long, String>,
            List<TenantNewSqlStatEntity>>
            finalNewSqlCounterMap = newSqlCounterMap;
        log.info("finish fetching cluster sql stat");
        return clusters.stream()
            .map(c -> mapToClusterStatNewOnly(c,
                finalNewSqlCounterMap.get(Pair.of(c.getObClusterId(), c.getName()))))
            .peek(c -> c.setQueryStartTime(endTime))
            .collect(Collectors.toList());
    }

    /**
     * Builds the new-SQL query from the current window [startTime, endTime] plus a comparison
     * start newSqlCompareInterval days before startTime. Each collect time is the UTC start of day
     * of the matching instant, converted with toUs. Example: startTime 10:00 with an interval of 7
     * gives compareStartTime 7 days earlier at 10:00, and compareStartCollectTime at that day's
     * UTC midnight. Unlike the high-risk param, timeout is passed as the Integer itself.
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
     * Same shape as the other mapper: a null or empty list gives 0; otherwise the result is the
     * sum of per-tenant counts.
     */
    OasClusterStatNewSqlStat
    mapToClusterStatNewOnly(ObClusterEntity cluster,
                            List<TenantNewSqlStatEntity> tenantStatsOfNewSql) {
        OasClusterStatNewSqlStat.OasClusterStatNewSqlStatBuilder<?, ?> builder =
            OasClusterStatNewSqlStat.builder()
                .clusterId(cluster.getId())
                .obClusterId(cluster.getObClusterId())
                .obVersion(cluster.getObVersion())
                .clusterName(cluster.getName());
        /**
         * 新增sql
         */
        if (CollectionUtils.isNotEmpty(tenantStatsOfNewSql)) {
            builder.newSqlCount(tenantStatsOfNewSql.stream().mapToLong(TenantStatCounter::getCount).sum());
        } else {
            builder.newSqlCount(0L);
        }
        return builder.build();
    }

    @Override
    public List<OasClusterStatTransactionStat> getAllClusterStatTransaction() {
        List<ObClusterEntity> clusters = getAllClusterStatFromCache();
        clusters = resourceFilterHelper.getAccessibleResources("CLUSTER:READ", clusters, ObClusterEntity::getId);
        if (CollectionUtils.isEmpty(clusters)) {
            return Collections.emptyList();
        }
        List<ClusterTransStat> trans = transactionDiagService.getClusterTransStat(clusters);
        return convertTrans2Cluster(clusters, trans);
    }


    /**
     * Joins transaction stats to clusters by obClusterId and case-insensitive name; findAny takes
     * one match if several exist. A cluster without a match is still returned, with both
     * transaction counts left unset on the builder.
     */
    private List<OasClusterStatTransactionStat> convertTrans2Cluster(List<ObClusterEntity> entities,
                                                                     List<ClusterTransStat> transStats) {
        return entities.stream().map(entity -> {
            OasClusterStatTransactionStat.OasClusterStatTransactionStatBuilder<?, ?> statTransBuilder =
                OasClusterStatTransactionStat.builder()
                    .clusterId(entity.getId())
                    .obClusterId(entity.getObClusterId())
                    .obVersion(entity.getObVersion())
                    .clusterName(entity.getName());
            transStats.stream().filter(t -> t.getObClusterId().equals(entity.getObClusterId())
                && t.getClusterName().equalsIgnoreCase(entity.getName()))
                .findAny().ifPresent(clusterTransStat ->
                    statTransBuilder.longTransactionCount(clusterTransStat.getLongTransactionCount())
                        .pendingTransactionCount(clusterTransStat.getPendingTransactionCount())
                );
            return statTransBuilder.build();
        }).collect(Collectors.toList());
    }

    @Override
    public List<OasClusterStatSessionStat> getAllClusterStatSession() {
        List<ObClusterEntity> clusters = getAllClusterStatFromCache();
        clusters = resourceFilterHelper.getAccessibleResources("CLUSTER:READ", clusters, ObClusterEntity::getId);
        String currentUserName = authenticationFacade.currentUserName();
        List<ClusterSessionStat> sessions = getClusterSessionStat(currentUserName, clusters);
        return convertSession2Cluster(clusters,sessions);
    }

    /**
     * Fetches tenant session stats for each cluster in parallel on forkJoinPool and sums them per
     * cluster; join blocks until every cluster has been handled. Example: tenants with 4 and 6
     * active sessions give activeSessionCount 10. A cluster whose fetch fails is logged and left
     * out of the result; it is not counted as zero.
     */
    List<ClusterSessionStat> getClusterSessionStat(String currentUserName, List<ObClusterEntity> clusterEntities) {
        log.info("begin to get cluster session stat");
        // Workers add concurrently, so the list is synchronized; its order follows completion, not
        // the input order.
        List<ClusterSessionStat> result = Collections.synchronizedList(new ArrayList<>());
        String traceId = TraceUtils.getTraceId();
        forkJoinPool.submit(() -> clusterEntities.parallelStream().forEach(c -> {
            try {
                // Each worker applies the captured user name through AuthUtils.asUser and the
                // request's trace id before calling the session service, since both were captured
                // on the request thread.
                AuthUtils.asUser(currentUserName);
                TraceUtils.trace(traceId);
                log.info("begin to get tenant session stat of {}", c.getName());
                List<OasTenantSessionStat> clusterSession =
                    sessionStatService.getTenantSessionStat(c.getId());
                log.info("finish  fetching tenant session stat of {}", c.getName());
                ClusterSessionStat stat = ClusterSessionStat.builder()
                    .clusterId(c.getId())
                    .activeSessionCount(clusterSession.stream()
                        .mapToLong(OasTenantSessionStat::getActiveSessionCount).sum())
                    .sessionCount(clusterSession.stream()
                        .mapToLong(OasTenantSessionStat::getSessionCount).sum())
                    .deadLockCount(clusterSession.stream()
                        .mapToLong(OasTenantSessionStat::getDeadLockCount).sum())
                    .build();
                result.add(stat);
            } catch (Exception e) {
                log.warn("Failed to get session info of :{}", c.getName(), e);
            }
        })).join();
        log.info("finish fetching session stat");
        return result;
    }


    /**
     * Matches by the internal cluster id, not by obClusterId and name as the other joins do. A
     * cluster left out by getClusterSessionStat keeps its session counts unset.
     */
    private List<OasClusterStatSessionStat> convertSession2Cluster(List<ObClusterEntity> entities,
                                                                     List<ClusterSessionStat> sessionStats) {
        return entities.stream().map(entity -> {
            OasClusterStatSessionStat.OasClusterStatSessionStatBuilder<?, ?> statSessionBuilder =
                OasClusterStatSessionStat.builder()
                    .clusterId(entity.getId())
                    .obClusterId(entity.getObClusterId())
                    .obVersion(entity.getObVersion())
                    .clusterName(entity.getName())
                    ;
            sessionStats.stream().filter(t -> t.getClusterId().equals(entity.getId()))
                .findAny().ifPresent(clusterSessionStat ->
                    statSessionBuilder.activeSessionCount(clusterSessionStat.getActiveSessionCount())
                        .sessionCount(clusterSessionStat.getSessionCount())
                        .deadLockCount(clusterSessionStat.getDeadLockCount())
                );
            return statSessionBuilder.build();
        }).collect(Collectors.toList());
    }

    @Override
    public List<OasClusterStatOutlineStat> getAllClusterStatOutLine(OffsetDateTime endTime) {
        List<ObClusterEntity> clusters = getAllClusterStatFromCache();
        clusters = resourceFilterHelper.getAccessibleResources("CLUSTER:READ", clusters, ObClusterEntity::getId);
        String currentUserName = authenticationFacade.currentUserName();
        List<ClusterStatCounter> outlines = getClusterOutlineHistory(currentUserName, clusters, endTime);
        return convertOutline2Cluster(clusters, outlines, endTime);
    }

    /**
     * Per-cluster failures are caught in the helper and become a count of 0, so unlike the session
     * path every cluster normally gets an entry. Example: with a 7-day interval and endTime at
     * noon, the window starts at noon 7 days earlier.
     */
    List<ClusterStatCounter> getClusterOutlineHistory(String currentUserName, List<ObClusterEntity> clusters,
                                                      OffsetDateTime endTime) {
        log.info("begin to get outline history");
        OffsetDateTime startTime = endTime.minusDays(properties.getOasQueryIntervalForOptimizedInDays());
        List<ClusterStatCounter> outlines = Collections.synchronizedList(new ArrayList<>());
        String traceId = TraceUtils.getTraceId();
        forkJoinPool.submit(
            () -> clusters.parallelStream().forEach(c -> {
                // The user name and trace id are set on each worker before the outline service
                // runs, as in getClusterSessionStat.
                AuthUtils.asUser(currentUserName);
                TraceUtils.trace(traceId);
                outlines.add(getClusterOutlineHistory(c, startTime, endTime));
            })).join();
        log.info("finish fetching outline history");
        return outlines;
    }

    /**
     * The count is the number of outlines returned for the window; any exception yields 0 instead
     * of propagating and aborting the join.
     */
    private ClusterStatCounter getClusterOutlineHistory(ObClusterEntity cluster, OffsetDateTime startTime,
                                                        OffsetDateTime endTime) {
        try {
            List<Outline> outlines = outlineService
                .getOutlineHistory(cluster, startTime, endTime, false);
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
     * Joins outline counts by obClusterId and case-insensitive name. endTime is echoed as
     * queryStartTime, and optimizedCount stays unset when no counter matches.
     */
    private List<OasClusterStatOutlineStat> convertOutline2Cluster(List<ObClusterEntity> entities,
                                                                     List<ClusterStatCounter> outlineStats,
                                                                   OffsetDateTime endTime) {
        return entities.stream().map(entity -> {
            OasClusterStatOutlineStat.OasClusterStatOutlineStatBuilder<?, ?> statOutlineBuilder =
                OasClusterStatOutlineStat.builder()
                    .clusterId(entity.getId())
                    .obClusterId(entity.getObClusterId())
                    .obVersion(entity.getObVersion())
                    .clusterName(entity.getName())
                    .queryStartTime(endTime);
            outlineStats.stream().filter(t -> t.getObClusterId().equals(entity.getObClusterId())
                && t.getClusterName().equalsIgnoreCase(entity.getName()))
                .findAny().ifPresent(outlineStat ->
                    statOutlineBuilder.optimizedCount(outlineStat.getCount())
                );
            return statOutlineBuilder.build();
        }).collect(Collectors.toList());
    }



}
