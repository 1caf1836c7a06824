/*
 * Detects sudden rises in a SQL statement's executions per second from raw SQL audit statistics.
 * getDiagnoseTargets fetches the candidate rows for one tenant and time interval. diagnoseSingle
 * then compares each candidate with the same statement's history over the preceding minutes and
 * emits one diagnosis entity when the current rate exceeds both a scaled average and the average
 * plus a scaled deviation. Thresholds come from a per-scope Config held in a cache that expires
 * entries three minutes after loading; loadConfig clears that cache and reloads the global entry.
 */
package com.veldevel.ocp.perf.sql.diag.internal.diagnoser;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.lang.Pair;
import com.veldevel.ocp.common.time.Interval;
import com.veldevel.ocp.common.time.TimeUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.obops.tenant.model.Tenant;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObServer;
import com.veldevel.ocp.perf.sql.diag.entity.SqlDiagnosisEntity;
import com.veldevel.ocp.perf.sql.diag.enums.SqlDiagnoseType;
import com.veldevel.ocp.perf.sql.diag.model.SqlDiagnosis;
import com.veldevel.ocp.perf.sql.diag.util.SqlDiagnoseDataConverter;
import com.veldevel.ocp.perf.sql.diag.util.SqlDiagnoseUtils;
import com.veldevel.ocp.perf.sql.entity.SqlAuditRawStatEntity;
import com.veldevel.ocp.perf.sql.entity.SqlAuditStatBaseEntity;
import com.veldevel.ocp.perf.sql.model.SqlInfo;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlAuditRawStatList;
import com.veldevel.ocp.perf.sql.util.SqlStatUtils;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Slf4j
@Component
@SuppressWarnings("checkstyle:OverloadMethodsDeclarationOrder")
public class ExecutionSpikeDiagnoser extends AbstractSqlPerfDiagnoser {

    /**
     * Cache misses call loadConfigForScope, so changes to stored configuration are picked up
     * within three minutes of an entry being loaded.
     */
    private final LoadingCache<ConfigScope, Config> configCache = Caffeine.newBuilder()
        .expireAfterWrite(Duration.ofMinutes(3))
        .build(scope -> loadConfigForScope(scope));

    /**
     * isEnable() calls this overload with a null tenant.
     */
    private Config getConfig(Tenant tenant) {
        return configCache.get(toConfigScope(tenant));
    }

    private Config getConfig(SqlAuditRawStatEntity entity) {
        return configCache.get(toConfigScope(entity));
    }

    @Override
    public List<SqlAuditRawStatEntity> getDiagnoseTargets(Pair<Tenant, ObServer> pair, Interval interval) {
        // Only the tenant part of the pair chooses the config scope.
        Config config = getConfig(pair.getLeft());
        // The interval bounds are converted to microseconds to match the audit timestamps.
        return rawStatDao.queryForExecutionSpikeDetection(getSqlAuditQueryParam(
                pair, TimeUtils.toUs(interval.start), TimeUtils.toUs(interval.end),  config));
    }

    @Override
    public List<SqlDiagnosisEntity> diagnoseSingle(SqlAuditRawStatEntity entity, Interval interval) {
        Config config = getConfig(entity);
        // The history window covers compareMin minutes (20 by default) and ends at the candidate's
        // own start time.
        QuerySqlAuditRawStatList query = getSqlAuditQueryParam(
                entity, entity.getStartTimeUs() - TimeUtils.toUs(Duration.ofMinutes(config.getCompareMin())),
                entity.getStartTimeUs(), config);
        List<SqlAuditRawStatEntity> entities = rawStatDao.queryByBatch(query);
        // With fewer history points than pointsLimit (5 by default), the statistics are judged too
        // thin and nothing is reported.
        if (entities.size() < config.getPointsLimit()) {
            return Collections.emptyList();
        }
        List<Double> execPsHist = entities.stream()
                .map(SqlDiagnoseUtils::avgExecPs)
                .collect(Collectors.toList());
        OptionalDouble average = execPsHist.stream().mapToDouble(n -> n).average();
        // The average is empty only for an empty list, which can get past the check above only
        // when pointsLimit is zero or negative.
        if (!average.isPresent()) {
            return Collections.emptyList();
        }
        double avgExecPs = average.getAsDouble();
        double stdExecPs = SqlDiagnoseUtils.std(execPsHist);
        double curExecPs = SqlDiagnoseUtils.avgExecPs(entity);
        // Worked example of the test below: with an average of 10, a deviation of 2, avgMulti 3
        // and stdMulti 15, the rate must exceed both 30 and 40, so only rates above 40 count as a
        // spike.
        double avgMulti = SqlDiagnoseUtils.getMulti(curExecPs, config.getAvgExecutionMultiply(), 6.0);
        // The deviation multiplier is looked up by the coefficient of variation in percent; a zero
        // average makes that ratio non-finite.
        double stdMulti = SqlDiagnoseUtils.getMulti(stdExecPs / avgExecPs * 100, config.getStdExecutionMultiply(), 6.0);
        // A spike must exceed both the scaled average and the average plus the scaled deviation
        if (curExecPs > avgExecPs * avgMulti && curExecPs > avgExecPs + stdExecPs * stdMulti) {
            // A spike whose SQL text or statement cannot be resolved is dropped rather than
            // reported without text.
            SqlInfo sqlInfo = sqlInfoCacheService.get(entity);
            if (sqlInfo == null
                || StringUtils.isEmpty(sqlInfo.sqlText)
                || StringUtils.isBlank(sqlInfo.getStatement())) {
                return Collections.emptyList();
            }
            SqlDiagnosisEntity diagnosis = SqlDiagnoseDataConverter.toBaseDiagnosisEntity(entity);
            diagnosis.setSqlTextShort(sqlInfo.sqlTextShort);
            diagnosis.setUserName(sqlInfo.userName);
            diagnosis.setDbName(sqlInfo.dbName);
            diagnosis.setSqlText(sqlInfo.sqlText);
            diagnosis.setDiagType(getDiagType().name());
            SqlDiagnosis.ExecutionSpike param = new SqlDiagnosis.ExecutionSpike();
            param.setCurAvgExecPs(curExecPs);
            param.setHistAvgExecPs(avgExecPs);
            param.setHistStdExecPs(stdExecPs);
            param.setCurAvgCpuTime(SqlStatUtils.avgUsTime(entity.getCpuTimeUs(), entity.getExec()));
            // The historical CPU time is total CPU time divided by total executions, so busier
            // points weigh more than a plain mean of per-point averages.
            long sumCpuTimeUs = entities.stream().mapToLong(SqlAuditStatBaseEntity::getCpuTimeUs).sum();
            long executions = entities.stream().mapToLong(SqlAuditStatBaseEntity::getExec).sum();
            param.setHistAvgCpuTime(SqlStatUtils.avgUsTime(sumCpuTimeUs, executions));
            param.setBatchSize(config.getBatchSizeUs());
            param.setBatchTime(entity.getBatchTime());
            diagnosis.setDiagParam(JsonUtils.toJsonString(param));
            return Collections.singletonList(diagnosis);
        }
        return Collections.emptyList();
    }

    @Override
    public SqlDiagnoseType getDiagType() {
        return SqlDiagnoseType.EXECUTION_SPIKE;
    }

    private QuerySqlAuditRawStatList getSqlAuditQueryParam(
            Pair<Tenant, ObServer> pair, long startTimeUs, long endTimeUs, Config config) {

        // The ObServer half of the pair is not read, so the query spans the whole tenant.
        Tenant tenant = pair.getLeft();
        // Target selection filters by the configured CPU time and execution-rate thresholds and
        // caps the row count with limit.
        return QuerySqlAuditRawStatList.builder()
                .level(config.getLevel())
                .obClusterId(tenant.getObClusterId())
                .clusterName(tenant.getClusterName())
                .obTenantId(tenant.getObTenantId())
                .batchSize(config.getBatchSizeUs())
                .cpuTimeUs(config.getCpuTimeLimitUs())
                .execPs(config.getExecPsLimit())
                .startTimeUs(startTimeUs)
                .endTimeUs(endTimeUs)
                .limit(config.getLimit())
                .build();
    }

    /**
     * The history query narrows to one database and SQL id and sets no execution-rate filter or
     * row limit, so every point of that statement in the window is returned.
     */
    private QuerySqlAuditRawStatList getSqlAuditQueryParam(
            SqlAuditRawStatEntity entity, long startTimeUs, long endTimeUs, Config config) {

        // Spring's Assert throws IllegalArgumentException when a loaded config leaves one of these
        // fields null.
        Assert.notNull(config.getCpuTimeLimitUs(), "CpuTimeLimitUs, can't be null");
        Assert.notNull(config.getLevel(), "Level of ob_hist_sql_audit_stat, can't be null");
        Assert.notNull(config.getExecPsLimit(),
                "ExecPsLimit() of ob_hist_sql_audit_stat, can't be null");
        Assert.notNull(config.getLimit(),
                "Limit of diag targets, can't be null");


        return QuerySqlAuditRawStatList.builder()
                .level(config.getLevel())
                .obClusterId(entity.getObClusterId())
                .clusterName(entity.getClusterName())
                .obTenantId(entity.getObTenantId())
                .obDbId(entity.getObDbId())
                .sqlId(entity.getSqlId())
                .startTimeUs(startTimeUs)
                .endTimeUs(endTimeUs)
                .batchSize(config.getBatchSizeUs())
                .cpuTimeUs(config.getCpuTimeLimitUs())
                .build();
    }

    /**
     * Synchronized so that concurrent reloads do not interleave. Invalidation drops every scope,
     * and the global entry is then loaded again at once.
     */
    @Override
    public synchronized boolean loadConfig() {
        configCache.invalidateAll();
        configCache.get(GLOBAL_CONFIG_KEY);
        return true;
    }

    @Override
    public boolean isEnable() {
        // The cast picks the Tenant overload for the null argument.
        return getConfig((Tenant) null).getEnabled();
    }

    @Override
    public boolean isEnable(Tenant tenant) {
        Config config = getConfig(tenant);
        // Tenant ids of 1 or lower must also pass sysTenantEnabled, where a null value counts as
        // enabled.
        if (tenant.getObTenantId() > 1) {
            return config.getEnabled();
        }
        return config.getEnabled()
            && (config.sysTenantEnabled == null || config.sysTenantEnabled);
    }

    private Config loadConfigForScope(ConfigScope scope) throws Exception {
        // A fresh Config with the defaults below is passed as the fallback value.
        return loadConfigByKey(scope, Config.class, new Config());
    }

    /**
     * By default the diagnoser is disabled, buckets are 60 seconds, and history spans 20 minutes.
     */
    @Data
    @SuppressWarnings("checkstyle:MagicNumber")
    private static class Config {
        private Boolean sysTenantEnabled = true;
        private Boolean enabled = false;
        private Integer level = 0;

        private Long cpuTimeLimitUs = 0L;

        private Long compareMin = 20L;

        private Long batchSizeUs = 60_000_000L;

        private Long pointsLimit = 5L;

        private Double execPsLimit = 10.0;

        private Long limit = 1000L;

        /**
         * These pairs are handed to SqlDiagnoseUtils.getMulti together with the current executions
         * per second and a fallback of 6.0; HashMap keeps no insertion order.
         */
        private Map<Long, Double> avgExecutionMultiply = new HashMap<Long, Double>() {
            {
                put(500L, 1.6);
                put(100L, 2.0);
                put(50L, 2.5);
                put(10L, 3.0);
                put(5L, 4.0);
                put(1L, 5.0);
                put(0L, 6.0);
            }
        };

        /**
         * These pairs are handed to getMulti with the history's coefficient of variation in
         * percent, computed in diagnoseSingle.
         */
        private Map<Long, Double> stdExecutionMultiply = new HashMap<Long, Double>() {
            {
                put(80L, 4.0);
                put(50L, 5.0);
                put(30L, 6.0);
                put(20L, 8.0);
                put(10L, 15.0);
                put(5L, 20.0);
                put(3L, 30.0);
                put(1L, 60.0);
                put(0L, 80.0);
            }
        };
    }
}
