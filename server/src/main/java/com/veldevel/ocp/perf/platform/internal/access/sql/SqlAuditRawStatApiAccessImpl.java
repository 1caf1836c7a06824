/*
 * Implements the SQL audit raw-statistics access over the data platform's HTTP API under the
 * sqlaudit path. Each method sets an Action query parameter and sends its arguments as further
 * query parameters or as a map body. It calls the inherited httpCaller and turns an empty result
 * into a default for that method: null, 0, -1 or an empty list. Two overloaded buildUriFromParam
 * helpers turn the group-by and list parameter objects into query strings that most query methods
 * share, and the caller appends its own Action afterwards. init must run before any call, because
 * it hands configs to the parent ApiAccess.
 */
package com.veldevel.ocp.perf.platform.internal.access.sql;

import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.perf.data.access.sql.SqlAuditRawStatAccess;
import com.veldevel.ocp.perf.platform.DataPlatformConfigs;
import com.veldevel.ocp.perf.platform.internal.access.ApiAccess;
import com.veldevel.ocp.perf.sql.entity.SqlAuditRawStatEntity;
import com.veldevel.ocp.perf.sql.entity.SqlAuditRawStatForHighRiskSqlEntity;
import com.veldevel.ocp.perf.sql.monitordb.param.QueryHighRiskSqlAuditStatParam;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlAuditRawStatGroupBy;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlAuditRawStatList;
import com.veldevel.ocp.perf.sql.monitordb.param.SqlAuditRawStatBatch;

import jakarta.annotation.PostConstruct;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Service;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Active only when ocp.env equals oas, ignoring case, the same condition as the alarm aggregate
 * access, so the two remote implementations are present together.
 */
@Service
@ConditionalOnExpression("'${ocp.env}'.equalsIgnoreCase('oas')")
public class SqlAuditRawStatApiAccessImpl extends ApiAccess implements SqlAuditRawStatAccess {

    @Autowired
    private DataPlatformConfigs configs;

    /**
     * Runs after configs is injected, which the parent init needs; every request below goes
     * through the httpCaller inherited from ApiAccess.
     */
    @PostConstruct
    public void init() {
        super.init(configs);
    }

    /**
     * Base of every request: a site URL S yields S/sqlaudit, and UriComponentsBuilder.fromHttpUrl
     * throws IllegalArgumentException if the result is not an HTTP or HTTPS URL.
     */
    private String buildUrl() {
        return configs.getDataPlatformSiteUrl() + "/sqlaudit";
    }

    /**
     * partition travels under the name Level and fromIncludedUs under StartTimeUs; every parameter
     * is added whether or not its value is null. An empty response yields null, so callers have to
     * handle a missing minimum.
     */
    @Override
    public Long selectMinStartTimeUs(Integer timeoutUs, Integer partition, Long obClusterId, String clusterName,
            Long obServerId, Long fromIncludedUs) {

        URI uri = UriComponentsBuilder.fromHttpUrl(buildUrl())
                .queryParam("Action", "QueryMinStartTimeUs")
                .queryParam("TimeoutUs", timeoutUs)
                .queryParam("Level", partition)
                .queryParam("ObClusterId", obClusterId)
                .queryParam("ClusterName", clusterName)
                .queryParam("ObServerId", obServerId)
                .queryParam("StartTimeUs", fromIncludedUs)
                .build().encode().toUri();

        return httpCaller.getForObject(uri, Long.class).orElse(null);
    }

    /**
     * Takes the same window parameters as the minimum query, plus EndTimeUs for the exclusive
     * upper bound; returns null when the platform sends nothing back.
     */
    @Override
    public Long selectMaxStartTimeUs(Integer timeoutUs, Integer partition, Long obClusterId, String clusterName, Long obServerId,
            Long minStartTimeUs, Long maxStartTimeExclusiveUs) {
        URI uri = UriComponentsBuilder.fromHttpUrl(buildUrl())
                .queryParam("Action", "QueryMaxStartTimeUs")
                .queryParam("TimeoutUs", timeoutUs)
                .queryParam("Level", partition)
                .queryParam("ObClusterId", obClusterId)
                .queryParam("ClusterName", clusterName)
                .queryParam("ObServerId", obServerId)
                .queryParam("StartTimeUs", minStartTimeUs)
                .queryParam("EndTimeUs", maxStartTimeExclusiveUs)
                .build().encode().toUri();
        return httpCaller.getForObject(uri, Long.class).orElse(null);
    }

    /**
     * The end-time bounds reuse the StartTimeUs and EndTimeUs names of the start-time queries, so
     * only the Action value separates this request from selectMaxStartTimeUs.
     */
    @Override
    public Long selectMaxEndTimeUs(Integer timeoutUs, Integer partition, Long obClusterId, String clusterName, Long obServerId,
            Long minEndTimeUs, Long maxEndTimeExclusiveUs) {
        URI uri = UriComponentsBuilder.fromHttpUrl(buildUrl())
                .queryParam("Action", "QueryMaxEndTimeUs")
                .queryParam("TimeoutUs", timeoutUs)
                .queryParam("Level", partition)
                .queryParam("ObClusterId", obClusterId)
                .queryParam("ClusterName", clusterName)
                .queryParam("ObServerId", obServerId)
                .queryParam("StartTimeUs", minEndTimeUs)
                .queryParam("EndTimeUs", maxEndTimeExclusiveUs)
                .build().encode().toUri();
        return httpCaller.getForObject(uri, Long.class).orElse(null);
    }

    /**
     * Asks the platform to roll up the raw rows: the window, the server and at most limit rows go
     * in the POST body, and the URL carries only the Action. The returned int is passed through
     * unchanged, and -1 stands for no response, which lets callers tell that case apart from a
     * rollup of zero rows.
     */
    @Override
    public int rollupServerSide(Integer timeoutUs, Integer partition, Long obClusterId, String clusterName,
            Long obServerId, Long startTimeInclusive, Long endTimeInclusive, int limit) {
        URI uri = UriComponentsBuilder.fromHttpUrl(buildUrl())
                .queryParam("Action", "RollupServerSide")
                .build().encode().toUri();

        Map<String, Object> body = new HashMap<>();
        body.put("TimeoutUs", timeoutUs);
        body.put("Level", partition);
        body.put("ObClusterId", obClusterId);
        body.put("ObServerId", obServerId);
        body.put("StartTimeUs", startTimeInclusive);
        body.put("EndTimeUs", endTimeInclusive);
        body.put("ClusterName", clusterName);
        body.put("Limit", limit);

        return httpCaller.postForObject(uri, body, int.class).orElse(-1);
    }

    @Override
    public void replace(SqlAuditRawStatEntity data) {
        // not support
    }

    /**
     * The body keys differ from the query calls: the batch timeout is sent as Timeout rather than
     * TimeoutUs, and the rows as SqlAuditList; any response is ignored.
     */
    @Override
    public void saveBatch(SqlAuditRawStatBatch auditRawStatBatch) {
        URI uri = UriComponentsBuilder.fromHttpUrl(buildUrl())
                .queryParam("Action", "SaveBatch")
                .build().encode().toUri();

        Map<String, Object> body = new HashMap<>();
        body.put("Timeout", auditRawStatBatch.timeout);
        body.put("Level", auditRawStatBatch.level);
        body.put("SqlAuditList", auditRawStatBatch.data);

        httpCaller.postForObject(uri, body);
    }

    @Override
    public void deleteAll() {
        // not support
    }

    /**
     * The Action value is the lowercase string count, sent exactly as written; when there is no
     * response the count is 0.
     */
    @Override
    public int count() {
        URI uri = UriComponentsBuilder.fromHttpUrl(buildUrl())
                .queryParam("Action", "count")
                .build().encode().toUri();
        return httpCaller.getForObject(uri, Integer.class).orElse(0);
    }

    /**
     * Builds the shared query string for group-by reads. Cluster, level, time window, IncludeInner
     * and TimeoutUs are always added, even when null, and each optional filter is added only when
     * it is set. Action is left to the caller. Example: a param with obTenantId 1001 and a null
     * obServerId adds ObTenantId=1001 and no ObServerId key.
     */
    private UriComponentsBuilder buildUriFromParam(QuerySqlAuditRawStatGroupBy param) {
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(buildUrl())
                .queryParam("ObClusterId", param.obClusterId)
                .queryParam("ClusterName", param.clusterName)
                .queryParam("Level", param.level)
                .queryParam("StartTimeUs", param.startTimeUs)
                .queryParam("EndTimeUs", param.endTimeUs)
                .queryParam("IncludeInner", param.includeInner)
                .queryParam("TimeoutUs", param.timeout);

        if (param.obTenantId != null) {
            builder.queryParam("ObTenantId", param.obTenantId);
        }
        if (param.obServerId != null) {
            builder.queryParam("ObServerId", param.obServerId);
        }
        if (param.sqlId != null) {
            builder.queryParam("SqlId", param.sqlId);
        }

        if (param.limit != null) {
            builder.queryParam("Limit", param.limit);
        }

        if (param.sqlText != null) {
            builder.queryParam("SqlText", param.sqlText);
        }

        if (param.dbName != null) {
            builder.queryParam("DbName", param.dbName);
        }

        // A null or empty server list adds nothing; a non-empty collection goes to the Collection
        // overload of queryParam, which adds one ObServerIdList value per element.
        if (CollectionUtils.isNotEmpty(param.obServerIdList)) {
            builder.queryParam("ObServerIdList", param.obServerIdList);
        }

        // A false flag sends no DynamicSql key at all, so only the true case reaches the platform.
        if (param.dynamicSql) {
            builder.queryParam("DynamicSql", param.dynamicSql);
        }
        return builder;
    }

    /**
     * Query-string builder for list queries. Timeout, level, cluster, tenant and the time window
     * are always added, and each threshold or filter below is appended only when it is non-null.
     * An otherwise empty param with dynamicSql false therefore yields just those seven keys, and
     * Action comes later.
     */
    private UriComponentsBuilder buildUriFromParam(QuerySqlAuditRawStatList param) {

        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(buildUrl())
                .queryParam("TimeoutUs", param.timeout)
                .queryParam("Level", param.level)
                .queryParam("ObClusterId", param.obClusterId)
                .queryParam("ClusterName", param.clusterName)
                .queryParam("ObTenantId", param.obTenantId)
                .queryParam("StartTimeUs", param.startTimeUs)
                .queryParam("EndTimeUs", param.endTimeUs);

        if (param.obServerId != null) {
            builder.queryParam("ObServerId", param.obServerId);
        }
        if (param.obDbId != null) {
            builder.queryParam("ObDbId", param.obDbId);
        }
        if (StringUtils.isNotBlank(param.dbName)) {
            builder.queryParam("DbName", param.dbName);
        }
        if (param.sqlId != null) {
            builder.queryParam("SqlId", param.sqlId);
        }

        if (param.sqlIds != null) {
            builder.queryParam("SqlIds", param.sqlIds);
        }

        if (param.cpuTimeUs != null) {
            builder.queryParam("CpuTimeUs", param.cpuTimeUs);
        }
        if (param.maxCpuTimeUs != null) {
            builder.queryParam("MaxCpuTimeUs", param.maxCpuTimeUs);
        }

        if (param.execPs != null) {
            builder.queryParam("ExecPs", param.execPs);
        }

        if (param.tableScans != null) {
            builder.queryParam("TableScans", param.tableScans);
        }

        if (param.affectedRows != null) {
            builder.queryParam("AffectedRows", param.affectedRows);
        }

        if (param.logicalReads != null) {
            builder.queryParam("LogicalReads", param.logicalReads);
        }

        if (param.retryCount != null) {
            builder.queryParam("RetryCount", param.retryCount);
        }

        if (param.retryCountRatio != null) {
            builder.queryParam("RetryCountRatio", param.retryCountRatio);
        }

        if (param.maxRetryCount != null) {
            builder.queryParam("MaxRetryCount", param.maxRetryCount);
        }

        if (param.rpcCount != null) {
            builder.queryParam("RpcCount", param.rpcCount);
        }

        if (param.elapsedTimeUs != null) {
            builder.queryParam("ElapsedTimeUs", param.elapsedTimeUs);
        }

        if (param.cpuTimePercent != null) {
            builder.queryParam("CpuTimePercent", param.cpuTimePercent);
        }

        if (param.sqlTypes != null) {
            builder.queryParam("SqlTypes", param.sqlTypes);
        }

        if (param.duration != null) {
            builder.queryParam("Duration", param.duration);
        }

        if (param.batchSize != null) {
            builder.queryParam("BatchSize", param.batchSize);
        }

        if (param.batchTime != null) {
            builder.queryParam("BatchTime", param.batchTime);
        }

        if (param.duration != null) {
            builder.queryParam("Duration", param.duration);
        }

        if (param.limit != null) {
            builder.queryParam("Limit", param.limit);
        }

        if (param.partitionCount != null) {
            builder.queryParam("PartitionCount", param.partitionCount);
        }

        // As in the group-by builder, DynamicSql appears only when the flag is true.
        if (param.dynamicSql) {
            builder.queryParam("DynamicSql", param.dynamicSql);
        }

        return builder;
    }

    /**
     * Group-by read: the filters come from the shared builder and Action is appended last; a
     * missing response returns null rather than an empty list.
     */
    @Override
    public List<SqlAuditRawStatEntity> queryGroupByDbUserSqlId(QuerySqlAuditRawStatGroupBy param) {

        UriComponentsBuilder builder = buildUriFromParam(param);
        URI uri = builder.queryParam("Action", "QueryGroupByDbUserSqlId")
                .build().encode().toUri();
        return httpCaller.getForList(uri, SqlAuditRawStatEntity.class).orElse(null);
    }

    /**
     * Plain GET with the list filters; like the detection queries built the same way below, it
     * returns null when nothing comes back.
     */
    @Override
    public List<SqlAuditRawStatEntity> queryList(QuerySqlAuditRawStatList param) {

        UriComponentsBuilder builder = buildUriFromParam(param);
        URI uri = builder.queryParam("Action", "QueryList")
                .build().encode().toUri();
        return httpCaller.getForList(uri, SqlAuditRawStatEntity.class).orElse(null);
    }

    /**
     * Sends the filters twice: as query parameters from the builder, and again as a POST body
     * holding cluster, tenant, database, SQL ids and timeout. The window and limit go into the
     * body only when non-null. The action string starts with a lowercase letter, and an empty
     * response becomes a new mutable list.
     */
    @Override
    public List<SqlAuditRawStatEntity> queryListForSqlList(QuerySqlAuditRawStatList param) {
        UriComponentsBuilder builder = buildUriFromParam(param);
        URI uri = builder.queryParam("Action", "queryListForSqlList")
                .build().encode().toUri();

        Map<String, Object> body = new HashMap<>();
        body.put("ClusterName", param.clusterName);
        body.put("ObClusterId", param.obClusterId);
        body.put("ObTenantId", param.obTenantId);
        body.put("ObDbId", param.obDbId);
        body.put("SqlIds", param.sqlIds);
        body.put("TimeoutUs", param.timeout);
        if (param.startTimeUs != null) {
            body.put("StartTimeUs", param.startTimeUs);
        }
        if (param.endTimeUs != null) {
            body.put("EndTimeUs", param.endTimeUs);
        }
        if (param.limit != null) {
            body.put("Limit", param.limit);
        }
        return httpCaller.postForList(uri, body, SqlAuditRawStatEntity.class).orElse(new ArrayList<>());
    }

    /**
     * Unlike queryListForSqlList, the URL carries no filters. Everything, including Level, travels
     * in the body, and the server list is added only when it is non-empty. Returns a new mutable
     * list when nothing comes back.
     */
    @Override
    public List<SqlAuditRawStatEntity> querySimplifiedList(QuerySqlAuditRawStatList param) {
        URI uri = UriComponentsBuilder.fromHttpUrl(buildUrl())
                .queryParam("Action", "QuerySimplifiedList")
                .build().encode().toUri();

        Map<String, Object> body = new HashMap<>();
        body.put("ClusterName", param.clusterName);
        body.put("ObClusterId", param.obClusterId);
        body.put("ObTenantId", param.obTenantId);
        body.put("SqlIds", param.sqlIds);
        body.put("StartTimeUs", param.startTimeUs);
        body.put("EndTimeUs", param.endTimeUs);
        body.put("TimeoutUs", param.timeout);
        body.put("Level", param.level);
        if (CollectionUtils.isNotEmpty(param.obServerIdList)) {
            body.put("ObServerIdList", param.obServerIdList);
        }
        if (param.limit != null) {
            body.put("Limit", param.limit);
        }

        return httpCaller.postForList(uri, body, SqlAuditRawStatEntity.class).orElse(new ArrayList<>());
    }

    /**
     * This detection query and the others below share one shape and differ only in their Action
     * value, which is appended after the filters from the list builder.
     */
    @Override
    public List<SqlAuditRawStatEntity> queryForPerfDegradationDetection(QuerySqlAuditRawStatList param) {
        UriComponentsBuilder builder = buildUriFromParam(param);
        URI uri = builder.queryParam("Action", "QueryForPerfDegradationDetection")
                .build().encode().toUri();
        return httpCaller.getForList(uri, SqlAuditRawStatEntity.class).orElse(null);
    }

    @Override
    public List<SqlAuditRawStatEntity> queryForIndexDetection(QuerySqlAuditRawStatList param) {
        UriComponentsBuilder builder = buildUriFromParam(param);
        URI uri = builder.queryParam("Action", "QueryForIndexDetection")
                .build().encode().toUri();
        return httpCaller.getForList(uri, SqlAuditRawStatEntity.class).orElse(null);
    }

    @Override
    public List<SqlAuditRawStatEntity> queryForRowLockContentionHighDetection(QuerySqlAuditRawStatList param) {
        UriComponentsBuilder builder = buildUriFromParam(param);
        URI uri = builder.queryParam("Action", "QueryForRowLockContentionHighDetection")
                .build().encode().toUri();
        return httpCaller.getForList(uri, SqlAuditRawStatEntity.class).orElse(null);
    }

    /**
     * Single-row lookup through getForObject; returns null when the platform sends no entity back.
     */
    @Override
    public SqlAuditRawStatEntity queryBySql(QuerySqlAuditRawStatList param) {
        UriComponentsBuilder builder = buildUriFromParam(param);
        URI uri = builder.queryParam("Action", "QueryBySql")
                .build().encode().toUri();
        return httpCaller.getForObject(uri, SqlAuditRawStatEntity.class).orElse(null);
    }

    @Override
    public List<SqlAuditRawStatEntity> queryForExecutionSpikeDetection(QuerySqlAuditRawStatList param) {
        UriComponentsBuilder builder = buildUriFromParam(param);
        URI uri = builder.queryParam("Action", "QueryForExecutionSpikeDetection")
                .build().encode().toUri();
        return httpCaller.getForList(uri, SqlAuditRawStatEntity.class).orElse(null);
    }

    /**
     * The BatchSize and BatchTime filters reach the platform only when they are set on param,
     * through the shared list builder.
     */
    @Override
    public List<SqlAuditRawStatEntity> queryByBatch(QuerySqlAuditRawStatList param) {
        UriComponentsBuilder builder = buildUriFromParam(param);
        URI uri = builder.queryParam("Action", "QueryByBatch")
                .build().encode().toUri();
        return httpCaller.getForList(uri, SqlAuditRawStatEntity.class).orElse(null);
    }

    @Override
    public List<SqlAuditRawStatEntity> queryForCpuTimeProportionHighDetection(QuerySqlAuditRawStatList param) {
        UriComponentsBuilder builder = buildUriFromParam(param);
        URI uri = builder.queryParam("Action", "QueryForCpuTimeProportionHighDetection")
                .build().encode().toUri();
        return httpCaller.getForList(uri, SqlAuditRawStatEntity.class).orElse(null);
    }

    /**
     * Same as the DB-user grouping apart from the Action; both depend on the optional filters of
     * the group-by builder.
     */
    @Override
    public List<SqlAuditRawStatEntity> queryGroupBySqlId(QuerySqlAuditRawStatGroupBy param) {
        UriComponentsBuilder builder = buildUriFromParam(param);
        URI uri = builder.queryParam("Action", "QueryGroupBySqlId")
                .build().encode().toUri();
        return httpCaller.getForList(uri, SqlAuditRawStatEntity.class).orElse(null);
    }

    /**
     * Last of the detection queries: same builder, Action appended after the filters, null when
     * there is no response.
     */
    @Override
    public List<SqlAuditRawStatEntity> queryForUpdateWithUnnecessaryPartitionDetection(QuerySqlAuditRawStatList param) {
        UriComponentsBuilder builder = buildUriFromParam(param);
        URI uri = builder.queryParam("Action", "QueryForUpdateWithUnnecessaryPartitionDetection")
                .build().encode().toUri();
        return httpCaller.getForList(uri, SqlAuditRawStatEntity.class).orElse(null);
    }

    /**
     * Builds its own URL from getters instead of using a shared builder. Action comes first, the
     * window start goes under BeginTimeUs rather than StartTimeUs, paging uses Limit and Offset,
     * and the row and partition caps follow, all added even when null. SqlText is appended only
     * when isNotEmpty accepts it, and an empty response gives null.
     */
    @Override
    public List<SqlAuditRawStatForHighRiskSqlEntity> queryHighRiskStatByTenant(QueryHighRiskSqlAuditStatParam param) {
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(buildUrl())
                .queryParam("Action", "DescribeSqlAuditHighRiskSql")
                .queryParam("ObClusterId", param.getObClusterId())
                .queryParam("ClusterName", param.getClusterName())
                .queryParam("ObTenantId", param.getObTenantId())
                .queryParam("BeginTimeUs", param.getBeginTimeUs())
                .queryParam("EndTimeUs", param.getEndTimeUs())
                .queryParam("Limit", param.getLimit())
                .queryParam("Offset", param.getOffset())
                .queryParam("MaxReturnRows", param.getMaxReturnRows())
                .queryParam("MaxAffectedRows", param.getMaxAffectRows())
                .queryParam("MaxPartitionCount", param.getMaxPartitionCount());

        if (StringUtils.isNotEmpty(param.getSqlText())) {
            builder.queryParam("SqlText", param.getSqlText());
        }

        URI uri = builder.build().encode().toUri();
        return httpCaller.getForList(uri, SqlAuditRawStatForHighRiskSqlEntity.class).orElse(null);
    }
}
