/*
 * Implements PlanExplainAccess by turning each explain query into a GET on the data platform's
 * /plan endpoint. The Action parameter selects the operation, and the remaining parameters are
 * copied from the fields of the query object. The inherited httpCaller returns the rows as lists
 * of PlanPhysicalExplainEntity. init must run after configs is injected so the ApiAccess base is
 * set up, and all three queries return null rather than an empty list when the caller's Optional
 * is empty.
 */
package com.veldevel.ocp.perf.platform.internal.access.sql;

import com.veldevel.ocp.perf.data.access.sql.PlanExplainAccess;
import com.veldevel.ocp.perf.platform.DataPlatformConfigs;
import com.veldevel.ocp.perf.platform.internal.access.ApiAccess;
import com.veldevel.ocp.perf.sql.entity.PlanPhysicalExplainEntity;
import com.veldevel.ocp.perf.sql.monitordb.param.QueryExplainByPlan;
import com.veldevel.ocp.perf.sql.monitordb.param.QueryExplainByPlanUnionHash;

import jakarta.annotation.PostConstruct;

import java.net.URI;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Service;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Registered only when ocp.env equals oas, ignoring case.
 */
@ConditionalOnExpression("'${ocp.env}'.equalsIgnoreCase('oas')")
@Service
public class PlanExplainApiAccessImpl extends ApiAccess implements PlanExplainAccess {

    @Autowired
    private DataPlatformConfigs configs;

    /**
     * Runs after injection so that super.init receives the configured DataPlatformConfigs rather
     * than null.
     */
    @PostConstruct
    public void init() {
        super.init(configs);
    }

    /**
     * Shares the /plan path with the other plan access classes; only the Action value tells the
     * operations apart.
     */
    private String buildUrl() {
        return configs.getDataPlatformSiteUrl() + "/plan";
    }

    /**
     * Selects one plan by server, PlanId and first load time within the time window;
     * firstLoadTimeUs is sent as FirstLoadTimeUs, and no ObDbId or SqlId is sent.
     */
    @Override
    public List<PlanPhysicalExplainEntity> queryByPlan(QueryExplainByPlan query) {
        URI uri = UriComponentsBuilder.fromHttpUrl(buildUrl())
            .queryParam("Action", "QueryExplainByPlan")
            .queryParam("StartTimeUs", query.startTimeUs)
            .queryParam("EndTimeUs", query.endTimeUs)
            .queryParam("ObClusterId", query.obClusterId)
            .queryParam("ClusterName", query.clusterName)
            .queryParam("ObTenantId", query.obTenantId)
            .queryParam("ObServerId", query.obServerId)
            .queryParam("PlanId", query.planId)
            .queryParam("FirstLoadTimeUs", query.firstLoadTimeUs)
            .queryParam("TimeoutUs", query.timeout)
            .build().encode().toUri();
        return httpCaller.getForList(uri, PlanPhysicalExplainEntity.class).orElse(null);
    }

    /**
     * Sends exactly the same parameters as queryByPlanUnionHash; the two differ only in Action, so
     * any difference in the rows returned comes from the server.
     */
    @Override
    public List<PlanPhysicalExplainEntity> queryByPlanUnionHashAndSqlId(
        QueryExplainByPlanUnionHash query) {
        URI uri = UriComponentsBuilder.fromHttpUrl(buildUrl())
            .queryParam("Action", "QueryExplainByPlanUnionHashAndSqlId")
            .queryParam("StartTimeUs", query.startTimeUs)
            .queryParam("EndTimeUs", query.endTimeUs)
            .queryParam("ObClusterId", query.obClusterId)
            .queryParam("ClusterName", query.clusterName)
            .queryParam("ObTenantId", query.obTenantId)
            .queryParam("ObServerId", query.obServerId)
            .queryParam("ObDbId", query.obDbId)
            .queryParam("SqlId", query.sqlId)
            .queryParam("PlanUnionHash", query.planUnionHash)
            .queryParam("TimeoutUs", query.timeout)
            .build().encode().toUri();
        return httpCaller.getForList(uri, PlanPhysicalExplainEntity.class).orElse(null);
    }

    @Override
    public List<PlanPhysicalExplainEntity> queryByPlanUnionHash(
        QueryExplainByPlanUnionHash query) {
        URI uri = UriComponentsBuilder.fromHttpUrl(buildUrl())
            .queryParam("Action", "QueryExplainByPlanUnionHash")
            .queryParam("StartTimeUs", query.startTimeUs)
            .queryParam("EndTimeUs", query.endTimeUs)
            .queryParam("ObClusterId", query.obClusterId)
            .queryParam("ClusterName", query.clusterName)
            .queryParam("ObTenantId", query.obTenantId)
            .queryParam("ObServerId", query.obServerId)
            .queryParam("ObDbId", query.obDbId)
            .queryParam("SqlId", query.sqlId)
            .queryParam("PlanUnionHash", query.planUnionHash)
            .queryParam("TimeoutUs", query.timeout)
            .build().encode().toUri();
        // Returns null, not an empty list, when the caller's Optional is empty.
        return httpCaller.getForList(uri, PlanPhysicalExplainEntity.class).orElse(null);
    }
}
