/*
 * Picks out SQL statements whose audit statistics exceed configured CPU-time, logical-read and
 * execution-rate thresholds, and records one diagnosis per statement with the indexes its plan
 * hits and the columns its conditions use. getSqlAuditQueryParam turns a tenant's config into the
 * audit query, and diagnoseSingle handles each returned row. For each row it resolves the tenant,
 * SQL info, first plan and that plan's explain rows, returning an empty list as soon as any is
 * missing. Config comes from a cache keyed by scope, and loadConfig clears that cache and reloads
 * the global entry.
 */
package com.veldevel.ocp.perf.sql.diag.internal.diagnoser;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.lang.Pair;
import com.veldevel.ocp.common.time.Interval;
import com.veldevel.ocp.common.time.TimeUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.obops.tenant.model.Tenant;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObServer;
import com.veldevel.ocp.perf.sql.diag.entity.SqlDiagnosisEntity;
import com.veldevel.ocp.perf.sql.diag.enums.SqlDiagnoseType;
import com.veldevel.ocp.perf.sql.diag.model.SqlDiagnosis;
import com.veldevel.ocp.perf.sql.diag.util.SqlDiagnoseDataConverter;
import com.veldevel.ocp.perf.sql.diag.util.SqlDiagnoseUtils;
import com.veldevel.ocp.perf.sql.entity.PlanEntity;
import com.veldevel.ocp.perf.sql.entity.PlanPhysicalExplainEntity;
import com.veldevel.ocp.perf.sql.entity.SqlAuditRawStatEntity;
import com.veldevel.ocp.perf.sql.model.SqlInfo;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlAuditRawStatList;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class AwfulPerfWithIndexDiagnoser extends AbstractSqlIndexDiagnoser {

    /**
     * Entries expire three minutes after being written, so config changes take effect within that
     * window; a fresh Config with its field defaults is passed to the loader as the fallback.
     */
    private final LoadingCache<ConfigScope, Config> configCache = Caffeine.newBuilder()
            .expireAfterWrite(Duration.ofMinutes(3))
            .build(key -> loadConfigByKey(key, Config.class, new Config()));

    private Config getConfig(Tenant tenant) {
        return configCache.get(toConfigScope(tenant));
    }

    @Override
    public List<SqlDiagnosisEntity> diagnoseSingle(SqlAuditRawStatEntity entity, Interval diagInterval) {
        // The tenant entity is needed later for its mode when condition columns are parsed, so a
        // missing tenant ends the diagnosis early.
        ObTenantEntity obTenantEntity = statContextService
                .getObTenantEntity(entity.getObClusterId(), entity.getClusterName(), entity.getObTenantId());
        if (obTenantEntity == null) {
            log.warn("Can't find obTenant by {},{},{}", entity.getObClusterId(), entity.getClusterName(),
                    entity.getObTenantId());
            return Collections.emptyList();
        }

        SqlInfo sqlInfo = sqlInfoCacheService.get(entity);
        // Statements with no text, a blank statement, or a reference to an inner table are skipped
        // rather than diagnosed.
        if (sqlInfo == null || StringUtils.isEmpty(sqlInfo.sqlText) || StringUtils.isBlank(sqlInfo.getStatement())
                || diagnosisFilter.containsInnerTable(sqlInfo)) {
            log.debug("skip {}, between {} - sqlInfo:{} ", entity, diagInterval, sqlInfo);
            return Collections.emptyList();
        }

        // Plans are looked up at the interval start in microseconds; only the first plan feeds the
        // explain lookup, plan id, server id and first load time.
        List<PlanEntity> sqlPlans = getSqlPlan(entity, TimeUtils.toUs(diagInterval.start));
        if (CollectionUtils.isEmpty(sqlPlans)) {
            return Collections.emptyList();
        }

        List<? extends PlanPhysicalExplainEntity> explainEntities = diagContextService.getExplains(sqlPlans.get(0));
        if (CollectionUtils.isEmpty(explainEntities)) {
            return Collections.emptyList();
        }
        log.debug("getPlan:{}:{}", sqlInfo.sqlText, explainEntities);

        // The base entity is derived from the audit row, and the SQL and plan details are laid
        // over it.
        SqlDiagnosisEntity diagnosis = SqlDiagnoseDataConverter.toBaseDiagnosisEntity(entity);
        diagnosis.setDiagType(this.getDiagType().name());
        diagnosis.setSqlTextShort(sqlInfo.sqlTextShort);
        diagnosis.setUserName(sqlInfo.userName);
        diagnosis.setSqlText(sqlInfo.sqlText);
        diagnosis.setDbName(sqlInfo.dbName);
        diagnosis.setDiagParam(getDiagParam(obTenantEntity, sqlInfo, explainEntities));
        diagnosis.setFirstLoadTime(sqlPlans.get(0).getFirstLoadTime());
        diagnosis.setPlanId(sqlPlans.get(0).getPlanId());
        diagnosis.setObServerId(sqlPlans.get(0).getObServerId());
        return Collections.singletonList(diagnosis);
    }

    /**
     * Builds the JSON parameter from the index names found in the explain rows and the condition
     * columns parsed according to the tenant mode.
     */
    private String getDiagParam(ObTenantEntity tenantEntity, SqlInfo sqlInfo,
            List<? extends PlanPhysicalExplainEntity> explainEntities) {
        SqlDiagnosis.AwfulPerformanceIndexUsed param = new SqlDiagnosis.AwfulPerformanceIndexUsed();
        param.setHitIndexes(SqlDiagnoseUtils.getIndexFromPlanExplains(explainEntities, false));
        param.setQueryColumns(SqlDiagnoseUtils.parseConditionColumns(
                sqlInfo, tenantEntity.getMode()));
        return JsonUtils.toJsonString(param);
    }

    @Override
    public SqlDiagnoseType getDiagType() {
        return SqlDiagnoseType.AWFUL_PERFORMANCE_INDEX_USED;
    }


    @Override
    public QuerySqlAuditRawStatList getSqlAuditQueryParam(Pair<Tenant, ObServer> pair, Interval diagInterval) {
        // Thresholds are per tenant; with the defaults a statement is selected by 100 ms CPU time,
        // 1000 logical reads and 5 executions per second, with at most 1000 rows.
        Config config = getConfig(pair.getLeft());
        Tenant tenant = pair.getLeft();
        return QuerySqlAuditRawStatList.builder()
                .level(config.getLevel())
                .obClusterId(tenant.getObClusterId())
                .clusterName(tenant.getClusterName())
                .obTenantId(tenant.getObTenantId())
                .startTimeUs(TimeUtils.toUs(diagInterval.start))
                .endTimeUs(TimeUtils.toUs(diagInterval.end))
                .tableScans(0L)
                .logicalReads(config.getFullLogicalReadsLimit())
                .execPs(config.getExecPsLimit())
                .cpuTimeUs(config.getCpuTimeLimitUs())
                .limit(config.getLimit())
                .build();
    }

    /**
     * Synchronized so concurrent reloads do not interleave; clearing everything first means no
     * tenant keeps a stale entry, and the global entry is loaded eagerly.
     */
    @Override
    public synchronized boolean loadConfig() {
        configCache.invalidateAll();
        configCache.get(GLOBAL_CONFIG_KEY);
        return true;
    }

    @Override
    public boolean isEnable() {
        return getConfig(null).getEnabled();
    }

    @Override
    public boolean isEnable(Tenant tenant) {
        Config config = getConfig(tenant);
        // tenants other than sys only depend on the enabled switch
        if (tenant.getObTenantId() > 1) {
            return config.getEnabled();
        }
        // For tenant ids of 1 or less both switches must pass, and a null sysTenantEnabled counts
        // as on; with enabled true and sysTenantEnabled false, tenant 1 is off while tenant 1002
        // is on.
        return config.getEnabled() && (config.sysTenantEnabled == null || config.sysTenantEnabled);
    }

    @Getter
    @Setter
    @EqualsAndHashCode
    @ToString
    private static class Config {

        /**
         * Field defaults double as the fallback config, so a tenant with no stored config has the
         * diagnoser disabled.
         */
        private Boolean sysTenantEnabled = true;

        private Boolean enabled = false;

        private Integer level = 0;

        /**
         * 100_000 microseconds is 100 ms of CPU time.
         */
        private Long cpuTimeLimitUs = 100_000L;

        private Long fullLogicalReadsLimit = 1000L;

        private Double execPsLimit = 5D;

        private Long limit = 1000L;
    }
}
