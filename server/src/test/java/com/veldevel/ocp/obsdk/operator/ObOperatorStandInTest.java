package com.veldevel.ocp.obsdk.operator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.veldevel.ocp.obsdk.accessor.ObAccessor;
import com.veldevel.ocp.obsdk.accessor.StatsGatherAccessor;
import com.veldevel.ocp.obsdk.accessor.compaction.model.ObTenantCompaction;
import com.veldevel.ocp.obsdk.accessor.compaction.model.ObTenantCompactionStatus;
import com.veldevel.ocp.obsdk.accessor.statsgather.enums.StatsGatherTaskStatus;
import com.veldevel.ocp.obsdk.accessor.statsgather.param.StartManualStatsGatherTaskParam;
import com.veldevel.ocp.obsdk.connector.ConnectProperties;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantSession;

import java.sql.Timestamp;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Operators and accessors against the cluster stand-in (driver for jdbc:oceanbase: URLs on this machine's
 * MariaDB).
 */
class ObOperatorStandInTest {

    /**
     * Used as the tenant id in DBA_OB_TENANTS and as CON_ID of the statistics rows.
     */
    private static final long TENANT_ID = 990001L;

    private ObOperator operator;

    private ObAccessor accessor;

    @BeforeEach
    void setUp() {
        ConnectProperties sys = ConnectProperties.builder().address("127.0.0.1").port(3306).clusterName("c1")
                .tenantName("sys").username("ocp").password("ocp").build();
        operator = new ObOperator(sys);
        // Unlike the sys connection, the tenant connection also names the oceanbase database.
        ConnectProperties tenant = ConnectProperties.builder().address("127.0.0.1").port(3306).clusterName("c1")
                .tenantName("obsdk_t1").username("ocp").password("ocp").database("oceanbase").build();
        accessor = new ObAccessor(tenant);
        // Runs only after the operator exists, because cleanUp issues its deletes through it.
        cleanUp();
        operator.getJdbcTemplate().update("INSERT INTO oceanbase.DBA_OB_TENANTS (TENANT_ID, TENANT_NAME) VALUES (?, ?)",
                TENANT_ID, "obsdk_t1");
    }

    @AfterEach
    void cleanUp() {
        operator.getJdbcTemplate().update("DELETE FROM oceanbase.DBA_OB_TENANTS WHERE TENANT_ID = ?", TENANT_ID);
        operator.getJdbcTemplate().update("DELETE FROM oceanbase.CDB_OB_MAJOR_COMPACTION WHERE TENANT_ID = ?", TENANT_ID);
        operator.getJdbcTemplate().update("DELETE FROM oceanbase.GV$OB_PROCESSLIST WHERE TENANT = 'obsdk_t1'");
        operator.getJdbcTemplate().update("DELETE FROM oceanbase.CDB_TAB_STATISTICS WHERE OWNER = 'obsdk_db'");
        // Task history rows are found through the table history by owner, so they must be deleted
        // before the table history rows they are matched through.
        operator.getJdbcTemplate().update("DELETE FROM oceanbase.DBA_OB_TASK_OPT_STAT_GATHER_HISTORY WHERE TASK_ID IN "
                + "(SELECT TASK_ID FROM oceanbase.DBA_OB_TABLE_OPT_STAT_GATHER_HISTORY WHERE OWNER = 'obsdk_db')");
        operator.getJdbcTemplate().update(
                "DELETE FROM oceanbase.DBA_OB_TABLE_OPT_STAT_GATHER_HISTORY WHERE OWNER = 'obsdk_db'");
    }

    @Test
    void majorFreezeOfATenantEndsWithTheFrozenScnBroadcast() {
        // Freezes by tenant name and reads back by id; the DBA_OB_TENANTS row inserted in setUp is
        // what ties the two together.
        operator.compaction().tenantMajorFreeze("obsdk_t1");

        ObTenantCompaction compaction = operator.compaction().getObTenantCompaction(TENANT_ID).orElseThrow();
        assertEquals(ObTenantCompactionStatus.IDLE, compaction.getStatus());
        assertNotNull(compaction.getFrozenScn());
        // IDLE status with the frozen SCN equal to the broadcast SCN means the freeze completed.
        assertEquals(compaction.getFrozenScn(), compaction.getBroadcastScn());
    }

    @Test
    void sessionsAreCountedPerTenantWithActiveOnesApart() {
        // One Sleep and two Query sessions; the expected 3 total and 2 active show that Sleep is
        // not counted as active.
        operator.getJdbcTemplate().update("INSERT INTO oceanbase.GV$OB_PROCESSLIST (SVR_IP, SVR_PORT, ID, TENANT, "
                + "COMMAND) VALUES ('127.0.0.9', 2882, 1, 'obsdk_t1', 'Sleep'), ('127.0.0.9', 2882, 2, 'obsdk_t1', "
                + "'Query'), ('127.0.0.9', 2882, 3, 'obsdk_t1', 'Query')");

        TenantSession session = operator.tenant().countSessions().stream()
                .filter(s -> "obsdk_t1".equals(s.getTenantName())).findFirst().orElseThrow();
        assertEquals(3L, session.getSessionCount());
        assertEquals(2L, session.getActiveSessionCount());
    }

    @Test
    void manualGatherIsRecordedAndLockedStatisticsRefuseIt() {
        // Two tables of obsdk_db with statistics rows under the tenant's CON_ID; only t1 is
        // gathered.
        operator.getJdbcTemplate().update("INSERT INTO oceanbase.CDB_TAB_STATISTICS (CON_ID, OWNER, TABLE_NAME) "
                + "VALUES (?, 'obsdk_db', 't1'), (?, 'obsdk_db', 't2')", TENANT_ID, TENANT_ID);
        StatsGatherAccessor statsGather = accessor.statsGather();
        // Taken from the database's own clock and passed as the start bound of the status lookups
        // below.
        Timestamp start = accessor.info().now();

        statsGather.startManualStatsGatherTask(StartManualStatsGatherTaskParam.builder()
                .owner("obsdk_db").tableName("t1").build());
        assertEquals(StatsGatherTaskStatus.SUCCESS, statsGather.getTaskStatus(start, "obsdk_db", "t1", null, false));
        // t2 has not been gathered, so the status lookup returns null rather than a status.
        assertEquals(null, statsGather.getTaskStatus(start, "obsdk_db", "t2", null, false));

        // Once t2's statistics are locked, a manual gather on it throws, yet the lock does not
        // drop it from the table listing, which still returns both tables.
        statsGather.lockStatsGather("obsdk_db", "t2", null);
        assertThrows(RuntimeException.class, () -> statsGather.startManualStatsGatherTask(
                StartManualStatsGatherTaskParam.builder().owner("obsdk_db").tableName("t2").build()));
        List<?> tables = statsGather.listStatsGatherTables("obsdk_db", null, false, null);
        assertEquals(2, tables.size());
    }
}
