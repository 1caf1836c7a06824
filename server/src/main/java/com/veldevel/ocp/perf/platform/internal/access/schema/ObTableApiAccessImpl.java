/*
 * Fetches tables selected by row count from the data platform's /schema HTTP endpoint. The Spring
 * lifecycle calls init after configs is injected, which hands the configuration to the ApiAccess
 * base. getTableForRows then builds a query URI from the parameter object plus an Action value and
 * reads a list through the inherited httpCaller. Unlike the sibling access classes it carries no
 * ocp.env condition, so it is registered in every environment.
 */
package com.veldevel.ocp.perf.platform.internal.access.schema;

import com.veldevel.ocp.obsdk.operator.sql.model.ObTable;
import com.veldevel.ocp.perf.data.access.schema.ObTableAccess;
import com.veldevel.ocp.perf.platform.DataPlatformConfigs;
import com.veldevel.ocp.perf.platform.internal.access.ApiAccess;
import com.veldevel.ocp.perf.sql.diag.param.QueryTableForRowsParam;

import jakarta.annotation.PostConstruct;

import java.net.URI;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.util.UriComponentsBuilder;

@Service
@Slf4j
public class ObTableApiAccessImpl extends ApiAccess implements ObTableAccess {

    @Autowired
    private DataPlatformConfigs configs;

    @PostConstruct
    public void init() {
        super.init(configs);
    }

    private String buildUrl() {
        return configs.getDataPlatformSiteUrl() + "/schema";
    }

    private UriComponentsBuilder builder(QueryTableForRowsParam query) {
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(buildUrl())
            .queryParam("ObClusterId", query.getObClusterId())
            .queryParam("RowsLimit", query.getRowsLimit())
            .queryParam("TableLimit", query.getTableLimit());

        // ObTenantId is added only when present, so a cluster-wide query carries no tenant
        // parameter; the other three parameters are always added, even when null.
        if (query.getObTenantId() != null) {
            builder.queryParam("ObTenantId", query.getObTenantId());
        }
        return builder;
    }

    @Override
    public List<ObTable> getTableForRows(QueryTableForRowsParam param) {
        UriComponentsBuilder builder = builder(param);
        builder.queryParam("Action", "QueryTableByRows");
        URI uri = builder.build().encode().toUri();
        log.info("getTableFrom Url:{}",uri);
        // An empty Optional from the caller becomes null, not an empty list, so callers must check
        // for null.
        return httpCaller.getForList(uri, ObTable.class).orElse(null);
    }

}
