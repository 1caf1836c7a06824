/*
 * Fetches aggregated SQL audit summaries from the data platform's /sqlaudit endpoint when ocp.env
 * is oas. It shares that path with the audit statistics access, and requests are told apart only
 * by the Action value. Both queries send every filter as a GET query parameter and return null
 * when the caller yields no value.
 */
package com.veldevel.ocp.perf.platform.internal.access.diag;

import com.veldevel.ocp.perf.data.access.diag.SqlAuditStatSummaryAccess;
import com.veldevel.ocp.perf.platform.DataPlatformConfigs;
import com.veldevel.ocp.perf.platform.internal.access.ApiAccess;
import com.veldevel.ocp.perf.sql.diag.entity.SqlAuditStatSummaryEntity;
import com.veldevel.ocp.perf.sql.diag.param.SqlAuditSqlSummeryQueryParam;

import jakarta.annotation.PostConstruct;

import java.net.URI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Service;
import org.springframework.web.util.UriComponentsBuilder;

@ConditionalOnExpression("'${ocp.env}'.equalsIgnoreCase('oas')")
@Service
public class SqlAuditStatSummaryApiAccessImpl extends ApiAccess implements SqlAuditStatSummaryAccess {

    @Autowired
    private DataPlatformConfigs configs;

    /**
     * Hands the injected configs to ApiAccess after construction, before any query can run.
     */
    @PostConstruct
    public void init() {
        super.init(this.configs);
    }

    private String buildUrl() {
        return configs.getDataPlatformSiteUrl() + "/sqlaudit";
    }

    @Override
    public SqlAuditStatSummaryEntity queryByTenant(Integer timeout, Integer level,
            Long obClusterId, String clusterName, Long obTenantId, Long startTimeUs, Long endTimeUs) {
        // The argument order differs from the query string order. timeout and level come first in
        // the signature, but Level is appended last, so timeout 30, level 1 and tenant 5 give
        // ...&TimeoutUs=30&...&ObTenantId=5&...&Level=1.
        URI uri = UriComponentsBuilder.fromHttpUrl(this.buildUrl())
                .queryParam("Action", "QuerySummaryByTenant")
                .queryParam("TimeoutUs", timeout)
                .queryParam("ObClusterId", obClusterId)
                .queryParam("ClusterName", clusterName)
                .queryParam("ObTenantId", obTenantId)
                .queryParam("StartTimeUs", startTimeUs)
                .queryParam("EndTimeUs", endTimeUs)
                .queryParam("Level", level)
                .build().encode().toUri();
        return this.httpCaller.getForObject(uri, SqlAuditStatSummaryEntity.class).orElse(null);
    }

    @Override
    public SqlAuditStatSummaryEntity queryBySqlId(final SqlAuditSqlSummeryQueryParam param) {
        // Sends the timeout as Timeout rather than the TimeoutUs used by queryByTenant, and adds
        // ObDbId and SqlId to the tenant and time-range filters.
        URI uri = UriComponentsBuilder.fromHttpUrl(this.buildUrl())
                .queryParam("Action", "QuerySummaryBySqlId")
                .queryParam("ObClusterId", param.obClusterId)
                .queryParam("ClusterName", param.clusterName)
                .queryParam("ObTenantId", param.obTenantId)
                .queryParam("StartTimeUs", param.startTimeUs)
                .queryParam("EndTimeUs", param.endTimeUs)
                .queryParam("ObDbId", param.obDbId)
                .queryParam("SqlId", param.sqlId)
                .queryParam("Level", param.level)
                .queryParam("Timeout", param.timeout)
                .build().encode().toUri();
        return this.httpCaller.getForObject(uri, SqlAuditStatSummaryEntity.class).orElse(null);
    }

}
