/*
 * Declares raw-stat lookups; the ByPlan and ByPlanUnionHash parameters each feed both a list
 * method and a single-entity latest method, while QueryPlanRawStatBySql feeds only a list method.
 */
package com.veldevel.ocp.perf.data.access.sql;

import com.veldevel.ocp.perf.sql.entity.PlanRawStatEntity;
import com.veldevel.ocp.perf.sql.monitordb.param.QueryPlanRawStatByPlan;
import com.veldevel.ocp.perf.sql.monitordb.param.QueryPlanRawStatByPlanUnionHash;
import com.veldevel.ocp.perf.sql.monitordb.param.QueryPlanRawStatBySql;

import java.util.List;

public interface PlanRawStatAccess {

    List<PlanRawStatEntity> queryListBySql(QueryPlanRawStatBySql query);

    List<PlanRawStatEntity> queryListByPlan(QueryPlanRawStatByPlan query);

    List<PlanRawStatEntity> queryListByPlanUnionHash(QueryPlanRawStatByPlanUnionHash query);

    PlanRawStatEntity queryLatestByPlan(QueryPlanRawStatByPlan query);

    PlanRawStatEntity queryLatestByPlanUnionHash(QueryPlanRawStatByPlanUnionHash query);

}
