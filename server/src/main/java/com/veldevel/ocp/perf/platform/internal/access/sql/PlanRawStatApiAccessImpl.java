/*
 * Implements PlanRawStatAccess as GET requests to the data platform's /plan endpoint, returning
 * either lists of PlanRawStatEntity or a single latest entry. The two private build overloads
 * gather the parameters shared by the by-plan and by-plan-union-hash queries. Each public method
 * appends its own Action before encoding, so one builder serves both the list and the latest
 * variant. queryListBySql builds its URI inline. As in the sibling access classes, init must run
 * after injection, and an empty result from httpCaller becomes null.
 */
package com.veldevel.ocp.perf.platform.internal.access.sql;

import com.veldevel.ocp.perf.data.access.sql.PlanRawStatAccess;
import com.veldevel.ocp.perf.platform.DataPlatformConfigs;
import com.veldevel.ocp.perf.platform.internal.access.ApiAccess;
import com.veldevel.ocp.perf.sql.entity.PlanRawStatEntity;
import com.veldevel.ocp.perf.sql.monitordb.param.QueryPlanRawStatByPlan;
import com.veldevel.ocp.perf.sql.monitordb.param.QueryPlanRawStatByPlanUnionHash;
import com.veldevel.ocp.perf.sql.monitordb.param.QueryPlanRawStatBySql;

import jakarta.annotation.PostConstruct;

import java.net.URI;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Service;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Only created when ocp.env is oas, ignoring case.
 */
@ConditionalOnExpression("'${ocp.env}'.equalsIgnoreCase('oas')")
@Service
public class PlanRawStatApiAccessImpl extends ApiAccess implements PlanRawStatAccess {

    @Autowired
    private DataPlatformConfigs configs;

    /**
     * Hands the injected configs to ApiAccess once injection has finished, before any query can
     * run.
     */
    @PostConstruct
    public void init() {
        super.init(configs);
    }

    private String buildUrl() {
        return configs.getDataPlatformSiteUrl() + "/plan";
    }

    @Override
    public List<PlanRawStatEntity> queryListBySql(QueryPlanRawStatBySql query) {
        // Sends Level together with the SQL filters and DynamicSql; unlike the by-plan queries, it
        // has no PlanId, first load time or PlanUnionHash.
        URI uri = UriComponentsBuilder.fromHttpUrl(buildUrl())
            .queryParam("Action", "QueryPlanRawStatBySql")
            .queryParam("TimeoutUs", query.timeout)
            .queryParam("Level", query.level)
            .queryParam("StartTimeUs", query.startTimeUs)
            .queryParam("EndTimeUs", query.endTimeUs)
            .queryParam("ObClusterId", query.obClusterId)
            .queryParam("ClusterName", query.clusterName)
            .queryParam("ObTenantId", query.obTenantId)
            .queryParam("SqlId", query.sqlId)
            .queryParam("ObServerId", query.obServerId)
            .queryParam("ObDbId", query.obDbId)
            .queryParam("DynamicSql", query.dynamicSql)
            .build().encode().toUri();
        return httpCaller.getForList(uri, PlanRawStatEntity.class).orElse(null);
    }

    // Common query parameters; the caller adds the Action.
    private UriComponentsBuilder build(QueryPlanRawStatByPlan query) {
        // Each call starts a fresh builder from fromHttpUrl, so appending Action to the result
        // affects only that request. The plan is named by ObServerId, PlanId and first load time,
        // and firstLoadTime is sent as FirstLoadTimeUs.
        return UriComponentsBuilder.fromHttpUrl(buildUrl())
            .queryParam("TimeoutUs", query.timeout)
            .queryParam("Level", query.level)
            .queryParam("ObClusterId", query.obClusterId)
            .queryParam("ClusterName", query.clusterName)
            .queryParam("ObTenantId", query.obTenantId)
            .queryParam("StartTimeUs", query.startTimeUs)
            .queryParam("EndTimeUs", query.endTimeUs)
            .queryParam("ObServerId", query.obServerId)
            .queryParam("PlanId", query.planId)
            .queryParam("FirstLoadTimeUs", query.firstLoadTime);
    }

    /**
     * Java picks this overload by the argument type. It differs from the by-plan version by naming
     * the plan with ObDbId, SqlId and PlanUnionHash in place of PlanId and first load time.
     */
    private UriComponentsBuilder build(QueryPlanRawStatByPlanUnionHash query) {
        return UriComponentsBuilder.fromHttpUrl(buildUrl())
            .queryParam("TimeoutUs", query.timeout)
            .queryParam("Level", query.level)
            .queryParam("ObClusterId", query.obClusterId)
            .queryParam("ClusterName", query.clusterName)
            .queryParam("ObTenantId", query.obTenantId)
            .queryParam("StartTimeUs", query.startTimeUs)
            .queryParam("EndTimeUs", query.endTimeUs)
            .queryParam("ObServerId", query.obServerId)
            .queryParam("ObDbId", query.obDbId)
            .queryParam("SqlId", query.sqlId)
            .queryParam("PlanUnionHash", query.planUnionHash);
    }

    @Override
    public List<PlanRawStatEntity> queryListByPlan(QueryPlanRawStatByPlan query) {
        UriComponentsBuilder builder = build(query);
        // Action is appended after the shared parameters from build, so it comes last in the query
        // string before encode() runs.
        URI uri = builder
            .queryParam("Action", "QueryPlanRawStatByPlan")
            .build().encode().toUri();
        return httpCaller.getForList(uri, PlanRawStatEntity.class).orElse(null);
    }

    @Override
    public List<PlanRawStatEntity> queryListByPlanUnionHash(QueryPlanRawStatByPlanUnionHash query) {
        UriComponentsBuilder builder = build(query);
        URI uri = builder
            .queryParam("Action", "QueryPlanRawStatByPlanUnionHash")
            .build().encode().toUri();
        return httpCaller.getForList(uri, PlanRawStatEntity.class).orElse(null);
    }

    /**
     * Uses the same parameters as queryListByPlan but a different Action and getForObject,
     * returning one entity or null.
     */
    @Override
    public PlanRawStatEntity queryLatestByPlan(QueryPlanRawStatByPlan query) {
        UriComponentsBuilder builder = build(query);
        URI uri = builder
            .queryParam("Action", "QueryLatestPlanRawStatByPlan")
            .build().encode().toUri();
        return httpCaller.getForObject(uri, PlanRawStatEntity.class).orElse(null);
    }

    /**
     * Mirrors queryLatestByPlan for the union-hash key, reusing the union-hash build overload.
     */
    @Override
    public PlanRawStatEntity queryLatestByPlanUnionHash(
        QueryPlanRawStatByPlanUnionHash query) {
        UriComponentsBuilder builder = build(query);
        URI uri = builder
            .queryParam("Action", "QueryLatestPlanRawStatByPlanUnionHash")
            .build().encode().toUri();
        return httpCaller.getForObject(uri, PlanRawStatEntity.class).orElse(null);
    }
}
