/*
 * Follows the same dispatch as the non-V2 contract: the default method calls the join query when
 * the SQL text is non-empty, and the no-join query otherwise. Only the join variant has a
 * statistics counterpart here.
 */
package com.veldevel.ocp.perf.parallel.sql.monitordb.dao;

import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.perf.sql.entity.SqlAuditRawStatEntity;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlAuditSampleGroupBy;

import java.util.List;

public interface SqlAuditSampleForParallelSqlV2Dao {

    default List<SqlAuditRawStatEntity> groupByDbUserSqlId(QuerySqlAuditSampleGroupBy query) {
        if (StringUtils.isNotEmpty(query.getSqlText())) {
            return groupByJoinSqlTextForParallelSql(query);
        }
        return groupByWithoutJoinSqlTextForParallelSql(query);
    }

    List<SqlAuditRawStatEntity> groupByWithoutJoinSqlTextForParallelSql(QuerySqlAuditSampleGroupBy query);

    List<SqlAuditRawStatEntity> groupByJoinSqlTextForParallelSql(QuerySqlAuditSampleGroupBy query);

    /**
     * No default method routes to this query, so it runs only when called by name.
     */
    List<SqlAuditRawStatEntity> groupByJoinSqlTextForParallelSqlFromStatistics(QuerySqlAuditSampleGroupBy query);

}
