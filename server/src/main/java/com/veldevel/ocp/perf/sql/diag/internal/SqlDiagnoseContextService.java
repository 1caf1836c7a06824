/*
 * Supplies SQL diagnosis with physical plan explains and table index lists, each read through a
 * Caffeine loading cache that the PostConstruct init builds after injection, so both public
 * methods depend on init having run. getExplains turns a plan into a PlanKey and reads the explain
 * cache, whose loader queries PlanExplainService for the day containing the plan's first load
 * time. getTableIndexes parses table names from the SQL text and reads the index cache once per
 * table. The index loader resolves the tenant and takes a ResourceOperator from a third cache
 * keyed by cluster id.
 */
package com.veldevel.ocp.perf.sql.diag.internal;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.veldevel.ocp.common.time.TimeUtils;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.obops.database.model.TableIndex;
import com.veldevel.ocp.obsdk.operator.ResourceOperator;
import com.veldevel.ocp.obsdk.operator.resource.model.ObIndex;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.perf.sql.PlanExplainService;
import com.veldevel.ocp.perf.sql.SqlStatContextService;
import com.veldevel.ocp.perf.sql.diag.internal.config.SqlDiagnoseProperties;
import com.veldevel.ocp.perf.sql.entity.PlanEntity;
import com.veldevel.ocp.perf.sql.entity.PlanPhysicalExplainEntity;
import com.veldevel.ocp.perf.sql.entity.SqlAuditRawStatEntity;
import com.veldevel.ocp.perf.sql.model.PlanUid;
import com.veldevel.ocp.perf.sql.model.PlanUnionHashUid;
import com.veldevel.ocp.perf.sql.model.SqlInfo;
import com.veldevel.ocp.perf.sql.param.QueryObPlanExplainParam;
import com.veldevel.ocp.perf.sql.util.ConditionalExpiry;
import com.veldevel.ocp.perf.sql.util.SqlStatUtils;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;
import com.veldevel.ocp.service.util.TableSchemaUtils;

import jakarta.annotation.PostConstruct;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class SqlDiagnoseContextService {
    @Autowired
    private PlanExplainService planExplainService;

    @Autowired
    protected SystemObOperatorFactory systemObOperatorFactory;

    @Autowired
    private SqlStatContextService contextService;

    @Autowired
    private SqlDiagnoseProperties properties;

    /**
     * Loaded by getPlanExplains, whose loader never returns null, so every lookup that completes
     * leaves an entry, including empty lists.
     */
    protected LoadingCache<PlanKey, List<? extends PlanPhysicalExplainEntity>> planExplainCache;

    protected LoadingCache<TableKey, List<TableIndex>> indexCache;

    /**
     * Keyed by the cluster's own id taken from the tenant entity, so all tenants of one cluster
     * share one operator until it expires or is evicted.
     */
    protected LoadingCache<Long, ResourceOperator> operatorCache;

    @PostConstruct
    public void init() {
        // Expiry is chosen per entry: the condition tests the loaded list with isEmpty, giving the
        // one-minute expiration where it holds and the configured one otherwise, so a plan with no
        // explain yet is queried again soon instead of staying empty for the full period.
        this.planExplainCache = Caffeine.newBuilder()
            .maximumSize(properties.getExplainCacheSize())
            .expireAfter(ConditionalExpiry.builder()
                .normalExpiration(properties.getExplainCacheExpiration())
                .shortExpiration(Duration.ofMinutes(1))
                .condition(CollectionUtils::isEmpty)
                .enableLogging()
                .build())
            .build(this::getPlanExplains);

        this.indexCache = Caffeine.newBuilder()
            .expireAfterWrite(properties.getIndexCacheExpiration())
            .maximumSize(properties.getIndexCacheSize())
            .build(key -> getTableIndexes(key));

        this.operatorCache = Caffeine.newBuilder()
            .expireAfterWrite(properties.getResourceOperatorCacheExpiration())
            .maximumSize(properties.getResourceOperatorCacheSize())
            .build(systemObOperatorFactory::createResourceOperatorWithoutSqlLog);
    }

    /**
     * The query window covers the UTC day holding firstLoadTime: for 90000000000 µs the start is
     * 86400000000 and the end is 172800000000.
     */
    private List<? extends PlanPhysicalExplainEntity> getPlanExplains(PlanKey key) {
        QueryObPlanExplainParam.Builder paramBuilder = QueryObPlanExplainParam.builder()
            .startTime(TimeUtils.usToUtc(startTimeOfThisDay(key.firstLoadTime)))
            .endTime(TimeUtils.usToUtc(startTimeOfNextDay(key.firstLoadTime)))
            .obTenantId(key.obTenantId)
            .clusterName(key.clusterName)
            .obClusterId(key.obClusterId);

        // A blank or null union hash selects a uid built from server, plan id and first load time;
        // otherwise the uid combines server, database id, SQL id and union hash.
        if (StringUtils.isBlank(key.planUnionHash)) {
            paramBuilder.uid(PlanUid.of(
                key.obServerId, key.planId, key.firstLoadTime).toString());
        } else {
            paramBuilder.uid(PlanUnionHashUid.of(
                key.obServerId, key.obDbId, key.sqlId, key.planUnionHash).toString());
        }

        QueryObPlanExplainParam explainParam = paramBuilder.build();
        List<? extends PlanPhysicalExplainEntity> physicalPlanExplainEntities =
            planExplainService.getObExplainEntity(explainParam);

        // A null or empty service result is logged and replaced by a fresh empty list, which the
        // cache stores and the expiry condition treats as empty.
        if (CollectionUtils.isNotEmpty(physicalPlanExplainEntities)) {
            return physicalPlanExplainEntities;
        }
        log.info("plan explain is empty:{}", explainParam);
        return new ArrayList<>();
    }

    /**
     * Loader for indexCache; a missing tenant or operator yields an empty list, and that empty
     * list is then held for the whole write expiration.
     */
    private List<TableIndex> getTableIndexes(TableKey key) {
        log.info("get table index:{}", key);
        ObTenantEntity tenant = contextService.getObTenantEntity(key.obClusterId, key.clusterName, key.obTenantId);
        if (tenant == null) {
            return Collections.emptyList();
        }
        ResourceOperator resourceOperator = operatorCache.get(tenant.getObCluster().getId());
        if (resourceOperator == null) {
            return Collections.emptyList();
        }
        List<ObIndex> tableIndexes;
        if (ObSdkUtils.versionBefore(tenant.getObCluster().getObVersion(), "4.0.0.0")) {
            tableIndexes = resourceOperator.getTableIndexes(key.obTenantId, key.obDbId, key.tableName);
        } else {
            tableIndexes = resourceOperator.getTableIndexes(key.obTenantId, key.dbName, key.tableName);
        }
        return tableIndexes.stream().map(TableSchemaUtils::toTableIndex).collect(Collectors.toList());
    }

    /**
     * Every identifying field of the plan goes into the key, and Lombok equality over all fields
     * means only plans matching on every field share an entry.
     */
    public List<? extends PlanPhysicalExplainEntity> getExplains(PlanEntity plan) {
        PlanKey key = PlanKey.builder()
            .obClusterId(plan.getObClusterId())
            .clusterName(plan.getClusterName())
            .obTenantId(plan.getObTenantId())
            .obDbId(plan.getObDbId())
            .obServerId(plan.getObServerId())
            .planUnionHash(plan.getPlanUnionHash())
            .sqlId(plan.getSqlId())
            .planId(plan.getPlanId())
            .firstLoadTime(plan.getFirstLoadTime())
            .build();
        List<? extends PlanPhysicalExplainEntity> planPhysicalExplainEntities = planExplainCache.get(key);
        // Logs -1 rather than 0 when the list is empty or null, so an empty result stands out in
        // the log.
        log.info("get plan explains for key:{}, result size: {}", key,
            CollectionUtils.isNotEmpty(planPhysicalExplainEntities) ? planPhysicalExplainEntities.size() : -1);
        return planPhysicalExplainEntities;
    }

    /**
     * The audit entity supplies cluster, tenant and database id, while sqlInfo supplies the
     * database name; the result map is keyed by table name as parsed.
     */
    public Map<String, List<TableIndex>> getTableIndexes(SqlAuditRawStatEntity entity, SqlInfo sqlInfo) {
        List<String> tables = SqlStatUtils.getTableNameFromSql(sqlInfo.sqlText);
        Map<String, List<TableIndex>> indexes = new HashMap<>(8);
        tables.forEach(table -> {
            SqlDiagnoseContextService.TableKey key = SqlDiagnoseContextService.TableKey.builder()
                .clusterName(entity.getClusterName())
                .obClusterId(entity.getObClusterId())
                .obTenantId(entity.getObTenantId())
                .obDbId(entity.getObDbId())
                .dbName(sqlInfo.dbName)
                .tableName(table).build();
            // If the parser returns a table name twice, the second put overwrites the first with
            // the same cached list, since the keys are equal.
            indexes.put(table, indexCache.get(key));
        });
        return indexes;
    }

    /**
     * Cache key for index lookups; equality covers all six fields, so the same table reached by a
     * different dbName string is loaded and cached separately.
     */
    @EqualsAndHashCode
    @Builder
    public static class TableKey {
        public final Long obClusterId;
        public final String clusterName;
        public final Long obTenantId;
        public final Long obDbId;
        public final String dbName;
        public final String tableName;
    }

    /**
     * Cache key for explain lookups; fields unused by the chosen uid form still take part in
     * equality.
     */
    @EqualsAndHashCode
    @Builder
    public static class PlanKey {
        public final Long obClusterId;
        public final String clusterName;
        public final Long obTenantId;
        public final Long obDbId;
        public final Long obServerId;
        public final Long planId;
        public final String planUnionHash;
        public final String sqlId;
        public final Long firstLoadTime;
    }

    // 86400000000L is one day in microseconds
    protected static long startTimeOfThisDay(long timeUs) {
        // Rounds down to a day boundary: 172800000123 minus its remainder 123 gives 172800000000.
        return timeUs - timeUs % 86400000000L;
    }

    /**
     * Adds one day to the day start, so 172800000123 gives 259200000000.
     */
    protected static long startTimeOfNextDay(long timeUs) {
        return startTimeOfThisDay(timeUs) + 86400000000L;
    }
}
