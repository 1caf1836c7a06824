/*
 * Flags SQL statements whose CPU time takes a large share of their tenant's total CPU time within
 * one time batch. getDiagnoseTargets fetches candidate raw-stat rows for a tenant and interval,
 * using thresholds from a per-scope config. diagnoseSingle then checks each row against the
 * tenant-wide summary for the same batch, which comes from a cache keyed by cluster, tenant and
 * batch number. A matching row becomes a single diagnosis entity, filled with SQL text from
 * sqlInfoCacheService and a JSON parameter built by getDiagParam.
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
import com.veldevel.ocp.perf.sql.diag.entity.SqlAuditStatSummaryEntity;
import com.veldevel.ocp.perf.sql.diag.entity.SqlDiagnosisEntity;
import com.veldevel.ocp.perf.sql.diag.enums.SqlDiagnoseType;
import com.veldevel.ocp.perf.sql.diag.internal.config.SqlDiagnoseProperties;
import com.veldevel.ocp.perf.sql.diag.model.SqlDiagnosis;
import com.veldevel.ocp.perf.sql.diag.util.SqlDiagnoseDataConverter;
import com.veldevel.ocp.perf.sql.entity.SqlAuditRawStatEntity;
import com.veldevel.ocp.perf.sql.model.SqlInfo;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlAuditRawStatList;
import com.veldevel.ocp.perf.sql.util.SqlStatUtils;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class CpuTimeProportionHighDiagnoser extends AbstractSqlPerfDiagnoser {

    /**
     * Holds one Config per scope, loaded by loadConfigByKey with a fresh Config as its fallback
     * argument. Entries expire three minutes after loading, so config changes are picked up within
     * that window even if loadConfig is never called.
     */
    private final LoadingCache<ConfigScope, CpuTimeProportionHighDiagnoser.Config> configCache =
            Caffeine.newBuilder()
                    .expireAfterWrite(Duration.ofMinutes(3))
                    .build(scope -> loadConfigByKey(scope, CpuTimeProportionHighDiagnoser.Config.class,
                            new CpuTimeProportionHighDiagnoser.Config()));

    @Autowired
    private SqlDiagnoseProperties diagnoseProperties;

    /**
     * Rows of the same tenant and batch share one cached summary, so the summary query runs at
     * most once per key every five minutes.
     */
    private final LoadingCache<CacheKey, SqlAuditStatSummaryEntity> cache = Caffeine.newBuilder()
            .expireAfterWrite(Duration.ofMinutes(5))
            .build(cacheKey -> getSummary(cacheKey));

    private CpuTimeProportionHighDiagnoser.Config getConfig(Tenant tenant) {
        return configCache.get(toConfigScope(tenant));
    }

    private CpuTimeProportionHighDiagnoser.Config getConfig(SqlAuditRawStatEntity entity) {
        return configCache.get(toConfigScope(entity));
    }

    private CpuTimeProportionHighDiagnoser.Config getConfig(Long obClusterId, String clusterName, Long obTenantId) {
        return configCache.get(toConfigScope(obClusterId, clusterName, obTenantId));
    }

    @Override
    public List<SqlAuditRawStatEntity> getDiagnoseTargets(Pair<Tenant, ObServer> pair, Interval interval) {
        CpuTimeProportionHighDiagnoser.Config config = getConfig(pair.getLeft());
        return rawStatDao.queryForCpuTimeProportionHighDetection(
                getSqlAuditQueryParam(pair, TimeUtils.toUs(interval.start), TimeUtils.toUs(interval.end),
                        config));
    }

    @Override
    public List<SqlDiagnosisEntity> diagnoseSingle(SqlAuditRawStatEntity entity, Interval interval) {
        CpuTimeProportionHighDiagnoser.Config config = getConfig(entity);
        // A row with zero or negative CPU time cannot have a share, so it is dropped before any
        // summary lookup.
        if (entity.getCpuTimeUs() <= 0) {
            log.warn("Cpu time of {} should > 0, but is:{}", entity.getSqlId(), entity.getCpuTimeUs());
            return Collections.emptyList();
        }
        CacheKey key = CacheKey.builder()
                .obClusterId(entity.getObClusterId())
                .clusterName(entity.getClusterName())
                .obTenantId(entity.getObTenantId())
                .batchTime(entity.getBatchTime())
                .build();
        SqlAuditStatSummaryEntity summary = cache.get(key);
        // The loader may return null, and a zero total would make the proportion test meaningless,
        // so both cases yield no diagnosis.
        if (summary == null || summary.getCpuTimeUs() <= 0) {
            log.warn("Wrong summery:{} of {}", summary, entity);
            return Collections.emptyList();
        }

        // The tenant's batch must have enough executions and enough SQL statements, and this row's
        // CPU time must reach the percentage limit. Multiplying by 100.0 avoids integer division.
        // With the default limit of 20.0 and a batch total of 1,000,000 us, a row with 250,000 us
        // matches (25,000,000 >= 20,000,000), while a row with 150,000 us does not.
        if (summary.getExecs() >= config.getExecLimit()
                && summary.getSqlCount() >= config.getSqlCountLimit()
                && entity.getCpuTimeUs() * 100.0 >= summary.getCpuTimeUs() * config.getCpuTimePercentLimit()) {
            SqlInfo sqlInfo = sqlInfoCacheService.get(entity);
            // A match without SQL info, SQL text or a statement produces nothing.
            if (sqlInfo == null || StringUtils.isEmpty(sqlInfo.sqlText) || StringUtils.isBlank(sqlInfo.getStatement())) {
                return Collections.emptyList();
            }
            SqlDiagnosisEntity diagnosis = SqlDiagnoseDataConverter.toBaseDiagnosisEntity(entity);
            diagnosis.setDiagType(getDiagType().name());
            diagnosis.setSqlTextShort(sqlInfo.sqlTextShort);
            diagnosis.setUserName(sqlInfo.userName);
            diagnosis.setSqlText(sqlInfo.sqlText);
            diagnosis.setDbName(sqlInfo.dbName);
            diagnosis.setDiagParam(getDiagParam(entity, summary));
            return Collections.singletonList(diagnosis);
        }
        return Collections.emptyList();

    }

    /**
     * Reads the config again for the entity, so the reported batch size is the current one, not
     * necessarily the one in force when the summary was loaded.
     */
    private String getDiagParam(final SqlAuditRawStatEntity entity, final SqlAuditStatSummaryEntity summary) {
        CpuTimeProportionHighDiagnoser.Config config = getConfig(entity);
        SqlDiagnosis.CpuTimeProportionHigh param = new SqlDiagnosis.CpuTimeProportionHigh();
        param.setAvgCpuTime(SqlStatUtils.avgUsTime(entity.getCpuTimeUs(), entity.getExec()));
        param.setCpuTimeProportion(SqlStatUtils.avgPercent(entity.getCpuTimeUs(), summary.getCpuTimeUs()));
        param.setSumExecutions(entity.getExec());
        param.setBatchSize(config.getBatchSizeUs());
        param.setBatchTime(entity.getBatchTime());
        return JsonUtils.toJsonString(param);
    }

    /**
     * batchTime is a batch index, and the query window is one batch wide: with batchTime 100 and
     * the default 60,000,000 us batch size, it runs from 6,000,000,000 to 6,060,000,000 us.
     */
    private SqlAuditStatSummaryEntity getSummary(CacheKey key) {
        CpuTimeProportionHighDiagnoser.Config config = getConfig(key.obClusterId, key.clusterName, key.obTenantId);
        return sqlAuditStatSummaryDao.queryByTenant(diagnoseProperties.getQueryTimeout(),
                0,
                key.obClusterId,
                key.clusterName,
                key.obTenantId,
                key.batchTime * config.getBatchSizeUs(), (key.batchTime + 1) * config.getBatchSizeUs());
    }


    @Override
    public SqlDiagnoseType getDiagType() {
        return SqlDiagnoseType.CPU_TIME_PROPORTION_HIGH;
    }

    /**
     * Copies the config thresholds into the raw-stat query. The DAO query applies them, so
     * candidates arrive already filtered.
     */
    private QuerySqlAuditRawStatList getSqlAuditQueryParam(Pair<Tenant, ObServer> pair, long startTimeUs, long endTimeUs
            , CpuTimeProportionHighDiagnoser.Config config) {
        return QuerySqlAuditRawStatList.builder()
                .level(config.getLevel())
                .batchSize(config.getBatchSizeUs())
                .obClusterId(pair.getLeft().getObClusterId())
                .clusterName(pair.getLeft().getClusterName())
                .obTenantId(pair.getLeft().getObTenantId())
                .startTimeUs(startTimeUs)
                .endTimeUs(endTimeUs)
                .affectedRows(config.getAffectedRowsLimit())
                .cpuTimeUs(config.getCpuTimeLimitUs())
                .maxCpuTimeUs(config.getMaxCpuTimeLimitUs())
                .limit(config.getLimit())
                .build();
    }

    @Override
    public synchronized boolean loadConfig() {
        configCache.invalidateAll();
        //变更后需要立即加载
        configCache.get(GLOBAL_CONFIG_KEY);
        return true;
    }

    @Override
    public boolean isEnable() {
        // Looks up config through the scope derived from a null tenant.
        return getConfig((Tenant) null).getEnabled();
    }

    @Override
    public boolean isEnable(Tenant tenant) {
        Config config = getConfig(tenant);
        // Tenant ids above 1 depend only on enabled. Ids of 1 or below also need sysTenantEnabled,
        // where null counts as enabled. For example, with enabled true and sysTenantEnabled false,
        // tenant 1 is disabled and tenant 1002 is enabled.
        if (tenant.getObTenantId() > 1) {
            return config.getEnabled();
        }
        return config.getEnabled() && (config.sysTenantEnabled == null || config.sysTenantEnabled);
    }

    /**
     * Lombok equality over all four fields means rows with the same cluster, tenant and batch
     * resolve to the same summary entry.
     */
    @EqualsAndHashCode
    @Builder
    private static class CacheKey {
        private final Long obClusterId;
        private final String clusterName;
        private final Long obTenantId;
        private final Long batchTime;
    }

    /**
     * The field initializers are the values of a fresh Config, which is passed as the fallback
     * when loading. batchSizeUs is 60 seconds expressed in microseconds.
     */
    @Data
    private static class Config {

        private Boolean sysTenantEnabled = true;

        private Boolean enabled = false;

        private Integer level = 0;

        private Long cpuTimeLimitUs = 10000L;

        private Long maxCpuTimeLimitUs = 30000L;

        private Long execLimit = 30L;

        private Long sqlCountLimit = 20L;

        private Double cpuTimePercentLimit = 20.0;

        private Long affectedRowsLimit = 100L;

        private Long batchSizeUs = 60 * 1000000L;

        private Double execPsLimit = 0.1;

        private Long limit = 1000L;
    }
}
