/*
 * Finds sampled SQL statements that do table scans where a referenced table has no index, or where
 * no index information came back at all. getSqlAuditQueryParam builds the per-tenant audit query
 * from a cached Config, and diagnoseSingle then turns each returned row into at most one
 * diagnosis. That diagnosis carries, as JSON, every index that was found and the columns in the
 * statement's conditions. Config entries are cached per scope, and loadConfig drops them all and
 * warms the global entry again.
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
import com.veldevel.ocp.obops.database.model.TableIndex;
import com.veldevel.ocp.obops.tenant.model.Tenant;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObServer;
import com.veldevel.ocp.perf.sql.diag.entity.SqlDiagnosisEntity;
import com.veldevel.ocp.perf.sql.diag.enums.SqlDiagnoseType;
import com.veldevel.ocp.perf.sql.diag.model.SqlDiagnosis;
import com.veldevel.ocp.perf.sql.diag.util.SqlDiagnoseDataConverter;
import com.veldevel.ocp.perf.sql.diag.util.SqlDiagnoseUtils;
import com.veldevel.ocp.perf.sql.entity.SqlAuditRawStatEntity;
import com.veldevel.ocp.perf.sql.model.SqlInfo;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlAuditRawStatList;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class TableScanIndexNotExistsDiagnoser extends AbstractSqlIndexDiagnoser {

    /**
     * Holds one Config per scope, built by loadConfigByKey with a new default Config as its
     * fallback argument. Entries expire three minutes after they are written, so a config change
     * takes effect within that time without a reload.
     */
    private final LoadingCache<ConfigScope, Config> configCache = Caffeine.newBuilder()
        .expireAfterWrite(Duration.ofMinutes(3))
        .build(key -> loadConfigByKey(key, Config.class, new Config()));

    /**
     * isEnable() calls this with a null tenant, so the null case is left to toConfigScope.
     */
    private Config getConfig(Tenant tenant) {
        return configCache.get(toConfigScope(tenant));
    }

    @Override
    public List<SqlDiagnosisEntity> diagnoseSingle(SqlAuditRawStatEntity entity, Interval diagInterval) {
        // If the tenant can't be resolved, the method logs a warning and returns an empty list
        // rather than a diagnosis.
        ObTenantEntity obTenantEntity = statContextService.getObTenantEntity(entity.getObClusterId(),
            entity.getClusterName(), entity.getObTenantId());
        if (obTenantEntity == null) {
            log.warn("Can't find obTenant by {},{},{}", entity.getObClusterId(),
                entity.getClusterName(), entity.getObTenantId());
            return Collections.emptyList();
        }
        List<SqlDiagnosisEntity> result = new ArrayList<>();
        SqlInfo sqlInfo = sqlInfoCacheService.get(entity);
        // The method skips statements with no cached info, empty SQL text or a blank statement,
        // and statements that reference an inner table.
        if (sqlInfo == null || StringUtils.isEmpty(sqlInfo.sqlText)
            || StringUtils.isBlank(sqlInfo.getStatement())
            || diagnosisFilter.containsInnerTable(sqlInfo)) {
            log.debug("skip {}, between {} - sqlInfo:{} ",
                entity, diagInterval, sqlInfo);
            return Collections.emptyList();
        }
        // An empty map still falls through to a diagnosis. For example, {t1:[i1], t2:[]} is
        // reported because t2 has no index, while {t1:[i1]} returns the empty result.
        Map<String, List<TableIndex>> tableIndexes = diagContextService.getTableIndexes(entity, sqlInfo);
        // every referenced table has at least one index: nothing to report
        if (!tableIndexes.isEmpty() && !tableIndexes.values().stream().anyMatch(CollectionUtils::isEmpty)) {
            return result;
        }
        // The base fields come from the audit row, and the SQL text, user and database are then
        // overlaid from the cached SqlInfo.
        SqlDiagnosisEntity diagnosis = SqlDiagnoseDataConverter.toBaseDiagnosisEntity(entity);
        diagnosis.setDiagType(getDiagType().name());
        diagnosis.setSqlTextShort(sqlInfo.sqlTextShort);
        diagnosis.setUserName(sqlInfo.userName);
        diagnosis.setDbName(sqlInfo.dbName);
        diagnosis.setSqlText(sqlInfo.sqlText);
        diagnosis.setDiagParam(getDiagParam(obTenantEntity, sqlInfo, tableIndexes));
        return Collections.singletonList(diagnosis);
    }

    private String getDiagParam(ObTenantEntity tenantEntity, SqlInfo sqlInfo, Map<String, List<TableIndex>> tableIndexes) {
        // Indexes from all tables are flattened into one list, null entries are dropped, and the
        // list is sorted by table name. Tables with empty lists add nothing to it.
        List<TableIndex> idxList = tableIndexes.values().stream().flatMap(Collection::stream)
            .filter(Objects::nonNull)
            .sorted(Comparator.comparing(TableIndex::getTableName)).collect(Collectors.toList());
        SqlDiagnosis.TableScanIndexNotExists param = new SqlDiagnosis.TableScanIndexNotExists();
        param.setValidIndexes(idxList);
        // Condition columns are parsed according to the tenant's mode.
        param.setQueryColumns(SqlDiagnoseUtils.parseConditionColumns(sqlInfo, tenantEntity.getMode()));
        return JsonUtils.toJsonString(param);
    }

    @Override
    public SqlDiagnoseType getDiagType() {
        return SqlDiagnoseType.TABLE_SCAN_INDEX_NOT_EXISTS;
    }

    @Override
    public QuerySqlAuditRawStatList getSqlAuditQueryParam(Pair<Tenant, ObServer> pair, Interval diagInterval) {
        Config config = getConfig(pair.getLeft());
        Tenant tenant = pair.getLeft();
        // tableScans is fixed at 1 for this diagnoser. Level, execPs, cpuTimeUs and limit all come
        // from the tenant's config, and the time bounds are the interval converted to
        // microseconds.
        return QuerySqlAuditRawStatList.builder()
            .level(config.getLevel())
            .obClusterId(tenant.getObClusterId())
            .clusterName(tenant.getClusterName())
            .obTenantId(tenant.getObTenantId())
            .startTimeUs(TimeUtils.toUs(diagInterval.start))
            .endTimeUs(TimeUtils.toUs(diagInterval.end))
            .execPs(config.getExecPsLimit())
            .cpuTimeUs(config.getCpuTimeLimitUs())
            .tableScans(1L)
            .limit(config.getLimit())
            .build();
    }

    @Override
    public synchronized boolean loadConfig() {
        configCache.invalidateAll();
        configCache.get(AbstractDiagnoser.GLOBAL_CONFIG_KEY);
        return true;
    }

    @Override
    public boolean isEnable() {
        return getConfig(null).getEnabled();
    }

    @Override
    public boolean isEnable(Tenant tenant) {
        Config config = getConfig(tenant);
        // Tenant IDs above 1 depend only on enabled. ID 1 or lower also needs sysTenantEnabled,
        // where null counts as true. For example, with enabled=true and sysTenantEnabled=false,
        // tenant 1 is off and tenant 1002 is on.
        if (tenant.getObTenantId() > 1) {
            return config.getEnabled();
        } else {
            return config.getEnabled() && (config.sysTenantEnabled == null || config.sysTenantEnabled);
        }
    }

    @Data
    private static class Config {
        private Boolean sysTenantEnabled = true;
        private Boolean enabled = false;
        private Integer level = 0;
        private Long cpuTimeLimitUs = 20000L;
        private Double execPsLimit = 5.0;
        private Long limit = 1000L;
    }

}
