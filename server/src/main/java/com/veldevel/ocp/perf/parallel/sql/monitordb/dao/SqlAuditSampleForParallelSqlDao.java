/*
 * Query contract whose two default methods choose between a variant that joins SQL text and one
 * that does not, based only on whether the query's SQL text is non-empty. One pair of abstract
 * methods serves sample grouping and the other pair serves statistics grouping. Implementations
 * supply all four abstract queries.
 */
package com.veldevel.ocp.perf.parallel.sql.monitordb.dao;

import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.perf.sql.entity.SqlAuditRawStatEntity;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlAuditSampleGroupBy;

import java.util.List;

public interface SqlAuditSampleForParallelSqlDao {

    default List<SqlAuditRawStatEntity> groupByDbUserSqlId(QuerySqlAuditSampleGroupBy query) {
        // Only a non-empty SQL text routes to the join variant, and any other value runs the
        // grouping without the text join.
        if (StringUtils.isNotEmpty(query.getSqlText())) {
            return groupByJoinSqlTextForParallelSql(query);
        }
        return groupByWithoutJoinSqlTextForParallelSql(query);
    }

    List<SqlAuditRawStatEntity> groupByWithoutJoinSqlTextForParallelSql(QuerySqlAuditSampleGroupBy query);

    List<SqlAuditRawStatEntity> groupByJoinSqlTextForParallelSql(QuerySqlAuditSampleGroupBy query);

    /**
     * Applies the same text check as groupByDbUserSqlId but sends the query to the statistics
     * variants.
     */
    default List<SqlAuditRawStatEntity> groupByDbUserSqlIdFromStatistics(QuerySqlAuditSampleGroupBy query) {
        if (StringUtils.isNotEmpty(query.getSqlText())) {
            return groupByJoinSqlTextForParallelSqlFromStatistics(query);
        }
        return groupByWithoutJoinSqlTextForParallelSqlFromStatistics(query);
    }

    List<SqlAuditRawStatEntity> groupByWithoutJoinSqlTextForParallelSqlFromStatistics(QuerySqlAuditSampleGroupBy query);

    List<SqlAuditRawStatEntity> groupByJoinSqlTextForParallelSqlFromStatistics(QuerySqlAuditSampleGroupBy query);

}
