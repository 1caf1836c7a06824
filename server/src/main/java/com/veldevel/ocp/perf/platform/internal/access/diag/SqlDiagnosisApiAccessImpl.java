/*
 * Reads and writes SQL diagnosis data over HTTP against the data platform's /sqlDiagnosis
 * endpoint, registered only when the ocp.env property equals oas, ignoring case. Every method
 * builds a URI from the configured site URL and adds an Action query parameter that names the
 * remote operation. It then percent-encodes the URI and hands it to the inherited httpCaller.
 * Reads use getForList and turn an empty result into null, while writes post a map whose
 * DiagnosisRequestList key holds the entities. The parent is set up through init with the injected
 * configs, which the post-construct hook does once the bean is wired.
 */
package com.veldevel.ocp.perf.platform.internal.access.diag;

import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.perf.data.access.diag.SqlDiagnosisAccess;
import com.veldevel.ocp.perf.platform.DataPlatformConfigs;
import com.veldevel.ocp.perf.platform.internal.access.ApiAccess;
import com.veldevel.ocp.perf.sql.diag.entity.SqlDiagnosisEntity;
import com.veldevel.ocp.perf.sql.diag.param.DiagnosisQueryParam;
import com.veldevel.ocp.perf.sql.entity.SeriesCount;
import com.veldevel.ocp.perf.sql.entity.TenantAnomalySqlStatEntity;

import jakarta.annotation.PostConstruct;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Service;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Spring evaluates this expression at startup: with ocp.env set to OAS or oas the bean is
 * registered, and with any other value this implementation does not exist in the context.
 */
@ConditionalOnExpression("'${ocp.env}'.equalsIgnoreCase('oas')")
@Service
public class SqlDiagnosisApiAccessImpl extends ApiAccess implements SqlDiagnosisAccess {

    @Autowired
    private DataPlatformConfigs configs;

    /**
     * Runs after field injection, so configs is already populated when it is passed to
     * ApiAccess.init; a constructor would see it as null.
     */
    @PostConstruct
    public void init() {
        super.init(configs);
    }

    private String buildUrl() {
        return configs.getDataPlatformSiteUrl() + "/sqlDiagnosis";
    }

    @Override
    public List<TenantAnomalySqlStatEntity> countGroupByTenant(Long startTimeUs, Long endTimeUs, Long obClusterId,
            String clusterName) {
        // The time window travels in microseconds under StartTimeUs and EndTimeUs, and encode()
        // percent-escapes values, so a space in a cluster name becomes %20.
        URI uri = UriComponentsBuilder.fromHttpUrl(buildUrl())
                .queryParam("Action", "CountGroupByTenant")
                .queryParam("ObClusterId", obClusterId)
                .queryParam("ClusterName", clusterName)
                .queryParam("StartTimeUs", startTimeUs)
                .queryParam("EndTimeUs", endTimeUs)
                .build().encode().toUri();
        // An empty Optional from the caller becomes null, not an empty list, so callers have to
        // null-check the result.
        return httpCaller.getForList(uri, TenantAnomalySqlStatEntity.class).orElse(null);
    }

    @Override
    public List<TenantAnomalySqlStatEntity> countUserSqlGroupByTenant(Long startTimeUs, Long endTimeUs,
            Long obClusterId, String clusterName) {
        // Sends the same parameters as countGroupByTenant; only the Action value differs, so the
        // remote side decides which SQL is counted.
        URI uri = UriComponentsBuilder.fromHttpUrl(buildUrl())
                .queryParam("Action", "CountUserSqlGroupByTenant")
                .queryParam("ObClusterId", obClusterId)
                .queryParam("ClusterName", clusterName)
                .queryParam("StartTimeUs", startTimeUs)
                .queryParam("EndTimeUs", endTimeUs)
                .build().encode().toUri();
        return httpCaller.getForList(uri, TenantAnomalySqlStatEntity.class).orElse(null);
    }

    @Override
    public void saveList(List<SqlDiagnosisEntity> entities) {
        // A null or empty list returns without any HTTP request, so nothing is posted for a batch
        // with no rows.
        if (CollectionUtils.isNotEmpty(entities)) {
            URI uri = UriComponentsBuilder.fromHttpUrl(buildUrl())
                    .queryParam("Action", "SaveBatch")
                    .build().encode().toUri();

            // The entities are wrapped under a single DiagnosisRequestList key, so the posted body
            // is an object holding the list rather than a bare array.
            Map<String, Object> map = new HashMap<>();
            map.put("DiagnosisRequestList", entities);

            httpCaller.postForObject(uri, map);
        }
    }

    @Override
    public void batchReplaceInto(List<SqlDiagnosisEntity> entities) {
        // No emptiness check guards this method, so a request is sent whatever the list holds; it
        // differs from saveList only by the ReplaceBatch action.
        URI uri = UriComponentsBuilder.fromHttpUrl(buildUrl())
                .queryParam("Action", "ReplaceBatch")
                .build().encode().toUri();

        Map<String, Object> map = new HashMap<>();
        map.put("DiagnosisRequestList", entities);

        httpCaller.postForObject(uri, map);
    }

    @Override
    public List<SqlDiagnosisEntity> listDiagnosis(DiagnosisQueryParam param) {
        // Every filter field of param is appended whatever its value, including paging through
        // Offset and PageSize and the TimeoutUs budget; startTime and endTime map to the
        // Us-suffixed keys.
        URI uri = UriComponentsBuilder.fromHttpUrl(buildUrl())
                .queryParam("Action", "ListDiagnosis")
                .queryParam("ObClusterId", param.obClusterId)
                .queryParam("ClusterName", param.clusterName)
                .queryParam("ObTenantId", param.obTenantId)
                .queryParam("ObServerId", param.obServerId)
                .queryParam("ObDbId", param.obDbId)
                .queryParam("DbName", param.dbName)
                .queryParam("SqlId", param.sqlId)
                .queryParam("StartTimeUs", param.startTime)
                .queryParam("EndTimeUs", param.endTime)
                .queryParam("Offset", param.offset)
                .queryParam("PageSize", param.pageSize)
                .queryParam("TimeoutUs", param.timeout)
                .queryParam("DynamicSql", param.dynamicSql)
                .build().encode().toUri();
        return httpCaller.getForList(uri, SqlDiagnosisEntity.class).orElse(null);
    }

    @Override
    public List<String> listDatabases(DiagnosisQueryParam param) {
        // Uses a subset of the diagnosis filters, with no database, SQL or paging keys, and
        // expects a list of plain strings back.
        URI uri = UriComponentsBuilder.fromHttpUrl(buildUrl())
                .queryParam("Action", "ListDatabases")
                .queryParam("ObClusterId", param.obClusterId)
                .queryParam("ClusterName", param.clusterName)
                .queryParam("ObTenantId", param.obTenantId)
                .queryParam("ObServerId", param.obServerId)
                .queryParam("StartTimeUs", param.startTime)
                .queryParam("EndTimeUs", param.endTime)
                .queryParam("TimeoutUs", param.timeout)
                .build().encode().toUri();
        return httpCaller.getForList(uri, String.class).orElse(null);
    }

    @Override
    public List<SqlDiagnosisEntity> listDiagnosisAggregation(DiagnosisQueryParam param) {
        // The builder is kept in a variable so that optional keys can be added conditionally
        // before building; IncludeInner carries param.inner.
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(buildUrl())
                .queryParam("Action", "ListDiagnosisAggregation")
                .queryParam("ObClusterId", param.obClusterId)
                .queryParam("ClusterName", param.clusterName)
                .queryParam("ObTenantId", param.obTenantId)
                .queryParam("ObServerId", param.obServerId)
                .queryParam("ObDbId", param.obDbId)
                .queryParam("DbName", param.dbName)
                .queryParam("IncludeInner", param.inner)
                .queryParam("StartTimeUs", param.startTime)
                .queryParam("EndTimeUs", param.endTime)
                .queryParam("Offset", param.offset)
                .queryParam("PageSize", param.pageSize)
                .queryParam("DynamicSql", param.dynamicSql)
                .queryParam("TimeoutUs", param.timeout);

        // Each optional text filter is added only when StringUtils.isEmpty reports it non-empty,
        // so a request with only sqlText set carries SqlText but no SqlId, SearchAttribute,
        // SearchOperator or SearchValue key.
        if (!StringUtils.isEmpty(param.sqlId)) {
            builder.queryParam("SqlId", param.sqlId);
        }
        if (!StringUtils.isEmpty(param.searchAttribute)) {
            builder.queryParam("SearchAttribute", param.searchAttribute);
        }
        if (!StringUtils.isEmpty(param.searchOperator)) {
            builder.queryParam("SearchOperator", param.searchOperator);
        }
        if (!StringUtils.isEmpty(param.searchValue)) {
            builder.queryParam("SearchValue", param.searchValue);
        }
        if (!StringUtils.isEmpty(param.sqlText)) {
            builder.queryParam("SqlText", param.sqlText);
        }
        // Built and encoded only after all optional parameters are in place, so free text such as
        // SqlText is escaped along with the rest.
        URI uri = builder.build().encode().toUri();
        return httpCaller.getForList(uri, SqlDiagnosisEntity.class).orElse(null);
    }

    /**
     * Returns the given count unchanged; this implementation computes no found-rows value of its
     * own.
     */
    @Override
    public Long foundRowsOrElse(Long rows) {
        return rows;
    }

    @Override
    public void removeAll() {}

    @Override
    public List<SeriesCount> querySqlDiagnosisTendency(Long startTimeUs, Long endTimeUs,
            Long obClusterId, String clusterName) {
        // Queries the same cluster keys and microsecond window as the tenant counts and maps each
        // element to a SeriesCount, returning null when nothing comes back.
        URI uri = UriComponentsBuilder.fromHttpUrl(buildUrl())
                .queryParam("Action", "QuerySqlDiagnosisTendency")
                .queryParam("ObClusterId", obClusterId)
                .queryParam("ClusterName", clusterName)
                .queryParam("StartTimeUs", startTimeUs)
                .queryParam("EndTimeUs", endTimeUs)
                .build().encode().toUri();
        return httpCaller.getForList(uri, SeriesCount.class).orElse(null);
    }
}
