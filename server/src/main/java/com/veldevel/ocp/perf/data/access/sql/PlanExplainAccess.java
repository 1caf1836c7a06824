/*
 * Declares explain lookups that are generic over a PlanPhysicalExplainEntity subtype, so each
 * implementation fixes the row type T returned by all three queries; two of them share
 * QueryExplainByPlanUnionHash.
 */
package com.veldevel.ocp.perf.data.access.sql;

import com.veldevel.ocp.perf.sql.entity.PlanPhysicalExplainEntity;
import com.veldevel.ocp.perf.sql.monitordb.param.QueryExplainByPlan;
import com.veldevel.ocp.perf.sql.monitordb.param.QueryExplainByPlanUnionHash;

import java.util.List;

public interface PlanExplainAccess<T extends PlanPhysicalExplainEntity> {

    List<T> queryByPlan(QueryExplainByPlan query);

    List<T> queryByPlanUnionHash(QueryExplainByPlanUnionHash query);

    List<T> queryByPlanUnionHashAndSqlId(QueryExplainByPlanUnionHash query);

}
