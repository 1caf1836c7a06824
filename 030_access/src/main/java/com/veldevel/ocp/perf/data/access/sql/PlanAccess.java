package com.veldevel.ocp.perf.data.access.sql;

import com.veldevel.ocp.perf.sql.entity.PlanEntity;
import com.veldevel.ocp.perf.sql.monitordb.param.QueryPlan;

import java.sql.Timestamp;
import java.util.List;

public interface PlanAccess {

    List<PlanEntity> queryGroup(Long clusterId, Long tenantId, String svrIp, Long svrPort,
            Timestamp startCreateTime, Integer limit);

    /**
     * startSeq and endSeq bound the increment, and onceFetchRows and limit both restrict how many
     * rows come back.
     */
    List<PlanEntity> queryIncrementByTenant(Long clusterId, Long tenantId,
            String svrIp, Long svrPort,
            Long startSeq, Long endSeq, Long onceFetchRows, Integer limit);

    List<PlanEntity> queryIncrementBySql(QueryPlan query);

    List<PlanEntity> queryBySqlAudit(Long clusterId, Long tenantId, String svrIp, Long svrPort, Long planId,
            String sqlId, Integer limit);

    List<PlanEntity> queryIncrement(Long clusterId, Long tenantId, Long planId, Long svrPort, Integer topN);

    PlanEntity queryNext(Long clusterId, Long tenantId, String ip, Long port, Long startSeq,
            Long latestValidSeq, String planHash, Integer topN, Long avgExecuteTime, Long executeCount,
            Integer lockCount, Long avgCpuTime);

    /**
     * Has the same parameters as queryNext, except that the last one is planUnionHash instead of
     * avgCpuTime.
     */
    PlanEntity queryNextByPlanUnionHash(Long clusterId, Long tenantId, String svrIp, Long svrPort,
            Long startSeq, Long latestValidSeq, String planHash, Integer topN, Long avgExecuteTime,
            Long executeCount, Integer lockCount, String planUnionHash);

    PlanEntity queryLast(Long clusterId, Long tenantId, String ip, Long port, Long startSeq,
            Long latestValidSeq, String planHash, Integer topN, Long avgExecuteTime, Long executeCount,
            Integer lockCount, Long avgCpuTime);

    /**
     * Has the same parameters as queryLast, except that planUnionHash replaces avgCpuTime.
     */
    PlanEntity queryLastByPlanUnionHash(Long clusterId, Long tenantId, String svrIp, Long svrport,
            Long startSeq, Long latestValidSeq, String planHash, Integer topN, Long avgExecuteTime,
            Long executeCount, Integer lockCount, String planUnionHash);

    /**
     * Selects one plan by id, with batchMax, lockRowsMin and sqlCpuTimeMin as extra bounds.
     */
    PlanEntity querySingle(Long clusterId, Long tenantId, String svrIp, Long svrPort, Long id, Long batchMax,
            Long lockRowsMin, Long sqlCpuTimeMin);

    /**
     * Identifies the plan by seq range, planHash and planUnionHash instead of by id.
     */
    PlanEntity querySingleByPlanUnionHash(Long clusterId, Long tenantId, String svrIp, Long svrPort,
            Long startSeq, Long latestValidSeq, String planHash,
            String planUnionHash);
}
