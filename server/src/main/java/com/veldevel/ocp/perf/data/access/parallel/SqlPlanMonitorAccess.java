/*
 * Declares a single lookup that turns a QuerySqlPlanMonitorParam into a list of
 * SqlPlanMonitorEntity rows.
 */
package com.veldevel.ocp.perf.data.access.parallel;

import com.veldevel.ocp.perf.sql.entity.SqlPlanMonitorEntity;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlPlanMonitorParam;

import java.util.List;

public interface SqlPlanMonitorAccess {

    List<SqlPlanMonitorEntity> querySqlPlanMonitorInfo(QuerySqlPlanMonitorParam param);

}
