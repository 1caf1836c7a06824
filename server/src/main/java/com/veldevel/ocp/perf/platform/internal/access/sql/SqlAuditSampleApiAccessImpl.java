/*
 * Forwards slow-SQL audit sample queries to the data platform's HTTP API instead of a local store,
 * as a Spring service created only when ocp.env equals oas, ignoring case. Each query method
 * builds a URI from the configured site URL plus /slowsql. It chooses the remote operation through
 * an Action query parameter and copies the filter fields of its parameter object into further
 * query parameters. It then encodes the URI and calls the inherited httpCaller. The group-by and
 * count variants share one builder helper, while the list, raw-text, trace-id and tenant queries
 * build their own parameter sets.
 */
package com.veldevel.ocp.perf.platform.internal.access.sql;

import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.perf.data.access.sql.SqlAuditSampleDataAccess;
import com.veldevel.ocp.perf.platform.DataPlatformConfigs;
import com.veldevel.ocp.perf.platform.internal.access.ApiAccess;
import com.veldevel.ocp.perf.sql.entity.SlowSqlAlarmEntity;
import com.veldevel.ocp.perf.sql.entity.SqlAlarmDataAggregateEntity;
import com.veldevel.ocp.perf.sql.entity.SqlAuditRawStatEntity;
import com.veldevel.ocp.perf.sql.entity.SqlAuditSampleEntity;
import com.veldevel.ocp.perf.sql.entity.TenantSlowSqlStatEntity;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlAuditSampleEntityParam;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlAuditSampleGroupBy;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlAuditSampleList;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlAuditSampleRawTextList;

import jakarta.annotation.PostConstruct;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Service;
import org.springframework.web.util.UriComponentsBuilder;

@ConditionalOnExpression("'${ocp.env}'.equalsIgnoreCase('oas')")
@Service
public class SqlAuditSampleApiAccessImpl extends ApiAccess implements SqlAuditSampleDataAccess {

    /**
     * Injected before the PostConstruct init runs, and read again on every buildUrl call, so the
     * site URL is looked up per request rather than held here.
     */
    @Autowired
    private DataPlatformConfigs configs;

    /**
     * Runs after field injection, so configs is already set when it is handed to ApiAccess.init.
     */
    @PostConstruct
    public void init() {
        super.init(configs);
    }

    /**
     * This class keeps no data of its own, so there is nothing to clear and the remote data stays
     * as it is.
     */
    @Override
    public void deleteAll() {
        // do nothing
    }

    private String buildUrl() {
        // Plain string concatenation: the configured site URL followed by /slowsql, recomputed on
        // each call.
        return configs.getDataPlatformSiteUrl() + "/slowsql";
    }

    /**
     * Collects the filters shared by the group-by and count queries and returns the builder still
     * open, so the caller can append its own Action before building.
     */
    private UriComponentsBuilder builder(QuerySqlAuditSampleGroupBy query) {
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(buildUrl())
            .queryParam("TimeoutUs", query.timeout)
            .queryParam("ObClusterId", query.obClusterId)
            .queryParam("ClusterName", query.clusterName)
            .queryParam("StartTimeUs", query.startTimeUs)
            .queryParam("EndTimeUs", query.endTimeUs)
            .queryParam("ObServerId", query.obServerId)
            .queryParam("ObTenantId", query.obTenantId)
            .queryParam("IncludeInner", query.includeInner)
            .queryParam("Limit", query.limit);
        // Optional text filters are appended only when present; when left out, the remote side
        // receives no SqlId or SqlText key at all.
        if (!StringUtils.isEmpty(query.sqlId)) {
            builder.queryParam("SqlId", query.sqlId);
        }
        if (!StringUtils.isEmpty(query.sqlText)) {
            builder.queryParam("SqlText", query.sqlText);
        }
        // DynamicSql is sent only when true, so a false value produces no parameter rather than
        // DynamicSql=false.
        if (query.dynamicSql) {
            builder.queryParam("DynamicSql", query.dynamicSql);
        }
        return builder;
    }

    @Override
    public List<SqlAuditRawStatEntity> queryGroupByDbUserSqlId(
        QuerySqlAuditSampleGroupBy query) {

        // The only difference from the FromStatistics variant below is the Action value; both use
        // the same shared filters.
        UriComponentsBuilder builder = builder(query);
        builder.queryParam("Action", "QueryGroupByDbUserSqlId");
        // encode() percent-encodes the parameter values, such as SQL text, after build so they
        // travel intact in the URL.
        URI uri = builder.build().encode().toUri();
        // When httpCaller yields no value, the result is null rather than an empty list, so
        // callers must handle null.
        return httpCaller.getForList(uri, SqlAuditRawStatEntity.class).orElse(null);
    }

    @Override
    public List<SqlAuditRawStatEntity> queryGroupByDbUserSqlIdFromStatistics(
        QuerySqlAuditSampleGroupBy query) {
        UriComponentsBuilder builder = builder(query);
        builder.queryParam("Action", "QueryGroupByDbUserSqlIdFromStatistics");
        URI uri = builder.build().encode().toUri();
        return httpCaller.getForList(uri, SqlAuditRawStatEntity.class).orElse(null);
    }

    @Override
    public List<SqlAuditSampleEntity> queryList(
        QuerySqlAuditSampleList query) {
        // Sample listing builds its own parameter set: it adds ObDbId and Offset for paging and
        // Cause as a filter, and it sends neither IncludeInner, SqlText nor DynamicSql from the
        // shared builder.
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(buildUrl())
            .queryParam("Action", "QuerySqlAuditSamples")
            .queryParam("TimeoutUs", query.timeout)
            .queryParam("ObClusterId", query.obClusterId)
            .queryParam("ClusterName", query.clusterName)
            .queryParam("StartTimeUs", query.startTimeUs)
            .queryParam("EndTimeUs", query.endTimeUs)
            .queryParam("ObServerId", query.obServerId)
            .queryParam("ObTenantId", query.obTenantId)
            .queryParam("ObDbId", query.obDbId)
            .queryParam("Offset", query.offset)
            .queryParam("Limit", query.limit);
        if (!StringUtils.isEmpty(query.sqlId)) {
            builder.queryParam("SqlId", query.sqlId);
        }
        if (!StringUtils.isEmpty(query.cause)) {
            builder.queryParam("Cause", query.cause);
        }
        URI uri = builder.build().encode().toUri();
        return httpCaller.getForList(uri, SqlAuditSampleEntity.class).orElse(null);
    }

    @Override
    public List<String> querySampleRawTextList(QuerySqlAuditSampleRawTextList query) {
        // Like queryList, but with no Offset parameter and with an optional TraceId filter; the
        // response is read as plain strings.
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(buildUrl())
            .queryParam("Action", "QuerySampleRawTextList")
            .queryParam("TimeoutUs", query.timeout)
            .queryParam("ObClusterId", query.obClusterId)
            .queryParam("ClusterName", query.clusterName)
            .queryParam("StartTimeUs", query.startTimeUs)
            .queryParam("EndTimeUs", query.endTimeUs)
            .queryParam("ObServerId", query.obServerId)
            .queryParam("ObTenantId", query.obTenantId)
            .queryParam("ObDbId", query.obDbId)
            .queryParam("Limit", query.limit);
        if (!StringUtils.isEmpty(query.sqlId)) {
            builder.queryParam("SqlId", query.sqlId);
        }
        if (!StringUtils.isEmpty(query.cause)) {
            builder.queryParam("Cause", query.cause);
        }
        if (!StringUtils.isEmpty(query.traceId)) {
            builder.queryParam("TraceId", query.traceId);
        }
        URI uri = builder.build().encode().toUri();
        return httpCaller.getForList(uri, String.class).orElse(null);
    }

    @Override
    public Integer queryCount(QuerySqlAuditSampleGroupBy query) {
        // Counts reuse the shared builder, so Limit and IncludeInner are still sent along with the
        // filters.
        UriComponentsBuilder builder = builder(query);
        builder.queryParam("Action", "QueryCount");
        URI uri = builder.build().encode().toUri();
        // getForObject reads a single value, and a missing result yields null rather than zero.
        return httpCaller.getForObject(uri, Integer.class).orElse(null);
    }

    @Override
    public Integer queryCountFromStatistics(QuerySqlAuditSampleGroupBy query) {
        UriComponentsBuilder builder = builder(query);
        builder.queryParam("Action", "QueryCountFromStatistics");
        URI uri = builder.build().encode().toUri();
        return httpCaller.getForObject(uri, Integer.class).orElse(null);
    }

    @Override
    public List<SlowSqlAlarmEntity> querySlowSqlForAlarm(QuerySqlAuditSampleGroupBy query) {
        return null;
    }

    @Override
    public List<SlowSqlAlarmEntity> querySlowSqlForAlarmFromStatistics(
        QuerySqlAuditSampleGroupBy query) {
        return null;
    }

    @Override
    public SqlAuditSampleEntity queryByTraceId(
        QuerySqlAuditSampleEntityParam query) {
        // SqlId and TraceId are sent without any emptiness check here, unlike the list queries
        // that skip empty values.
        URI uri = UriComponentsBuilder.fromHttpUrl(buildUrl())
            .queryParam("Action", "QuerySqlAuditSampleByTraceId")
            .queryParam("TimeoutUs", query.timeout)
            .queryParam("ObClusterId", query.obClusterId)
            .queryParam("ClusterName", query.clusterName)
            .queryParam("StartTimeUs", query.startTimeUs)
            .queryParam("EndTimeUs", query.endTimeUs)
            .queryParam("ObServerId", query.obServerId)
            .queryParam("ObTenantId", query.obTenantId)
            .queryParam("SqlId", query.sqlId)
            .queryParam("TraceId", query.traceId)
            .build().encode().toUri();
        return httpCaller.getForObject(uri, SqlAuditSampleEntity.class).orElse(null);
    }

    @Override
    public List<TenantSlowSqlStatEntity> countGroupByTenant(Long startTimeUs, Long endTimeUs,
        Long obClusterId, String clusterName) {
        // Tenant counts take only the cluster and time window; no timeout, server or tenant filter
        // is sent.
        URI uri = UriComponentsBuilder.fromHttpUrl(buildUrl())
            .queryParam("Action", "QueryCountGroupByTenant")
            .queryParam("ObClusterId", obClusterId)
            .queryParam("ClusterName", clusterName)
            .queryParam("StartTimeUs", startTimeUs)
            .queryParam("EndTimeUs", endTimeUs)
            .build().encode().toUri();
        return httpCaller.getForList(uri, TenantSlowSqlStatEntity.class).orElse(null);
    }

    @Override
    public List<TenantSlowSqlStatEntity> countUserSqlGroupByTenant(
        Long startTimeUs, Long endTimeUs, Long obClusterId, String clusterName) {
        // Differs from countGroupByTenant only in its Action value, and both read the same result
        // type.
        URI uri = UriComponentsBuilder.fromHttpUrl(buildUrl())
            .queryParam("Action", "QueryCountUserSqlGroupByTenant")
            .queryParam("ObClusterId", obClusterId)
            .queryParam("ClusterName", clusterName)
            .queryParam("StartTimeUs", startTimeUs)
            .queryParam("EndTimeUs", endTimeUs)
            .build().encode().toUri();
        return httpCaller.getForList(uri, TenantSlowSqlStatEntity.class).orElse(null);
    }

    @Override
    public List<SqlAlarmDataAggregateEntity> queryTenantSlowSqlCountForAlarm(Long obClusterId,
        String clusterName, Long startTimeUs, Long endTimeUs, List<Long> tenantIds) {
        // Only the Action travels in the URL; the filters, including the tenant id list, go in the
        // body of a POST.
        URI uri = UriComponentsBuilder.fromHttpUrl(buildUrl())
            .queryParam("Action", "QueryTenantSlowSqlCountForAlarm")
            .build().encode().toUri();
        // The keys match the query parameter names used by the GET endpoints, and HashMap accepts
        // null values, so a missing argument is put in as null.
        Map<String, Object> map = new HashMap<>();
        map.put("ObClusterId", obClusterId);
        map.put("ClusterName", clusterName);
        map.put("StartTimeUs", startTimeUs);
        map.put("EndTimeUs", endTimeUs);
        map.put("TenantIds", tenantIds);
        // Unlike the other HTTP-backed queries here, a missing result becomes an empty list, not
        // null.
        return httpCaller.postForList(uri, map, SqlAlarmDataAggregateEntity.class)
            .orElse(new ArrayList<>());
    }

}
