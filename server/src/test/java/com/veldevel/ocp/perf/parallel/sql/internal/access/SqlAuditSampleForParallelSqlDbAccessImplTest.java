/*
 * Calls SqlAuditSampleForParallelSqlDbAccessImpl directly, using the monitordb mappers of
 * OasMonitordbConfig. The test empties both sample tables and the texts, writes four samples and
 * one text, and queries twice with the same parameters. The first query is limited to one row; the
 * second has no limit and filters by SQL text.
 */
package com.veldevel.ocp.perf.parallel.sql.internal.access;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.veldevel.ocp.perf.oas.internal.OasMonitordbConfig;
import com.veldevel.ocp.perf.sql.entity.SqlAuditRawStatEntity;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlAuditSampleGroupBy;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Import;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

/**
 * Parallel SQL of the v1 and v2 sample tables, grouped per database, user and SQL and folded into one row
 * per SQL; the text form keeps the SQL whose text matches.
 */
@SpringJUnitConfig(SqlAuditSampleForParallelSqlDbAccessImplTest.Config.class)
class SqlAuditSampleForParallelSqlDbAccessImplTest {

    /**
     * A plain class is enough here because SpringJUnitConfig accepts it as a component class.
     */
    @Import({OasMonitordbConfig.class, SqlAuditSampleForParallelSqlDbAccessImpl.class})
    static class Config {
    }

    @Autowired
    SqlAuditSampleForParallelSqlDbAccessImpl access;

    @Autowired
    @Qualifier("monitorJdbcTemplate")
    JdbcTemplate monitor;

    @Test
    void mergesParallelSqlOfBothTables() {
        for (String t : List.of("ob_hist_sql_audit_sample", "ob_hist_sql_audit_sample_v2", "ob_hist_sqltext")) {
            monitor.update("DELETE FROM " + t);
        }
        // p1 appears in both tables, with 4 and 2 workers. The serial row has the highest elapsed
        // time but 0 workers, and the test still expects p1 as the single row.
        insert("ob_hist_sql_audit_sample", 1, "p1", 4, 3_000_000L);
        insert("ob_hist_sql_audit_sample_v2", 2, "p1", 2, 1_000_000L);
        insert("ob_hist_sql_audit_sample_v2", 3, "p2", 8, 500_000L);
        insert("ob_hist_sql_audit_sample", 4, "serial", 0, 9_000_000L);
        monitor.update("INSERT INTO ob_hist_sqltext (ob_cluster_id, cluster_name, ob_tenant_id, ob_db_id, sql_id, "
                + "sql_text) VALUES (100, 'c1', 1001, 5, 'p2', 'select /*+ parallel(8) */ * from orders')");

        // The range 0 to Long.MAX_VALUE covers the fixed request_time of 1000 that every insert
        // uses.
        QuerySqlAuditSampleGroupBy query = QuerySqlAuditSampleGroupBy.builder().obClusterId(100L).clusterName("c1")
                .obTenantId(1001L).startTimeUs(0L).endTimeUs(Long.MAX_VALUE).limit(1L).build();
        List<SqlAuditRawStatEntity> top = access.groupByDbUserSqlId(query);
        assertEquals(1, top.size());
        assertEquals("p1", top.get(0).getSqlId());
        // The two p1 rows, one from each table, fold into 2 executions and 3,000,000 + 1,000,000 =
        // 4,000,000 µs elapsed.
        assertEquals(2L, top.get(0).exec);
        assertEquals(4_000_000L, top.get(0).getElapsedTimeUs());

        // The query object is reused with the limit cleared, so only the text filter narrows the
        // result. p2 is the only SQL with a stored text, and that text contains parallel(8).
        query.setLimit(null);
        query.setSqlText("parallel(8)");
        List<SqlAuditRawStatEntity> byText = access.groupByDbUserSqlId(query);
        assertEquals(List.of("p2"), byText.stream().map(SqlAuditRawStatEntity::getSqlId).toList());
    }

    /**
     * request_time and cpu_time are fixed, so only the workers and elapsed time differ between
     * rows.
     */
    private void insert(String table, long requestId, String sqlId, long workers, long elapsedUs) {
        monitor.update("INSERT INTO " + table + " (ob_cluster_id, cluster_name, ob_tenant_id, ob_db_id, ob_user_id, "
                + "sql_id, request_id, request_time, elapsed_time, cpu_time, used_worker_count) "
                + "VALUES (100, 'c1', 1001, 5, 7, ?, ?, 1000, ?, 10, ?)", sqlId, requestId, elapsedUs, workers);
    }
}
