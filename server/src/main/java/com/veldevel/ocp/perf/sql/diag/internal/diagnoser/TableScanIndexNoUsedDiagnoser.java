/*
 * Reports SQL that does table scans even though every table it touches has at least one index.
 * getSqlAuditQueryParam builds a raw-stat query from the tenant's cached Config, with the
 * tableScans filter set to 1 alongside CPU and execution-rate thresholds. diagnoseSingle checks
 * each returned row against tenant metadata, cached SqlInfo, an inner-table filter and the table
 * index map. It then builds one diagnosis holding the sorted indexes and the condition columns
 * parsed from the SQL. Config comes from a Caffeine cache per configuration scope, which
 * loadConfig clears and reloads from the global scope.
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

@Component
@Slf4j
public class TableScanIndexNoUsedDiagnoser extends AbstractSqlIndexDiagnoser {

    // 按配置范围缓存配置
    private final LoadingCache<ConfigScope, Config> configCache = Caffeine.newBuilder()
            .expireAfterWrite(Duration.ofMinutes(3))
            .build(key -> loadConfigByKey(key, Config.class, new Config()));

    /**
     * Returns the cached Config for the tenant's scope, loaded with a default Config as fallback
     * and expired three minutes after write.
     */
    private Config getConfig(Tenant tenant) {
        return configCache.get(toConfigScope(tenant));
    }

    @Override
    public List<SqlDiagnosisEntity> diagnoseSingle(SqlAuditRawStatEntity entity, Interval diagInterval) {
        // The tenant entity supplies the mode that getDiagParam passes to the condition-column
        // parser; without it the row is skipped with a warning.
        ObTenantEntity obTenantEntity = statContextService
                .getObTenantEntity(entity.getObClusterId(), entity.getClusterName(), entity.getObTenantId());
        if (obTenantEntity == null) {
            log.warn("Can't find obTenant by {},{},{}", entity.getObClusterId(),
                    entity.getClusterName(), entity.getObTenantId());
            return Collections.emptyList();
        }

        SqlInfo sqlInfo = sqlInfoCacheService.get(entity);
        // Besides missing or empty SQL, statements that the diagnosis filter reports as touching
        // inner tables are skipped and logged at debug level.
        if (sqlInfo == null || StringUtils.isEmpty(sqlInfo.sqlText) || StringUtils.isBlank(sqlInfo.getStatement())
                || diagnosisFilter.containsInnerTable(sqlInfo)) {
            log.debug("skip {}, between {} - sqlInfo:{} ", entity, diagInterval, sqlInfo);
            return Collections.emptyList();
        }

        Map<String, List<TableIndex>> tableIndexes = diagContextService.getTableIndexes(entity, sqlInfo);
        // Any table with an empty index list drops the whole row; e.g. table a with two indexes
        // and table b with none give no diagnosis.
        if (tableIndexes.isEmpty() || tableIndexes.values().stream().anyMatch(CollectionUtils::isEmpty)) {
            return Collections.emptyList();
        }

        SqlDiagnosisEntity diagnosisEntity = SqlDiagnoseDataConverter.toBaseDiagnosisEntity(entity);
        diagnosisEntity.setDiagType(getDiagType().name());
        diagnosisEntity.setSqlTextShort(sqlInfo.sqlTextShort);
        diagnosisEntity.setUserName(sqlInfo.userName);
        diagnosisEntity.setDbName(sqlInfo.dbName);
        diagnosisEntity.setSqlText(sqlInfo.sqlText);
        diagnosisEntity.setDiagParam(getDiagParam(obTenantEntity, sqlInfo, tableIndexes));
        return Collections.singletonList(diagnosisEntity);
    }

    private String getDiagParam(ObTenantEntity tenantEntity, SqlInfo sqlInfo, Map<String, List<TableIndex>> tableIndexes) {

        // Flattens the indexes of all tables, drops null entries and sorts by table name; the sort
        // is stable, so indexes of one table keep their stream order.
        List<TableIndex> idxList = tableIndexes.values().stream().flatMap(Collection::stream).filter(Objects::nonNull)
                .sorted(Comparator.comparing(TableIndex::getTableName))
                .collect(Collectors.toList());

        SqlDiagnosis.TableScanIndexNotUsed param = new SqlDiagnosis.TableScanIndexNotUsed();
        param.setValidIndexes(idxList);
        // Condition columns are parsed from the SQL according to the tenant's mode.
        param.setQueryColumns(SqlDiagnoseUtils.parseConditionColumns(sqlInfo, tenantEntity.getMode()));

        return JsonUtils.toJsonString(param);
    }

    @Override
    public SqlDiagnoseType getDiagType() {
        return SqlDiagnoseType.TABLE_SCAN_INDEX_NOT_USED;
    }

    @Override
    public QuerySqlAuditRawStatList getSqlAuditQueryParam(Pair<Tenant, ObServer> tenantObServerPair, Interval diagInterval) {
        Config config = getConfig(tenantObServerPair.getLeft());
        Tenant tenant = tenantObServerPair.getLeft();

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
        configCache.get(GLOBAL_CONFIG_KEY);
        return true;
    }


    @Override
    public boolean isEnable() {
        // Only one getConfig overload exists here, so a bare null needs no cast; the null tenant
        // goes straight to toConfigScope.
        return getConfig(null).getEnabled();
    }

    @Override
    public boolean isEnable(Tenant tenant) {
        Config config = getConfig(tenant);
        // Tenant ids above 1 depend only on enabled; ids of 1 or less also need sysTenantEnabled,
        // where null counts as true.
        if (tenant.getObTenantId() > 1) {
            return config.getEnabled();
        }
        return config.getEnabled() && (config.sysTenantEnabled == null || config.sysTenantEnabled);
    }

    @Data
    private static class Config {

        // 是否开启监控（系统租户默认开启，整体默认关闭）
        private Boolean sysTenantEnabled = true;
        /**
         * Off by default, so the diagnoser runs only when a loaded configuration enables it.
         */
        private Boolean enabled = false;

        // SQL诊断查询级别
        private Integer level = 0;

        // CPU 时间阈值（微秒）
        private Long cpuTimeLimitUs = 20_000L;

        // 每秒执行次数
        private Double execPsLimit = 5.0;

        // 每次诊断SQL上限
        private Long limit = 1000L;

    }

}
