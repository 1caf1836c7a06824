/*
 * Reaches SQL text data over HTTP rather than a local database, and is registered as a Spring
 * service only when the ocp.env property equals "oas", ignoring case. Each query method starts
 * from the same "/text" endpoint and chooses the server operation with an Action query parameter.
 * Small filters ride in the query string. Large or structured inputs (SQL id lists, entity
 * batches, SQL maps) go in a POSTed map body, with only Action in the URL. Every request is sent
 * through the httpCaller inherited from ApiAccess. List methods fall back to null or to an empty
 * list, depending on the method, when the caller yields no value.
 */
package com.veldevel.ocp.perf.platform.internal.access.sql;

import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.perf.data.access.sql.SqlTextAccess;
import com.veldevel.ocp.perf.platform.DataPlatformConfigs;
import com.veldevel.ocp.perf.platform.internal.access.ApiAccess;
import com.veldevel.ocp.perf.sql.entity.HighRiskSqlDiagnosisEntity;
import com.veldevel.ocp.perf.sql.entity.SqlAuditRawStatEntity;
import com.veldevel.ocp.perf.sql.entity.SqlTextEntity;
import com.veldevel.ocp.perf.sql.model.NewSqlLabelStat;
import com.veldevel.ocp.perf.sql.monitordb.param.QueryHighRiskSqlParam;
import com.veldevel.ocp.perf.sql.monitordb.param.QueryNewSqlParam;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlTextAny;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlTextGroup;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlTextListBySqlIds;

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

@Service
@ConditionalOnExpression("'${ocp.env}'.equalsIgnoreCase('oas')")
public class SqlTextApiAccessImpl extends ApiAccess implements SqlTextAccess {

    /**
     * Injected data platform settings; they supply the site URL for every request and are passed
     * to the base class on startup.
     */
    @Autowired
    private DataPlatformConfigs configs;

    /**
     * Runs after field injection, so configs is already set when it is handed to the base class;
     * the query methods depend on this startup step having run.
     */
    @PostConstruct
    public void init() {
        super.init(configs);
    }

    private String buildUrl() {
        return configs.getDataPlatformSiteUrl() + "/text";
    }

    @Override
    public List<SqlTextEntity> queryGroup(QuerySqlTextGroup query) {
        // The cluster, tenant, window and size filters are all added unconditionally, even when a
        // field is null.
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(buildUrl())
                .queryParam("Action", "QueryGroup")
                .queryParam("CollectTimeUs", query.collectTimeUs)
                .queryParam("TimeoutUs", query.timeout)
                .queryParam("ObClusterId", query.obClusterId)
                .queryParam("ClusterName", query.clusterName)
                .queryParam("ObTenantId", query.obTenantId)
                .queryParam("Limit", query.limit)
                .queryParam("Length", query.length);

        // CreateTimeUs is the only optional filter here, and it is appended only when a lower time
        // bound was given.
        if (query.fromTimeIncluded != null) {
            builder.queryParam("CreateTimeUs", query.fromTimeIncluded);
        }
        // encode() percent-encodes the assembled components, so values with spaces or reserved
        // characters remain valid in the URI.
        URI uri = builder.build().encode().toUri();
        // Returns null, not an empty list, when the caller produces no value, so callers must
        // null-check.
        return httpCaller.getForList(uri, SqlTextEntity.class).orElse(null);
    }

    @Override
    public SqlTextEntity queryAny(QuerySqlTextAny query) {
        // The time window, SQL id and timeout are always sent; every identifying filter below is
        // optional.
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(buildUrl())
                .queryParam("Action", "QueryAny")
                .queryParam("StartTimeUs", query.startTimeUs)
                .queryParam("EndTimeUs", query.endTimeUs)
                .queryParam("SqlId", query.sqlId)
                .queryParam("TimeoutUs", query.timeout);

        // Each null check below leaves its parameter out entirely, so the server sees only the
        // filters the caller set.
        if (query.obClusterId != null) {
            builder.queryParam("ObClusterId", query.obClusterId);
        }
        if (query.clusterName != null) {
            builder.queryParam("ClusterName", query.clusterName);
        }

        if (query.obTenantId != null) {
            builder.queryParam("ObTenantId", query.obTenantId);
        }
        if (query.obDbId != null) {
            builder.queryParam("ObDbId", query.obDbId);
        }
        if (query.dbName != null) {
            builder.queryParam("DbName", query.dbName);
        }
        if (query.obUserId != null) {
            builder.queryParam("ObUserId", query.obUserId);
        }
        if (query.length != null) {
            builder.queryParam("Length", query.length);
        }
        // DynamicSql is sent only when the flag is true; false is expressed by leaving the
        // parameter out.
        if (query.dynamicSql) {
            builder.queryParam("DynamicSql", query.dynamicSql);
        }

        URI uri = builder.build().encode().toUri();
        // A single entity is expected; null comes back when the caller yields nothing.
        return httpCaller.getForObject(uri, SqlTextEntity.class).orElse(null);
    }

    @Override
    public List<SqlTextEntity> queryBySqlIds(QuerySqlTextListBySqlIds query) {
        // Only Action goes in the URL; the SQL id list and filters travel in the POST body map
        // built below.
        URI uri = UriComponentsBuilder.fromHttpUrl(buildUrl())
                .queryParam("Action", "QueryBySqlIds")
                .build()
                .encode()
                .toUri();
        // Cluster, tenant, id list and timeout are always put in the map, even if null; the
        // optional fields follow only when set.
        Map<String, Object> map = new HashMap<>();
        map.put("ClusterName", query.clusterName);
        map.put("ObClusterId", query.obClusterId);
        map.put("ObTenantId", query.obTenantId);
        map.put("SqlIds", query.sqlIds);
        map.put("TimeoutUs", query.timeout);
        if (query.startTimeUs != null) {
            map.put("StartTimeUs", query.startTimeUs);
        }
        if (query.endTimeUs != null) {
            map.put("EndTimeUs", query.endTimeUs);
        }
        if (query.limit != null) {
            map.put("Limit", query.limit);
        }
        if (query.collectTimeUs != null) {
            map.put("CollectTimeUs", query.collectTimeUs);
        }
        if (query.length != null) {
            map.put("Length", query.length);
        }
        // Unlike the GET list methods, this returns an empty list rather than null when no value
        // comes back.
        return httpCaller.postForList(uri, map, SqlTextEntity.class).orElse(new ArrayList<>());
    }

    @Override
    public void batchReplaceInto(List<SqlTextEntity> entities) {
        // The whole entity list is posted under the single key SqlTextList, and no result is read
        // back.
        URI uri = UriComponentsBuilder.fromHttpUrl(buildUrl())
                .queryParam("Action", "BatchReplaceInto")
                .build()
                .encode()
                .toUri();
        Map<String, Object> map = new HashMap<>();
        map.put("SqlTextList", entities);
        httpCaller.postForObject(uri, map);
    }

    @Override
    public List<SqlTextEntity> listUnparsedSqlByTenant(Long obClusterId, String clusterName, Long obTenantId,
                                                       Long collectTimeUs, Integer limit, Integer timeout) {
        // All arguments, including null ones, are placed in the query string in the order given.
        URI uri = UriComponentsBuilder.fromHttpUrl(buildUrl())
                .queryParam("Action", "ListUnparsedSqlByTenant")
                .queryParam("TimeoutUs", timeout)
                .queryParam("ObClusterId", obClusterId)
                .queryParam("ClusterName", clusterName)
                .queryParam("CollectTimeUs", collectTimeUs)
                .queryParam("ObTenantId", obTenantId)
                .queryParam("CollectTimeUs", collectTimeUs)
                .queryParam("Limit", limit)
                .build()
                .encode()
                .toUri();
        return httpCaller.getForList(uri, SqlTextEntity.class).orElse(null);
    }

    @Override
    public List<HighRiskSqlDiagnosisEntity> listHighRiskSql(QueryHighRiskSqlParam param) {
        // Time bounds are sent both as collect-time microseconds and as plain start and end times,
        // together with the Inner flag.
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(buildUrl())
                .queryParam("Action", "DescribeHighRiskSqlText")
                .queryParam("ObClusterId", param.getObClusterId())
                .queryParam("ClusterName", param.getClusterName())
                .queryParam("ObTenantId", param.getObTenantId())
                .queryParam("StartCollectTimeUs", param.getStartCollectTime())
                .queryParam("EndCollectTimeUs", param.getEndCollectTime())
                .queryParam("StartTime", param.getStartTime())
                .queryParam("EndTime", param.getEndTime())
                .queryParam("Inner", param.getInner());
        // SqlText is appended only when StringUtils.isNotEmpty accepts it, so an absent text
        // filter does not narrow the search.
        if (StringUtils.isNotEmpty(param.getSqlText())) {
            builder.queryParam("SqlText", param.getSqlText());
        }
        URI uri = builder.build().encode().toUri();
        return httpCaller.getForList(uri, HighRiskSqlDiagnosisEntity.class).orElse(null);
    }

    @Override
    public List<SqlAuditRawStatEntity> listNewSqlStat(QueryNewSqlParam param) {
        // Adds a comparison window (CompareStartCollectTime and CompareStartTime) to the usual
        // cluster, tenant and time filters.
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(buildUrl())
                .queryParam("Action", "QueryNewSqlList")
                .queryParam("ObClusterId", param.getObClusterId())
                .queryParam("ClusterName", param.getClusterName())
                .queryParam("ObTenantId", param.getObTenantId())
                .queryParam("StartCollectTimeUs", param.getStartCollectTime())
                .queryParam("EndCollectTimeUs", param.getEndCollectTime())
                .queryParam("StartTime", param.getStartTime())
                .queryParam("EndTime", param.getEndTime())
                .queryParam("IncludeInner", param.getIncludeInner())
                .queryParam("CompareStartCollectTime", param.getCompareStartCollectTime())
                .queryParam("CompareStartTime", param.getCompareStartTime());
        if (StringUtils.isNotEmpty(param.getSqlText())) {
            builder.queryParam("SqlText", param.getSqlText());
        }
        // ObServerId and Limit are optional and are left out of the URL when null.
        if (param.getObServerId() != null) {
            builder.queryParam("ObServerId", param.getObServerId());
        }
        if (param.getLimit() != null) {
            builder.queryParam("Limit", param.getLimit());
        }

        URI uri = builder.build()
                .encode()
                .toUri();
        // Returns null when no value comes back.
        return httpCaller.getForList(uri, SqlAuditRawStatEntity.class).orElse(null);
    }

    @Override
    public List<NewSqlLabelStat> getNewSql(Long obClusterId, String clusterName, Long obTenantId, Long startTime,
                                           Long endTime, Long startCollectTime, Long endCollectTime,
                                           Long compareStartTime, Long compareStartCollectTime,
                                           Map<Long, String> sqlMap) {
        // All arguments, including sqlMap, go in the POST body; only Action is in the URL.
        URI uri = UriComponentsBuilder.fromHttpUrl(buildUrl())
                .queryParam("Action", "QueryNewSqlLabel")
                .build()
                .encode()
                .toUri();
        Map<String, Object> map = new HashMap<>();
        map.put("ClusterName", clusterName);
        map.put("ObClusterId", obClusterId);
        map.put("ObTenantId", obTenantId);
        map.put("StartTime", startTime);
        map.put("EndTime", endTime);
        map.put("StartCollectTime", startCollectTime);
        map.put("EndCollectTime", endCollectTime);
        map.put("CompareStartTime", compareStartTime);
        map.put("CompareStartCollectTime", compareStartCollectTime);
        map.put("SqlMap", sqlMap);
        // Falls back to an empty list when the caller yields no value.
        return httpCaller.postForList(uri, map, NewSqlLabelStat.class).orElse(new ArrayList<>());
    }

}
