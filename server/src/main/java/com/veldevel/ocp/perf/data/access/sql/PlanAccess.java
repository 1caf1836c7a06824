package com.veldevel.ocp.perf.data.access.sql;

import com.veldevel.ocp.perf.sql.entity.PlanEntity;
import com.veldevel.ocp.perf.sql.monitordb.param.QueryPlan;

import java.sql.Timestamp;
import java.util.List;

public interface PlanAccess {

    List<PlanEntity> queryGroup(Long collectTimeUs, Long obClusterId, String clusterName, Long obTenantId,
            Timestamp fromTimeIncluded, Integer timeoutUs);

    /**
     * startTimeUs and endTimeUs bound the increment, and limit restricts how many rows come back.
     */
    List<PlanEntity> queryIncrementByTenant(Long collectTimeUs, Long obClusterId,
            String clusterName, Long obTenantId,
            Long startTimeUs, Long endTimeUs, Long limit, Integer timeoutUs);

    List<PlanEntity> queryIncrementBySql(QueryPlan query);

    List<PlanEntity> queryBySqlAudit(Long collectTimeUs, Long obClusterId, String clusterName, Long obTenantId,
            Long obDbId, String sqlId, Integer timeoutUs);

    List<PlanEntity> queryIncrement(Long collectTimeUs, Long startTimeUs, Long endTimeUs, Long limit,
            Integer timeoutUs);

    PlanEntity queryNext(Long collectTimeUs, Long obClusterId, String clusterName, Long obTenantId, Long obDbId,
            Long obServerId, String sqlId, Integer type, Long startTimeUs, Long endTimeUs,
            Integer timeoutUs, Long planHash);

    /**
     * Has the same parameters as queryNext, except that the last one is planUnionHash instead of
     * planHash.
     */
    PlanEntity queryNextByPlanUnionHash(Long collectTimeUs, Long obClusterId, String clusterName,
            Long obTenantId, Long obDbId, Long obServerId, String sqlId, Integer type, Long startTimeUs,
            Long endTimeUs, Integer timeoutUs, String planUnionHash);

    PlanEntity queryLast(Long collectTimeUs, Long obClusterId, String clusterName, Long obTenantId, Long obDbId,
            Long obServerId, String sqlId, Integer type, Long startTimeUs, Long endTimeUs,
            Integer timeoutUs, Long planHash);

    /**
     * Has the same parameters as queryLast, except that planUnionHash replaces planHash.
     */
    PlanEntity queryLastByPlanUnionHash(Long collectTimeUs, Long obClusterId, String clusterName,
            Long obTenantId, Long obDbId, Long obServerId, String sqlId, Integer type, Long startTimeUs,
            Long endTimeUs, Integer timeoutUs, String planUnionHash);

    /**
     * Selects one plan by planId and firstLoadTime.
     */
    PlanEntity querySingle(Long collectTimeUs, Long obClusterId, String clusterName, Long obTenantId,
            Long obServerId, Long obDbId, Long planId, Long firstLoadTime);

    /**
     * Identifies the plan by sqlId and planUnionHash instead of by planId and firstLoadTime.
     */
    PlanEntity querySingleByPlanUnionHash(Long collectTimeUs, Long obClusterId, String clusterName,
            Long obTenantId, Long obServerId, Long obDbId, String sqlId,
            String planUnionHash);
}
