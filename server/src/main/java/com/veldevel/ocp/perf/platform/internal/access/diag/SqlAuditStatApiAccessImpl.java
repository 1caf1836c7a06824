/*
 * Serves SQL audit statistics from the data platform's /sqlaudit endpoint when ocp.env is oas,
 * turning query parameter objects into HTTP requests sent through the inherited httpCaller.
 * replaceSnapshot asks the remote side to build a snapshot, query reads one entity back, and
 * queryForReport and queryTenantSummary read lists across snapshots. Each of these selects the
 * server operation with an Action parameter. The read methods return null, not an empty list, when
 * the caller yields no value.
 */
package com.veldevel.ocp.perf.platform.internal.access.diag;

import com.veldevel.ocp.core.exception.NotImplementedException;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.perf.data.access.diag.SqlAuditStatAccess;
import com.veldevel.ocp.perf.platform.DataPlatformConfigs;
import com.veldevel.ocp.perf.platform.internal.access.ApiAccess;
import com.veldevel.ocp.perf.sql.diag.model.SqlAuditStatQueryForReport;
import com.veldevel.ocp.perf.sql.diag.param.SqlAuditTenantSummaryQueryParam;
import com.veldevel.ocp.perf.sql.entity.SqlAuditStatEntity;
import com.veldevel.ocp.perf.sql.param.SqlAuditStatQueryParam;

import jakarta.annotation.PostConstruct;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Service;
import org.springframework.web.util.UriComponentsBuilder;

@ConditionalOnExpression("'${ocp.env}'.equalsIgnoreCase('oas')")
@Service
public class SqlAuditStatApiAccessImpl extends ApiAccess implements SqlAuditStatAccess {

    @Autowired
    private DataPlatformConfigs configs;

    /**
     * Runs after configs is injected and passes it to ApiAccess before any request is built.
     */
    @PostConstruct
    public void init() {
        super.init(configs);
    }


    private String buildUrl() {
        return configs.getDataPlatformSiteUrl() + "/sqlaudit";
    }


    @Override
    public List<SqlAuditStatEntity> queryForSnapshot(SqlAuditStatQueryParam sqlAuditStatQueryParam) {
        throw ExceptionUtils.newException(NotImplementedException.class);
    }

    @Override
    public void batchInsert(List<SqlAuditStatEntity> sqlAuditStatEntities) {
        throw ExceptionUtils.newException(NotImplementedException.class);
    }

    @Override
    public void replaceSnapshot(SqlAuditStatQueryParam sqlAuditStatQueryParam) {
        // Only Action and the timeout go in the query string. The scope of the snapshot travels in
        // the POST body, and the reply is ignored.
        URI uri = UriComponentsBuilder.fromHttpUrl(this.buildUrl())
                .queryParam("Action", "GenerateSnapshot")
                .queryParam("TimeoutUs", sqlAuditStatQueryParam.timeout)
                .build().encode().toUri();
        // HashMap accepts null values, so an unset field in the param does not fail at this step.
        Map<String, Object> map = new HashMap<>();
        // The keys reuse the query parameter names that query sends, such as ObClusterId and
        // SnapshotId.
        map.put("ObClusterId", sqlAuditStatQueryParam.obClusterId);
        map.put("ClusterName", sqlAuditStatQueryParam.clusterName);
        map.put("ObTenantId", sqlAuditStatQueryParam.obTenantId);
        map.put("ObServerId", sqlAuditStatQueryParam.obServerId);
        map.put("StartTimeUs", sqlAuditStatQueryParam.startTimeUs);
        map.put("EndTimeUs", sqlAuditStatQueryParam.endTimeUs);
        map.put("SnapshotId", sqlAuditStatQueryParam.snapshotId);
        this.httpCaller.postForObject(uri, map);

    }

    @Override
    public SqlAuditStatEntity query(SqlAuditStatQueryParam sqlAuditStatQueryParam) {
        // Unlike replaceSnapshot, every filter goes in the query string, with ObDbId and SqlId
        // added to the snapshot scope. encode() percent-encodes values such as ClusterName after
        // the URI is built.
        URI uri = UriComponentsBuilder.fromHttpUrl(this.buildUrl())
                .queryParam("Action", "QuerySnapshot")
                .queryParam("TimeoutUs", sqlAuditStatQueryParam.timeout)
                .queryParam("ObClusterId", sqlAuditStatQueryParam.obClusterId)
                .queryParam("ClusterName", sqlAuditStatQueryParam.clusterName)
                .queryParam("ObTenantId", sqlAuditStatQueryParam.obTenantId)
                .queryParam("ObServerId", sqlAuditStatQueryParam.obServerId)
                .queryParam("ObDbId", sqlAuditStatQueryParam.obDbId)
                .queryParam("SqlId", sqlAuditStatQueryParam.sqlId)
                .queryParam("SnapshotId", sqlAuditStatQueryParam.snapshotId)
                .build().encode().toUri();
        return this.httpCaller.getForObject(uri, SqlAuditStatEntity.class).orElse(null);
    }

    @Override
    public List<SqlAuditStatEntity> queryForReport(SqlAuditStatQueryForReport param) {
        // The timeout is sent as Timeout here, not TimeoutUs as in query. Each id in
        // snapshotIdList becomes a separate SnapshotIdList parameter, and OrderBy and Limit pass
        // through unchanged.
        URI uri = UriComponentsBuilder.fromHttpUrl(this.buildUrl())
                .queryParam("Action", "queryAllFromSqlAudit")
                .queryParam("Timeout", param.timeout)
                .queryParam("ObClusterId", param.obClusterId)
                .queryParam("ClusterName", param.clusterName)
                .queryParam("ObTenantId", param.obTenantId)
                .queryParam("OrderBy", param.orderBy)
                .queryParam("Limit", param.limit)
                .queryParam("SnapshotIdList", param.snapshotIdList)
                .build().encode().toUri();
        return this.httpCaller.getForList(uri, SqlAuditStatEntity.class).orElse(null);
    }

    @Override
    public void deleteAll() {
        return;

    }

    @Override
    public List<SqlAuditStatEntity> queryTenantSummary(SqlAuditTenantSummaryQueryParam sqlAuditTenantSummaryQueryParam) {
        // Reuses the queryAllFromSqlAudit action of queryForReport but sends only the cluster,
        // timeout and snapshot filters, with no ObTenantId, OrderBy or Limit.
        URI uri = UriComponentsBuilder.fromHttpUrl(this.buildUrl())
                .queryParam("Action", "queryAllFromSqlAudit")
                .queryParam("Timeout", sqlAuditTenantSummaryQueryParam.timeout)
                .queryParam("ObClusterId", sqlAuditTenantSummaryQueryParam.obClusterId)
                .queryParam("ClusterName", sqlAuditTenantSummaryQueryParam.clusterName)
                .queryParam("SnapshotIdList", sqlAuditTenantSummaryQueryParam.snapshotIdList)
                .build().encode().toUri();
        return this.httpCaller.getForList(uri, SqlAuditStatEntity.class).orElse(null);
    }

}
