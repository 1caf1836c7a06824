/*
 * Implements PlanAccess by sending each plan query as an HTTP GET to the data platform's /plan
 * endpoint rather than reading a database. Each method copies its arguments into query parameters
 * and names the operation with an Action parameter. It then passes the encoded URI to the
 * inherited httpCaller, which gives back either a list or a single PlanEntity. The base URL is
 * read from DataPlatformConfigs on every request, and init must run after injection so the
 * ApiAccess base is set up before any query. When the caller's Optional is empty, every method
 * returns null, not an empty list.
 */
package com.veldevel.ocp.perf.platform.internal.access.sql;

import com.veldevel.ocp.perf.data.access.sql.PlanAccess;
import com.veldevel.ocp.perf.platform.DataPlatformConfigs;
import com.veldevel.ocp.perf.platform.internal.access.ApiAccess;
import com.veldevel.ocp.perf.sql.entity.PlanEntity;
import com.veldevel.ocp.perf.sql.monitordb.param.QueryPlan;

import jakarta.annotation.PostConstruct;

import java.net.URI;
import java.sql.Timestamp;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Service;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Spring creates this bean only when the ocp.env property equals oas, ignoring case; in any other
 * environment no instance of this class exists.
 */
@Slf4j
@ConditionalOnExpression("'${ocp.env}'.equalsIgnoreCase('oas')")
@Service
public class PlanApiAccessImpl extends ApiAccess implements PlanAccess {

    /**
     * Holds the data platform site URL; buildUrl reads it on every call, and init passes it to the
     * ApiAccess base.
     */
    @Autowired
    private DataPlatformConfigs configs;

    /**
     * Runs only after Spring has injected configs, so super.init receives the configured object
     * rather than null; the query methods assume this has already happened.
     */
    @PostConstruct
    public void init() {
        super.init(configs);
    }

    /**
     * Joins the configured site URL and /plan as plain strings, re-reading the value from configs
     * on each request instead of caching it.
     */
    private String buildUrl() {
        return configs.getDataPlatformSiteUrl() + "/plan";
    }

    /**
     * Fetches grouped plans for one tenant; the timeout argument goes out under the name
     * TimeoutUs, and CreateTime is the only optional parameter in this class.
     */
    @Override
    public List<PlanEntity> queryGroup(Long collectTimeUs, Long obClusterId, String clusterName,
        Long obTenantId, Timestamp fromTimeIncluded, Integer timeout) {
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(buildUrl())
            .queryParam("Action", "QueryGroup")
            .queryParam("CollectTimeUs", collectTimeUs)
            .queryParam("ObClusterId", obClusterId)
            .queryParam("ClusterName", clusterName)
            .queryParam("ObTenantId", obTenantId)
            .queryParam("TimeoutUs", timeout);
        // Guarded because queryParam with a null value still adds the CreateTime name without a
        // value; here the name is left out entirely. The Timestamp is sent in its toString form,
        // and encode() turns its space into %20.
        if (fromTimeIncluded != null) {
            builder.queryParam("CreateTime", fromTimeIncluded);
        }

        // encode() percent-encodes characters that are not allowed in each URI component, such as
        // spaces in a cluster name or in the timestamp.
        URI uri = builder.build().encode().toUri();
        // getForList returns an Optional; orElse(null) means callers get null rather than an empty
        // list when it is empty, so they must null-check.
        return httpCaller.getForList(uri, PlanEntity.class).orElse(null);
    }

    /**
     * Incremental fetch for one tenant between StartTimeUs and EndTimeUs, capped by Limit; every
     * argument becomes a query parameter, even when it is null.
     */
    @Override
    public List<PlanEntity> queryIncrementByTenant(Long collectTimeUs, Long obClusterId,
        String clusterName, Long obTenantId, Long startTimeUs, Long endTimeUs, Long limit,
        Integer timeout) {
        URI uri = UriComponentsBuilder.fromHttpUrl(buildUrl())
            .queryParam("Action", "QueryIncrementByTenant")
            .queryParam("CollectTimeUs", collectTimeUs)
            .queryParam("ObClusterId", obClusterId)
            .queryParam("ClusterName", clusterName)
            .queryParam("ObTenantId", obTenantId)
            .queryParam("StartTimeUs", startTimeUs)
            .queryParam("EndTimeUs", endTimeUs)
            .queryParam("Limit", limit)
            .queryParam("TimeoutUs", timeout)
            .build().encode().toUri();
        return httpCaller.getForList(uri, PlanEntity.class).orElse(null);
    }

    /**
     * Reads its filters from QueryPlan fields. Unlike the other list queries here, it sends no
     * CollectTimeUs but adds ObServerId, ObDbId, SqlId and DynamicSql.
     */
    @Override
    public List<PlanEntity> queryIncrementBySql(QueryPlan param) {
        URI uri = UriComponentsBuilder.fromHttpUrl(buildUrl())
            .queryParam("Action", "QueryIncrementBySql")
            .queryParam("ObClusterId", param.obClusterId)
            .queryParam("ClusterName", param.clusterName)
            .queryParam("ObTenantId", param.obTenantId)
            .queryParam("StartTimeUs", param.startTimeUs)
            .queryParam("EndTimeUs", param.endTimeUs)
            .queryParam("ObServerId", param.obServerId)
            .queryParam("ObDbId", param.obDbId)
            .queryParam("SqlId", param.sqlId)
            .queryParam("Limit", param.limit)
            .queryParam("TimeoutUs", param.timeout)
            .queryParam("DynamicSql", param.dynamicSql)
            .build().encode().toUri();
        return httpCaller.getForList(uri, PlanEntity.class).orElse(null);
    }

    /**
     * Looks up plans for one SqlId in one database of a tenant, with Action=QueryBySqlAudit
     * selecting the operation on the server.
     */
    @Override
    public List<PlanEntity> queryBySqlAudit(Long collectTimeUs, Long obClusterId, String clusterName,
        Long obTenantId, Long obDbId, String sqlId, Integer timeout) {
        URI uri = UriComponentsBuilder.fromHttpUrl(buildUrl())
            .queryParam("Action", "QueryBySqlAudit")
            .queryParam("CollectTimeUs", collectTimeUs)
            .queryParam("ObClusterId", obClusterId)
            .queryParam("ClusterName", clusterName)
            .queryParam("ObTenantId", obTenantId)
            .queryParam("ObDbId", obDbId)
            .queryParam("SqlId", sqlId)
            .queryParam("TimeoutUs", timeout)
            .build().encode().toUri();
        return httpCaller.getForList(uri, PlanEntity.class).orElse(null);
    }

    /**
     * Sends only the collect time, the time window, Limit and TimeoutUs; it is the one query here
     * with no cluster, tenant or SQL filter.
     */
    @Override
    public List<PlanEntity> queryIncrement(Long collectTimeUs, Long startTimeUs, Long endTimeUs,
        Long limit, Integer timeout) {
        URI uri = UriComponentsBuilder.fromHttpUrl(buildUrl())
            .queryParam("Action", "QueryIncrement")
            .queryParam("CollectTimeUs", collectTimeUs)
            .queryParam("StartTimeUs", startTimeUs)
            .queryParam("EndTimeUs", endTimeUs)
            .queryParam("Limit", limit)
            .queryParam("TimeoutUs", timeout)
            .build().encode().toUri();
        return httpCaller.getForList(uri, PlanEntity.class).orElse(null);
    }

    /**
     * Returns a single entity matched by the numeric PlanHash; queryNext sends exactly the same
     * parameters in the same order and differs only in its Action value.
     */
    @Override
    public PlanEntity queryLast(Long collectTimeUs, Long obClusterId, String clusterName,
        Long obTenantId, Long obDbId, Long obServerId, String sqlId, Integer type, Long startTimeUs,
        Long endTimeUs, Integer timeout, Long planHash) {
        URI uri = UriComponentsBuilder.fromHttpUrl(buildUrl())
            .queryParam("Action", "QueryLast")
            .queryParam("CollectTimeUs", collectTimeUs)
            .queryParam("ObClusterId", obClusterId)
            .queryParam("ClusterName", clusterName)
            .queryParam("ObTenantId", obTenantId)
            .queryParam("ObDbId", obDbId)
            .queryParam("ObServerId", obServerId)
            .queryParam("SqlId", sqlId)
            .queryParam("Type", type)
            .queryParam("StartTimeUs", startTimeUs)
            .queryParam("EndTimeUs", endTimeUs)
            .queryParam("TimeoutUs", timeout)
            .queryParam("PlanHash", planHash)
            .build().encode().toUri();
        // getForObject yields an Optional of one entity, and an empty one becomes null, so callers
        // must handle a missing plan.
        return httpCaller.getForObject(uri, PlanEntity.class).orElse(null);
    }

    /**
     * Same parameter set as queryLast, except that the plan is named by the PlanUnionHash string
     * instead of the numeric PlanHash.
     */
    @Override
    public PlanEntity queryLastByPlanUnionHash(Long collectTimeUs, Long obClusterId,
        String clusterName, Long obTenantId, Long obDbId, Long obServerId, String sqlId,
        Integer type, Long startTimeUs, Long endTimeUs, Integer timeout, String planUnionHash) {
        URI uri = UriComponentsBuilder.fromHttpUrl(buildUrl())
            .queryParam("Action", "QueryLastByPlanUnionHash")
            .queryParam("CollectTimeUs", collectTimeUs)
            .queryParam("ObClusterId", obClusterId)
            .queryParam("ClusterName", clusterName)
            .queryParam("ObTenantId", obTenantId)
            .queryParam("ObDbId", obDbId)
            .queryParam("ObServerId", obServerId)
            .queryParam("SqlId", sqlId)
            .queryParam("Type", type)
            .queryParam("StartTimeUs", startTimeUs)
            .queryParam("EndTimeUs", endTimeUs)
            .queryParam("TimeoutUs", timeout)
            .queryParam("PlanUnionHash", planUnionHash)
            .build().encode().toUri();
        return httpCaller.getForObject(uri, PlanEntity.class).orElse(null);
    }

    /**
     * Its query string is identical to queryLast's apart from Action=QueryNext, so the server
     * alone decides whether the last or the next plan is returned.
     */
    @Override
    public PlanEntity queryNext(Long collectTimeUs, Long obClusterId, String clusterName,
        Long obTenantId, Long obDbId, Long obServerId, String sqlId, Integer type, Long startTimeUs,
        Long endTimeUs, Integer timeout, Long planHash) {
        URI uri = UriComponentsBuilder.fromHttpUrl(buildUrl())
            .queryParam("Action", "QueryNext")
            .queryParam("CollectTimeUs", collectTimeUs)
            .queryParam("ObClusterId", obClusterId)
            .queryParam("ClusterName", clusterName)
            .queryParam("ObTenantId", obTenantId)
            .queryParam("ObDbId", obDbId)
            .queryParam("ObServerId", obServerId)
            .queryParam("SqlId", sqlId)
            .queryParam("Type", type)
            .queryParam("StartTimeUs", startTimeUs)
            .queryParam("EndTimeUs", endTimeUs)
            .queryParam("TimeoutUs", timeout)
            .queryParam("PlanHash", planHash)
            .build().encode().toUri();
        return httpCaller.getForObject(uri, PlanEntity.class).orElse(null);
    }

    /**
     * Relates to queryLastByPlanUnionHash as queryNext relates to queryLast: only the Action value
     * differs.
     */
    @Override
    public PlanEntity queryNextByPlanUnionHash(Long collectTimeUs, Long obClusterId,
        String clusterName, Long obTenantId, Long obDbId, Long obServerId, String sqlId,
        Integer type, Long startTimeUs, Long endTimeUs, Integer timeout, String planUnionHash) {
        URI uri = UriComponentsBuilder.fromHttpUrl(buildUrl())
            .queryParam("Action", "QueryNextByPlanUnionHash")
            .queryParam("CollectTimeUs", collectTimeUs)
            .queryParam("ObClusterId", obClusterId)
            .queryParam("ClusterName", clusterName)
            .queryParam("ObTenantId", obTenantId)
            .queryParam("ObDbId", obDbId)
            .queryParam("ObServerId", obServerId)
            .queryParam("SqlId", sqlId)
            .queryParam("Type", type)
            .queryParam("StartTimeUs", startTimeUs)
            .queryParam("EndTimeUs", endTimeUs)
            .queryParam("TimeoutUs", timeout)
            .queryParam("PlanUnionHash", planUnionHash)
            .build().encode().toUri();
        return httpCaller.getForObject(uri, PlanEntity.class).orElse(null);
    }

    /**
     * Identifies one plan by server, database, PlanId and first load time, the last sent under the
     * name FirstLoadTimeUs; this query sends no TimeoutUs.
     */
    @Override
    public PlanEntity querySingle(Long collectTimeUs, Long obClusterId, String clusterName,
        Long obTenantId, Long obServerId, Long obDbId, Long planId, Long firstLoadTime) {
        URI uri = UriComponentsBuilder.fromHttpUrl(buildUrl())
            .queryParam("Action", "QuerySingle")
            .queryParam("CollectTimeUs", collectTimeUs)
            .queryParam("ObClusterId", obClusterId)
            .queryParam("ClusterName", clusterName)
            .queryParam("ObTenantId", obTenantId)
            .queryParam("ObServerId", obServerId)
            .queryParam("ObDbId", obDbId)
            .queryParam("PlanId", planId)
            .queryParam("FirstLoadTimeUs", firstLoadTime)
            .build().encode().toUri();
        return httpCaller.getForObject(uri, PlanEntity.class).orElse(null);
    }

    /**
     * Like querySingle, but keyed by SqlId and PlanUnionHash instead of PlanId and first load
     * time; it also sends no TimeoutUs.
     */
    @Override
    public PlanEntity querySingleByPlanUnionHash(Long collectTimeUs, Long obClusterId,
        String clusterName, Long obTenantId, Long obServerId, Long obDbId, String sqlId,
        String planUnionHash) {
        URI uri = UriComponentsBuilder.fromHttpUrl(buildUrl())
            .queryParam("Action", "QuerySingleByPlanUnionHash")
            .queryParam("CollectTimeUs", collectTimeUs)
            .queryParam("ObClusterId", obClusterId)
            .queryParam("ClusterName", clusterName)
            .queryParam("ObTenantId", obTenantId)
            .queryParam("ObServerId", obServerId)
            .queryParam("ObDbId", obDbId)
            .queryParam("SqlId", sqlId)
            .queryParam("PlanUnionHash", planUnionHash)
            .build().encode().toUri();
        // Returns null when no entity comes back, the same as the other single-entity lookups.
        return httpCaller.getForObject(uri, PlanEntity.class).orElse(null);
    }
}
