/*
 * Reads and writes SQL-audit stat rows through the monitor JdbcTemplate. A read joins a WHERE
 * built by the nested Where class, the SUMS select list, a GROUP BY that sets the grain, an
 * optional HAVING from having, an ORDER BY and an optional LIMIT. Each clause appends its bound
 * values to one argument list as its placeholders appear, so clauses must be added in SQL order.
 * Most detection and list methods delegate to perSql (whole window) or perBatch (fixed-length
 * windows). Writes use REPLACE with the fixed COLUMNS list, filled by values in the same order.
 */
package com.veldevel.ocp.perf.data.access.sql;

import com.veldevel.ocp.perf.sql.entity.SqlAuditRawStatEntity;
import com.veldevel.ocp.perf.sql.entity.SqlAuditRawStatForHighRiskSqlEntity;
import com.veldevel.ocp.perf.sql.monitordb.param.QueryHighRiskSqlAuditStatParam;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlAuditRawStatGroupBy;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlAuditRawStatList;
import com.veldevel.ocp.perf.sql.monitordb.param.SqlAuditRawStatBatch;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.NotImplementedException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Raw per-SQL stats in the monitordb table ob_hist_sql_audit_stat_0.
 *
 * <p>The detection queries sum a tenant's rows of one level over [startTimeUs, endTimeUs) per
 * database and SQL (the batch queries per database, SQL and batch window of batchSize µs) and keep
 * the SQL whose averages reach the given lower limits: cpuTimeUs, elapsedTimeUs and logicalReads
 * per execution, maxCpuTimeUs for the slowest execution, execPs executions per second and
 * partitionCount partitions per execution. affectedRows is an upper limit of the rows per
 * execution. tableScans 0 keeps SQL without table scans, above 0 SQL with at least that many. The
 * most CPU-consuming SQL come first, at most limit of them.
 */
@ConditionalOnExpression("!'${ocp.env}'.equalsIgnoreCase('oas')")
@Service
public class SqlAuditRawStatDbAccessImpl implements SqlAuditRawStatAccess {

    private static final String TABLE = "ob_hist_sql_audit_stat_0";

    /**
     * Sums of a group of rows, aliased to the entity's properties.
     */
    private static final String SUMS = "MIN(level) AS level, ob_cluster_id, cluster_name, ob_tenant_id, "
            + "MAX(plan_id) AS plan_id, MAX(first_load_time) AS first_load_time, "
            + "SUM(executions) AS `exec`, SUM(fail_count) AS fail_count, SUM(cpu_time) AS cpu_time_us, "
            + "MAX(max_cpu_time) AS max_cpu_time_us, SUM(elapsed_time) AS elapsed_time_us, "
            + "MAX(max_elapsed_time) AS max_elapsed_time_us, SUM(db_time) AS db_time_us, "
            + "SUM(queue_time) AS queue_time_us, SUM(get_plan_time) AS get_plan_time_us, "
            + "SUM(execute_time) AS execute_time_us, SUM(net_wait_time) AS net_wait_time_us, "
            + "SUM(user_io_wait_time) AS user_io_wait_time_us, SUM(row_lock_wait_time) AS row_lock_wait_time_us, "
            + "SUM(total_wait_time) AS total_wait_time_us, SUM(affected_rows) AS affected_rows, "
            + "SUM(return_rows) AS return_rows, SUM(partition_count) AS partition_count, "
            + "SUM(table_scans) AS table_scans, SUM(disk_reads) AS disk_reads, SUM(retry_count) AS retry_count, "
            + "SUM(miss_plans) AS miss_plans, SUM(inner_sql_count) AS inner_sql_count, "
            + "MIN(first_execute_time) AS first_execute_time, MAX(last_execute_time) AS last_execute_time";

    /**
     * Select list for a per-database-and-SQL group. ob_db_id and sql_id appear bare because they
     * are grouped on, while server and user are reduced with MAX, so a group spanning several
     * servers reports only the highest server id. Start and end become the earliest begin and the
     * latest end in the group.
     */
    private static final String PER_SQL = "SELECT " + SUMS + ", MAX(ob_server_id) AS ob_server_id, ob_db_id, "
            + "MAX(ob_user_id) AS ob_user_id, sql_id, MIN(begin_interval_time) AS start_time_us, "
            + "MAX(end_interval_time) AS end_time_us FROM " + TABLE + " ";


    /**
     * Holds 36 columns. values fills them in this exact order, and both REPLACE statements bind
     * exactly 36 placeholders, so adding a column means changing all three.
     */
    private static final String COLUMNS = "level, ob_cluster_id, cluster_name, ob_tenant_id, ob_server_id, ob_db_id, "
            + "ob_user_id, sql_id, begin_interval_time, end_interval_time, plan_id, first_load_time, executions, "
            + "fail_count, cpu_time, max_cpu_time, elapsed_time, max_elapsed_time, db_time, queue_time, get_plan_time, "
            + "execute_time, net_wait_time, user_io_wait_time, row_lock_wait_time, total_wait_time, affected_rows, "
            + "return_rows, partition_count, table_scans, disk_reads, retry_count, miss_plans, inner_sql_count, "
            + "first_execute_time, last_execute_time";

    private static final BeanPropertyRowMapper<SqlAuditRawStatEntity> MAPPER =
            new BeanPropertyRowMapper<>(SqlAuditRawStatEntity.class);

    @Autowired
    @Qualifier("monitorJdbcTemplate")
    private JdbcTemplate monitorJdbcTemplate;

    /**
     * WHERE clause of a tenant's rows of one level in a window, with the optional server, database
     * and SQL filters.
     */
    private static final class Where {
        /**
         * Starts with six fixed placeholders; the constructor binds their values in the same
         * order.
         */
        private final StringBuilder sql = new StringBuilder("WHERE ob_cluster_id = ? AND cluster_name = ? "
                + "AND ob_tenant_id = ? AND level = ? AND begin_interval_time >= ? AND begin_interval_time < ?");
        private final List<Object> args = new ArrayList<>();

        Where(Long obClusterId, String clusterName, Long obTenantId, Integer level, Long startTimeUs, Long endTimeUs) {
            args.add(obClusterId);
            args.add(clusterName);
            args.add(obTenantId);
            // A null level binds 0, so callers that omit the level read level-0 rows.
            args.add(level == null ? 0 : level);
            args.add(startTimeUs);
            args.add(endTimeUs);
        }

        /**
         * A null value leaves the clause out entirely rather than matching null, so each filter is
         * optional. Returning this allows the chained calls in where.
         */
        Where and(String condition, Object value) {
            if (value != null) {
                sql.append(" AND ").append(condition);
                args.add(value);
            }
            return this;
        }

        /**
         * Expands to one placeholder per element, so three ids give IN (?,?,?). A null or empty
         * list adds nothing rather than an empty IN () list.
         */
        Where in(String column, List<?> values) {
            if (values != null && !values.isEmpty()) {
                sql.append(" AND ").append(column).append(" IN (")
                        .append(String.join(",", java.util.Collections.nCopies(values.size(), "?"))).append(")");
                args.addAll(values);
            }
            return this;
        }
    }

    /**
     * The single-server and server-list filters can both apply, joined with AND; the same holds
     * for sql_id and sqlIds.
     */
    private static Where where(QuerySqlAuditRawStatList q) {
        return new Where(q.getObClusterId(), q.getClusterName(), q.getObTenantId(), q.getLevel(), q.getStartTimeUs(),
                q.getEndTimeUs())
                .and("ob_server_id = ?", q.getObServerId())
                .in("ob_server_id", q.getObServerIdList())
                .and("ob_db_id = ?", q.getObDbId())
                .and("sql_id = ?", q.getSqlId())
                .in("sql_id", q.getSqlIds());
    }

    /**
     * HAVING clause of the limits described on the class; windowSec is the length the exec rate is
     * taken over.
     */
    private static String having(QuerySqlAuditRawStatList q, double windowSec, List<Object> args) {
        // SUM(executions) > 0 drops groups that never ran, which also keeps the divisors in the
        // per-execution checks below above zero.
        StringBuilder h = new StringBuilder(" HAVING SUM(executions) > 0");
        if (q.getCpuTimeUs() != null) {
            h.append(" AND SUM(cpu_time) / SUM(executions) >= ?");
            args.add(q.getCpuTimeUs());
        }
        if (q.getMaxCpuTimeUs() != null) {
            h.append(" AND MAX(max_cpu_time) >= ?");
            args.add(q.getMaxCpuTimeUs());
        }
        if (q.getElapsedTimeUs() != null) {
            h.append(" AND SUM(elapsed_time) / SUM(executions) >= ?");
            args.add(q.getElapsedTimeUs());
        }
        // The rate check is skipped when the window length is not positive. Example: 120
        // executions over a 60 s window give 2 per second, which passes execPs 2 but not 3. The
        // window length is bound as a value, ahead of execPs.
        if (q.getExecPs() != null && windowSec > 0) {
            h.append(" AND SUM(executions) / ? >= ?");
            args.add(windowSec);
            args.add(q.getExecPs());
        }
        if (q.getAffectedRows() != null) {
            h.append(" AND SUM(affected_rows) / SUM(executions) <= ?");
            args.add(q.getAffectedRows());
        }
        if (q.getPartitionCount() != null) {
            h.append(" AND SUM(partition_count) / SUM(executions) >= ?");
            args.add(q.getPartitionCount());
        }
        if (q.getLogicalReads() != null) {
            // Logical reads are taken as disk reads plus returned rows per execution. For example,
            // 500 disk reads and 1500 returned rows over 10 executions give 200.
            h.append(" AND (SUM(disk_reads) + SUM(return_rows)) / SUM(executions) >= ?");
            args.add(q.getLogicalReads());
        }
        if (q.getTableScans() != null) {
            // A negative tableScans also takes the else branch, so it behaves like 0.
            if (q.getTableScans() > 0) {
                h.append(" AND SUM(table_scans) >= ?");
                args.add(q.getTableScans());
            } else {
                h.append(" AND SUM(table_scans) = 0");
            }
        }
        return h.toString();
    }

    /**
     * Adds its argument only when it emits LIMIT ?, so it must be called after having for the
     * argument order to match the SQL.
     */
    private static String limit(Long limit, List<Object> args) {
        if (limit == null) {
            return "";
        }
        args.add(limit);
        return " LIMIT ?";
    }

    /**
     * Window length in seconds: 0 to 300000000 µs gives 300.0. Returns 0 when either bound is
     * missing, which disables the exec-rate check.
     */
    private static double windowSec(QuerySqlAuditRawStatList q) {
        if (q.getStartTimeUs() == null || q.getEndTimeUs() == null) {
            return 0;
        }
        return (q.getEndTimeUs() - q.getStartTimeUs()) / 1_000_000D;
    }

    /**
     * Per database and SQL over the whole window.
     */
    private List<SqlAuditRawStatEntity> perSql(QuerySqlAuditRawStatList q) {
        // args is a copy of the WHERE values, so having and limit can append to it without
        // altering w.
        Where w = where(q);
        List<Object> args = new ArrayList<>(w.args);
        // The grouping omits ob_server_id, so one row sums a SQL across all servers the filter
        // admits. ORDER BY uses the cpu_time_us alias of SUM(cpu_time).
        String sql = PER_SQL + w.sql + " GROUP BY ob_cluster_id, cluster_name, ob_tenant_id, ob_db_id, sql_id"
                + having(q, windowSec(q), args) + " ORDER BY cpu_time_us DESC" + limit(q.getLimit(), args);
        return monitorJdbcTemplate.query(sql, MAPPER, args.toArray());
    }

    /**
     * Per database, SQL and batch window.
     */
    private List<SqlAuditRawStatEntity> perBatch(QuerySqlAuditRawStatList q, boolean withLimits, String order) {
        // Defaults to 60,000,000 µs, which is 60 seconds.
        long batchSize = q.getBatchSize() == null ? 60_000_000L : q.getBatchSize();
        Where w = where(q);
        List<Object> args = new ArrayList<>(w.args);
        // With limits, the exec rate is taken per batch: a 60 s batch with 300 executions gives 5
        // per second. Without limits, only batches with at least one execution are kept.
        String having = withLimits ? having(q, batchSize / 1_000_000D, args) : " HAVING SUM(executions) > 0";
        // The batch number is the begin time divided by the batch size, rounded down. With the
        // default size, a row beginning at 125,000,000 falls in batch 2, reported as [120,000,000,
        // 180,000,000). batchSize is written into the SQL text rather than bound.
        String batch = "FLOOR(begin_interval_time / " + batchSize + ")";
        // The batch expression appears in both the select list and GROUP BY, so each group covers
        // exactly one batch. The order string is spliced in unchanged, so callers pass column
        // aliases such as cpu_time_us or `exec`.
        String sql = "SELECT " + SUMS + ", MAX(ob_server_id) AS ob_server_id, ob_db_id, MAX(ob_user_id) AS ob_user_id, "
                + "sql_id, " + batch + " AS batch_time, " + batch + " * " + batchSize + " AS start_time_us, ("
                + batch + " + 1) * " + batchSize + " AS end_time_us FROM " + TABLE + " " + w.sql
                + " GROUP BY ob_cluster_id, cluster_name, ob_tenant_id, ob_db_id, sql_id, " + batch + having
                + " ORDER BY " + order
                + limit(q.getLimit(), args);
        return monitorJdbcTemplate.query(sql, MAPPER, args.toArray());
    }

    @Override
    public List<SqlAuditRawStatEntity> queryForPerfDegradationDetection(QuerySqlAuditRawStatList param) {
        return perSql(param);
    }

    @Override
    public List<SqlAuditRawStatEntity> queryForIndexDetection(QuerySqlAuditRawStatList param) {
        return perSql(param);
    }

    @Override
    public List<SqlAuditRawStatEntity> queryForUpdateWithUnnecessaryPartitionDetection(QuerySqlAuditRawStatList query) {
        return perSql(query);
    }

    @Override
    public List<SqlAuditRawStatEntity> queryForRowLockContentionHighDetection(QuerySqlAuditRawStatList param) {
        return perBatch(param, true, "cpu_time_us DESC");
    }

    @Override
    public List<SqlAuditRawStatEntity> queryForExecutionSpikeDetection(QuerySqlAuditRawStatList query) {
        // Batches with the most executions come first instead of those with the most CPU.
        return perBatch(query, true, "`exec` DESC");
    }

    @Override
    public List<SqlAuditRawStatEntity> queryForCpuTimeProportionHighDetection(QuerySqlAuditRawStatList query) {
        return perBatch(query, true, "cpu_time_us DESC");
    }

    /**
     * Every batch window of one SQL that ran, oldest first; only the window and SQL filters apply.
     */
    @Override
    public List<SqlAuditRawStatEntity> queryByBatch(QuerySqlAuditRawStatList query) {
        // withLimits false keeps only the executions > 0 test, so none of the per-execution limits
        // apply.
        return perBatch(query, false, "start_time_us");
    }

    /**
     * The SQL's rows in the window summed into one; null when it did not run.
     */
    @Override
    public SqlAuditRawStatEntity queryBySql(QuerySqlAuditRawStatList query) {
        Where w = where(query);
        // The grouping leaves out ob_db_id, so rows of all databases merge and MAX reports one
        // database id. When the filter admits several SQL ids, LIMIT 1 keeps only the one with the
        // most executions.
        List<SqlAuditRawStatEntity> rows = monitorJdbcTemplate.query("SELECT " + SUMS
                + ", MAX(ob_server_id) AS ob_server_id, MAX(ob_db_id) AS ob_db_id, MAX(ob_user_id) AS ob_user_id, "
                + "sql_id, MIN(begin_interval_time) AS start_time_us, MAX(end_interval_time) AS end_time_us FROM "
                + TABLE + " " + w.sql
                + " GROUP BY ob_cluster_id, cluster_name, ob_tenant_id, sql_id ORDER BY `exec` DESC LIMIT 1",
                MAPPER, w.args.toArray());
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Sums per database, user and SQL, most CPU first.
     */
    @Override
    public List<SqlAuditRawStatEntity> queryGroupByDbUserSqlId(QuerySqlAuditRawStatGroupBy param) {
        // Uses the same filters as where, except the sqlIds list.
        Where w = new Where(param.getObClusterId(), param.getClusterName(), param.getObTenantId(), param.getLevel(),
                param.getStartTimeUs(), param.getEndTimeUs())
                .and("ob_server_id = ?", param.getObServerId())
                .in("ob_server_id", param.getObServerIdList())
                .and("ob_db_id = ?", param.getObDbId())
                .and("sql_id = ?", param.getSqlId());
        List<Object> args = new ArrayList<>(w.args);
        // ob_user_id is grouped on, so one SQL run by two users yields two rows.
        String sql = "SELECT " + SUMS + ", MAX(ob_server_id) AS ob_server_id, ob_db_id, ob_user_id, sql_id, "
                + "MIN(begin_interval_time) AS start_time_us, MAX(end_interval_time) AS end_time_us FROM " + TABLE + " "
                + w.sql + " GROUP BY ob_cluster_id, cluster_name, ob_tenant_id, ob_db_id, ob_user_id, sql_id "
                + "ORDER BY cpu_time_us DESC" + limit(param.getLimit(), args);
        return monitorJdbcTemplate.query(sql, MAPPER, args.toArray());
    }

    @Override
    public List<SqlAuditRawStatEntity> queryGroupBySqlId(QuerySqlAuditRawStatGroupBy query) {
        Where w = new Where(query.getObClusterId(), query.getClusterName(), query.getObTenantId(), query.getLevel(),
                query.getStartTimeUs(), query.getEndTimeUs())
                .and("ob_server_id = ?", query.getObServerId())
                .in("ob_server_id", query.getObServerIdList())
                .and("ob_db_id = ?", query.getObDbId())
                .and("sql_id = ?", query.getSqlId());
        List<Object> args = new ArrayList<>(w.args);
        // Groups on sql_id alone, merging databases and users; their ids come back as MAX values.
        String sql = "SELECT " + SUMS + ", MAX(ob_server_id) AS ob_server_id, MAX(ob_db_id) AS ob_db_id, "
                + "MAX(ob_user_id) AS ob_user_id, sql_id, MIN(begin_interval_time) AS start_time_us, "
                + "MAX(end_interval_time) AS end_time_us FROM " + TABLE + " "
                + w.sql + " GROUP BY ob_cluster_id, cluster_name, ob_tenant_id, sql_id "
                + "ORDER BY cpu_time_us DESC" + limit(query.getLimit(), args);
        return monitorJdbcTemplate.query(sql, MAPPER, args.toArray());
    }

    @Override
    public void replace(SqlAuditRawStatEntity e) {
        // REPLACE deletes any row that collides on a primary or unique key before inserting, so
        // writing the same key again overwrites the row instead of failing.
        monitorJdbcTemplate.update("REPLACE INTO " + TABLE + "(" + COLUMNS + ") VALUES ("
                + String.join(",", java.util.Collections.nCopies(36, "?")) + ")", values(e));
    }

    @Override
    public void saveBatch(SqlAuditRawStatBatch param) {
        // Null or empty data returns without touching the database.
        if (param.getData() == null || param.getData().isEmpty()) {
            return;
        }
        List<Object[]> rows = new ArrayList<>();
        for (SqlAuditRawStatEntity e : param.getData()) {
            // A batch level overrides each entity's own level; the passed entities are changed in
            // place.
            if (param.getLevel() != null) {
                e.setLevel(param.getLevel());
            }
            rows.add(values(e));
        }
        // Sent as one JDBC batch with one REPLACE per entity.
        monitorJdbcTemplate.batchUpdate("REPLACE INTO " + TABLE + "(" + COLUMNS + ") VALUES ("
                + String.join(",", java.util.Collections.nCopies(36, "?")) + ")", rows);
    }

    private static Object[] values(SqlAuditRawStatEntity e) {
        // A null level stores 0 and null counters, server, database and user ids store 0 through
        // nz. Cluster, name, tenant, SQL id, times, plan and execute times are passed as given.
        return new Object[] {e.getLevel() == null ? 0 : e.getLevel(), e.getObClusterId(), e.getClusterName(),
                e.getObTenantId(), nz(e.getObServerId()), nz(e.getObDbId()), nz(e.getObUserId()), e.getSqlId(),
                e.getStartTimeUs(), e.getEndTimeUs(), e.getPlanId(), e.getFirstLoadTime(), nz(e.getExec()),
                nz(e.getFailCount()), nz(e.getCpuTimeUs()), nz(e.getMaxCpuTimeUs()), nz(e.getElapsedTimeUs()),
                nz(e.getMaxElapsedTimeUs()), nz(e.getDbTimeUs()), nz(e.getQueueTimeUs()), nz(e.getGetPlanTimeUs()),
                nz(e.getExecuteTimeUs()), nz(e.getNetWaitTimeUs()), nz(e.getUserIoWaitTimeUs()),
                nz(e.getRowLockWaitTimeUs()), nz(e.getTotalWaitTimeUs()), nz(e.getAffectedRows()),
                nz(e.getReturnRows()), nz(e.getPartitionCount()), nz(e.getTableScans()), nz(e.getDiskReads()),
                nz(e.getRetryCount()), nz(e.getMissPlans()), nz(e.getInnerSqlCount()), e.getFirstExecuteTime(),
                e.getLastExecuteTime()};
    }

    private static long nz(Long v) {
        return v == null ? 0L : v;
    }

    @Override
    public void deleteAll() {
        // Removes every row of the table; there is no filter.
        monitorJdbcTemplate.update("DELETE FROM " + TABLE);
    }

    @Override
    public int count() {
        Integer n = monitorJdbcTemplate.queryForObject("SELECT COUNT(*) FROM " + TABLE, Integer.class);
        // Returns 0 when the count comes back null.
        return n == null ? 0 : n;
    }

    @Override
    public Long selectMinStartTimeUs(Integer clusterId, Integer tenantId, Long compressSeq, String svrIp,
            Long svrPort, Long startTimeUs) {
        throw new NotImplementedException("selectMinStartTimeUs");
    }

    @Override
    public Long selectMaxStartTimeUs(Integer clusterId, Integer tenantId, Long compressSeq, String svrIp,
            Long svrPort, Long startTimeUs, Long endTimeUs) {
        throw new NotImplementedException("selectMaxStartTimeUs");
    }

    @Override
    public Long selectMaxEndTimeUs(Integer clusterId, Integer tenantId, Long compressSeq, String svrIp,
            Long svrPort, Long startTimeUs, Long endTimeUs) {
        throw new NotImplementedException("selectMaxEndTimeUs");
    }

    @Override
    public int rollupServerSide(Integer clusterId, Integer tenantId, Long compressSeq, String svrIp, Long svrPort,
            Long startTimeUs, Long endTimeUs, int limit) {
        throw new NotImplementedException("rollupServerSide");
    }

    /**
     * The list queries share perSql with the detection queries, so the same HAVING limits,
     * ordering and LIMIT apply to them.
     */
    @Override
    public List<SqlAuditRawStatEntity> queryList(QuerySqlAuditRawStatList param) {
        return perSql(param);
    }

    @Override
    public List<SqlAuditRawStatEntity> queryListForSqlList(QuerySqlAuditRawStatList param) {
        return perSql(param);
    }

    @Override
    public List<SqlAuditRawStatEntity> querySimplifiedList(QuerySqlAuditRawStatList param) {
        return perSql(param);
    }

    @Override
    public List<SqlAuditRawStatForHighRiskSqlEntity> queryHighRiskStatByTenant(
            QueryHighRiskSqlAuditStatParam queryInnerSqlAuditParam) {
        throw new NotImplementedException("queryHighRiskStatByTenant");
    }
}
