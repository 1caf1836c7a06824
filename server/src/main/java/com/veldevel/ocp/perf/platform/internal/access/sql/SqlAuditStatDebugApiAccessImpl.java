/*
 * Sends SQL-audit debug and report queries to the data platform's HTTP API under the /plan path,
 * as a Spring service present only when ocp.env equals oas, ignoring case. Each public method
 * picks one of two private URI builders by its parameter type and passes its own method name as
 * the Action value. It then reads a list or a single object through the inherited httpCaller. The
 * text-missing queries send timeout, server and limit filters, while the report queries send a
 * snapshot id range, ordering and a limit. An empty response becomes null in every method.
 */
package com.veldevel.ocp.perf.platform.internal.access.sql;

import com.veldevel.ocp.perf.data.access.sql.SqlAuditStatDebugAccess;
import com.veldevel.ocp.perf.platform.DataPlatformConfigs;
import com.veldevel.ocp.perf.platform.internal.access.ApiAccess;
import com.veldevel.ocp.perf.sql.entity.SqlAuditStatEntity;
import com.veldevel.ocp.perf.sql.entity.SqlAuditStatKey;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlTextMissing;
import com.veldevel.ocp.perf.sql.monitordb.param.SqlAuditStatTestParam;

import jakarta.annotation.PostConstruct;

import java.net.URI;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Service;
import org.springframework.web.util.UriComponentsBuilder;

@ConditionalOnExpression("'${ocp.env}'.equalsIgnoreCase('oas')")
@Service
public class SqlAuditStatDebugApiAccessImpl extends ApiAccess implements SqlAuditStatDebugAccess {

    @Autowired
    private DataPlatformConfigs configs;

    @PostConstruct
    public void init() {
        super.init(configs);
    }

    private String buildUrl() {
        // Unlike the slowsql classes, these actions sit under /plan on the same configured site
        // URL.
        return configs.getDataPlatformSiteUrl() + "/plan";
    }

    /**
     * The overload is picked at compile time by parameter type; the caller names its Action.
     * Every call builds and encodes a fresh URI, so nothing is shared between requests.
     */
    private URI buildUriFromParam(QuerySqlTextMissing query, String action) {
        // Every field is sent without an emptiness check, so callers set each filter they need;
        // the timeout goes out under the name Timeout.
        return UriComponentsBuilder.fromHttpUrl(buildUrl())
            .queryParam("Action", action)
            .queryParam("Timeout", query.timeout)
            .queryParam("ObClusterId", query.obClusterId)
            .queryParam("ClusterName", query.clusterName)
            .queryParam("StartTimeUs", query.startTimeUs)
            .queryParam("EndTimeUs", query.endTimeUs)
            .queryParam("ObServerId", query.obServerId)
            .queryParam("ObTenantId", query.obTenantId)
            .queryParam("Limit", query.limit)
            .build().encode().toUri();
    }

    /**
     * Report builder: it sends a snapshot id range as well as a time window, both ObClusterId and
     * clusterId, and OrderBy with Limit for the top queries.
     */
    private URI buildUriFromParam(SqlAuditStatTestParam param, String action) {
        return UriComponentsBuilder.fromHttpUrl(buildUrl())
            .queryParam("Action", action)
            .queryParam("StartSnapshotId", param.startSnapshotId)
            .queryParam("EndSnapshotId", param.endSnapshotId)
            .queryParam("ObClusterId", param.obClusterId)
            .queryParam("clusterId", param.clusterId)
            .queryParam("ClusterName", param.clusterName)
            .queryParam("StartTimeUs", param.startTimeUs)
            .queryParam("EndTimeUs", param.endTimeUs)
            .queryParam("ObTenantId", param.obTenantId)
            .queryParam("OrderBy", param.orderBy)
            .queryParam("Limit", param.limit)
            .build().encode().toUri();
    }

    @Override
    public List<SqlAuditStatKey> queryAllFromSqlAudit(QuerySqlTextMissing query) {
        // The Action literal repeats the method name as a separate string, so renaming the method
        // does not change what is sent.
        return httpCaller.getForList(buildUriFromParam(query, "queryAllFromSqlAudit"), SqlAuditStatKey.class).orElse(null);
    }

    @Override
    public List<SqlAuditStatKey> queryAllFromSqlText(QuerySqlTextMissing query) {
        return httpCaller.getForList(buildUriFromParam(query, "queryAllFromSqlText"), SqlAuditStatKey.class).orElse(null);
    }

    @Override
    public SqlAuditStatEntity queryTenantSummaryForReport(SqlAuditStatTestParam param) {
        // The summary reads one object with getForObject, while the two top queries read lists
        // built from the same parameters.
        return httpCaller.getForObject(buildUriFromParam(param, "queryTenantSummaryForReport"), SqlAuditStatEntity.class)
            .orElse(null);
    }

    @Override
    public List<SqlAuditStatEntity> queryTenantTopForReport(SqlAuditStatTestParam param) {
        return httpCaller.getForList(buildUriFromParam(param, "queryTenantTopForReport"), SqlAuditStatEntity.class)
            .orElse(null);
    }

    @Override
    public List<SqlAuditStatEntity> queryClusterTopForReport(SqlAuditStatTestParam param) {
        return httpCaller.getForList(buildUriFromParam(param, "queryClusterTopForReport"), SqlAuditStatEntity.class)
            .orElse(null);
    }

}
