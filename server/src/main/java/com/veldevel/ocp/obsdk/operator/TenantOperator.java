/*
 * Reads tenant runtime state from sys tenant views: running log archive rounds, available log SCN
 * ranges, dictionary snapshot SCNs, session counts, deadlock history, system variables and unit
 * layout. Each method runs fixed, parameterised SQL and maps the rows through builders or into a
 * map. getClogAvailablePosition is the only method that combines two queries: it fills the archive
 * fields into the object built from the first one.
 */
package com.veldevel.ocp.obsdk.operator;

import com.veldevel.ocp.obsdk.operator.tenant.model.ObUnit;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantClogAvailablePosition;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantSession;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantDeadLock;
import com.veldevel.ocp.obsdk.util.ResultSets;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Tenant state as the sys tenant sees it: sessions, deadlocks, log positions and archive tasks.
 */
public class TenantOperator {

    /**
     * Newest round first, so findFirst picks the highest round id still in DOING state.
     */
    private static final String DOING_LOG_BACKUP = "SELECT ROUND_ID FROM oceanbase.CDB_OB_ARCHIVELOG "
            + "WHERE TENANT_ID = ? AND STATUS = 'DOING' ORDER BY ROUND_ID DESC";

    /**
     * Over the tenant's leader log streams, this takes the latest begin SCN and the earliest end
     * SCN, the range that all of them still hold. For example, leaders holding [100, 900] and
     * [150, 800] give a start of 150 and a latest of 800.
     */
    private static final String PALF_POSITION = "SELECT MAX(BEGIN_SCN) AS START_SCN, MIN(END_SCN) AS LATEST_SCN "
            + "FROM oceanbase.GV$OB_LOG_STAT WHERE TENANT_ID = ? AND ROLE = 'LEADER'";

    /**
     * Uses the same DOING filter and ordering as DOING_LOG_BACKUP, so the newest running round is
     * read first.
     */
    private static final String ARCHIVE_POSITION = "SELECT START_SCN, CHECKPOINT_SCN FROM oceanbase.CDB_OB_ARCHIVELOG "
            + "WHERE TENANT_ID = ? AND STATUS = 'DOING' ORDER BY ROUND_ID DESC";

    /**
     * Binds the tenant id and then the lower SCN bound; MIN gives NULL when no snapshot is at or
     * after that bound.
     */
    private static final String SNAPSHOT_SCN = "SELECT MIN(SNAPSHOT_SCN) FROM "
            + "oceanbase.CDB_OB_DATA_DICTIONARY_IN_LOG WHERE TENANT_ID = ? AND SNAPSHOT_SCN >= ?";

    /**
     * Counts all sessions per tenant name, and counts as active those whose command is not Sleep
     * in any letter case. For example, five sessions with two sleeping give counts of 5 and 3.
     */
    private static final String SESSIONS = "SELECT TENANT, COUNT(*) AS SESSION_COUNT, "
            + "SUM(CASE WHEN UPPER(COMMAND) <> 'SLEEP' THEN 1 ELSE 0 END) AS ACTIVE_COUNT "
            + "FROM oceanbase.GV$OB_PROCESSLIST GROUP BY TENANT";

    /**
     * Ordered so that the members of each event's cycle come out in cycle order.
     */
    private static final String DEADLOCKS = "SELECT EVENT_ID, SVR_IP, SVR_PORT, CYCLE_IDX, CYCLE_SIZE, ROLE, VISITOR, "
            + "OBJECT, CREATE_TIME FROM oceanbase.CDB_OB_DEADLOCK_EVENT_HISTORY WHERE TENANT_ID = ? "
            + "ORDER BY EVENT_ID, CYCLE_IDX";

    /**
     * Sorted by name; getSysVariables keeps this order in a LinkedHashMap.
     */
    private static final String SYS_VARIABLES = "SELECT NAME, VALUE FROM oceanbase.CDB_OB_SYS_VARIABLES "
            + "WHERE TENANT_ID = ? ORDER BY NAME";

    /**
     * Joins each unit to its pool and each pool to its config, so every row carries pool and
     * config figures. Units without a matching pool or config are dropped by the inner joins.
     */
    private static final String UNITS = "SELECT u.UNIT_ID, u.ZONE, u.SVR_IP, u.SVR_PORT, u.STATUS, "
            + "p.RESOURCE_POOL_ID, p.NAME AS POOL_NAME, p.UNIT_COUNT, p.REPLICA_TYPE, c.NAME AS CONFIG_NAME, "
            + "c.MAX_CPU, c.MIN_CPU, c.MEMORY_SIZE, c.LOG_DISK_SIZE, c.MAX_IOPS, c.MIN_IOPS "
            + "FROM oceanbase.DBA_OB_UNITS u JOIN oceanbase.DBA_OB_RESOURCE_POOLS p ON p.RESOURCE_POOL_ID = u.RESOURCE_POOL_ID "
            + "JOIN oceanbase.DBA_OB_UNIT_CONFIGS c ON c.UNIT_CONFIG_ID = p.UNIT_CONFIG_ID "
            + "WHERE u.TENANT_ID = ? ORDER BY u.ZONE, u.SVR_IP";

    private final JdbcTemplate jdbcTemplate;

    public TenantOperator(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * The round id of the tenant's log archive in progress, if any.
     */
    public Optional<Long> getDoingLogBackupTask(Long obTenantId) {
        // Empty when no archive round is in DOING state.
        return jdbcTemplate.queryForList(DOING_LOG_BACKUP, Long.class, obTenantId).stream().findFirst();
    }

    /**
     * The SCN range the tenant's log streams still hold (PALF) and, while an archive runs, the archived range.
     */
    public TenantClogAvailablePosition getClogAvailablePosition(Long obTenantId) {
        // The aggregate query returns exactly one row even when the tenant has no leaders, so
        // queryForObject does not fail; the two SCN columns are NULL in that case. The tenant id
        // is taken from the argument, not from the row.
        TenantClogAvailablePosition position = jdbcTemplate.queryForObject(PALF_POSITION,
                (rs, i) -> TenantClogAvailablePosition.builder()
                        .obTenantId(obTenantId)
                        .palfAvailableStartScn(ResultSets.getLong(rs, "START_SCN"))
                        .palfAvailableLatestScn(ResultSets.getLong(rs, "LATEST_SCN"))
                        .build(), obTenantId);
        // The row callback runs once for each DOING round, newest first.
        jdbcTemplate.query(ARCHIVE_POSITION, rs -> {
            // The builder above leaves the archive fields unset, so the first row fills them and
            // later rows are skipped once START_SCN holds a value.
            if (position.getArchiveAvailableStartScn() == null) {
                position.setArchiveAvailableStartScn(ResultSets.getLong(rs, "START_SCN"));
                position.setArchiveAvailableLatestScn(ResultSets.getLong(rs, "CHECKPOINT_SCN"));
            }
        }, obTenantId);
        // The archive fields stay null when no archive round is running.
        return position;
    }

    /**
     * The first data-dictionary snapshot in the log at or after the SCN: the earliest point a log consumer can
     * start from there.
     */
    public Long getSnapshotScn(Long obTenantId, Long scn) {
        // Null when no snapshot qualifies, because MIN over no rows is NULL.
        return jdbcTemplate.queryForObject(SNAPSHOT_SCN, Long.class, obTenantId, scn);
    }

    /**
     * One entry per tenant name that has at least one session; tenants without sessions are
     * absent.
     */
    public List<TenantSession> countSessions() {
        return jdbcTemplate.query(SESSIONS, (rs, i) -> TenantSession.builder()
                .tenantName(rs.getString("TENANT"))
                .sessionCount(ResultSets.getLong(rs, "SESSION_COUNT"))
                .activeSessionCount(ResultSets.getLong(rs, "ACTIVE_COUNT"))
                .build());
    }

    /**
     * Rows of one deadlock event share an EVENT_ID. CYCLE_IDX orders the members of the cycle and
     * CYCLE_SIZE gives how many there are.
     */
    public List<TenantDeadLock> listDeadlocks(Long obTenantId) {
        return jdbcTemplate.query(DEADLOCKS, (rs, i) -> TenantDeadLock.builder()
                .eventId(ResultSets.getLong(rs, "EVENT_ID"))
                .svrIp(rs.getString("SVR_IP"))
                .svrPort(ResultSets.getInt(rs, "SVR_PORT"))
                .cycleIdx(ResultSets.getLong(rs, "CYCLE_IDX"))
                .cycleSize(ResultSets.getLong(rs, "CYCLE_SIZE"))
                .role(rs.getString("ROLE"))
                .visitor(rs.getString("VISITOR"))
                .object(rs.getString("OBJECT"))
                .createTime(ResultSets.getOffsetDateTime(rs, "CREATE_TIME"))
                .build(), obTenantId);
    }

    /**
     * The tenant's system variables by name.
     */
    public Map<String, String> getSysVariables(Long obTenantId) {
        // Insertion follows the ORDER BY NAME; if a name appeared twice, the last value read would
        // win.
        Map<String, String> variables = new LinkedHashMap<>();
        jdbcTemplate.query(SYS_VARIABLES, rs -> {
            variables.put(rs.getString("NAME"), rs.getString("VALUE"));
        }, obTenantId);
        return variables;
    }

    /**
     * The tenant's units with their resource pool and unit config.
     */
    public List<ObUnit> listUnits(Long obTenantId) {
        // One entry per unit; units that share a pool or config carry the same pool and config
        // values.
        return jdbcTemplate.query(UNITS, (rs, i) -> ObUnit.builder()
                .unitId(ResultSets.getLong(rs, "UNIT_ID"))
                .zone(rs.getString("ZONE"))
                .svrIp(rs.getString("SVR_IP"))
                .svrPort(ResultSets.getInt(rs, "SVR_PORT"))
                .status(rs.getString("STATUS"))
                .resourcePoolId(ResultSets.getLong(rs, "RESOURCE_POOL_ID"))
                .resourcePoolName(rs.getString("POOL_NAME"))
                .unitCount(ResultSets.getInt(rs, "UNIT_COUNT"))
                .replicaType(rs.getString("REPLICA_TYPE"))
                .unitConfigName(rs.getString("CONFIG_NAME"))
                .maxCpu(ResultSets.getDouble(rs, "MAX_CPU"))
                .minCpu(ResultSets.getDouble(rs, "MIN_CPU"))
                .memorySize(ResultSets.getLong(rs, "MEMORY_SIZE"))
                .logDiskSize(ResultSets.getLong(rs, "LOG_DISK_SIZE"))
                .maxIops(ResultSets.getLong(rs, "MAX_IOPS"))
                .minIops(ResultSets.getLong(rs, "MIN_IOPS"))
                .build(), obTenantId);
    }
}
