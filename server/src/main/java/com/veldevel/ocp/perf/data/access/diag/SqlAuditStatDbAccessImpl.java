/*
 * Stores SQL audit snapshot rows in the monitor database and rebuilds them from raw level-0 rows
 * using the monitor JdbcTemplate; the bean exists only when ocp.env is not 'oas'. rawAggregate
 * builds the one aggregation SELECT shared by replaceSnapshot, which writes its result with
 * REPLACE INTO, and by queryForSnapshot, which returns it renamed for the entity mapper.
 * batchInsert writes prepared entities in the same 39-column layout. query sums one SQL's stored
 * snapshot rows back into a single entity.
 */
package com.veldevel.ocp.perf.data.access.diag;

import com.veldevel.ocp.perf.sql.diag.model.SqlAuditStatQueryForReport;
import com.veldevel.ocp.perf.sql.diag.param.SqlAuditTenantSummaryQueryParam;
import com.veldevel.ocp.perf.sql.entity.SqlAuditStatEntity;
import com.veldevel.ocp.perf.sql.param.SqlAuditStatQueryParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.NotImplementedException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * SQL-audit snapshot rows in the monitordb table ob_hist_sql_audit_stat, built from the level-0 raw
 * rows (ob_hist_sql_audit_stat_0) of the snapshot's window, one per server, database and SQL.
 */
@ConditionalOnExpression("!'${ocp.env}'.equalsIgnoreCase('oas')")
@Service
public class SqlAuditStatDbAccessImpl implements SqlAuditStatAccess {

    private static final String TABLE = "ob_hist_sql_audit_stat";

    /**
     * Column order matters: the aggregate SELECT in rawAggregate and the value arrays in
     * batchInsert fill these 39 columns by position, and batchInsert's placeholder count is
     * hard-coded to 39.
     */
    private static final String COLUMNS = "ob_cluster_id, cluster_name, snapshot_id, ob_tenant_id, ob_server_id, "
            + "ob_db_id, sql_id, begin_interval_time, end_interval_time, first_present_time, last_present_time, "
            + "executions, fail_count, cpu_time, max_cpu_time, elapsed_time, max_elapsed_time, db_time, queue_time, "
            + "get_plan_time, execute_time, net_wait_time, max_net_wait_time, user_io_wait_time, "
            + "max_user_io_wait_time, row_lock_wait_time, total_wait_time, affected_rows, max_affected_rows, "
            + "return_rows, partition_count, table_scans, disk_reads, max_disk_reads, logical_reads, "
            + "max_logical_reads, retry_count, miss_plans, inner_sql_count";

    /**
     * Snapshot columns summed over a group, aliased to the entity's properties.
     */
    private static final String SUMS = "SUM(executions) AS `exec`, SUM(fail_count) AS fail_count, "
            + "SUM(cpu_time) AS cpu_time_us, MAX(max_cpu_time) AS max_cpu_time_us, "
            + "SUM(elapsed_time) AS elapsed_time_us, MAX(max_elapsed_time) AS max_elapsed_time_us, "
            + "SUM(db_time) AS db_time_us, SUM(queue_time) AS queue_time_us, SUM(get_plan_time) AS get_plan_time_us, "
            + "SUM(execute_time) AS execute_time_us, SUM(net_wait_time) AS net_wait_time_us, "
            + "SUM(user_io_wait_time) AS user_io_wait_time_us, SUM(row_lock_wait_time) AS row_lock_wait_time_us, "
            + "SUM(total_wait_time) AS total_wait_time_us, SUM(affected_rows) AS affected_rows, "
            + "SUM(return_rows) AS return_rows, SUM(partition_count) AS partition_count, "
            + "SUM(table_scans) AS table_scans, SUM(disk_reads) AS disk_reads, SUM(retry_count) AS retry_count, "
            + "SUM(miss_plans) AS miss_plans, SUM(inner_sql_count) AS inner_sql_count";

    /**
     * Maps result columns to entity properties by name, with underscores matched to camel case
     * (start_time_us to startTimeUs), which is why the queries alias snapshot columns before
     * mapping.
     */
    private static final BeanPropertyRowMapper<SqlAuditStatEntity> MAPPER =
            new BeanPropertyRowMapper<>(SqlAuditStatEntity.class);

    @Autowired
    @Qualifier("monitorJdbcTemplate")
    private JdbcTemplate monitorJdbcTemplate;

    /**
     * The raw rows of the query's tenant (and server) in its window, summed per server, database and
     * SQL, as snapshot rows of the query's snapshot over exactly that window.
     */
    private String rawAggregate(SqlAuditStatQueryParam q, List<Object> args) {
        // Fills the shared argument list in placeholder order: first the snapshot id and window
        // bounds for the three constants in the select list, then cluster, tenant and the same
        // bounds again for the WHERE clause. The caller must pass an empty list and use it with
        // the returned SQL.
        args.add(q.getSnapshotId());
        args.add(q.getStartTimeUs());
        args.add(q.getEndTimeUs());
        args.add(q.getObClusterId());
        args.add(q.getClusterName());
        args.add(q.getObTenantId());
        args.add(q.getStartTimeUs());
        args.add(q.getEndTimeUs());
        // Output times are the query's window, not the raw rows' own times. Logical reads are
        // derived per raw row as disk_reads plus return_rows: rows with 3 and 5, then 1 and 2,
        // give logical_reads 11 and max_logical_reads 8. The max_ net wait, user IO wait, affected
        // rows and disk reads take MAX of the plain raw column. Rows count when
        // begin_interval_time falls in the half-open window [start, end).
        StringBuilder sql = new StringBuilder("SELECT ob_cluster_id, cluster_name, ? AS snapshot_id, ob_tenant_id, "
                + "ob_server_id, ob_db_id, sql_id, ? AS begin_interval_time, ? AS end_interval_time, "
                + "MIN(first_execute_time) AS first_present_time, MAX(last_execute_time) AS last_present_time, "
                + "SUM(executions) executions, SUM(fail_count) fail_count, SUM(cpu_time) cpu_time, "
                + "MAX(max_cpu_time) max_cpu_time, SUM(elapsed_time) elapsed_time, "
                + "MAX(max_elapsed_time) max_elapsed_time, SUM(db_time) db_time, SUM(queue_time) queue_time, "
                + "SUM(get_plan_time) get_plan_time, SUM(execute_time) execute_time, "
                + "SUM(net_wait_time) net_wait_time, MAX(net_wait_time) max_net_wait_time, "
                + "SUM(user_io_wait_time) user_io_wait_time, MAX(user_io_wait_time) max_user_io_wait_time, "
                + "SUM(row_lock_wait_time) row_lock_wait_time, SUM(total_wait_time) total_wait_time, "
                + "SUM(affected_rows) affected_rows, MAX(affected_rows) max_affected_rows, "
                + "SUM(return_rows) return_rows, SUM(partition_count) partition_count, "
                + "SUM(table_scans) table_scans, SUM(disk_reads) disk_reads, MAX(disk_reads) max_disk_reads, "
                + "SUM(disk_reads + return_rows) logical_reads, MAX(disk_reads + return_rows) max_logical_reads, "
                + "SUM(retry_count) retry_count, SUM(miss_plans) miss_plans, SUM(inner_sql_count) inner_sql_count "
                + "FROM ob_hist_sql_audit_stat_0 WHERE level = 0 AND ob_cluster_id = ? "
                + "AND cluster_name = ? AND ob_tenant_id = ? AND begin_interval_time >= ? AND begin_interval_time < ?");
        // Without a server id every server's rows are read, but the grouping still yields one row
        // per server.
        if (q.getObServerId() != null) {
            sql.append(" AND ob_server_id = ?");
            args.add(q.getObServerId());
        }
        // The snapshot id is not grouped because it is a constant in the select list.
        sql.append(" GROUP BY ob_cluster_id, cluster_name, ob_tenant_id, ob_server_id, ob_db_id, sql_id");
        return sql.toString();
    }

    @Override
    public void replaceSnapshot(SqlAuditStatQueryParam queryParam) {
        List<Object> args = new ArrayList<>();
        String select = rawAggregate(queryParam, args);
        // REPLACE INTO deletes any stored row that collides with a new one on a primary or unique
        // key before inserting, so a key collision overwrites the old row instead of failing.
        monitorJdbcTemplate.update("REPLACE INTO " + TABLE + "(" + COLUMNS + ") " + select, args.toArray());
    }

    @Override
    public List<SqlAuditStatEntity> queryForSnapshot(SqlAuditStatQueryParam queryParam) {
        List<Object> args = new ArrayList<>();
        String select = rawAggregate(queryParam, args);
        // The same aggregate is wrapped as derived table t only to alias its columns to the
        // entity's property names; nothing is written.
        String sql = "SELECT ob_cluster_id, cluster_name, snapshot_id, ob_tenant_id, ob_server_id, ob_db_id, sql_id, "
                + "begin_interval_time AS start_time_us, end_interval_time AS end_time_us, "
                + "first_present_time AS first_present_time_us, last_present_time AS last_present_time_us, "
                + "executions AS `exec`, fail_count, cpu_time AS cpu_time_us, max_cpu_time AS max_cpu_time_us, "
                + "elapsed_time AS elapsed_time_us, max_elapsed_time AS max_elapsed_time_us, db_time AS db_time_us, "
                + "queue_time AS queue_time_us, get_plan_time AS get_plan_time_us, execute_time AS execute_time_us, "
                + "net_wait_time AS net_wait_time_us, max_net_wait_time AS max_net_wait_time_us, "
                + "user_io_wait_time AS user_io_wait_time_us, max_user_io_wait_time AS max_user_io_wait_time_us, "
                + "row_lock_wait_time AS row_lock_wait_time_us, total_wait_time AS total_wait_time_us, affected_rows, "
                + "max_affected_rows, return_rows, partition_count, table_scans, disk_reads, max_disk_reads, "
                + "logical_reads, max_logical_reads, retry_count, miss_plans, inner_sql_count FROM (" + select
                + ") t";
        // An empty window returns an empty list, since a grouped query over no rows yields no
        // groups.
        return monitorJdbcTemplate.query(sql, MAPPER, args.toArray());
    }

    @Override
    public void batchInsert(List<SqlAuditStatEntity> entities) {
        // A null or empty list returns without touching the database.
        if (entities == null || entities.isEmpty()) {
            return;
        }
        List<Object[]> rows = new ArrayList<>();
        for (SqlAuditStatEntity e : entities) {
            // Values follow COLUMNS order. nz turns a null server id, database id or counter into
            // 0, while cluster, snapshot, tenant, SQL id and the four times are written as given,
            // so an entity with exec null stores executions 0.
            rows.add(new Object[] {e.getObClusterId(), e.getClusterName(), e.getSnapshotId(), e.getObTenantId(),
                    nz(e.getObServerId()), nz(e.getObDbId()), e.getSqlId(), e.getStartTimeUs(), e.getEndTimeUs(),
                    e.getFirstPresentTimeUs(), e.getLastPresentTimeUs(), nz(e.getExec()), nz(e.getFailCount()),
                    nz(e.getCpuTimeUs()), nz(e.getMaxCpuTimeUs()), nz(e.getElapsedTimeUs()),
                    nz(e.getMaxElapsedTimeUs()), nz(e.getDbTimeUs()), nz(e.getQueueTimeUs()), nz(e.getGetPlanTimeUs()),
                    nz(e.getExecuteTimeUs()), nz(e.getNetWaitTimeUs()), nz(e.getMaxNetWaitTimeUs()),
                    nz(e.getUserIoWaitTimeUs()), nz(e.getMaxUserIoWaitTimeUs()), nz(e.getRowLockWaitTimeUs()),
                    nz(e.getTotalWaitTimeUs()), nz(e.getAffectedRows()), nz(e.getMaxAffectedRows()),
                    nz(e.getReturnRows()), nz(e.getPartitionCount()), nz(e.getTableScans()), nz(e.getDiskReads()),
                    nz(e.getMaxDiskReads()), nz(e.getLogicalReads()), nz(e.getMaxLogicalReads()),
                    nz(e.getRetryCount()), nz(e.getMissPlans()), nz(e.getInnerSqlCount())});
        }
        // Each entity is one batch entry of the same REPLACE statement, so a row already stored
        // under the same key is replaced.
        monitorJdbcTemplate.batchUpdate("REPLACE INTO " + TABLE + "(" + COLUMNS + ") VALUES ("
                + String.join(",", Collections.nCopies(39, "?")) + ")", rows);
    }

    /**
     * The SQL's rows of one snapshot summed over servers (and databases unless one is given); null
     * when the snapshot has none.
     */
    @Override
    public SqlAuditStatEntity query(SqlAuditStatQueryParam q) {
        // List.of rejects null elements, so cluster id, cluster name, snapshot id, tenant id and
        // SQL id must all be set, or a NullPointerException is thrown before any query.
        List<Object> args = new ArrayList<>(List.of(q.getObClusterId(), q.getClusterName(), q.getSnapshotId(),
                q.getObTenantId(), q.getSqlId()));
        // MAX(ob_server_id) and MAX(ob_db_id) only fill those fields after summing across them:
        // rows from servers 2 and 5 report server 5. Counters come from SUMS, while the max_
        // columns take the largest per-row maximum.
        StringBuilder sql = new StringBuilder("SELECT ob_cluster_id, cluster_name, snapshot_id, ob_tenant_id, "
                + "MAX(ob_server_id) AS ob_server_id, MAX(ob_db_id) AS ob_db_id, sql_id, "
                + "MIN(begin_interval_time) AS start_time_us, MAX(end_interval_time) AS end_time_us, "
                + "MIN(first_present_time) AS first_present_time_us, MAX(last_present_time) AS last_present_time_us, "
                + "MAX(max_affected_rows) AS max_affected_rows, MAX(max_net_wait_time) AS max_net_wait_time_us, "
                + "MAX(max_user_io_wait_time) AS max_user_io_wait_time_us, MAX(max_disk_reads) AS max_disk_reads, "
                + "SUM(logical_reads) AS logical_reads, MAX(max_logical_reads) AS max_logical_reads, " + SUMS
                + " FROM " + TABLE + " WHERE ob_cluster_id = ? AND cluster_name = ? AND snapshot_id = ? "
                + "AND ob_tenant_id = ? AND sql_id = ?");
        if (q.getObDbId() != null) {
            sql.append(" AND ob_db_id = ?");
            args.add(q.getObDbId());
        }
        if (q.getObServerId() != null) {
            sql.append(" AND ob_server_id = ?");
            args.add(q.getObServerId());
        }
        // Only the upper bound is applied, keeping rows whose end_interval_time is at most
        // endTimeUs; startTimeUs is ignored here.
        if (q.getEndTimeUs() != null) {
            sql.append(" AND end_interval_time <= ?");
            args.add(q.getEndTimeUs());
        }
        // Every grouping column is fixed by equality, so at most one row comes back.
        sql.append(" GROUP BY ob_cluster_id, cluster_name, snapshot_id, ob_tenant_id, sql_id");
        List<SqlAuditStatEntity> rows = monitorJdbcTemplate.query(sql.toString(), MAPPER, args.toArray());
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Override
    public List<SqlAuditStatEntity> queryForReport(SqlAuditStatQueryForReport sqlAuditQueryParam) {
        throw new NotImplementedException("queryForReport");
    }

    @Override
    public void deleteAll() {
        // Removes every snapshot row, with no filter.
        monitorJdbcTemplate.update("DELETE FROM " + TABLE);
    }

    @Override
    public List<SqlAuditStatEntity> queryTenantSummary(SqlAuditTenantSummaryQueryParam queryParam) {
        throw new NotImplementedException("queryTenantSummary");
    }

    /**
     * Maps a null Long to 0 and returns any other value unboxed, so nz(null) is 0 and nz(7L) is 7.
     */
    private static long nz(Long v) {
        return v == null ? 0L : v;
    }
}
