/*
 * Flags SELECT ... FOR UPDATE statements in SQL audit stats as row-lock-contention diagnoses.
 * getDiagnoseTargets turns the tenant's cached Config into a raw-stat query with CPU,
 * elapsed-time, execution-rate, batch and row-limit thresholds. diagnoseSingle then keeps only
 * rows whose cached SqlInfo has text and is of type SELECT_FOR_UPDATE, and builds one entity
 * carrying a JSON parameter. Config objects are shared through a Caffeine cache keyed by
 * configuration scope, which loadConfig clears and refills with the global scope.
 */
package com.veldevel.ocp.perf.sql.diag.internal.diagnoser;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.lang.Pair;
import com.veldevel.ocp.common.sql.SqlType;
import com.veldevel.ocp.common.time.Interval;
import com.veldevel.ocp.common.time.TimeUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.obops.tenant.model.Tenant;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObServer;
import com.veldevel.ocp.perf.sql.diag.entity.SqlDiagnosisEntity;
import com.veldevel.ocp.perf.sql.diag.enums.SqlDiagnoseType;
import com.veldevel.ocp.perf.sql.diag.model.SqlDiagnosis;
import com.veldevel.ocp.perf.sql.diag.util.SqlDiagnoseDataConverter;
import com.veldevel.ocp.perf.sql.entity.SqlAuditRawStatEntity;
import com.veldevel.ocp.perf.sql.model.SqlInfo;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlAuditRawStatList;
import com.veldevel.ocp.perf.sql.util.SqlStatUtils;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
public class RowLockContentionHighDiagnoser extends AbstractSqlPerfDiagnoser {
    // 按配置范围缓存配置
    private final LoadingCache<ConfigScope, Config> configCache = Caffeine.newBuilder()
            .expireAfterWrite(Duration.ofMinutes(3))
            .build(key -> loadConfigByKey(key, Config.class, new Config()));

    /**
     * Resolves the tenant's scope and returns its cached Config, loaded through loadConfigByKey
     * with a default Config as fallback and expired three minutes after write.
     */
    private Config getConfig(Tenant tenant) {
        return configCache.get(toConfigScope(tenant));
    }

    private Config getConfig(SqlAuditRawStatEntity entity) {
        return configCache.get(toConfigScope(entity));
    }

    @Override
    public List<SqlDiagnosisEntity> diagnoseSingle(SqlAuditRawStatEntity entity, Interval interval) {

        SqlInfo sqlInfo = sqlInfoCacheService.get(entity);
        // Rows with no cached SqlInfo, empty SQL text or a blank statement yield no diagnosis.
        if (sqlInfo == null || StringUtils.isEmpty(sqlInfo.sqlText) || StringUtils.isBlank(sqlInfo.getStatement())) {
            return Collections.emptyList();
        }

        // Only SELECT_FOR_UPDATE statements are reported; any other type returns an empty list
        // even though the row passed the query thresholds.
        if (!SqlType.SELECT_FOR_UPDATE.equals(sqlInfo.getSqlType())) {
            return Collections.emptyList();
        }


        SqlDiagnosisEntity diagnosisEntity = SqlDiagnoseDataConverter.toBaseDiagnosisEntity(entity);
        diagnosisEntity.setSqlTextShort(sqlInfo.sqlTextShort);

        diagnosisEntity.setUserName(sqlInfo.userName);
        diagnosisEntity.setDbName(sqlInfo.dbName);
        diagnosisEntity.setSqlText(sqlInfo.sqlText);
        diagnosisEntity.setDiagType(getDiagType().name());
        diagnosisEntity.setDiagParam(getDiagParam(entity));


        return Collections.singletonList(diagnosisEntity);
    }

    private String getDiagParam(SqlAuditRawStatEntity entity) {
        Config config = getConfig(entity);
        SqlDiagnosis.RowLockContentionHigh param = new SqlDiagnosis.RowLockContentionHigh();
        // Per-execution averages derived from the row's total CPU and elapsed microseconds and its
        // exec count.
        param.setAvgCpuTime(SqlStatUtils.avgUsTime(entity.getCpuTimeUs(), entity.getExec()));
        param.setAvgElapsedTime(SqlStatUtils.avgUsTime(entity.getElapsedTimeUs(), entity.getExec()));
        // The batch size comes from Config for the row's own scope, while the batch time comes
        // from the row.
        param.setBatchSize(config.getBatchSizeUs());
        param.setBatchTime(entity.getBatchTime());
        return JsonUtils.toJsonString(param);
    }

    @Override
    public SqlDiagnoseType getDiagType() {
        return SqlDiagnoseType.ROW_LOCK_CONTENTION_HIGH;
    }

    private QuerySqlAuditRawStatList getSqlAuditQueryParam(Pair<Tenant, ObServer> tenantObServerPair, long startUs, long endUs) {
        Config config = getConfig(tenantObServerPair.getLeft());
        return QuerySqlAuditRawStatList.builder()
                .level(config.getLevel())
                .obClusterId(tenantObServerPair.getLeft().getObClusterId())
                .batchSize(config.getBatchSizeUs())
                .clusterName(tenantObServerPair.getLeft().getClusterName())
                .obTenantId(tenantObServerPair.getLeft().getObTenantId())
                .startTimeUs(startUs)
                .endTimeUs(endUs)
                .cpuTimeUs(config.getCpuTimeLimitUs())
                .elapsedTimeUs(config.getElapsedTimeLimitUs())
                .execPs(config.getExecPsLimit())
                .limit(config.getLimit())
                .build();
    }

    @Override
    public List<SqlAuditRawStatEntity> getDiagnoseTargets(Pair<Tenant, ObServer> tenantObServerPair, Interval diagInterval) {
        return rawStatDao.queryForRowLockContentionHighDetection(
                getSqlAuditQueryParam(tenantObServerPair, TimeUtils.toUs(diagInterval.start),
                        TimeUtils.toUs(diagInterval.end)));
    }

    @Override
    public synchronized boolean loadConfig() {
        configCache.invalidateAll();
        // Loads the global scope right after clearing, so the next lookups start from freshly
        // loaded settings.
        configCache.get(GLOBAL_CONFIG_KEY);
        return true;
    }

    @Override
    public boolean isEnable() {
        // The cast selects the Tenant overload of getConfig; a bare null would match both
        // overloads and not compile.
        return getConfig((Tenant) null).getEnabled();
    }

    @Override
    public boolean isEnable(Tenant tenant) {
        Config config = getConfig(tenant);
        // Tenant ids above 1 depend only on enabled; ids of 1 or less also need the system-tenant
        // flag.
        if (tenant.getObTenantId() > 1) {
            return config.getEnabled();
        }
        // A null sysTenantEnabled counts as true; e.g. enabled=true with sysTenantEnabled=false
        // gives false for tenant id 1.
        return config.getEnabled() && (config.sysTenantEnabled == null || config.sysTenantEnabled);
    }

    @Data
    private static class Config {

        // 是否开启监控（系统租户默认开启，整体默认关闭）
        private Boolean sysTenantEnabled = true;
        private Boolean enabled = false;

        // SQL诊断查询级别
        private Integer level = 0;

        // CPU 时间阈值（微秒）
        private Long cpuTimeLimitUs = 100_000L;

        /**
         * 60,000,000 µs is 60 seconds; it is used both as the query batch size and in the
         * diagnosis parameter.
         */
        private Long batchSizeUs = 60_000_000L;

        /**
         * No default, so the query builder gets null here unless the loaded configuration sets it.
         */
        private Long elapsedTimeLimitUs;

        // 每秒执行次数
        private Double execPsLimit = 5.0;

        // 每次诊断SQL上限
        private Long limit = 1000L;

    }

}
