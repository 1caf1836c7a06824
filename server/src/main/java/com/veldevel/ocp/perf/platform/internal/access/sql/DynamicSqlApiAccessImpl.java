/*
 * Writes and looks up dynamic SQL records on the data platform's /dynamic/sql endpoint, registered
 * only when ocp.env equals "oas" ignoring case. batchReplaceInto POSTs the entity list as a JSON
 * body. The two lookups send the cluster, tenant, database, statement id and a microsecond time
 * window as GET query parameters, and differ only in their Action value and result shape. All
 * calls go through the httpCaller inherited from ApiAccess, which init sets up after configs is
 * injected.
 */
package com.veldevel.ocp.perf.platform.internal.access.sql;

import com.veldevel.ocp.perf.data.access.sql.DynamicSqlAccess;
import com.veldevel.ocp.perf.platform.DataPlatformConfigs;
import com.veldevel.ocp.perf.platform.internal.access.ApiAccess;
import com.veldevel.ocp.perf.sql.entity.DynamicSqlEntity;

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
public class DynamicSqlApiAccessImpl extends ApiAccess implements DynamicSqlAccess {

    @Autowired
    private DataPlatformConfigs configs;

    @PostConstruct
    public void init() {
        super.init(configs);
    }

    private String buildUrl() {
        return configs.getDataPlatformSiteUrl() + "/dynamic/sql";
    }

    @Override
    public void batchReplaceInto(List<DynamicSqlEntity> entities) {
        // Action is the only query parameter here; the entities travel in the body under the key
        // SqlList, and an empty or null list is posted without a check.
        URI uri = UriComponentsBuilder.fromHttpUrl(buildUrl())
            .queryParam("Action", "BatchReplaceInto")
            .build().encode().toUri();
        Map<String, Object> map = new HashMap<>();
        map.put("SqlList", entities);
        // Whatever postForObject returns is discarded, so this method reports nothing back to its
        // caller.
        httpCaller.postForObject(uri, map);
    }

    @Override
    public List<String> listSqlIdByStatementId(Long obClusterId, String clusterName, Long obTenantId,
                                               String dbName, String statementId, Long startTimeUs, Long endTimeUs) {
        // Every filter is added even when null; StartTimeUs and EndTimeUs are microsecond
        // timestamps bounding the search window.
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(buildUrl())
            .queryParam("Action", "ListSqlIdByStatementId")
            .queryParam("ObClusterId", obClusterId)
            .queryParam("ClusterName", clusterName)
            .queryParam("ObTenantId", obTenantId)
            .queryParam("DbName", dbName)
            .queryParam("StatementId", statementId)
            .queryParam("StartTimeUs", startTimeUs)
            .queryParam("EndTimeUs", endTimeUs);
        URI uri = builder.build().encode().toUri();
        // An empty result becomes a new mutable empty list, so callers can iterate without a null
        // check, unlike getAnySqlIdByStatementId below.
        return httpCaller.getForList(uri, String.class).orElse(new ArrayList<>());
    }

    @Override
    public String getAnySqlIdByStatementId(Long obClusterId, String clusterName, Long obTenantId,
                                           String dbName, String statementId, Long startTimeUs,
                                           Long endTimeUs) {
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(buildUrl())
            .queryParam("Action", "GetAnySqlIdByStatementId")
            .queryParam("ObClusterId", obClusterId)
            .queryParam("ClusterName", clusterName)
            .queryParam("ObTenantId", obTenantId)
            .queryParam("DbName", dbName)
            .queryParam("StatementId", statementId)
            .queryParam("StartTimeUs", startTimeUs)
            .queryParam("EndTimeUs", endTimeUs);
        URI uri = builder.build().encode().toUri();
        // Yields a single SQL id from the endpoint, or null when the caller returns nothing.
        return httpCaller.getForObject(uri, String.class).orElse(null);
    }
}
