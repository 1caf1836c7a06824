/*
 * Spring service for the parallel-SQL audit sample grouping interface, created only when the
 * ocp.env property equals "oas" ignoring case; all three grouping methods return null without
 * reading the query.
 */
package com.veldevel.ocp.perf.platform.internal.access.parallel;

import com.veldevel.ocp.perf.data.access.parallel.SqlAuditSampleForParallelSqlAccess;
import com.veldevel.ocp.perf.sql.entity.SqlAuditRawStatEntity;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlAuditSampleGroupBy;

import java.util.List;

import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Service;

/**
 * Quoting the resolved ${ocp.env} makes SpEL compare it as a string literal; in any other
 * environment this class contributes no bean.
 */
@ConditionalOnExpression("'${ocp.env}'.equalsIgnoreCase('oas')")
@Service
public class SqlAuditSampleForParallelSqlApiAccessImpl implements SqlAuditSampleForParallelSqlAccess {

    @Override
    public List<SqlAuditRawStatEntity> groupByDbUserSqlId(QuerySqlAuditSampleGroupBy query) {
        return null;
    }

    @Override
    public List<SqlAuditRawStatEntity> groupByWithoutJoinSqlTextForParallelSql(QuerySqlAuditSampleGroupBy query) {
        return null;
    }

    @Override
    public List<SqlAuditRawStatEntity> groupByJoinSqlTextForParallelSql(QuerySqlAuditSampleGroupBy query) {
        return null;
    }

}
