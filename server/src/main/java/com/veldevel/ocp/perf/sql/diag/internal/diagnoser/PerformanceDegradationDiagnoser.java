/*
 * Flags SQL statements whose average CPU time per execution has risen sharply against an earlier
 * baseline, and turns each hit into a performance-degradation diagnosis. getDiagnoseTargets
 * fetches candidate raw stats for a tenant and interval, filtered by configured thresholds.
 * diagnoseSingle compares each candidate with a baseline in up to two stages and stops at the
 * first stage that matches. A match is built into a SqlDiagnosisEntity carrying JSON parameters,
 * and can raise an alarm that may also flush the plan cache. Settings for every lookup are read
 * per scope through one Caffeine cache with a three-minute expiry.
 */
package com.veldevel.ocp.perf.sql.diag.internal.diagnoser;

import static com.veldevel.ocp.common.json.JsonUtils.fromJson;
import static com.veldevel.ocp.common.json.JsonUtils.toJsonString;
import static com.veldevel.ocp.common.time.TimeUtils.toLocalString;
import static com.veldevel.ocp.common.time.TimeUtils.toUs;
import static com.veldevel.ocp.common.time.TimeUtils.usToUtc;
import static com.veldevel.ocp.common.util.StringUtils.isBlank;
import static com.veldevel.ocp.common.util.StringUtils.isEmpty;
import static com.veldevel.ocp.perf.sql.diag.util.SqlDiagnoseUtils.avgCpuTimeMs;
import static com.veldevel.ocp.perf.sql.diag.util.SqlDiagnoseUtils.avgExecPs;
import static com.veldevel.ocp.perf.sql.diag.util.SqlDiagnoseUtils.getMulti;
import static com.veldevel.ocp.perf.sql.util.SqlStatUtils.avgUsTime;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpAlarmStatus;
import com.veldevel.ocp.alarm.model.OcpLabels;
import com.veldevel.ocp.common.lang.Pair;
import com.veldevel.ocp.common.time.Interval;
import com.veldevel.ocp.common.time.TimeUtils;
import com.veldevel.ocp.obops.tenant.model.Tenant;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObServer;
import com.veldevel.ocp.perf.sql.diag.entity.SqlDiagnosisEntity;
import com.veldevel.ocp.perf.sql.diag.enums.SqlDiagnoseType;
import com.veldevel.ocp.perf.sql.diag.model.SqlDiagnosis.PerformanceDegradation;
import com.veldevel.ocp.perf.sql.diag.util.SqlDiagnoseDataConverter;
import com.veldevel.ocp.perf.sql.entity.SqlAuditRawStatEntity;
import com.veldevel.ocp.perf.sql.entity.SqlAuditStatBaseEntity;
import com.veldevel.ocp.perf.sql.model.SqlAuditStatSummary;
import com.veldevel.ocp.perf.sql.model.SqlInfo;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlAuditRawStatList;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
public class PerformanceDegradationDiagnoser extends AbstractSqlPerfDiagnoser {

    private static final String ALARM_TYPE = "oas_anomaly_sql_from_sql_inspection_perf_degradation";
    /**
     * Written as the recommend_operations label on every alarm raised here.
     */
    private static final String RECOMMEND_OPERATIONS = "FLUSHING_PLAN_CACHE";

    /**
     * Holds one Config per scope; entries expire three minutes after they are written, so edited
     * settings take effect within that time even without loadConfig. A fresh Config with default
     * values is passed to loadConfigByKey.
     */
    private final LoadingCache<ConfigScope, Config> configCache = Caffeine.newBuilder()
            .expireAfterWrite(Duration.ofMinutes(3))
            .build(key -> loadConfigByKey(key, Config.class, new Config()));

    /**
     * The three overloads map a tenant, a summary or a raw stat to a ConfigScope, so all of them
     * share one cache.
     */
    private Config getConfig(Tenant tenant) {
        return configCache.get(toConfigScope(tenant));
    }

    private Config getConfig(SqlAuditStatSummary sqlAuditStatSummary) {
        return configCache.get(toConfigScope(sqlAuditStatSummary));
    }

    private Config getConfig(SqlAuditRawStatEntity entity) {
        return configCache.get(toConfigScope(entity));
    }

    @Override
    public List<SqlAuditRawStatEntity> getDiagnoseTargets(Pair<Tenant, ObServer> pair, Interval interval) {
        // Thresholds for the candidate query come from the config of the pair's tenant.
        Config config = getConfig(pair.getLeft());
        return rawStatDao.queryForPerfDegradationDetection(
                getSqlAuditQueryParam(pair,
                        TimeUtils.toUs(interval.start), TimeUtils.toUs(interval.end), config));
    }

    @Override
    public List<SqlDiagnosisEntity> diagnoseSingle(SqlAuditRawStatEntity entity, Interval interval) {
        Config config = getConfig(entity);
        SqlDiagnosisEntity result = null;
        // First stage: a null compareMin means an hourly comparison one hour back. A positive
        // compareMin uses the raw stats of that many minutes just before the interval. Zero or a
        // negative value skips this stage.
        if (config.getCompareMin() == null) {
            result = diagnoseSingle(entity, interval, TimeUnit.HOURS, 1L, config);
        } else if (config.getCompareMin() > 0L) {
            result = diagnoseSingle(entity, interval, TimeUnit.MINUTES, config.getCompareMin(), config);
        }
        // Only when the first stage finds nothing does the hour-based second stage run, so at most
        // one diagnosis is returned.
        if (result != null) {
            // Alarming is optional; the diagnosis is returned whether or not an alarm is raised or
            // succeeds.
            if (config.alarm) {
                alarm(result, config);
            }
            return Collections.singletonList(result);
        }

        // With the default compareHour of 23, the baseline is the snapshot 23 hours back. A value
        // of zero or less disables this stage.
        if (config.getCompareHour() > 0L) {
            result = diagnoseSingle(entity, interval, TimeUnit.HOURS, config.getCompareHour(), config);
        }
        if (result != null) {
            if (config.alarm) {
                alarm(result, config);
            }
            return Collections.singletonList(result);
        }
        return Collections.emptyList();
    }

    private SqlDiagnosisEntity diagnoseSingle(SqlAuditRawStatEntity entity, Interval interval,
            TimeUnit timeUnit, Long value, Config config) {
        SqlAuditStatBaseEntity before;
        // Minute mode builds a window that ends at interval start. For example, with value 10 and
        // a start of 12:00, the window is 11:50 to 12:00.
        if (TimeUnit.MINUTES.equals(timeUnit)) {
            QuerySqlAuditRawStatList query = QuerySqlAuditRawStatList.builder()
                    .obClusterId(entity.getObClusterId())
                    .clusterName(entity.getClusterName())
                    .obTenantId(entity.getObTenantId())
                    .obDbId(entity.getObDbId())
                    .sqlId(entity.getSqlId())
                    .level(config.getLevel())
                    .startTimeUs(toUs(interval.start) - toUs(Duration.ofMinutes(value)))
                    .endTimeUs(toUs(interval.start))
                    .build();
            before = rawStatDao.queryBySql(query);
        } else {
            // Hour mode takes its baseline from getPreviousSqlAuditStatSnapshot and passes the
            // hour count as the offset.
            before = getPreviousSqlAuditStatSnapshot(entity, interval, value);
        }
        // Even after degradation is detected, getDiagResult can return null, which lets the caller
        // fall through to the next stage.
        if (isPerfDegree(entity, before, config)) {
            return getDiagResult(entity, before, timeUnit, value);
        }
        return null;
    }

    private SqlDiagnosisEntity getDiagResult(SqlAuditRawStatEntity cur, SqlAuditStatBaseEntity before, TimeUnit timeUnit,
            Long value) {
        SqlInfo sqlInfo = sqlTextService.getAny(cur);
        // A hit without SQL text or a statement is dropped instead of being reported.
        if (sqlInfo == null || isEmpty(sqlInfo.sqlText) || isBlank(sqlInfo.getStatement())) {
            return null;
        }
        SqlDiagnosisEntity diagnosis = SqlDiagnoseDataConverter.toBaseDiagnosisEntity(cur);
        diagnosis.setSqlTextShort(sqlInfo.getSqlTextShort());
        diagnosis.setUserName(sqlInfo.userName);
        diagnosis.setDbName(sqlInfo.dbName);
        diagnosis.setSqlText(sqlInfo.sqlText);
        diagnosis.setDiagType(getDiagType().name());
        diagnosis.setTenantName(sqlInfo.tenantName);
        diagnosis.setTenantId(sqlInfo.tenantId);
        diagnosis.setClusterId(sqlInfo.clusterId);
        diagnosis.setSqlInfo(sqlInfo);
        // The JSON written here is parsed again by alarm to build its labels.
        diagnosis.setDiagParam(getDiagParam(cur, before, timeUnit, value));
        return diagnosis;
    }

    private String getDiagParam(SqlAuditRawStatEntity cur, SqlAuditStatBaseEntity before, TimeUnit timeUnit,
            Long value) {
        // Current and baseline averages are stored side by side. compareTime and timeUnit record
        // which stage matched, and the baseline window's microsecond bounds are converted to UTC.
        PerformanceDegradation param = new PerformanceDegradation();
        param.setCurExecPs(avgExecPs(cur));
        param.setCurAvgCpuTime(avgUsTime(cur.getCpuTimeUs(), cur.getExec()));
        param.setCurAvgElapsedTime(avgUsTime(cur.getElapsedTimeUs(), cur.getExec()));
        param.setHistAvgCpuTime(avgUsTime(before.getCpuTimeUs(), before.getExec()));
        param.setHistAvgElapsedTime(avgUsTime(before.getElapsedTimeUs(), before.getExec()));
        param.setHistExecPs(avgExecPs(before));
        param.setCompareTime(value);
        param.setTimeUnit(timeUnit);
        param.setBaselineStartTime(usToUtc(before.getStartTimeUs()));
        param.setBaselineEndTime(usToUtc(before.getEndTimeUs()));
        log.debug("{}, diagParam:{}, {}", cur.getSqlId(), timeUnit, value);
        return toJsonString(param);
    }

    @Override
    public SqlDiagnoseType getDiagType() {
        return SqlDiagnoseType.PERFORMANCE_DEGRADATION;
    }

    /**
     * Only the tenant half of the pair is read. The query scopes to that tenant's cluster and
     * tenant id and applies every candidate threshold from the config.
     */
    private QuerySqlAuditRawStatList getSqlAuditQueryParam(
            Pair<Tenant, ObServer> pair, long startTimeUs, long endTimeUs, Config config) {
        Tenant tenant = pair.getLeft();
        return QuerySqlAuditRawStatList.builder()
                .level(config.getLevel())
                .obClusterId(tenant.getObClusterId())
                .clusterName(tenant.getClusterName())
                .obTenantId(tenant.getObTenantId())
                .startTimeUs(startTimeUs)
                .endTimeUs(endTimeUs)
                .affectedRows(config.getAffectedRowsLimit())
                .execPs(config.getExecPsLimit())
                .cpuTimeUs(config.getCpuTimeLimitUs())
                .maxCpuTimeUs(config.getMaxCpuTimeLimitUs())
                .limit(config.getLimit())
                .build();
    }

    /**
     * The guards run in order: no baseline, a baseline with zero CPU time, and a baseline with
     * fewer executions than execLimit (default 5). Any of these means the statement is not
     * degraded. Exceptions are logged and also treated as not degraded.
     */
    private boolean isPerfDegree(SqlAuditRawStatEntity cur, SqlAuditStatBaseEntity before, Config config) {
        try {
            if (before == null) {
                return false;
            }
            if (before.getCpuTimeUs() == 0) {
                return false;
            }
            if (before.getExec() < config.getExecLimit()) {
                return false;
            }
            if (!isPerfDegree(avgCpuTimeMs(cur), avgCpuTimeMs(before), cur)) {
                return false;
            }
            return true;
        } catch (Exception e) {
            log.warn("Error in comparing {} and {}, with config {}", cur, before, config, e);
            return false;
        }
    }

    /**
     * Degradation needs the current average to be strictly above baseline times multiplier. For
     * example, with a baseline of 2.0 and a multiplier of 10, 20.0 is not degraded but 20.1 is.
     * The multiplier comes from getMulti over the configured map, with 6.0 as its third argument.
     */
    public boolean isPerfDegree(Double avgCpuTime, Double avgCpuTimeBefore,
            SqlAuditRawStatEntity entity) {
        Config config = getConfig(entity);
        Map<Long, Double> cpuTimeMultiply = config.getCpuTimeMultiply();
        double multi = getMulti(avgCpuTime, cpuTimeMultiply, 6.0);
        return Double.compare(avgCpuTime, avgCpuTimeBefore * multi) > 0;
    }

    /**
     * Applies the same rule, but resolves the config from a summary's scope, for callers that hold
     * aggregated stats instead of a raw entity.
     */
    public boolean isPerfDegree(Double avgCpuTime, Double avgCpuTimeBefore,
            SqlAuditStatSummary sqlAuditStatSummary) {
        Config config = getConfig(sqlAuditStatSummary);
        Map<Long, Double> cpuTimeMultiply = config.getCpuTimeMultiply();
        double multi = getMulti(avgCpuTime, cpuTimeMultiply, 6.0);
        return Double.compare(avgCpuTime, avgCpuTimeBefore * multi) > 0;
    }

    /**
     * Synchronized so that concurrent reloads do not interleave. Every scope is dropped and only
     * the global entry is loaded at once; other scopes reload on their next access.
     */
    @Override
    public synchronized boolean loadConfig() {
        configCache.invalidateAll();
        configCache.get(GLOBAL_CONFIG_KEY);
        return true;
    }

    @Override
    public boolean isEnable() {
        // The cast selects the Tenant overload of getConfig, since null would otherwise match all
        // three.
        return getConfig((Tenant) null).isEnabled();
    }

    @Override
    public boolean isEnable(Tenant tenant) {
        Config config = getConfig(tenant);
        // The sys tenant additionally requires sysTenantEnabled.
        if (tenant.getObTenantId() > 1L) {
            return config.isEnabled();
        }
        // Reached for tenant ids of 1 or below. A null sysTenantEnabled counts as on, so only an
        // explicit false blocks these ids.
        return config.isEnabled() && (config.sysTenantEnabled == null || config.sysTenantEnabled);
    }

    /**
     * Labels are rebuilt from the diagnosis's own JSON parameters. Any failure while parsing,
     * labelling, flushing or creating the alarm is logged and swallowed.
     */
    public void alarm(SqlDiagnosisEntity diagnosis, Config config) {
        try {
            OcpLabels labels = SqlDiagnoseDataConverter.toBaseAlarmLabels(diagnosis);
            String diagParam = diagnosis.getDiagParam();
            PerformanceDegradation param = fromJson(diagParam, PerformanceDegradation.class);
            labels.put("baseline_start_time", toLocalString(param.getBaselineStartTime()));
            labels.put("baseline_end_time", toLocalString(param.getBaselineEndTime()));
            labels.put("sql_baseline_cpu_time_ms", param.getHistAvgCpuTime().toString());
            if (param.getHistAvgElapsedTime() != null) {
                // The elapsed-time label is added only when a baseline elapsed average exists.
                labels.put("sql_baseline_elapsed_time_ms", param.getHistAvgElapsedTime().toString());
            }
            labels.put("recommend_operations", RECOMMEND_OPERATIONS);
            OcpAlarm alarm = new OcpAlarm();
            alarm.setLabels(labels);
            alarm.setAlarmType(ALARM_TYPE);
            alarm.setStatus(OcpAlarmStatus.ACTIVE);
            // The flush runs before alarmService.create, so its true or false result is recorded
            // on the alarm. If the flush throws, no alarm is created.
            labels.put("auto_flushed_plan_cache", String.valueOf(flushPlanCache(diagnosis, config)));
            alarmService.create(alarm);
        } catch (Exception e) {
            log.warn("Alarm for:{} failed", diagnosis, e);
        }
    }

    /**
     * The flush happens only when autoFlushPlanCache is true (default false) and the average
     * elapsed time is at least minElapsedTimeMsForFlushingPlanCache. With the default of 50, an
     * average of 40 aborts while exactly 50 proceeds.
     */
    private boolean flushPlanCache(SqlDiagnosisEntity diagnosis, Config config) {
        if (!config.autoFlushPlanCache) {
            log.info("Auto flushing plan cache is disabled");
            return false;
        }
        Double avgElapsedTime = avgUsTime(diagnosis.getElapsedTimeUs(), diagnosis.getExecs());
        if (Double.compare(avgElapsedTime, config.minElapsedTimeMsForFlushingPlanCache) < 0) {
            log.info("Elapsed time:{} is lower than {}, abort flushing plan cache", avgElapsedTime,
                    config.minElapsedTimeMsForFlushingPlanCache);
            return false;
        }
        return sqlTuningService.flushPlanCacheBySystem(diagnosis.getClusterId(), diagnosis.getTenantName(),
                diagnosis.getSqlInfo());
    }

    /**
     * Mutable settings filled by loadConfigByKey. The defaults below apply to anything left unset,
     * and code in this class also reads several fields directly.
     */
    @Data
    private static class Config {
        private Boolean sysTenantEnabled = true;
        /**
         * Off by default, so the diagnoser stays inactive until it is configured.
         */
        private boolean enabled = false;
        private Integer level = 0;
        private Long cpuTimeLimitUs = 10000L;
        private Long maxCpuTimeLimitUs = 30000L;
        private Long compareHour = 23L;
        /**
         * Left null by default, which makes the first stage an hourly comparison one hour back
         * instead of a minute-based one.
         */
        private Long compareMin = null;
        private Long execLimit = 5L;
        private Long affectedRowsLimit = 100L;
        private Double execPsLimit = 5D;
        private Double execPsMultiply = 0.5;
        /**
         * Keys paired with CPU-time multipliers and handed to getMulti. The double-brace
         * initializer creates an anonymous HashMap subclass for each Config instance.
         */
        private Map<Long, Double> cpuTimeMultiply = new HashMap<Long, Double>() {
            {
                put(1000_000L, 6.0);
                put(100_000L, 8.0);
                put(10000L, 10.0);
                put(1000L, 30.0);
                put(0L, 50.0);
            }
        };
        private Long limit = 1000L;
        private boolean alarm = true;
        private boolean autoFlushPlanCache = false;
        private double minElapsedTimeMsForFlushingPlanCache = 50D;
    }
}
