/*
 * Reads and changes the tenant's optimizer statistics through one JdbcTemplate. Each paged read
 * comes as a count method and a list method. Both build their filter from the same private
 * condition builder (tableWhere, taskWhere or runningWhere), so a total and its pages agree; limit
 * adds the page window only to the list. Each change is a single CALL sent with
 * jdbcTemplate.update. getTaskStatus reads the per-table gather history and folds its rows into
 * one status.
 */
package com.veldevel.ocp.obsdk.accessor;

import com.veldevel.ocp.obsdk.accessor.statsgather.enums.StatsGatherPrefs;
import com.veldevel.ocp.obsdk.accessor.statsgather.enums.StatsGatherTaskStatus;
import com.veldevel.ocp.obsdk.accessor.statsgather.enums.StatsGatherTaskType;
import com.veldevel.ocp.obsdk.accessor.statsgather.model.StatsGatherAttributes;
import com.veldevel.ocp.obsdk.accessor.statsgather.model.StatsGatherPartition;
import com.veldevel.ocp.obsdk.accessor.statsgather.model.StatsGatherRunningInfo;
import com.veldevel.ocp.obsdk.accessor.statsgather.model.StatsGatherTable;
import com.veldevel.ocp.obsdk.accessor.statsgather.model.StatsGatherTaskInfo;
import com.veldevel.ocp.obsdk.accessor.statsgather.model.StatsGatherUpdateInfo;
import com.veldevel.ocp.obsdk.accessor.statsgather.param.StartManualStatsGatherTaskParam;
import com.veldevel.ocp.obsdk.util.ResultSets;

import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.data.domain.Pageable;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Optimizer statistics of one tenant: what is stale, table and partition statistics, gather tasks and their
 * history, preferences, and the auto-gather windows. Reads the tenant's dictionary views; changes go through
 * the DBMS_STATS and DBMS_SCHEDULER packages.
 */
public class StatsGatherAccessor {

    /** Schemas of the tenant's own objects, left out unless the tenant is sys. */
    private static final String INNER_OWNERS = "('oceanbase', 'mysql', 'information_schema', '__recyclebin', "
            + "'__public', 'SYS', 'LBACSYS', 'ORAAUDITOR')";

    /**
     * Spliced into getStatsGatherAttributes as a literal IN list, so no other scheduler job is
     * returned.
     */
    private static final String WINDOWS = "('MONDAY_WINDOW', 'TUESDAY_WINDOW', 'WEDNESDAY_WINDOW', "
            + "'THURSDAY_WINDOW', 'FRIDAY_WINDOW', 'SATURDAY_WINDOW', 'SUNDAY_WINDOW')";

    /**
     * Wall-clock text with no zone or offset, used for NEXT_DATE.
     */
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final JdbcTemplate jdbcTemplate;

    public StatsGatherAccessor(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * Tables with the most DML since their last gather.
     */
    public List<StatsGatherUpdateInfo> listStatsGatherUpdateInfo(boolean isSys, Integer limit) {
        // The LEFT JOIN keeps tables that have no statistics row, with LAST_ANALYZED null. Rows
        // are grouped per owner and table, so several modification rows of one table add up.
        // Tables are then ranked by the total of the three sums: 100 inserts, 20 updates and 5
        // deletes rank as 125.
        String sql = "SELECT m.TABLE_OWNER, m.TABLE_NAME, SUM(m.INSERTS) AS INSERTS, SUM(m.UPDATES) AS UPDATES, "
                + "SUM(m.DELETES) AS DELETES, MAX(s.LAST_ANALYZED) AS LAST_ANALYZED "
                + "FROM oceanbase.DBA_TAB_MODIFICATIONS m LEFT JOIN oceanbase.DBA_TAB_STATISTICS s "
                + "ON s.OWNER = m.TABLE_OWNER AND s.TABLE_NAME = m.TABLE_NAME AND s.OBJECT_TYPE = 'TABLE' "
                + (isSys ? "" : "WHERE m.TABLE_OWNER NOT IN " + INNER_OWNERS + " ")
                + "GROUP BY m.TABLE_OWNER, m.TABLE_NAME "
                + "ORDER BY SUM(m.INSERTS) + SUM(m.UPDATES) + SUM(m.DELETES) DESC LIMIT ?";
        // The row limit is the only bound value; it falls back to 10 when the caller passes null.
        return jdbcTemplate.query(sql, (rs, i) -> StatsGatherUpdateInfo.builder()
                .owner(rs.getString("TABLE_OWNER"))
                .tableName(rs.getString("TABLE_NAME"))
                .inserts(ResultSets.getLong(rs, "INSERTS"))
                .updates(ResultSets.getLong(rs, "UPDATES"))
                .deletes(ResultSets.getLong(rs, "DELETES"))
                .lastAnalyzed(rs.getTimestamp("LAST_ANALYZED"))
                .build(), limit == null ? 10 : limit);
    }

    public Long countStatsGatherTables(String owner, String tableName, boolean isSys) {
        // TABLE keeps only table-level rows, so a partitioned table counts once, not once per
        // partition.
        Where where = tableWhere(owner, tableName, null, isSys, "TABLE");
        return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM oceanbase.DBA_TAB_STATISTICS" + where.sql, Long.class,
                where.args.toArray());
    }

    public List<StatsGatherTable> listStatsGatherTables(String owner, String tableName, boolean isSys,
            Pageable pageable) {
        Where where = tableWhere(owner, tableName, null, isSys, "TABLE");
        // The shared condition text uses bare column names. The replace calls prefix them with the
        // outer alias s, turning OWNER = ? into s.OWNER = ?. The bound args are untouched, so
        // their order still matches the placeholders. The subquery counts the table's PARTITION
        // rows.
        String sql = "SELECT s.OWNER, s.TABLE_NAME, s.NUM_ROWS, s.LAST_ANALYZED, s.STATTYPE_LOCKED, s.STALE_STATS, "
                + "(SELECT COUNT(*) FROM oceanbase.DBA_TAB_STATISTICS p WHERE p.OWNER = s.OWNER "
                + "AND p.TABLE_NAME = s.TABLE_NAME AND p.OBJECT_TYPE = 'PARTITION') AS PARTITIONS "
                + "FROM oceanbase.DBA_TAB_STATISTICS s" + where.sql.toString().replace("OWNER", "s.OWNER")
                .replace("TABLE_NAME", "s.TABLE_NAME").replace("OBJECT_TYPE", "s.OBJECT_TYPE")
                + " ORDER BY s.OWNER, s.TABLE_NAME" + limit(pageable);
        // partitioned is true when at least one PARTITION row was found. stale is true only for
        // YES in any case, so NULL reads as false.
        return jdbcTemplate.query(sql, (rs, i) -> StatsGatherTable.builder()
                .owner(rs.getString("OWNER"))
                .tableName(rs.getString("TABLE_NAME"))
                .numRows(ResultSets.getLong(rs, "NUM_ROWS"))
                .lastAnalyzed(rs.getTimestamp("LAST_ANALYZED"))
                .stattypeLocked(rs.getString("STATTYPE_LOCKED"))
                .stale("YES".equalsIgnoreCase(rs.getString("STALE_STATS")))
                .partitioned(rs.getLong("PARTITIONS") > 0)
                .build(), where.args.toArray());
    }

    public Long countStatsGatherTablePartitionInfo(String owner, String tableName, String partitionName,
            boolean isSys) {
        // With objectType null, tableWhere opens with 1 = 1, so an AND OBJECT_TYPE IN clause can
        // be appended directly after it.
        Where where = tableWhere(owner, tableName, partitionName, isSys, null);
        // Partition and subpartition rows together, matching what the list method returns.
        return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM oceanbase.DBA_TAB_STATISTICS" + where.sql
                + " AND OBJECT_TYPE IN ('PARTITION', 'SUBPARTITION')", Long.class, where.args.toArray());
    }

    public List<StatsGatherPartition> listStatsGatherTablePartitionInfo(String owner, String tableName,
            String partitionName, boolean isSys, Pageable pageable) {
        Where where = tableWhere(owner, tableName, partitionName, isSys, null);
        // PARTITION_NAME is matched with LIKE %name%, so asking for p1 also returns p10 and p11.
        String sql = "SELECT OWNER, TABLE_NAME, PARTITION_NAME, SUBPARTITION_NAME, OBJECT_TYPE, NUM_ROWS, "
                + "LAST_ANALYZED, STATTYPE_LOCKED, STALE_STATS FROM oceanbase.DBA_TAB_STATISTICS" + where.sql
                + " AND OBJECT_TYPE IN ('PARTITION', 'SUBPARTITION') ORDER BY OWNER, TABLE_NAME, PARTITION_NAME, "
                + "SUBPARTITION_NAME" + limit(pageable);
        return jdbcTemplate.query(sql, (rs, i) -> StatsGatherPartition.builder()
                .owner(rs.getString("OWNER"))
                .tableName(rs.getString("TABLE_NAME"))
                .partitionName(rs.getString("PARTITION_NAME"))
                .subPartitionName(rs.getString("SUBPARTITION_NAME"))
                .objectType(rs.getString("OBJECT_TYPE"))
                .numRows(ResultSets.getLong(rs, "NUM_ROWS"))
                .lastAnalyzed(rs.getTimestamp("LAST_ANALYZED"))
                .stattypeLocked(rs.getString("STATTYPE_LOCKED"))
                .stale("YES".equalsIgnoreCase(rs.getString("STALE_STATS")))
                .build(), where.args.toArray());
    }

    public Long countStatsGatherTaskInfo(StatsGatherTaskType type, List<StatsGatherTaskStatus> statuses) {
        Where where = taskWhere(type, statuses);
        return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM oceanbase.DBA_OB_TASK_OPT_STAT_GATHER_HISTORY"
                + where.sql, Long.class, where.args.toArray());
    }

    public List<StatsGatherTaskInfo> listStatsGatherTaskInfo(StatsGatherTaskType type,
            List<StatsGatherTaskStatus> statuses, Pageable pageable) {
        Where where = taskWhere(type, statuses);
        String sql = "SELECT TASK_ID, TYPE, STATUS, TABLE_COUNT, FAILED_COUNT, START_TIME, END_TIME "
                + "FROM oceanbase.DBA_OB_TASK_OPT_STAT_GATHER_HISTORY" + where.sql + " ORDER BY START_TIME DESC"
                + limit(pageable);
        return jdbcTemplate.query(sql, (rs, i) -> {
            Timestamp start = rs.getTimestamp("START_TIME");
            Timestamp end = rs.getTimestamp("END_TIME");
            // duration is whole seconds, truncated by integer division. A start at 10:00:00.000
            // and an end at 10:01:30.500 give 90500 ms, stored as 90. It is null when either time
            // is missing, and unknown TYPE or STATUS text maps to null.
            return StatsGatherTaskInfo.builder()
                    .taskId(rs.getString("TASK_ID"))
                    .type(StatsGatherTaskType.fromValue(rs.getString("TYPE")))
                    .status(StatsGatherTaskStatus.fromValue(rs.getString("STATUS")))
                    .tableCount(ResultSets.getLong(rs, "TABLE_COUNT"))
                    .failedCount(ResultSets.getLong(rs, "FAILED_COUNT"))
                    .startTime(start)
                    .endTime(end)
                    .duration(start != null && end != null ? (end.getTime() - start.getTime()) / 1000 : null)
                    .build();
        }, where.args.toArray());
    }

    /**
     * The seven auto-gather windows of the scheduler.
     */
    public List<StatsGatherAttributes> getStatsGatherAttributes() {
        String sql = "SELECT JOB_NAME, REPEAT_INTERVAL, MAX_RUN_DURATION, ENABLED, START_DATE, NEXT_RUN_DATE "
                + "FROM oceanbase.DBA_SCHEDULER_JOBS WHERE JOB_NAME IN " + WINDOWS;
        // ENABLED counts as true for TRUE in any case or for 1; NULL or anything else is false. No
        // arguments are bound.
        return jdbcTemplate.query(sql, (rs, i) -> StatsGatherAttributes.builder()
                .windowName(rs.getString("JOB_NAME"))
                .repeatInterval(rs.getString("REPEAT_INTERVAL"))
                .duration(ResultSets.getLong(rs, "MAX_RUN_DURATION"))
                .enabled("TRUE".equalsIgnoreCase(rs.getString("ENABLED")) || "1".equals(rs.getString("ENABLED")))
                .startDate(ResultSets.getOffsetDateTime(rs, "START_DATE"))
                .nextDate(ResultSets.getOffsetDateTime(rs, "NEXT_RUN_DATE"))
                .build());
    }

    /**
     * Gather tasks now running on the table (or on any table of the owner when no table is given).
     */
    public Long countRunningTask(String owner, String tableName) {
        // Unlike the table lists, owner and table match exactly rather than with LIKE. An empty
        // string still adds its condition, because only null is skipped.
        Where where = runningWhere(owner, tableName);
        return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM oceanbase.GV$OB_OPT_STAT_GATHER_MONITOR"
                + where.sql, Long.class, where.args.toArray());
    }

    public List<StatsGatherRunningInfo> listRunningTasks(String owner, String tableName) {
        Where where = runningWhere(owner, tableName);
        String sql = "SELECT TASK_ID, RUNNING_TABLE_OWNER, RUNNING_TABLE_NAME, TASK_START_TIME "
                + "FROM oceanbase.GV$OB_OPT_STAT_GATHER_MONITOR" + where.sql + " ORDER BY TASK_START_TIME";
        return jdbcTemplate.query(sql, (rs, i) -> StatsGatherRunningInfo.builder()
                .taskId(rs.getString("TASK_ID"))
                .owner(rs.getString("RUNNING_TABLE_OWNER"))
                .tableName(rs.getString("RUNNING_TABLE_NAME"))
                .startTime(rs.getTimestamp("TASK_START_TIME"))
                .build(), where.args.toArray());
    }

    /**
     * Gathers the statistics of one table, or of every table of the owner when no table is given, with the
     * given preferences (their defaults otherwise). Returns when the gather has ended.
     */
    public void startManualStatsGatherTask(StartManualStatsGatherTaskParam param) {
        // Without prefs a blank StatsGatherPrefs is used, so all five preference arguments go out
        // as SQL NULL.
        StatsGatherPrefs prefs = param.getPrefs() == null ? new StatsGatherPrefs() : param.getPrefs();
        List<Object> args = new ArrayList<>();
        args.add(param.getOwner());
        String sql;
        // Args must follow the procedure's positional order. A null table name picks the
        // six-placeholder schema call. Otherwise the eight-placeholder table call adds table and
        // partition after owner, and a null partition is bound as NULL.
        if (param.getTableName() == null) {
            sql = "CALL DBMS_STATS.GATHER_SCHEMA_STATS(?, ?, ?, ?, ?, ?)";
        } else {
            sql = "CALL DBMS_STATS.GATHER_TABLE_STATS(?, ?, ?, ?, ?, ?, ?, ?)";
            args.add(param.getTableName());
            args.add(param.getPartitionName());
        }
        args.add(prefs.getEstimatePercent());
        args.add(prefs.getMethodOpt());
        args.add(prefs.getDegree());
        args.add(prefs.getGranularity());
        // cascade is sent as the text TRUE or FALSE, or NULL when unset.
        args.add(prefs.getCascade() == null ? null : prefs.getCascade().toString().toUpperCase());
        // Blocks until the server answers; a server error surfaces as Spring's
        // DataAccessException.
        jdbcTemplate.update(sql, args.toArray());
    }

    public void lockStatsGather(String owner, String tableName, String partitionName) {
        // The most specific name given decides the scope. With a partition name, that partition of
        // tableName is locked; with only a table name, the table is locked; with neither, the
        // owner's whole schema is locked.
        if (partitionName != null) {
            jdbcTemplate.update("CALL DBMS_STATS.LOCK_PARTITION_STATS(?, ?, ?)", owner, tableName, partitionName);
        } else if (tableName != null) {
            jdbcTemplate.update("CALL DBMS_STATS.LOCK_TABLE_STATS(?, ?)", owner, tableName);
        } else {
            jdbcTemplate.update("CALL DBMS_STATS.LOCK_SCHEMA_STATS(?)", owner);
        }
    }

    public void unlockStatsGather(String owner, String tableName, String partitionName) {
        // Same scope order as lockStatsGather, so the same arguments undo that lock.
        if (partitionName != null) {
            jdbcTemplate.update("CALL DBMS_STATS.UNLOCK_PARTITION_STATS(?, ?, ?)", owner, tableName, partitionName);
        } else if (tableName != null) {
            jdbcTemplate.update("CALL DBMS_STATS.UNLOCK_TABLE_STATS(?, ?)", owner, tableName);
        } else {
            jdbcTemplate.update("CALL DBMS_STATS.UNLOCK_SCHEMA_STATS(?)", owner);
        }
    }

    /**
     * Name and value are bound as given, with no checking here.
     */
    public void updateGlobalPrefs(String name, String value) {
        jdbcTemplate.update("CALL DBMS_STATS.SET_GLOBAL_PREFS(?, ?)", name, value);
    }

    public void updateSchemaPrefs(String owner, String name, String value) {
        jdbcTemplate.update("CALL DBMS_STATS.SET_SCHEMA_PREFS(?, ?, ?)", owner, name, value);
    }

    public void updateTablePrefs(String owner, String tableName, String name, String value) {
        jdbcTemplate.update("CALL DBMS_STATS.SET_TABLE_PREFS(?, ?, ?, ?)", owner, tableName, name, value);
    }

    /**
     * Sets how long the window may run, in seconds.
     */
    public void updateStatsGatherAttributesDuration(String windowName, String durationSeconds) {
        // The seconds arrive as a string and are bound unchanged.
        jdbcTemplate.update("CALL DBMS_SCHEDULER.SET_ATTRIBUTE(?, 'DURATION', ?)", windowName, durationSeconds);
    }

    public void updateStatsGatherAttributesNextDate(String windowName, OffsetDateTime nextDate) {
        // The text carries no offset, so the instant is first moved to the JVM's default zone. On
        // a JVM set to UTC, 02:00 at +08:00 is written as 18:00 of the day before. A null nextDate
        // throws before anything is sent.
        String value = nextDate.atZoneSameInstant(ZoneId.systemDefault()).format(DATE_TIME);
        jdbcTemplate.update("CALL DBMS_SCHEDULER.SET_ATTRIBUTE(?, 'NEXT_DATE', ?)", windowName, value);
    }

    /**
     * Stops a running gather task.
     */
    public void cancelAutoStatsGatherAttributes(String taskId) {
        jdbcTemplate.update("CALL DBMS_STATS.CANCEL_GATHER_STATS(?)", taskId);
    }

    public void enableAutoStatsGather(String windowName) {
        // Any job name is accepted here, not only those in WINDOWS.
        jdbcTemplate.update("CALL DBMS_SCHEDULER.ENABLE(?)", windowName);
    }

    public void disableAutoStatsGather(String windowName) {
        jdbcTemplate.update("CALL DBMS_SCHEDULER.DISABLE(?)", windowName);
    }

    /**
     * Status of a gather started at or after the time: by task id when known, else by the latest gather of
     * the table (or of the owner's tables). Null while there is no record yet.
     */
    public StatsGatherTaskStatus getTaskStatus(Timestamp startTime, String owner, String tableName, String taskId,
            boolean oracleMode) {
        List<Object> args = new ArrayList<>();
        // History is kept per table, so one gather can yield many rows. START_TIME >= the given
        // time leaves out older gathers.
        StringBuilder sql = new StringBuilder("SELECT STATUS FROM oceanbase.DBA_OB_TABLE_OPT_STAT_GATHER_HISTORY "
                + "WHERE START_TIME >= ?");
        args.add(startTime);
        // An empty task id is treated like null, so the lookup falls back to owner and table.
        if (taskId != null && !taskId.isEmpty()) {
            sql.append(" AND TASK_ID = ?");
            args.add(taskId);
        }
        if (owner != null) {
            // In Oracle mode both sides are upper-cased, so orders matches ORDERS; otherwise a
            // plain = comparison is used.
            sql.append(oracleMode ? " AND UPPER(OWNER) = UPPER(?)" : " AND OWNER = ?");
            args.add(owner);
        }
        if (tableName != null) {
            sql.append(oracleMode ? " AND UPPER(TABLE_NAME) = UPPER(?)" : " AND TABLE_NAME = ?");
            args.add(tableName);
        }
        List<String> statuses = jdbcTemplate.queryForList(sql.toString(), String.class, args.toArray());
        // No matching row gives null, so callers can tell "no record yet" from a result.
        if (statuses.isEmpty()) {
            return null;
        }
        List<StatsGatherTaskStatus> all = statuses.stream().map(StatsGatherTaskStatus::fromValue)
                .collect(Collectors.toList());
        // Any RUNNING row, or any status fromValue does not know (null), makes the whole RUNNING.
        // Otherwise a single FAILED makes it FAILED, so SUCCESS, FAILED, SUCCESS gives FAILED.
        // Only all-SUCCESS gives SUCCESS.
        if (all.contains(StatsGatherTaskStatus.RUNNING) || all.contains(null)) {
            return StatsGatherTaskStatus.RUNNING;
        }
        return all.contains(StatsGatherTaskStatus.FAILED) ? StatsGatherTaskStatus.FAILED
                : StatsGatherTaskStatus.SUCCESS;
    }

    /**
     * The first add always runs and every condition with a ? gets a non-null value, so the result
     * starts with WHERE and its args line up with the placeholders. Take objectType TABLE, owner
     * app and table ord on a non-sys tenant: this gives WHERE OBJECT_TYPE = ? AND OWNER NOT IN
     * (...) AND OWNER = ? AND TABLE_NAME LIKE ?, with args TABLE, app, %ord%.
     */
    private static Where tableWhere(String owner, String tableName, String partitionName, boolean isSys,
            String objectType) {
        Where where = new Where();
        where.add(objectType == null ? "1 = 1" : "OBJECT_TYPE = ?", objectType);
        // The inner-owner list is literal text, so nothing is bound for it.
        if (!isSys) {
            where.add("OWNER NOT IN " + INNER_OWNERS, null);
        }
        if (owner != null && !owner.isEmpty()) {
            where.add("OWNER = ?", owner);
        }
        // Matches anywhere in the name, so ord finds orders and sale_ord.
        if (tableName != null && !tableName.isEmpty()) {
            where.add("TABLE_NAME LIKE ?", "%" + tableName + "%");
        }
        if (partitionName != null && !partitionName.isEmpty()) {
            where.add("PARTITION_NAME LIKE ?", "%" + partitionName + "%");
        }
        return where;
    }

    /**
     * Opens with 1 = 1 so the type and status clauses can always start with AND.
     */
    private static Where taskWhere(StatsGatherTaskType type, List<StatsGatherTaskStatus> statuses) {
        Where where = new Where();
        where.add("1 = 1", null);
        if (type != null) {
            where.add("TYPE = ?", type.name());
        }
        // Bypasses add to put one placeholder per status into the IN list. Two statuses give
        // STATUS IN (?, ?), with their enum names appended to args in the same order. A null or
        // empty list leaves status unfiltered.
        if (statuses != null && !statuses.isEmpty()) {
            where.sql.append(" AND STATUS IN (")
                    .append(statuses.stream().map(s -> "?").collect(Collectors.joining(", "))).append(")");
            statuses.forEach(s -> where.args.add(s.name()));
        }
        return where;
    }

    private static Where runningWhere(String owner, String tableName) {
        Where where = new Where();
        where.add("1 = 1", null);
        if (owner != null) {
            where.add("RUNNING_TABLE_OWNER = ?", owner);
        }
        if (tableName != null) {
            where.add("RUNNING_TABLE_NAME = ?", tableName);
        }
        return where;
    }

    /**
     * The page window is written into the SQL as numbers from Pageable: page size 20 at page
     * number 2 gives LIMIT 20 OFFSET 40. A null or unpaged Pageable returns every row.
     */
    private static String limit(Pageable pageable) {
        if (pageable == null || pageable.isUnpaged()) {
            return "";
        }
        return " LIMIT " + pageable.getPageSize() + " OFFSET " + pageable.getOffset();
    }

    /**
     * Keeps condition text and its bound values side by side. The text goes after a FROM, and the
     * values are passed as the query's arguments in order.
     */
    private static final class Where {
        private final StringBuilder sql = new StringBuilder();
        private final List<Object> args = new ArrayList<>();

        /**
         * A null arg adds the condition with nothing bound, so only conditions without a ? may
         * pass null.
         */
        private void add(String condition, Object arg) {
            sql.append(sql.length() == 0 ? " WHERE " : " AND ").append(condition);
            if (arg != null) {
                args.add(arg);
            }
        }
    }
}
