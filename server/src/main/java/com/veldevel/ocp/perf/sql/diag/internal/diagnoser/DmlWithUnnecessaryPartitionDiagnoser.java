/*
 * Finds UPDATE and DELETE statements that touch many partitions and records one diagnosis for
 * each. getDiagnoseTargets queries raw SQL audit stats for one tenant over an interval, using
 * thresholds from a per-scope Config. diagnoseSingle then keeps only statements whose tenant and
 * SQL text can be resolved and whose type is UPDATE or DELETE. It attaches averaged affected rows
 * and partition count as JSON parameters. Configs are cached per scope, loadConfig clears and
 * rewarms that cache, and the enablement checks read the same cached values.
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
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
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
public class DmlWithUnnecessaryPartitionDiagnoser extends AbstractSqlPerfDiagnoser {

    /**
     * Entries expire three minutes after being written, so config changes take effect within that
     * time even without loadConfig; the loader is given a fresh default Config.
     */
    private final LoadingCache<ConfigScope, Config> configCache = Caffeine.newBuilder()
        .expireAfterWrite(Duration.ofMinutes(3))
        .build(key -> loadConfigByKey(key, Config.class, new Config()));

    private Config getConfig(Tenant tenant) {
        return configCache.get(toConfigScope(tenant));
    }

    private Config getConfig(SqlAuditRawStatEntity entity) {
        return configCache.get(toConfigScope(entity));
    }

    @Override
    public List<SqlAuditRawStatEntity> getDiagnoseTargets(Pair<Tenant, ObServer> pair, Interval diagInterval) {

        // Looked up by tenant, so tenant-scoped thresholds override the global ones where a scope
        // has them.
        Config config = getConfig(pair.getLeft());
        Tenant tenant = pair.getLeft();
        // The interval bounds are converted to microseconds, matching the other time-based query
        // fields.
        QuerySqlAuditRawStatList query = QuerySqlAuditRawStatList.builder()
            .level(config.getLevel())
            .obClusterId(tenant.getObClusterId())
            .clusterName(tenant.getClusterName())
            .obTenantId(tenant.getObTenantId())
            .partitionCount(config.getPartitionCount())
            .execPs(config.execPsLimit)
            .cpuTimeUs(config.cpuTimeLimitUs)
            .startTimeUs(TimeUtils.toUs(diagInterval.start))
            .endTimeUs(TimeUtils.toUs(diagInterval.end))
            .build();
        return rawStatDao.queryForUpdateWithUnnecessaryPartitionDetection(query);
    }

    @Override
    public List<SqlDiagnosisEntity> diagnoseSingle(SqlAuditRawStatEntity entity, Interval diagInterval) {
        ObTenantEntity obTenantEntity = statContextService.getObTenantEntity(
            entity.getObClusterId(),
            entity.getClusterName(),
            entity.getObTenantId()
        );

        // Missing tenant metadata skips the row with a warning instead of failing the whole
        // diagnosis run.
        if (null == obTenantEntity) {
            log.warn("Can't find obTenant by {},{},{}", entity.getObClusterId(), entity.getClusterName(),
                entity.getObTenantId());
            return Collections.emptyList();
        }

        SqlInfo sqlInfo = sqlInfoCacheService.get(entity);
        // Both the full text and a non-blank statement are required; if either is missing, no
        // diagnosis is produced.
        if (null == sqlInfo || StringUtils.isEmpty(sqlInfo.sqlText) || StringUtils.isBlank(sqlInfo.getStatement())) {
            log.warn("Can't find sqlText of {}, between {}", entity, diagInterval);
            return Collections.emptyList();
        }

        // The query may return other statement types, so anything other than UPDATE or DELETE is
        // dropped here.
        if (!SqlType.UPDATE.equals(sqlInfo.getSqlType()) &&
            !SqlType.DELETE.equals(sqlInfo.getSqlType())) {
            return Collections.emptyList();
        }

        SqlDiagnosisEntity diagnosis = SqlDiagnoseDataConverter.toBaseDiagnosisEntity(entity);
        diagnosis.setDiagType(getDiagType().name());
        diagnosis.setSqlTextShort(sqlInfo.sqlTextShort);
        diagnosis.setUserName(sqlInfo.userName);
        diagnosis.setDbName(sqlInfo.dbName);
        diagnosis.setSqlText(sqlInfo.sqlText);
        // Parameters are computed from the same stat row the diagnosis describes.
        diagnosis.setDiagParam(getDiagParam(entity));
        return Collections.singletonList(diagnosis);
    }

    private String getDiagParam(SqlAuditRawStatEntity entity) {
        SqlDiagnosis.DmlWithUnnecessaryPartition param = new SqlDiagnosis.DmlWithUnnecessaryPartition();
        // Both values are per-execution figures, computed from summed counters and the execution
        // count.
        param.setAvgAffectedRows(SqlStatUtils.avg2(entity.affectedRows, entity.exec));
        param.setAvgPartitionCount(SqlStatUtils.avg2(entity.partitionCount, entity.exec));
        return JsonUtils.toJsonString(param);
    }

    @Override
    public SqlDiagnoseType getDiagType() {
        return SqlDiagnoseType.DML_WITH_UNNECESSARY_PARTITION;
    }

    @Override
    public synchronized boolean loadConfig() {
        // Invalidate first and then load the global key, so the next read sees freshly loaded
        // values; synchronized keeps concurrent reloads from interleaving.
        configCache.invalidateAll();
        configCache.get(GLOBAL_CONFIG_KEY);
        return true;
    }

    @Override
    public boolean isEnable() {
        // A null tenant is passed to resolve the scope that is not tied to any tenant.
        return getConfig((Tenant) null).getEnabled();
    }

    @Override
    public boolean isEnable(Tenant tenant) {
        Config config = getConfig(tenant);
        // tenant ids up to 1 are treated as the sys tenant
        if (tenant.getObTenantId() > 1L) {
            return config.getEnabled();
        } else {
            // The sys tenant needs both flags, and a null sysTenantEnabled counts as on. For
            // example, with enabled true and sysTenantEnabled false, tenant 1 is disabled while
            // tenant 5 stays enabled.
            return config.getEnabled()
                && (config.getSysTenantEnabled() == null || config.getSysTenantEnabled());
        }
    }

    /**
     * The field initializers are the defaults for any unconfigured scope, because a new Config is
     * handed to the loader as its fallback.
     */
    @Data
    private static class Config {

        private Boolean sysTenantEnabled = true;
        private Boolean enabled = true;
        private Integer level = 0;
        /**
         * Threshold passed to the partition-count filter of the candidate query.
         */
        private Long partitionCount = 10L;
        private Long cpuTimeLimitUs = 1000L; // 1ms
        private Double execPsLimit = 1.0;// execs per second

    }
}
