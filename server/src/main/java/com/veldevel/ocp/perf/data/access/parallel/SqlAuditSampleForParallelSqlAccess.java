/*
 * Declares three grouping queries over one QuerySqlAuditSampleGroupBy parameter type, each
 * returning SqlAuditRawStatEntity rows, so a caller can build one parameter and choose which query
 * to run.
 */
package com.veldevel.ocp.perf.data.access.parallel;

import com.veldevel.ocp.perf.sql.entity.SqlAuditRawStatEntity;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlAuditSampleGroupBy;

import java.util.List;

public interface SqlAuditSampleForParallelSqlAccess {

    List<SqlAuditRawStatEntity> groupByDbUserSqlId(QuerySqlAuditSampleGroupBy param);

    List<SqlAuditRawStatEntity> groupByWithoutJoinSqlTextForParallelSql(QuerySqlAuditSampleGroupBy param);

    List<SqlAuditRawStatEntity> groupByJoinSqlTextForParallelSql(QuerySqlAuditSampleGroupBy param);

}
