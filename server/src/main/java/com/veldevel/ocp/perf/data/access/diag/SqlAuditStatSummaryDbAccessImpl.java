/*
 * Totals the raw SQL audit stat rows of one tenant, or of one SQL in it, over a time window by
 * running a single aggregate query on the monitor JdbcTemplate; the bean exists only when ocp.env
 * is not 'oas'. Both methods share the base SELECT and bind its parameters in the same order.
 */
package com.veldevel.ocp.perf.data.access.diag;

import com.veldevel.ocp.perf.sql.diag.entity.SqlAuditStatSummaryEntity;
import com.veldevel.ocp.perf.sql.diag.param.SqlAuditSqlSummeryQueryParam;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Totals of a tenant's (or one SQL's) raw stat rows (ob_hist_sql_audit_stat_0) over a window.
 */
@ConditionalOnExpression("!'${ocp.env}'.equalsIgnoreCase('oas')")
@Service
public class SqlAuditStatSummaryDbAccessImpl implements SqlAuditStatSummaryAccess {

    /**
     * There is no GROUP BY, so the query always returns exactly one row, which keeps
     * queryForObject from failing on an empty result. Rows count when begin_interval_time lies in
     * [start, end).
     */
    private static final String SELECT = "SELECT SUM(cpu_time) AS cpu_time_us, MAX(max_cpu_time) AS max_cpu_time_us, "
            + "COUNT(DISTINCT sql_id) AS sql_count, SUM(executions) AS execs, SUM(affected_rows) AS affected_rows, "
            + "SUM(return_rows) AS return_rows, SUM(elapsed_time) AS elapsed_time_us, "
            + "MAX(max_elapsed_time) AS max_elapsed_time_us, SUM(total_wait_time) AS total_wait_time_us, "
            + "SUM(disk_reads) AS disk_reads FROM ob_hist_sql_audit_stat_0 WHERE level = ? AND ob_cluster_id = ? "
            + "AND cluster_name = ? AND ob_tenant_id = ? AND begin_interval_time >= ? AND begin_interval_time < ?";

    private static final BeanPropertyRowMapper<SqlAuditStatSummaryEntity> MAPPER =
            new BeanPropertyRowMapper<>(SqlAuditStatSummaryEntity.class);

    @Autowired
    @Qualifier("monitorJdbcTemplate")
    private JdbcTemplate monitorJdbcTemplate;

    /**
     * Totals of the tenant's level-0 rows; a window without rows gives null sums and a zero count.
     * The timeout and freeze time of the interface do not apply to this store.
     */
    @Override
    public SqlAuditStatSummaryEntity queryByTenant(Integer timeoutUs, Integer minFreezeTime, Long obClusterId,
            String clusterName, Long obTenantId, Long startTimeUs, Long endTimeUs) {
        // Level is fixed at 0 here and bound to the first placeholder, followed by the WHERE
        // parameters in order.
        return monitorJdbcTemplate.queryForObject(SELECT, MAPPER, 0, obClusterId, clusterName, obTenantId,
                startTimeUs, endTimeUs);
    }

    @Override
    public SqlAuditStatSummaryEntity queryBySqlId(SqlAuditSqlSummeryQueryParam q) {
        // Here the level comes from the parameter, sqlId follows the six base parameters, and the
        // optional database filter is bound last. List.of throws NullPointerException if any of
        // the seven base values is null.
        List<Object> args = new ArrayList<>(List.of(q.level, q.obClusterId, q.clusterName, q.obTenantId,
                q.startTimeUs, q.endTimeUs, q.sqlId));
        String sql = SELECT + " AND sql_id = ?";
        if (q.obDbId != null) {
            sql += " AND ob_db_id = ?";
            args.add(q.obDbId);
        }
        return monitorJdbcTemplate.queryForObject(sql, MAPPER, args.toArray());
    }
}
