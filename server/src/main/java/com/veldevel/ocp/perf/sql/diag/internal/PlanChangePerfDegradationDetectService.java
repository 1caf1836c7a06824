/*
 * Detects SQL statements whose average CPU time per execution rose sharply after their execution
 * plan changed in one tenant. It saves each finding as a diagnosis and can raise an alarm and
 * flush the plan cache. The public diagnoseAndPersistent reads the tenant's Config from a cache,
 * then fetches two kinds of targets in parallel on the IO executor: before/current/after plan
 * triples from the plan table, and grouped SQL-audit rows. Each target is diagnosed on the plan
 * executor, passed through postDiagnose for database name, SQL text and filtering, saved, and
 * handed to completeAsyncConsumer, which adds tenant fields and raises the alarm. The config cache
 * is shared state; loadConfig clears and rewarms it at startup and whenever the diagnose type's
 * config key changes.
 */
package com.veldevel.ocp.perf.sql.diag.internal;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.veldevel.ocp.alarm.OcpAlarmService;
import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpAlarmStatus;
import com.veldevel.ocp.alarm.model.OcpLabels;
import com.veldevel.ocp.common.json.JacksonFactory;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.lang.Pair;
import com.veldevel.ocp.common.time.Interval;
import com.veldevel.ocp.common.time.TimeUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.tenant.model.Tenant;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObServer;
import com.veldevel.ocp.perf.sql.SqlStatContextService;
import com.veldevel.ocp.perf.sql.SqlStatDataContext;
import com.veldevel.ocp.perf.sql.SqlTextService;
import com.veldevel.ocp.perf.data.access.sql.PlanAccess;
import com.veldevel.ocp.perf.data.access.sql.PlanRawStatAccess;
import com.veldevel.ocp.perf.data.access.sql.SqlAuditRawStatAccess;
import com.veldevel.ocp.perf.sql.diag.entity.SqlDiagnosisEntity;
import com.veldevel.ocp.perf.sql.diag.enums.SqlDiagnoseType;
import com.veldevel.ocp.perf.sql.diag.internal.advisor.PlanBindingAdvisor;
import com.veldevel.ocp.perf.sql.diag.internal.config.SqlDiagnoseProperties;
import com.veldevel.ocp.perf.sql.diag.model.SqlDiagnosis;
import com.veldevel.ocp.perf.sql.diag.util.SqlDiagnoseDataConverter;
import com.veldevel.ocp.perf.sql.diag.util.SqlDiagnoseUtils;
import com.veldevel.ocp.perf.sql.entity.PlanEntity;
import com.veldevel.ocp.perf.sql.entity.PlanPhysicalExplainEntity;
import com.veldevel.ocp.perf.sql.entity.PlanRawStatEntity;
import com.veldevel.ocp.perf.sql.entity.SqlAuditRawStatEntity;
import com.veldevel.ocp.perf.sql.model.PlanStatDetail;
import com.veldevel.ocp.perf.sql.model.PlanUid;
import com.veldevel.ocp.perf.sql.model.SqlInfo;
import com.veldevel.ocp.perf.sql.monitordb.param.QueryPlanRawStatByPlan;
import com.veldevel.ocp.perf.sql.monitordb.param.QueryPlanRawStatByPlanUnionHash;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlAuditRawStatGroupBy;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlAuditRawStatList;
import com.veldevel.ocp.perf.sql.tuning.model.PlanBindingAdvice;
import com.veldevel.ocp.perf.sql.tuning.model.SqlAdvice;
import com.veldevel.ocp.perf.sql.util.SqlStatUtils;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Triple;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.cloud.context.environment.EnvironmentChangeEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.stereotype.Service;

/**
 * 执行计划变化之后的性能查询，包括同一个plan的不同阶段和不同plan使用的情况
 */
@Slf4j
@Service
public class PlanChangePerfDegradationDetectService
        extends AbstractDiagnoseService
        implements ApplicationListener<EnvironmentChangeEvent>, InitializingBean {

    /**
     * Alarm type given to every alarm this detector creates in alarm().
     */
    private static final String ALARM_TYPE = "oas_anomaly_sql_from_sql_inspection_plan_changed";
    /**
     * Value written to the recommend_operations alarm label, naming both plan-cache flushing and
     * plan binding.
     */
    private static final String RECOMMEND_OPERATIONS = "FLUSHING_PLAN_CACHE,PLAN_BINDING";
    private static final SqlDiagnoseType DIAGNOSE_TYPE =
            SqlDiagnoseType.PERFORMANCE_DEGRADATION_AFTER_PLAN_CHANGED;

    /**
     * Returned by getServiceKey for the base class to identify this detector.
     */
    private static final String SERVICE_NAME = "PLAN_CHANGE_DETECTOR";
    /**
     * Returned by getConfigKey; isEnable and loadCacheConfig read their settings through
     * DIAGNOSE_TYPE.getConfigKey() instead.
     */
    private static final String CONFIG_KEY = "ocp.perf.sql.diag-plan-change-config";

    /**
     * Microseconds in one day (24 * 3600 * 1,000,000); used to truncate microsecond timestamps to
     * the start of a UTC epoch day.
     */
    private static final long DAY_TO_US = 86400000000L;
    /**
     * Microseconds in one minute; turns Config.compareMin into a microsecond offset, so 5 minutes
     * becomes 300,000,000.
     */
    private static final long MIN_TO_US = 60000000L;

    @Autowired
    private PlanAccess planDao;

    @Autowired
    private SqlAuditRawStatAccess sqlAuditRawStatDao;

    @Autowired
    private SqlDiagnoseContextService diagnoseContextService;

    @Autowired
    private SqlDiagnoseProperties diagnoseProperties;

    /**
     * Per-tenant config keyed by toConfigKey and loaded through loadCacheConfig. Entries expire
     * three minutes after they are written, so a tenant change is picked up on the next access
     * after expiry even without an environment event.
     */
    private final LoadingCache<ConfigKey, Config> configCache = Caffeine.newBuilder()
            .expireAfterWrite(3, TimeUnit.MINUTES)
            .build(configKey -> loadCacheConfig(configKey));

    @Autowired
    private PlanBindingAdvisor planBindingAdvisor;

    @Autowired
    private SqlStatContextService contextService;

    @Autowired
    private SqlTextService sqlTextService;

    @Autowired
    protected OcpAlarmService alarmService;

    @Autowired
    protected ClusterDaoManager clusterDaoManager;

    @Autowired
    private PlanRawStatAccess planRawStatDao;

    /**
     * Runs each per-target diagnosis and its completion callback.
     */
    @Autowired
    @Qualifier("sqlDiagPlanExecutor")
    private ThreadPoolTaskExecutor sqlDiagPlanExecutor;

    /**
     * Runs the two target-fetching queries so that their latencies overlap.
     */
    @Autowired
    @Qualifier("sqlDiagPlanIoStage")
    private ThreadPoolTaskExecutor sqlDiagPlanIoStage;

    /**
     * Handed to the base class through getTaskScheduler.
     */
    @Autowired
    @Qualifier("sqlDiagPlanScheduler")
    private ThreadPoolTaskScheduler sqlDiagPlanScheduler;

    @Override
    String getServiceKey() {
        return SERVICE_NAME;
    }

    @Override
    ThreadPoolTaskScheduler getTaskScheduler() {
        return sqlDiagPlanScheduler;
    }

    @Override
    String getConfigKey() {
        return CONFIG_KEY;
    }

    /**
     * Reads through the cache; the first access or an access after expiry calls loadCacheConfig
     * for that tenant.
     */
    private Config getConfig(Tenant tenant) {
        return configCache.get(toConfigKey(tenant));
    }

    /**
     * Entry point for one tenant and diagnosis window. It returns the saved diagnoses in the order
     * they were submitted: plan-triple targets first, then SQL-audit targets. Only the tenant, the
     * left side of the pair, is used here.
     */
    @Override
    public List<SqlDiagnosisEntity> diagnoseAndPersistent(
            Pair<Tenant, ObServer> pair,
            Interval diagInterval) {
        Tenant tenant = pair.getLeft();
        Config config = getConfig(tenant);
        // A disabled tenant returns an empty list before any query runs.
        if (!isEnable(pair.getLeft(), config)) {
            log.warn("plan diagnose service for cluster:{}, tenant:{} is disabled", pair.getLeft().getClusterName(),
                    pair.getLeft().getName());
            return Collections.emptyList();
        }

        // Both target queries are started before either result is awaited, so they run at the same
        // time.
        CompletableFuture<List<Triple<PlanEntity, PlanEntity, PlanEntity>>> planTargetsFuture = CompletableFuture.supplyAsync(() -> {
            return getDiagTargets(pair, diagInterval, config);
        }, sqlDiagPlanIoStage);

        CompletableFuture<List<SqlAuditRawStatEntity>> sqlStatTargetsFuture = CompletableFuture.supplyAsync(() -> {
            return getDiagTargetsFromSqlStat(pair, diagInterval);
        }, sqlDiagPlanIoStage);


        List<CompletableFuture<SqlDiagnosisEntity>> completableFutures = new ArrayList<>();

        List<Triple<PlanEntity, PlanEntity, PlanEntity>> planTargets = null;
        try {
            // A failed fetch is logged and treated as having no targets of that kind; the other
            // kind is still diagnosed.
            planTargets = planTargetsFuture.get();
        } catch (Exception e) {
            log.warn("get sql plan diagnoseTargets failed {}", JsonUtils.toJsonString(pair), e);
        }
        if (planTargets != null && !planTargets.isEmpty()) {
            log.info("diagnose sql plan");
            for (Triple<PlanEntity, PlanEntity, PlanEntity> target : planTargets) {
                // Each target becomes its own task, timed under DIAGNOSE_TYPE. The stage returned
                // by whenCompleteAsync completes with the same value or exception after the
                // callback has run, so the join below also waits for the tenant fields and the
                // alarm.
                CompletableFuture<SqlDiagnosisEntity> future = CompletableFuture.supplyAsync(() -> {
                            return diagnoseDuration.time(DIAGNOSE_TYPE, () -> {
                                return diagnoseAndPersistent(target, diagInterval, config);
                            });
                        }, sqlDiagPlanExecutor)
                        .whenCompleteAsync(completeAsyncConsumer(pair, config), sqlDiagPlanExecutor);
                completableFutures.add(future);
            }

        }

        List<SqlAuditRawStatEntity> sqlStatTargets = null;
        try {
            // The SQL-audit targets are awaited only after every plan task has been submitted, so
            // plan diagnoses are already running while this waits.
            sqlStatTargets = sqlStatTargetsFuture.get();
        } catch (Exception e) {
            log.warn("get sql stat diagnoseTargets failed {}", JsonUtils.toJsonString(pair), e);
        }
        if (sqlStatTargets != null && !sqlStatTargets.isEmpty()) {
            log.info("diagnose sql stat");
            for (SqlAuditRawStatEntity target : sqlStatTargets) {
                CompletableFuture<SqlDiagnosisEntity> future = CompletableFuture.supplyAsync(() -> {
                            return diagnoseDuration.time(DIAGNOSE_TYPE, () -> {
                                return diagnoseAndPersistent(tenant, target, diagInterval, config);
                            });
                        }, sqlDiagPlanExecutor)
                        .whenCompleteAsync(completeAsyncConsumer(pair, config), sqlDiagPlanExecutor);
                completableFutures.add(future);
            }

        }

        // Waits for every target in submission order. Null results, meaning not degraded, filtered
        // out or lacking data, and failed targets, logged when they complete, are left out.
        return completableFutures.stream()
                .map(f -> f.exceptionally(e -> null).join())
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * Callback run after each target finishes. Failures are only logged, and null results are
     * ignored. The tenant fields are set after the diagnosis path has already saved the entity, so
     * they appear on the returned object and on whatever the alarm reads from it.
     */
    private BiConsumer<SqlDiagnosisEntity, Throwable> completeAsyncConsumer(Pair<Tenant, ObServer> pair, Config config) {
        return (result, throwable) -> {
            if (throwable != null) {
                log.warn("Error in diagnose ", throwable);
            } else if (result != null) {
                Tenant tenant = pair.getLeft();
                result.setTenantName(tenant.getName());
                result.setTenantId(tenant.getId());
                result.setClusterId(tenant.getClusterId());

                // Config.alarm defaults to true, so every kept diagnosis raises an alarm unless
                // the tenant config turns it off.
                if (config.alarm) {
                    alarm(result, config);
                }
            }
        };
    }

    /**
     * Diagnoses one grouped SQL-audit row by asking the plan-binding advisor for a better earlier
     * plan. It then compares the target's average CPU time with a baseline taken from the audit
     * stats soon after that earlier plan was loaded. It saves and returns the diagnosis only when
     * the rise reaches the multiplier threshold.
     */
    SqlDiagnosisEntity diagnoseAndPersistent(Tenant tenant, SqlAuditRawStatEntity target,
                                             Interval diagInterval, Config config) {

        // Skips statements that are too cheap to matter: compareTo > 0 means the limit exceeds the
        // average. With the default limit of 1.0 ms, a target averaging 0.4 ms returns null.
        if (config.getCpuTimeLimitMs().compareTo(SqlDiagnoseUtils.avgCpuTimeMs(target)) > 0) {
            return null;
        }

        SqlStatDataContext context = contextService.getContext(tenant.getClusterId(), tenant.getId(), null);
        context.startTime = TimeUtils.toUtc(diagInterval.start);
        context.endTime = TimeUtils.toUtc(diagInterval.end);
        SqlInfo sqlInfo = sqlTextService.getAny(target);
        String cluster = tenant.getClusterName();
        String sqlId = target.getSqlId();
        // Without SQL text there is no statement to give the advisor, so the target is dropped.
        if (sqlInfo == null) {
            log.info("Can't find SqlText:{}-{}-{}-{}", cluster, tenant.getName(), target.getObDbId(), sqlId);
            return null;
        }

        // The advisor's window runs from one day before the current wall-clock time to the end of
        // the diagnosis window, not from the window's start.
        List<SqlAdvice> advise = planBindingAdvisor.advise(tenant, sqlInfo,
                Interval.of(
                        OffsetDateTime.now().minusDays(1).toInstant(),
                        diagInterval.end));

        // Only the first piece of advice is used, read as a plan-binding advice: getCurPlan
        // supplies the plan id, server and load time recorded in the diagnosis, and getPlan
        // supplies the baseline window's start.
        if (CollectionUtils.isNotEmpty(advise)) {
            log.info("sql:{} has plan binding advise:{}", sqlInfo.sqlId, advise);
            PlanBindingAdvice advice = (PlanBindingAdvice) advise.get(0);
            PlanStatDetail cur = advice.getCurPlan();
            PlanStatDetail planBefore = advice.getPlan();

            SqlDiagnosisEntity diagnosis = SqlDiagnoseDataConverter.toBaseDiagnosisEntity(target);
            diagnosis.setDbName(sqlInfo.dbName);
            diagnosis.setUserName(sqlInfo.userName);
            diagnosis.setSqlTextShort(sqlInfo.getSqlTextShort());
            diagnosis.setDiagType(DIAGNOSE_TYPE.name());
            diagnosis.setFirstLoadTime(TimeUtils.toUs(cur.getFirstLoadTime()));
            diagnosis.setPlanId(cur.getPlanId());
            diagnosis.setObServerId(cur.getObServerId());
            diagnosis.setBeginIntervalTime(TimeUtils.toUs(diagInterval.start));
            diagnosis.setEndIntervalTime(TimeUtils.toUs(diagInterval.end));
            diagnosis.setSqlInfo(sqlInfo);

            // The baseline query takes the target's cluster and tenant and the current plan's
            // server and database. It starts at the earlier plan's first load time, at level 0.
            QuerySqlAuditRawStatList.Builder builder = QuerySqlAuditRawStatList.builder();
            builder.obClusterId(target.getObClusterId())
                    .clusterName(target.getClusterName())
                    .obTenantId(target.getObTenantId())
                    .obServerId(cur.getObServerId())
                    .sqlId(target.getSqlId())
                    .obDbId(cur.getObDbId())
                    .startTimeUs(TimeUtils.toUs(planBefore.getFirstLoadTime()))
                    .level(0);
            // The baseline ends at the earlier of two times: the current plan's load time, or 10
            // minutes after the earlier plan's load. If the earlier plan loaded at 10:00 and the
            // current one at 10:04, the window is 10:00–10:04; if the current one loaded at 11:00,
            // it is 10:00–10:10.
            if (advice.getCurPlan().getFirstLoadTime().isBefore(planBefore.getFirstLoadTime().plusMinutes(10))) {
                builder.endTimeUs(TimeUtils.toUs(advice.getCurPlan().getFirstLoadTime()));
            } else {
                builder.endTimeUs(TimeUtils.toUs(planBefore.getFirstLoadTime().plusMinutes(10)));
            }

            SqlAuditRawStatEntity statBeforePlanChange = sqlAuditRawStatDao.queryBySql(builder.build());
            if (statBeforePlanChange != null) {
                double avgCpuAfter = SqlDiagnoseUtils.avgCpuTimeMs(target);
                double avgCpuBefore = SqlDiagnoseUtils.avgCpuTimeMs(statBeforePlanChange);
                // The multiplier comes from getMulti, given the after-change average, the tenant's
                // cpuTimeMultiply table and a fallback of 3.0.
                double multi = SqlDiagnoseUtils.getMulti(avgCpuAfter, config.getCpuTimeMultiply(), 3.0);
                double degradThreshold = avgCpuBefore * multi;

                log.debug("Sql:{}, Compare audit stat advise with multiply:{}, avgCpuTime before plan change:{}, avgCpuTime after plan change:{}",
                        cur.getSqlId(),
                        multi,
                        avgCpuBefore,
                        avgCpuAfter);

                // This is a hit when the after-change average is at least the baseline times the
                // multiplier. With a 2 ms baseline and a multiplier of 10 the threshold is 20 ms,
                // so 25 ms is a hit and 15 ms is not.
                if (avgCpuAfter >= degradThreshold) {
                    diagnosis.setDiagParam(getDiagParam(statBeforePlanChange, target, cur, planBefore));
                    log.info("find plan change by sql stat:{}", diagnosis);

                    // postDiagnose can still drop the diagnosis, for example through the filter or
                    // missing SQL text; only entities that survive are saved.
                    SqlDiagnosisEntity afterFilter = postDiagnose(diagnosis, diagInterval);
                    if (afterFilter == null) {
                        return null;
                    }

                    diagnosisDao.saveList(Collections.singletonList(afterFilter));
                    return afterFilter;
                }
                log.warn("sql cpu time not degraded: avgCpuMs after={} < threshold before*multi={} (before={}, multi={}). sqlId={}, diagnosis={}",
                        avgCpuAfter, degradThreshold, avgCpuBefore, multi, cur.getSqlId(), diagnosis);

            } else {
                log.warn("can't find stat before plan change of sql:{}, fail to add diagnosis, param:{}", cur.getSqlId(), builder.build());
            }
        }

        // Null covers three cases: no advice, no baseline audit row, or a rise below the
        // threshold.
        return null;
    }

    /**
     * Fetches grouped SQL-audit rows per database, user and SQL id for the whole window at level
     * 0, with the query limit set to 20.
     */
    private List<SqlAuditRawStatEntity> getDiagTargetsFromSqlStat(Pair<Tenant, ObServer> pair,
                                                                  Interval interval) {
        Tenant tenant = pair.getLeft();
        QuerySqlAuditRawStatGroupBy query = QuerySqlAuditRawStatGroupBy.builder()
                .obClusterId(tenant.getObClusterId())
                .clusterName(tenant.getClusterName())
                .obTenantId(tenant.getObTenantId())
                .level(0)
                .startTimeUs(TimeUtils.toUs(interval.start))
                .endTimeUs(TimeUtils.toUs(interval.end))
                .limit(20L)
                .build();
        return sqlAuditRawStatDao.queryGroupByDbUserSqlId(query);
    }


    /**
     * Builds before/current/after plan triples from the plans that appeared in the window. The
     * triples are returned in the HashMap iteration order of the groups, so their order is not
     * fixed.
     */
    private List<Triple<PlanEntity, PlanEntity, PlanEntity>> getDiagTargets(Pair<Tenant, ObServer> pair,
                                                                            Interval interval, Config config) {

        long startTime = TimeUtils.toUs(interval.start);
        // Truncates the window start to its UTC day boundary in microseconds. A start 1.5 days
        // after the epoch (129,600,000,000) gives 86,400,000,000.
        long collectTime = startTime - startTime % DAY_TO_US;
        long endTime = TimeUtils.toUs(interval.end);
        // At most Config.limit plans (2000 by default) are read, within the query timeout from the
        // properties.
        List<PlanEntity> planEntities = planDao.queryIncrementByTenant(collectTime,
                pair.getLeft().getObClusterId(),
                pair.getLeft().getClusterName(),
                pair.getLeft().getObTenantId(),
                startTime,
                endTime,
                config.getLimit(),
                diagnoseProperties.getQueryTimeout());

        log.info("{} found out {} diagnose targets {}, {},{}",
                DIAGNOSE_TYPE,
                planEntities.size(), pair, interval, config);

        // 按照sql分组
        Map<PlanGroupKey, List<PlanEntity>> planMap = planEntities.stream()
                .collect(Collectors.groupingBy(plan -> new PlanGroupKey(
                        plan.getObClusterId(),
                        plan.getClusterName(),
                        plan.getObTenantId(),
                        plan.getObDbId(),
                        plan.getObServerId(),
                        plan.getSqlId(),
                        plan.getType()
                )));

        List<Triple<PlanEntity, PlanEntity, PlanEntity>> targets = new ArrayList<>();

        // Each group is collapsed to its distinct consecutive plans before
        // SqlDiagnoseUtils.getDiagTriple turns it into triples.
        planMap.forEach((key, planList) -> {
            List<PlanEntity> list = reduceByPlanExplain(planList);
            targets.addAll(SqlDiagnoseUtils.getDiagTriple(list));
        });
        return targets;
    }

    /**
     * Diagnoses one plan triple, runs postDiagnose, and saves the survivor. It returns null when
     * either step rejects the target.
     */
    SqlDiagnosisEntity diagnoseAndPersistent(Triple<PlanEntity, PlanEntity, PlanEntity> target,
                                             Interval diagInterval, Config config) {
        SqlDiagnosisEntity entity = diagnose(target, config);
        if (entity == null) {
            return null;
        }
        SqlDiagnosisEntity result = postDiagnose(entity, diagInterval);
        if (result == null) {
            return null;
        }
        log.debug("begin to save:{}", result);
        diagnosisDao.saveList(Collections.singletonList(result));
        return result;
    }

    /**
     * Fills in whichever sides of the triple are missing, then fixes where the after-change
     * comparison window ends. The left side is the previous plan, the middle is the plan under
     * test, and the right side is the next plan.
     */
    private SqlDiagnosisEntity diagnose(Triple<PlanEntity, PlanEntity, PlanEntity> triple, Config config) {
        log.debug("diagnose plans {} with config:{}", triple, config);
        PlanEntity before = triple.getLeft();
        PlanEntity cur = triple.getMiddle();
        PlanEntity after = triple.getRight();

        Long firstLoadTime = cur.getFirstLoadTime();
        // Points to the start of the day before the current plan's load day. A plan loaded on day
        // 10 at 05:00 gives the start of day 9, so the search for the previous plan also covers
        // the prior day.
        Long collectTime = firstLoadTime - firstLoadTime % DAY_TO_US - DAY_TO_US;

        // With no previous plan in the triple, the last earlier plan is looked up between
        // collectTime and the current load time. The lookup is matched by plan hash when the union
        // hash is empty, and by union hash otherwise.
        if (before == null) {
            if (StringUtils.isEmpty(cur.planUnionHash)) {
                before = planDao.queryLast(collectTime,
                        cur.getObClusterId(),
                        cur.getClusterName(),
                        cur.getObTenantId(),
                        cur.getObDbId(),
                        cur.getObServerId(),
                        cur.getSqlId(),
                        cur.getType(),
                        collectTime,
                        cur.getFirstLoadTime(),
                        diagnoseProperties.getQueryTimeout(),
                        cur.planHash);
            } else {
                before = planDao.queryLastByPlanUnionHash(collectTime,
                        cur.getObClusterId(),
                        cur.getClusterName(),
                        cur.getObTenantId(),
                        cur.getObDbId(),
                        cur.getObServerId(),
                        cur.getSqlId(),
                        cur.getType(),
                        collectTime,
                        cur.getFirstLoadTime(),
                        diagnoseProperties.getQueryTimeout(),
                        cur.planUnionHash);
            }
        }

        // Without a previous plan there is no baseline to compare against.
        if (before == null) {
            log.debug("can't find las plan of {} skip", cur.getPlanId());
            return null;
        }

        // The comparison window runs for compareMin minutes after the current plan loaded. With
        // the default of 5, that adds 300,000,000 us.
        Long endCompareTime = cur.getFirstLoadTime()
                + config.getCompareMin() * MIN_TO_US;

        // The next plan is searched only inside that window, using the same hash choice as the
        // previous-plan lookup.
        if (after == null) {
            if (StringUtils.isEmpty(cur.planUnionHash)) {
                after = planDao.queryNext(collectTime,
                        cur.getObClusterId(),
                        cur.getClusterName(),
                        cur.getObTenantId(),
                        cur.getObDbId(),
                        cur.getObServerId(),
                        cur.getSqlId(),
                        cur.getType(),
                        cur.getFirstLoadTime(),
                        endCompareTime,
                        diagnoseProperties.getQueryTimeout(),
                        cur.planHash);
            } else {
                after = planDao.queryNextByPlanUnionHash(collectTime,
                        cur.getObClusterId(),
                        cur.getClusterName(),
                        cur.getObTenantId(),
                        cur.getObDbId(),
                        cur.getObServerId(),
                        cur.getSqlId(),
                        cur.getType(),
                        cur.getFirstLoadTime(),
                        endCompareTime,
                        diagnoseProperties.getQueryTimeout(),
                        cur.planUnionHash);
            }
        }
        log.debug("found out next plan:{} of {} ", after, cur.getPlanId());

        // A next plan with a different structure cuts the window at its load time, so the
        // after-change stats cover only the plan under test. A structurally identical next plan
        // leaves the full window.
        if (after != null) {
            if (!isSamePlan(cur, after)) {
                endCompareTime = after.getFirstLoadTime();
            }
        }

        return diagnose(before, cur, endCompareTime, config);
    }


    /**
     * Keeps the first plan and then each plan whose structure differs from the last one kept, not
     * from the plan just before it. For A, A', B, B', where A' matches A and B' matches B, the
     * result is A, B. The list is never empty, because groupingBy creates no empty groups, so
     * get(0) is safe here.
     */
    private List<PlanEntity> reduceByPlanExplain(List<PlanEntity> planList) {
        List<PlanEntity> result = new ArrayList<>();
        result.add(planList.get(0));
        for (int i = 1; i < planList.size(); i++) {
            if (!isSamePlan(planList.get(i), result.get(result.size() - 1))) {
                result.add(planList.get(i));
            }
        }
        return result;
    }

    /**
     * Two plans count as the same when their explain rows have equal length and match row by row
     * on operator and object name; other columns are ignored. Two empty explain lists count as the
     * same plan.
     */
    private boolean isSamePlan(PlanEntity cur, PlanEntity after) {
        List<? extends PlanPhysicalExplainEntity> explainsBefore = diagnoseContextService.getExplains(cur);
        List<? extends PlanPhysicalExplainEntity> explainsAfter = diagnoseContextService.getExplains(after);
        if (explainsBefore.size() != explainsAfter.size()) {
            return false;
        }
        for (int i = 0; i < explainsBefore.size(); i++) {
            PlanPhysicalExplainEntity lastExplain =
                    explainsBefore.get(i);
            PlanPhysicalExplainEntity curExplain =
                    explainsAfter.get(i);
            if (!StringUtils.equals(lastExplain.operator, curExplain.operator)
                    || !StringUtils.equals(lastExplain.objectName, curExplain.objectName)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Compares average CPU time before and after the plan change, first from SQL-audit aggregates
     * and then, if that is not a hit, from per-plan stats. It returns an unsaved diagnosis only on
     * a hit, and only when explains of both plans exist.
     */
    private SqlDiagnosisEntity diagnose(
            PlanEntity lastPlan,
            PlanEntity cur,
            long endCompareTime,
            Config config) {

        log.debug("diagnose last:{}, cur：{}, compare time:{}", toSimpleString(lastPlan), toSimpleString(cur), endCompareTime);

        QuerySqlAuditRawStatList query =
                QuerySqlAuditRawStatList.builder()
                        .obClusterId(cur.getObClusterId())
                        .clusterName(cur.getClusterName())
                        .obTenantId(cur.getObTenantId())
                        .obServerId(cur.getObServerId())
                        .sqlId(cur.getSqlId())
                        .obDbId(cur.getObDbId())
                        .startTimeUs(lastPlan.getFirstLoadTime())
                        .endTimeUs(cur.getFirstLoadTime())
                        .level(0)
                        .build();

        // The after-change window is from the current plan's load time to endCompareTime.
        query.setStartTimeUs(cur.getFirstLoadTime());
        query.setEndTimeUs(endCompareTime);

        SqlAuditRawStatEntity statAfterPlanChange = sqlAuditRawStatDao.queryBySql(query);

        log.debug("Sql:{}, statAfterPlanChange:{}, query range:{}-{}", cur.getSqlId(), toSimpleString(statAfterPlanChange),
                TimeUtils.usToUtc(query.getStartTimeUs()),
                TimeUtils.usToUtc(query.getEndTimeUs()));

        // A returned row with a null cluster id is treated the same as no row.
        if (statAfterPlanChange == null
                || statAfterPlanChange.getObClusterId() == null) {
            log.debug("can't find stat after plan change of sql:{}", cur.getSqlId());
            return null;
        }

        // If the after-change average is below cpuTimeLimitMs, the statement is skipped as too
        // cheap.
        if (config.getCpuTimeLimitMs().compareTo(SqlDiagnoseUtils.avgCpuTimeMs(statAfterPlanChange)) > 0) {
            log.debug("can't find stat after plan change of sql:{}", cur.getSqlId());
            return null;
        }

        // The baseline is the compareMin minutes before the current load, but never earlier than
        // the previous plan's load. With compareMin 5 and the current plan at 10:00, a previous
        // plan loaded at 09:58 gives 09:58–10:00, and one loaded at 09:00 gives 09:55–10:00.
        long queryStartTime =
                Math.max(lastPlan.getFirstLoadTime(),
                        cur.getFirstLoadTime() - TimeUtils.toUs(Duration.ofMinutes(config.getCompareMin())));
        query.setStartTimeUs(queryStartTime);
        query.setEndTimeUs(cur.getFirstLoadTime());
        SqlAuditRawStatEntity statBeforePlanChange = sqlAuditRawStatDao.queryBySql(query);

        log.debug("Sql:{}, statBeforePlanChange:{}, query range:{}-{}", cur.getSqlId(), toSimpleString(statBeforePlanChange),
                TimeUtils.usToUtc(query.getStartTimeUs()),
                TimeUtils.usToUtc(query.getEndTimeUs()));

        if (statBeforePlanChange == null || statBeforePlanChange.getObClusterId() == null) {
            log.debug("can't find stat before plan change of sql:{}", cur.getSqlId());
            return null;
        }

        // getMulti receives the after-change average, the tenant's table and a fallback of 3.0;
        // the result scales the baseline below.
        double multi = SqlDiagnoseUtils.getMulti(SqlDiagnoseUtils.avgCpuTimeMs(statAfterPlanChange), config.getCpuTimeMultiply(), 3.0);

        log.debug("Sql:{}, Compare audit stat with multiply:{}, avgCpuTime before plan change:{}, avgCpuTime after plan change:{}",
                cur.getSqlId(), multi,
                SqlDiagnoseUtils.avgCpuTimeMs(statBeforePlanChange),
                SqlDiagnoseUtils.avgCpuTimeMs(statAfterPlanChange));

        boolean isHitRule =
                SqlDiagnoseUtils.avgCpuTimeMs(statAfterPlanChange)
                        >= SqlDiagnoseUtils.avgCpuTimeMs(statBeforePlanChange) * multi;
        // If the audit aggregates show no hit, the comparison is repeated with per-plan stats,
        // which cover only executions of each specific plan.
        if (!isHitRule) {
            log.info("Sql:{}, Compare plan stat", cur.getSqlId());

            PlanRawStatEntity planRawStatAfterPlanChange;
            PlanRawStatEntity planRawStatBeforePlanChange;
            // With a union hash, the stats are matched by union hash; otherwise they are matched
            // by plan id together with first load time.
            if (!org.apache.commons.lang3.StringUtils.isEmpty(cur.planUnionHash)) {
                QueryPlanRawStatByPlanUnionHash planStatQuery =
                        QueryPlanRawStatByPlanUnionHash.builder()
                                .level(0)
                                .startTimeUs(cur.firstLoadTime)
                                .endTimeUs(endCompareTime)
                                .obClusterId(cur.obClusterId)
                                .clusterName(cur.clusterName)
                                .obTenantId(cur.obTenantId)
                                .obServerId(cur.obServerId)
                                .obDbId(cur.obDbId)
                                .sqlId(cur.sqlId)
                                .planUnionHash(cur.planUnionHash)
                                .build();

                planRawStatAfterPlanChange = planRawStatDao.queryLatestByPlanUnionHash(planStatQuery);
                if (planRawStatAfterPlanChange == null
                        || planRawStatAfterPlanChange.getObClusterId() == null) {
                    log.debug("can't find stat after plan change of sql:{}", cur.getSqlId());
                    return null;
                }

                double avgCpuTimeMsAfterPlanChange =
                        SqlDiagnoseUtils.safeAvgTimeMs(planRawStatAfterPlanChange.getCpuTimeUs(),
                                planRawStatAfterPlanChange.getExecutions());

                // The cheapness gate is applied again, this time to the per-plan average.
                if (config.getCpuTimeLimitMs().compareTo(avgCpuTimeMsAfterPlanChange) > 0) {
                    log.info("avgCpuTime after plan change is too small:{}, skip", avgCpuTimeMsAfterPlanChange);
                    return null;
                }

                // The same query object is reused for the baseline. It is rewritten to the
                // previous plan's window and the previous plan's union hash.
                planStatQuery.setStartTimeUs(lastPlan.getFirstLoadTime());
                planStatQuery.setEndTimeUs(cur.getFirstLoadTime());
                planStatQuery.setPlanUnionHash(lastPlan.planUnionHash);

                planRawStatBeforePlanChange = planRawStatDao.queryLatestByPlanUnionHash(planStatQuery);
            } else {
                QueryPlanRawStatByPlan planStatQuery =
                        QueryPlanRawStatByPlan.builder()
                                .level(0)
                                .startTimeUs(cur.firstLoadTime)
                                .endTimeUs(endCompareTime)
                                .obClusterId(cur.obClusterId)
                                .clusterName(cur.clusterName)
                                .obTenantId(cur.obTenantId)
                                .obServerId(cur.obServerId)
                                .planId(cur.planId)
                                .firstLoadTime(cur.firstLoadTime)
                                .build();

                planRawStatAfterPlanChange = planRawStatDao.queryLatestByPlan(planStatQuery);
                if (planRawStatAfterPlanChange == null
                        || planRawStatAfterPlanChange.getObClusterId() == null) {
                    log.debug("can't find stat after plan change of sql:{}", cur.getSqlId());
                    return null;
                }

                double avgCpuTimeMsAfterPlanChange =
                        SqlDiagnoseUtils.safeAvgTimeMs(planRawStatAfterPlanChange.getCpuTimeUs(),
                                planRawStatAfterPlanChange.getExecutions());

                if (config.getCpuTimeLimitMs().compareTo(avgCpuTimeMsAfterPlanChange) > 0) {
                    log.info("avgCpuTime after plan change is too small:{}, skip", avgCpuTimeMsAfterPlanChange);
                    return null;
                }

                // For the baseline, the plan-id query is rewritten to the previous plan's window,
                // plan id and load time.
                planStatQuery.setStartTimeUs(lastPlan.getFirstLoadTime());
                planStatQuery.setEndTimeUs(cur.getFirstLoadTime());
                planStatQuery.setPlanId(lastPlan.planId);
                planStatQuery.setFirstLoadTime(lastPlan.getFirstLoadTime());
                log.info("sqlId :{} query planStat before plan change with planId params:{}", cur.getSqlId(), planStatQuery);

                planRawStatBeforePlanChange = planRawStatDao.queryLatestByPlan(planStatQuery);
            }

            if (planRawStatBeforePlanChange == null
                    || planRawStatBeforePlanChange.getObClusterId() == null) {
                log.debug("can't find stat before plan change of sql:{}", cur.getSqlId());
                return null;
            }

            double avgCpuTimeMsBeforePlanChange =
                    SqlDiagnoseUtils.safeAvgTimeMs(planRawStatBeforePlanChange.getCpuTimeUs(),
                            planRawStatBeforePlanChange.getExecutions());
            double avgCpuTimeMsAfterPlanChange =
                    SqlDiagnoseUtils.safeAvgTimeMs(planRawStatAfterPlanChange.getCpuTimeUs(),
                            planRawStatAfterPlanChange.getExecutions());

            // The multiplier is recomputed from the per-plan after-change average, so it can
            // differ from the audit-based one.
            double multiOfPlanStat = SqlDiagnoseUtils.getMulti(avgCpuTimeMsAfterPlanChange, config.getCpuTimeMultiply(), 3.0);

            log.info("Sql:{}, Compare with multiply:{}, avgCpuTime before plan change:{}, avgCpuTime after plan change:{}",
                    cur.getSqlId(),
                    multiOfPlanStat,
                    avgCpuTimeMsBeforePlanChange,
                    avgCpuTimeMsAfterPlanChange);

            isHitRule = avgCpuTimeMsAfterPlanChange
                    >= avgCpuTimeMsBeforePlanChange * multiOfPlanStat;
        }

        // A hit still yields nothing unless explain rows exist for both plans.
        if (isHitRule) {
            log.info("Sql:{} hits rule", cur.getSqlId());

            List<? extends PlanPhysicalExplainEntity> explainEntitiesBefore =
                    diagnoseContextService.getExplains(lastPlan);
            if (CollectionUtils.isEmpty(explainEntitiesBefore)) {
                log.debug("Sql:{},can't find plan explain of last plan, skip", cur.getSqlId());
                return null;
            }
            List<? extends PlanPhysicalExplainEntity> explainEntitiesAfter =
                    diagnoseContextService.getExplains(cur);
            if (CollectionUtils.isEmpty(explainEntitiesAfter)) {
                log.debug("Sql:{}, can't find plan explain of current plan, skip", cur.getSqlId());
                return null;
            }

            // The base entity comes from the audit after-change aggregate even when the per-plan
            // stats decided the hit. The averages in the parameters likewise come from the audit
            // rows.
            SqlDiagnosisEntity diagnosis = SqlDiagnoseDataConverter.toBaseDiagnosisEntity(statAfterPlanChange);
            diagnosis.setDiagType(DIAGNOSE_TYPE.name());
            diagnosis.setFirstLoadTime(cur.getFirstLoadTime());
            diagnosis.setPlanId(cur.getPlanId());
            diagnosis.setObServerId(cur.getObServerId());
            diagnosis.setDiagParam(getDiagParam(statBeforePlanChange
                    , statAfterPlanChange,
                    explainEntitiesBefore,
                    explainEntitiesAfter,
                    lastPlan, cur));

            log.debug("Sql:{}, base diagnosis:{}", cur.getSqlId(), diagnosis);

            return diagnosis;
        }

        return null;
    }

    /**
     * Compact, null-safe rendering used only for debug logs.
     */
    public String toSimpleString(PlanEntity entity) {
        if (entity == null) {
            return null;
        }
        return String.format("obServerId:%d, planId:%d, firstLoadTime:%d, outlineData:%s",
                entity.obServerId,
                entity.planId,
                entity.firstLoadTime,
                entity.outlineData
        );
    }

    /**
     * Compact, null-safe rendering of the execution count and CPU time used in debug logs.
     */
    public String toSimpleString(SqlAuditRawStatEntity entity) {
        if (entity == null) {
            return null;
        }
        return String.format("exec:%d, sumCpuTimeUs:%d, avgCpuTimeMs:%f",
                entity.exec,
                entity.cpuTimeUs,
                SqlDiagnoseUtils.avgCpuTimeMs(entity)
        );
    }

    /**
     * Serialises the plan-comparison details to JSON for the diagnosis. Load times are converted
     * from microseconds to UTC, and both plan UIDs are included. alarm() later reads this JSON
     * back.
     */
    private String getDiagParam(SqlAuditRawStatEntity statBefore,
                                SqlAuditRawStatEntity statAfter,
                                List<? extends PlanPhysicalExplainEntity> explainsBefore,
                                List<? extends PlanPhysicalExplainEntity> explainsAfter,
                                PlanEntity lastPlan, PlanEntity cur) {
        SqlDiagnosis.PerformanceDegradationAfterPlanChanged param =
                new SqlDiagnosis.PerformanceDegradationAfterPlanChanged();
        param.setCurPlanHash(cur.getPlanHash());
        param.setCurPlanUnionHash(cur.getPlanUnionHash());
        param.setHistPlanHash(lastPlan.getPlanHash());
        param.setFirstLoadTimeOfCurPlan(TimeUtils.usToUtc(cur.getFirstLoadTime()));
        param.setFirstLoadTimeOfHistPlan(TimeUtils.usToUtc(lastPlan.getFirstLoadTime()));
        param.setHistPlanUnionHash(lastPlan.getPlanUnionHash());
        param.setHistAvgCpuTime(SqlDiagnoseUtils.avgCpuTimeMs(statBefore));
        param.setHistExecPs(SqlDiagnoseUtils.avgExecPs(statBefore));
        param.setHistPlanExplain(SqlDiagnoseDataConverter.toPlanSummery(explainsBefore));
        param.setCurAvgCpuTime(SqlDiagnoseUtils.avgCpuTimeMs(statAfter));
        param.setCurExecPs(SqlDiagnoseUtils.avgExecPs(statAfter));
        param.setCurPlanExplain(SqlDiagnoseDataConverter.toPlanSummery(explainsAfter));
        param.setCurPlanUid(PlanUid.from(cur).toString());
        param.setHistPlanUid(PlanUid.from(lastPlan).toString());
        return JsonUtils.toJsonString(param);

    }

    /**
     * Variant for the SQL-audit path, built from the advisor's plan details, whose load times are
     * used as they are. No plan UIDs are set here. When statBefore is null, the baseline average
     * falls back to the earlier plan's own avgCpuTime and the baseline execution rate is left
     * unset.
     */
    private String getDiagParam(SqlAuditRawStatEntity statBefore,
                                SqlAuditRawStatEntity target,
                                PlanStatDetail cur,
                                PlanStatDetail planBefore) {

        SqlDiagnosis.PerformanceDegradationAfterPlanChanged param =
                new SqlDiagnosis.PerformanceDegradationAfterPlanChanged();
        param.setCurPlanHash(cur.planHash);
        param.setHistPlanHash(planBefore.planHash);
        param.setHistPlanUnionHash(planBefore.getPlanUnionHash());
        param.setFirstLoadTimeOfCurPlan(cur.getFirstLoadTime());
        param.setFirstLoadTimeOfHistPlan(planBefore.getFirstLoadTime());
        if (cur.getPlanExplain() != null) {
            param.setCurPlanExplain(cur.getPlanExplain().getPlanOperationSummery());
        }
        if (planBefore.getPlanExplain() != null) {
            param.setHistPlanExplain(planBefore.getPlanExplain().getPlanOperationSummery());
        }
        if (statBefore != null) {
            param.setHistAvgCpuTime(SqlDiagnoseUtils.avgCpuTimeMs(statBefore));
            param.setHistExecPs(SqlDiagnoseUtils.avgExecPs(statBefore));
        } else {
            param.setHistAvgCpuTime(planBefore.avgCpuTime);
        }

        param.setCurAvgCpuTime(SqlDiagnoseUtils.avgCpuTimeMs(target));
        param.setCurExecPs(SqlDiagnoseUtils.avgExecPs(target));
        param.setCurPlanUnionHash(cur.getPlanUnionHash());
        param.setCurPlanHash(cur.planHash);
        return JsonUtils.toJsonString(param);
    }

    /**
     * Warms the global config entry at startup through loadConfig.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        loadConfig();
    }

    /**
     * Completes a diagnosis before it is saved: it fills in the database name and window, resolves
     * the SQL text, applies the filter and copies SQL metadata. A null return means the diagnosis
     * is dropped and must not be saved.
     */
    private SqlDiagnosisEntity postDiagnose(SqlDiagnosisEntity entity, Interval diagInterval) {
        log.debug("Post diagnose:{}", entity);

        // A blank database name is looked up first from the stat context; the SQL info below is
        // used only if the name is still blank.
        if (StringUtils.isBlank(entity.getDbName())) {
            entity.setDbName(statContextService.getDatabaseName(entity.getObClusterId(),
                    entity.getClusterName(),
                    entity.getObTenantId(),
                    entity.getObDbId()));
        }

        entity.setBeginIntervalTime(TimeUtils.toUs(diagInterval.start));
        entity.setEndIntervalTime(TimeUtils.toUs(diagInterval.end));

        String sqlTextForFilter;
        SqlInfo sqlInfoForMeta;
        // When the entity carries no SQL text, the text is looked up from its audit entity. A
        // missing lookup or a blank statement drops the diagnosis.
        if (StringUtils.isEmpty(entity.getSqlText())) {
            SqlInfo sqlInfo = sqlTextService.getAny(entity.getSqlAuditRawStatEntity());
            log.debug("Found sql info:{}, for sql:{}", sqlInfo, entity.getSqlId());
            if (sqlInfo == null || StringUtils.isBlank(sqlInfo.getStatement())) {
                return null;
            }
            sqlTextForFilter = sqlInfo.sqlText;
            sqlInfoForMeta = sqlInfo;
        } else {
            sqlTextForFilter = entity.getSqlText();
            sqlInfoForMeta = entity.getSqlInfo();
        }

        // A true result from the filter means the diagnosis is suppressed.
        if (diagnosisFilter.filter(entity, sqlTextForFilter)) {
            log.debug("Filtered plan-change diagnosis, sqlId={}", entity.getSqlId());
            return null;
        }

        if (sqlInfoForMeta != null) {

            if (StringUtils.isBlank(entity.getDbName()) && StringUtils.isNotBlank(sqlInfoForMeta.dbName)) {
                entity.setDbName(sqlInfoForMeta.dbName);

            }
            // The short text, user name and SQL info always overwrite the entity's values when SQL
            // info is available.
            entity.setSqlTextShort(sqlInfoForMeta.getSqlTextShort());
            entity.setUserName(sqlInfoForMeta.userName);
            entity.setSqlInfo(sqlInfoForMeta);
        }

        log.debug("Find out anomaly sql:{}", entity);

        return entity;
    }


    /**
     * Reloads only when the changed keys include this diagnose type's config key.
     */
    @Override
    public void onApplicationEvent(EnvironmentChangeEvent event) {
        if (event.getKeys().contains(DIAGNOSE_TYPE.getConfigKey())) {
            loadConfig();
        }
    }

    /**
     * Synchronized so that concurrent reloads cannot interleave the clear with the rewarm. Every
     * tenant entry is dropped, then only the global entry is reloaded.
     */
    private synchronized void loadConfig() {
        configCache.invalidateAll();
        configCache.get(GLOBAL_CONFIG_KEY);
    }

    /**
     * Public check that uses the cached config for the tenant.
     */
    public boolean isEnable(Tenant tenant) {
        return isEnable(tenant, getConfig(tenant));
    }

    /**
     * A null enabled value means on. For non-system tenants, enabled alone decides. For the system
     * tenant (ObTenantId <= 1), enabled must be true and sysTenantEnabled must be true or null. So
     * enabled=true with sysTenantEnabled=false disables only the system tenant.
     */
    private boolean isEnable(Tenant tenant, Config config) {
        if (config.enabled == null) {
            return true;
        }
        if (tenant.getObTenantId() > 1L) { // 非系统租户使用 enabled 决定开关
            return config.enabled;
        } else { // 系统租户使用 enabled + sysTenantEnabled 决定开关
            return config.enabled &&
                    (config.sysTenantEnabled == null || config.sysTenantEnabled);
        }
    }

    /**
     * Builds labels from the diagnosis and from the JSON it carries back, then creates an active
     * alarm. The plan-cache flush runs before creation, and its outcome becomes a label. Any
     * exception, such as a parse error, a null baseline average or a failed flush, is logged and
     * the alarm is skipped; the diagnosis stays saved.
     */
    public void alarm(SqlDiagnosisEntity diagnosis, Config config) {
        try {
            OcpLabels labels = SqlDiagnoseDataConverter.toBaseAlarmLabels(diagnosis);

            String diagParam = diagnosis.getDiagParam();
            SqlDiagnosis.PerformanceDegradationAfterPlanChanged param = JacksonFactory.jsonMapper()
                    .readValue(diagParam, SqlDiagnosis.PerformanceDegradationAfterPlanChanged.class);

            labels.put("recommend_operations", RECOMMEND_OPERATIONS);
            labels.put("sql_baseline_cpu_time_ms", param.getHistAvgCpuTime().toString());
            labels.put("plan_hash_of_current_plan", param.getUnsignedCurPlanHash());
            labels.put("plan_hash_of_recommend_plan", param.getUnsignedHistPlanHash());
            OcpAlarm alarm = new OcpAlarm();
            alarm.setLabels(labels);
            alarm.setAlarmType(ALARM_TYPE);

            labels.put("auto_flushed_plan_cache", String.valueOf(flushPlanCache(diagnosis, config)));
            alarm.setStatus(OcpAlarmStatus.ACTIVE);
            alarmService.create(alarm);
        } catch (Exception e) {
            log.warn("Alarm for:{} failed", diagnosis, e);
        }
    }

    /**
     * Flushes only when the tenant has enabled it (off by default) and the average elapsed time
     * per execution is not below the threshold. With the default of 50.0, an average of 30 is
     * skipped. It returns the tuning service's result, or false when skipped.
     */
    private boolean flushPlanCache(SqlDiagnosisEntity diagnosis, Config config) {
        if (!config.autoFlushPlanCache) {
            log.info("Auto flushing plan cache is disabled");
            return false;
        }
        Double avgElapsedTime = SqlStatUtils.avgUsTime(diagnosis.getElapsedTimeUs(), diagnosis.getExecs());
        if (Double.compare(avgElapsedTime, config.minElapsedTimeMsForFlushingPlanCache) < 0) {
            log.info("Elapsed time:{} is lower than {}, abort flushing plan cache for:{}", avgElapsedTime,
                    config.minElapsedTimeMsForFlushingPlanCache,
                    diagnosis.getSqlId());
            return false;
        }
        return sqlTuningService.flushPlanCacheBySystem(diagnosis.getClusterId(),
                diagnosis.getTenantName(),
                diagnosis.getSqlInfo());
    }

    /**
     * Reads the tenant's settings under the diagnose type's config key; a fresh Config with the
     * defaults below is passed as the fallback.
     */
    private Config loadCacheConfig(ConfigKey key) throws Exception {
        return loadTenantConfig(key.clusterId, key.tenantId, DIAGNOSE_TYPE.getConfigKey(), Config.class, new Config());
    }

    /**
     * Per-tenant detector settings, read through loadTenantConfig; the initial values here are the
     * defaults.
     */
    @Data
    static class Config {

        private Boolean enabled = true;
        private Boolean sysTenantEnabled = true;
        private Integer level = 0;
        /**
         * Minutes used both for the after-change window length and for the maximum reach of the
         * baseline window before the current plan.
         */
        private Long compareMin = 5L;
        /**
         * Multiplier table passed to getMulti; a larger key carries a smaller multiplier, and the
         * key 0 carries 50.0.
         */
        private Map<Long, Double> cpuTimeMultiply = new HashMap<Long, Double>() {{
            put(1_000_000L, 6.0);
            put(100_000L, 8.0);
            put(10_000L, 10.0);
            put(1_000L, 30.0);
            put(0L, 50.0);
        }};

        /**
         * Maximum number of plans read per tenant and window in getDiagTargets.
         */
        private Long limit = 2000L;
        /**
         * Minimum average CPU time, in milliseconds, for a statement to be diagnosed at all.
         */
        private Double cpuTimeLimitMs = 1.0;
        private boolean alarm = true;

        /**
         * Off by default, so alarms record auto_flushed_plan_cache as false unless a tenant turns
         * this on.
         */
        private boolean autoFlushPlanCache = false;

        private double minElapsedTimeMsForFlushingPlanCache = 50.0;
    }


    /**
     * Grouping key for plans; the generated equals and hashCode cover all seven fields, so
     * groupingBy buckets plans by value, and null fields compare equal.
     */
    @EqualsAndHashCode
    @AllArgsConstructor
    private static class PlanGroupKey {
        public Long obClusterId;
        public String clusterName;
        public Long obTenantId;
        public Long obDbId;
        public Long obServerId;
        public String sqlId;
        public Integer type;
    }
}
