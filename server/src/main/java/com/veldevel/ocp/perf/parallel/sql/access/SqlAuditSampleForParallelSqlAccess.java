/*
 * Data-access contract with three query methods. Each takes a grouping query and returns raw SQL
 * audit statistic rows, and no routing between them happens at this level.
 */
package com.veldevel.ocp.perf.parallel.sql.access;

import com.veldevel.ocp.perf.sql.entity.SqlAuditRawStatEntity;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlAuditSampleGroupBy;

import java.util.List;

public interface SqlAuditSampleForParallelSqlAccess {

    List<SqlAuditRawStatEntity> groupByDbUserSqlId(QuerySqlAuditSampleGroupBy query);

    List<SqlAuditRawStatEntity> groupByWithoutJoinSqlTextForParallelSql(QuerySqlAuditSampleGroupBy query);

    List<SqlAuditRawStatEntity> groupByJoinSqlTextForParallelSql(QuerySqlAuditSampleGroupBy query);

}
