/*
 * Reads table metadata (schema, CREATE TABLE DDL, columns, indexes and statistics) from the data
 * platform's /schema endpoint, registered only when ocp.env equals "oas" ignoring case. Each query
 * method starts from the shared builder, which puts six identifying fields of
 * QueryTableSchemaParam into the query string. It then adds an Action value that picks the
 * operation, encodes the URI and issues a GET through the httpCaller inherited from ApiAccess. The
 * @PostConstruct init must first pass the injected configs to the base class.
 */
package com.veldevel.ocp.perf.platform.internal.access.schema;

import com.veldevel.ocp.obsdk.operator.resource.model.ObIndex;
import com.veldevel.ocp.obsdk.operator.sql.model.ObColumn;
import com.veldevel.ocp.perf.data.access.schema.ObTableSchemaAccess;
import com.veldevel.ocp.perf.platform.DataPlatformConfigs;
import com.veldevel.ocp.perf.platform.internal.access.ApiAccess;
import com.veldevel.ocp.perf.sql.diag.entity.ObTableSchemaEntity;
import com.veldevel.ocp.perf.sql.diag.entity.ObTableStatisticsEntity;
import com.veldevel.ocp.perf.sql.diag.param.QueryTableSchemaParam;

import jakarta.annotation.PostConstruct;

import java.net.URI;
import java.util.List;

import lombok.Data;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Service;
import org.springframework.web.util.UriComponentsBuilder;

@ConditionalOnExpression("'${ocp.env}'.equalsIgnoreCase('oas')")
@Service
@Data
public class ObTableSchemaApiAccessImpl extends ApiAccess implements ObTableSchemaAccess {
    @Autowired
    private DataPlatformConfigs configs;

    @PostConstruct
    public void init() {
        // Runs after injection, so configs is non-null when handed to the base class that owns
        // httpCaller.
        super.init(configs);
    }

    @Override
    public void deleteAll() {

    }

    private String buildUrl() {
        return configs.getDataPlatformSiteUrl() + "/schema";
    }

    /**
     * A new builder is created per call, because UriComponentsBuilder is mutable and a shared one
     * would collect an extra Action parameter on every request. All six parameters are added
     * unconditionally, and fromHttpUrl throws IllegalArgumentException if the configured site URL
     * is not a valid http or https URL.
     */
    private UriComponentsBuilder builder(QueryTableSchemaParam query) {
        return UriComponentsBuilder.fromHttpUrl(buildUrl()).
            queryParam("ObClusterId", query.getClusterId()).
            queryParam("ClusterName", query.getClusterName()).
            queryParam("ObTenantId", query.getObTenantId()).
            queryParam("ObDbId", query.getObDbId()).
            queryParam("DatabaseName", query.getDatabaseName()).
            queryParam("TableName", query.getTableName());
    }

    @Override
    public ObTableSchemaEntity queryObTableSchema(QueryTableSchemaParam query) {
        UriComponentsBuilder builder = builder(query);
        // Action is the only part that differs between the five query methods; the endpoint and
        // identifying parameters are the same.
        builder.queryParam("Action", "QueryTableSchema");
        URI uri = builder.build().encode().toUri();
        // A missing response yields null rather than an empty entity.
        return httpCaller.getForObject(uri, ObTableSchemaEntity.class).orElse(null);
    }

    @Override
    public String queryCreateTableDDL(QueryTableSchemaParam query) {
        UriComponentsBuilder builder = builder(query);
        builder.queryParam("Action", "QueryCreateTableDDL");
        URI uri = builder.build().encode().toUri();
        // The DDL comes back as the raw response body read as a String, or null when there is
        // none.
        return httpCaller.getForObject(uri, String.class).orElse(null);
    }

    @Override
    public List<ObColumn> queryTableColumns(QueryTableSchemaParam query) {
        UriComponentsBuilder builder = builder(query);
        builder.queryParam("Action", "QueryTableColumns");
        URI uri = builder.build().encode().toUri();
        // Returns null, not an empty list, when the caller gets nothing back; the same holds for
        // queryTableIndexes.
        return httpCaller.getForList(uri, ObColumn.class).orElse(null);
    }

    @Override
    public List<ObIndex> queryTableIndexes(QueryTableSchemaParam query) {
        UriComponentsBuilder builder = builder(query);
        builder.queryParam("Action", "QueryTableIndexes");
        URI uri = builder.build().encode().toUri();
        return httpCaller.getForList(uri, ObIndex.class).orElse(null);
    }

    @Override
    public ObTableStatisticsEntity queryObTableStatistics(QueryTableSchemaParam param) {
        UriComponentsBuilder builder = builder(param);
        builder.queryParam("Action", "QueryObTableStatistics");
        URI uri = builder.build().encode().toUri();
        return httpCaller.getForObject(uri, ObTableStatisticsEntity.class).orElse(null);
    }
}
