/*
 * Declares one operation that turns a top-SQL query parameter into a list of summarized SQL audit
 * statistics.
 */
package com.veldevel.ocp.perf.parallel.sql;

import com.veldevel.ocp.perf.sql.model.SqlAuditStatSummary;
import com.veldevel.ocp.perf.sql.param.QueryTopSqlParam;

import java.util.List;

public interface ParallelSqlService {
    List<SqlAuditStatSummary> listParallelSql(QueryTopSqlParam queryParam);
}
