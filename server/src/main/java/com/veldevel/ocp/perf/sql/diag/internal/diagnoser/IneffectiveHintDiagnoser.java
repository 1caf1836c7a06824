/*
 * Flags SQL statements whose optimizer hint names indexes that one of its cached execution plans
 * does not use. diagnoseSingle looks up the statement's SQL info, pulls the hinted indexes from
 * the SQL text, fetches plans from the start of the diagnosis window, and compares each plan's
 * explain rows against the hint. The first plan that differs yields one diagnosis whose parameter
 * is JSON holding both index lists. Per-tenant settings are cached for three minutes and drive
 * both the audit query thresholds and whether the diagnoser runs.
 */
package com.veldevel.ocp.perf.sql.diag.internal.diagnoser;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.lang.Pair;
import com.veldevel.ocp.common.time.Interval;
import com.veldevel.ocp.common.time.TimeUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.obops.database.model.TableIndex;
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
import java.util.stream.Collectors;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class IneffectiveHintDiagnoser extends AbstractSqlIndexDiagnoser {

    /**
     * Entries expire three minutes after being loaded, so config edits show up within that time; a
     * Config built with the field defaults below is passed to the loader along with the key.
     */
    private final LoadingCache<ConfigScope, Config> configCache = Caffeine.newBuilder()
            .expireAfterWrite(Duration.ofMinutes(3))
            .build(key -> loadConfigByKey(key, Config.class, new Config()));

    private Config getConfig(Tenant tenant) {
        return configCache.get(toConfigScope(tenant));
    }

    @Override
    public List<SqlDiagnosisEntity> diagnoseSingle(SqlAuditRawStatEntity entity, Interval diagInterval) {

        SqlInfo sqlInfo = sqlInfoCacheService.get(entity);
        // Statements with no SQL info, empty text, a blank statement, or an inner table are
        // skipped.
        if (sqlInfo == null || StringUtils.isEmpty(sqlInfo.sqlText) ||
                StringUtils.isBlank(sqlInfo.getStatement()) ||
                diagnosisFilter.containsInnerTable(sqlInfo)) {
            log.debug("skip {}, between {} - sqlInfo:{} ", entity, diagInterval, sqlInfo);
            return Collections.emptyList();
        }
        List<String> indexes = SqlDiagnoseUtils.getIndexesFromSqlHint(
                sqlInfo.sqlText);
        // Without a hinted index there is nothing to compare, so no diagnosis is made.
        if (CollectionUtils.isEmpty(indexes)) {
            return Collections.emptyList();
        }
        List<PlanEntity> sqlPlans = getSqlPlan(
                entity, TimeUtils.toUs(diagInterval.start));
        if (CollectionUtils.isEmpty(sqlPlans)) {
            return Collections.emptyList();
        }
        // Plans are checked in the order returned; plans without explain rows, or whose indexes
        // match the hint, are passed over, and whether the entity had any table scans is passed as
        // a flag to the comparison.
        for (PlanEntity plan : sqlPlans) {
            List<? extends PlanPhysicalExplainEntity> explainEntities =
                    diagContextService.getExplains(plan);
            if (CollectionUtils.isEmpty(explainEntities) ||
                    SqlDiagnoseUtils.isIndexesSame(
                            indexes, explainEntities, entity.tableScans > 0)) {
                continue;
            }
            // 第一个未使用hint中索引的执行计划即判定hint无效
            SqlDiagnosisEntity diagnosis = SqlDiagnoseDataConverter.toBaseDiagnosisEntity(entity);
            // base
            diagnosis.setDiagType(getDiagType().name());
            diagnosis.setSqlTextShort(sqlInfo.sqlTextShort);
            diagnosis.setUserName(sqlInfo.userName);
            diagnosis.setDbName(sqlInfo.dbName);
            diagnosis.setSqlText(sqlInfo.sqlText);
            diagnosis.setDiagParam(
                    getDiagParam(entity, indexes, explainEntities));
            diagnosis.setFirstLoadTime(plan.getFirstLoadTime());
            diagnosis.setPlanId(plan.getPlanId());
            diagnosis.setObServerId(plan.getObServerId());
            // At most one diagnosis is returned per audit entity.
            return Collections.singletonList(diagnosis);
        }
        // Reached when every plan was skipped.
        return Collections.emptyList();
    }

    private String getDiagParam(SqlAuditRawStatEntity entity, List<String> indexes,
            List<? extends PlanPhysicalExplainEntity> explainEntities) {
        SqlDiagnosis.IneffectiveHint param = new SqlDiagnosis.IneffectiveHint();
        param.setHintIndexes(indexes.stream().map(idx -> {
            // Parentheses are stripped and the text split on single spaces, so "(t1 idx_a)" gives
            // table t1 and index idx_a; any other part count, such as "t1 idx_a idx_b" with three,
            // keeps both names as "unknown".
            String[] strs = idx.replaceAll("\\(", "").replaceAll("\\)", "").split(" ");
            TableIndex tableIndex = new TableIndex("unknown", "unknown");
            if (strs.length == 2) {
                tableIndex.setTableName(strs[0]);
                tableIndex.setIndexName(strs[1]);
            }
            return tableIndex;
        }).collect(Collectors.toList()));
        // Uses the same table-scan flag as the comparison so the reported plan indexes match what
        // was checked.
        param.setPlanIndexes(
                SqlDiagnoseUtils.getIndexFromPlanExplains(explainEntities, entity.tableScans > 0));
        return JsonUtils.toJsonString(param);
    }

    @Override
    public SqlDiagnoseType getDiagType() {
        return SqlDiagnoseType.INEFFECTIVE_HINT;
    }

    @Override
    public QuerySqlAuditRawStatList getSqlAuditQueryParam(Pair<Tenant, ObServer> pair, Interval diagInterval) {
        // The tenant is the left of the pair; the window bounds are converted to microseconds, and
        // the config's level, exec-per-second and CPU thresholds and row limit filter the audit
        // rows.
        Config config = getConfig(pair.getLeft());
        return QuerySqlAuditRawStatList.builder()
                .level(config.getLevel())
                .obClusterId(pair.getLeft().getObClusterId())
                .clusterName(pair.getLeft().getClusterName())
                .obTenantId(pair.getLeft().getObTenantId())
                .startTimeUs(TimeUtils.toUs(diagInterval.start))
                .endTimeUs(TimeUtils.toUs(diagInterval.end))
                .execPs(config.getExecPsLimit())
                .cpuTimeUs(config.getCpuTimeLimitUs())
                .limit(config.getLimit())
                .build();
    }

    @Override
    public synchronized boolean loadConfig() {
        // Clearing then reloading the global key makes later reads fetch fresh config;
        // synchronized keeps concurrent reloads from interleaving.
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
        // Tenant ids above 1 depend only on enabled; id 1 or lower also needs sysTenantEnabled
        // true or null, so enabled=true with sysTenantEnabled=false gives false.
        if (tenant.getObTenantId() > 1) {
            return config.getEnabled();
        }
        return config.getEnabled() && (config.sysTenantEnabled == null || config.sysTenantEnabled);
    }

    /**
     * Lombok generates the getters used above; defaults leave the diagnoser disabled but allow the
     * sys tenant once enabled.
     */
    @Data
    private static class Config {

        private Boolean sysTenantEnabled = true;

        private Boolean enabled = false;

        private Integer level = 0;

        // cpu耗时大于20ms
        private Long cpuTimeLimitUs = 20_000L;

        // 执行频率大于5次每秒
        private Double execPsLimit = 5.0d;

        /**
         * Passed as the maximum number of audit rows the query returns.
         */
        private Long limit = 1000L;
    }
}
