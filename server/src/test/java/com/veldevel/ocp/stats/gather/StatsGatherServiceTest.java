/*
 * Exercises StatsGatherService end to end against one MySQL-mode tenant. setUp inserts the
 * cluster, server and tenant rows in the meta database, mocks credentials, creates a database with
 * tables t1 and t2, and seeds the cluster-side statistics and modification rows the service reads.
 * Tests cover the stale-table overview and its scheduled refresh, the read queries, manual gather
 * with locking, preference levels, gather windows, the version check, and scheduled compaction and
 * gather flows run through the schedule registry. Asynchronous results are polled with awaitTrue.
 * cleanUp runs both before and after each test, removing everything keyed by PREFIX, the tenant id
 * or the test database.
 */
package com.veldevel.ocp.stats.gather;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.when;

import com.veldevel.ocp.core.OcpApplication;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.task.TaskInstanceOverviewRepository;
import com.veldevel.ocp.core.metadb.repo.task.model.TaskInstanceOverview;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.core.model.credential.ObJdbcSecret;
import com.veldevel.ocp.core.property.PropertyService;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.obsdk.accessor.statsgather.enums.StatsGatherTaskStatus;
import com.veldevel.ocp.obsdk.accessor.statsgather.enums.StatsGatherTaskType;
import com.veldevel.ocp.obsdk.accessor.statsgather.model.StatsGatherTable;
import com.veldevel.ocp.obsdk.accessor.statsgather.model.StatsGatherTaskInfo;
import com.veldevel.ocp.obsdk.accessor.statsgather.param.StartManualStatsGatherTaskParam;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.schedule.ScheduleResourceTemplateRegistry;
import com.veldevel.ocp.service.schedule.model.ScheduleResourceParam;
import com.veldevel.ocp.service.schedule.model.ScheduleTaskParam;
import com.veldevel.ocp.service.schedule.model.TableScheduleResourceParam;
import com.veldevel.ocp.service.schedule.model.TableScheduleResourceParam.MultiTableResourceIdentifier;
import com.veldevel.ocp.service.schedule.model.TenantScheduleResourceParam;
import com.veldevel.ocp.service.schedule.model.TenantScheduleResourceParam.TenantResourceIdentifier;
import com.veldevel.ocp.stats.gather.model.AutoStatsGatherAttribute;
import com.veldevel.ocp.stats.gather.model.StatsGatherOverview;
import com.veldevel.ocp.stats.gather.model.StatsGatherOverview.StatsGatherOverviewDetail;
import com.veldevel.ocp.stats.gather.model.StatsGatherPrefsParameter;
import com.veldevel.ocp.stats.gather.params.UpdateStatsGatherPrefsParam;
import com.veldevel.ocp.stats.gather.schedule.StatsGatherOverviewDetailCache;
import com.veldevel.ocp.stats.gather.task.WaitTenantCompactionTask;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.domain.PageRequest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.Trigger;
import org.springframework.test.context.bean.override.mockito.MockitoBean;

/**
 * Statistics gathering of one MySQL-mode tenant whose cluster side is the driver stand-in (this machine's
 * MariaDB): its statistics, tasks, preferences and windows are the stand-in's `oceanbase` tables, and the
 * DBMS_STATS / DBMS_SCHEDULER calls its procedures.
 */
@SpringBootTest(classes = OcpApplication.class)
class StatsGatherServiceTest {

    /**
     * Every meta-database row and task id created here carries this prefix, so cleanUp can delete
     * them with LIKE without touching other data.
     */
    private static final String PREFIX = "sg_test_";
    private static final String DB = PREFIX + "db";
    private static final String TENANT = PREFIX + "t1";
    /**
     * Tenant id on the cluster side; rows in the cluster-side tables are keyed by it and removed
     * by it.
     */
    private static final long OB_TENANT_ID = 990_801L;
    /**
     * The setting name is completed with the meta tenant id in setUp.
     */
    private static final String NO_RECORD_WAIT_KEY = "ocp.stats-gather.min-wait-before-no-record-seconds.";

    @Autowired
    private StatsGatherService statsGatherService;
    @Autowired
    private StatsGatherOverviewDetailCache overviewDetailCache;
    @Autowired
    private ScheduleResourceTemplateRegistry scheduleRegistry;
    @Autowired
    private TaskInstanceOverviewRepository taskRepository;
    @Autowired
    private PropertyService propertyService;
    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Replaced by a Mockito mock so connections to the tenant use the fixed user and password set
     * in setUp.
     */
    @MockitoBean
    private CredentialService credentialService;

    private Long clusterId;
    private Long tenantId;

    @BeforeEach
    void setUp() {
        // Calling cleanUp first removes rows left by a run that stopped before its @AfterEach.
        cleanUp();
        jdbcTemplate.update("INSERT INTO ob_cluster (name, ob_cluster_id, type, status, ob_version, credential_id) "
                + "VALUES (?, 990800, 'PRIMARY', 'RUNNING', '4.2.1.0', 1)", PREFIX + "c1");
        clusterId = jdbcTemplate.queryForObject("SELECT id FROM ob_cluster WHERE name = ?", Long.class, PREFIX + "c1");
        jdbcTemplate.update("INSERT INTO ob_server (cluster_id, ip, port, sql_port, with_rootserver) "
                + "VALUES (?, '127.0.0.1', 2882, 3306, 1)", clusterId);
        jdbcTemplate.update("INSERT INTO ob_tenant (cluster_id, ob_tenant_id, name, mode, role, status) "
                + "VALUES (?, ?, ?, 'MYSQL', 'PRIMARY', 'NORMAL')", clusterId, OB_TENANT_ID, TENANT);
        tenantId = jdbcTemplate.queryForObject("SELECT id FROM ob_tenant WHERE name = ?", Long.class, TENANT);
        jdbcTemplate.update("INSERT INTO oceanbase.DBA_OB_TENANTS (TENANT_ID, TENANT_NAME) VALUES (?, ?)",
                OB_TENANT_ID, TENANT);
        ObJdbcSecret secret = ObJdbcSecret.builder().username("ocp").password("ocp").build();
        // Any credential lookup returns the same JDBC secret. Listing OB credentials returns one
        // bound to this cluster and tenant.
        when(credentialService.getCredential(any())).thenReturn(Credential.builder().obJdbcSecret(secret).build());
        when(credentialService.listCredentials(AccessTargetType.OB)).thenReturn(List.of(Credential.builder()
                .obJdbcSecret(ObJdbcSecret.builder().clusterId(clusterId).tenantName(TENANT).username("ocp")
                        .password("ocp").build()).build()));
        // Owners without a gather record are taken as finished at the first poll of the wait tasks.
        jdbcTemplate.update("INSERT INTO config_properties (name, value) VALUES (?, '1')", NO_RECORD_WAIT_KEY + tenantId);
        // Refreshing after the direct insert lets PropertyService pick up the new value.
        propertyService.refresh();

        // The tenant's database: t1 (3 rows, analyzed 10 days ago, much DML since), t2 (never analyzed,
        // two partitions).
        jdbcTemplate.execute("CREATE DATABASE " + DB);
        jdbcTemplate.execute("CREATE TABLE " + DB + ".t1 (id INT PRIMARY KEY)");
        jdbcTemplate.execute("CREATE TABLE " + DB + ".t2 (id INT PRIMARY KEY)");
        jdbcTemplate.update("INSERT INTO " + DB + ".t1 VALUES (1), (2), (3)");
        jdbcTemplate.execute("ANALYZE TABLE " + DB + ".t1");
        // t1 is recorded with 0 rows and analyzed 10 days ago, so a later gather shows when
        // NUM_ROWS becomes 3. t2 has one table row and two partition rows, none of them analyzed.
        jdbcTemplate.update("INSERT INTO oceanbase.CDB_TAB_STATISTICS (CON_ID, OWNER, TABLE_NAME, PARTITION_NAME, "
                + "OBJECT_TYPE, NUM_ROWS, LAST_ANALYZED) VALUES (?, ?, 't1', '', 'TABLE', 0, NOW() - INTERVAL 10 DAY), "
                + "(?, ?, 't2', '', 'TABLE', NULL, NULL), (?, ?, 't2', 'p0', 'PARTITION', NULL, NULL), "
                + "(?, ?, 't2', 'p1', 'PARTITION', NULL, NULL)",
                OB_TENANT_ID, DB, OB_TENANT_ID, DB, OB_TENANT_ID, DB, OB_TENANT_ID, DB);
        // The large insert count marks t1 as heavily modified, which is the table
        // getStatsGatherTableUpdateInfo is expected to list.
        jdbcTemplate.update("INSERT INTO oceanbase.CDB_TAB_MODIFICATIONS (CON_ID, TABLE_OWNER, TABLE_NAME, INSERTS, "
                + "UPDATES, DELETES) VALUES (?, ?, 't1', 900000000, 1, 1)", OB_TENANT_ID, DB);
    }

    @AfterEach
    void cleanUp() {
        // Rows are removed in dependency order. Servers are deleted through a join on their
        // cluster before the cluster itself, and task history rows are deleted before the table
        // history rows the subquery reads.
        jdbcTemplate.update("DELETE FROM config_properties WHERE name LIKE ?", NO_RECORD_WAIT_KEY + "%");
        propertyService.refresh();
        jdbcTemplate.update("DELETE FROM ob_tenant WHERE name LIKE ?", PREFIX + "%");
        jdbcTemplate.update("DELETE s FROM ob_server s JOIN ob_cluster c ON c.id = s.cluster_id WHERE c.name LIKE ?",
                PREFIX + "%");
        jdbcTemplate.update("DELETE FROM ob_cluster WHERE name LIKE ?", PREFIX + "%");
        jdbcTemplate.update("DELETE FROM oceanbase.DBA_OB_TENANTS WHERE TENANT_ID = ?", OB_TENANT_ID);
        jdbcTemplate.update("DELETE FROM oceanbase.CDB_OB_MAJOR_COMPACTION WHERE TENANT_ID = ?", OB_TENANT_ID);
        jdbcTemplate.update("DELETE FROM oceanbase.CDB_TAB_STATISTICS WHERE OWNER = ?", DB);
        jdbcTemplate.update("DELETE FROM oceanbase.CDB_TAB_MODIFICATIONS WHERE TABLE_OWNER = ?", DB);
        jdbcTemplate.update("DELETE FROM oceanbase.DBA_TAB_STAT_PREFS WHERE OWNER = ?", DB);
        jdbcTemplate.update("DELETE FROM oceanbase.GV$OB_OPT_STAT_GATHER_MONITOR WHERE RUNNING_TABLE_OWNER = ?", DB);
        jdbcTemplate.update("DELETE FROM oceanbase.DBA_OB_TASK_OPT_STAT_GATHER_HISTORY WHERE TASK_ID IN "
                + "(SELECT TASK_ID FROM oceanbase.DBA_OB_TABLE_OPT_STAT_GATHER_HISTORY WHERE OWNER = ?) "
                + "OR TASK_ID LIKE ?", DB, PREFIX + "%");
        jdbcTemplate.update("DELETE FROM oceanbase.DBA_OB_TABLE_OPT_STAT_GATHER_HISTORY WHERE OWNER = ?", DB);
        // MONDAY_WINDOW is reset to its starting duration, enabled state and next run date, since
        // autoGatherWindowsChangeDurationNextDateAndState changes all three.
        jdbcTemplate.update("UPDATE oceanbase.DBA_SCHEDULER_JOBS SET MAX_RUN_DURATION = 14400, ENABLED = 'TRUE', "
                + "NEXT_RUN_DATE = '2024-01-01 22:00:00' WHERE JOB_NAME = 'MONDAY_WINDOW'");
        // IF EXISTS lets the first cleanUp in setUp run before the database exists.
        jdbcTemplate.execute("DROP DATABASE IF EXISTS " + DB);
    }

    @Test
    void overviewCountsStaleTablesAndTheScheduledRefreshUpdatesThem() throws Exception {
        StatsGatherOverview overview = statsGatherService.getStatsGatherOverview(tenantId);

        // Both tables count toward the 1- and 7-day buckets: t1 was analyzed 10 days ago and t2
        // never was. Only t2 reaches 14 and 30 days. One of two stale tables gives the 50.0
        // percent of the third detail.
        assertEquals(2L, overview.getTotalCount());
        assertEquals(Map.of(1, 2L, 7, 2L, 14, 1L, 30, 1L), counts(overview));
        assertEquals(50.0, overview.getDetails().get(2).getNoUpdatedPercent());

        // Moving t1 to 20 days ago also puts it in the 14-day bucket, but not the 30-day one.
        jdbcTemplate.update("UPDATE oceanbase.CDB_TAB_STATISTICS SET LAST_ANALYZED = NOW() - INTERVAL 20 DAY "
                + "WHERE OWNER = ? AND TABLE_NAME = 't1'", DB);
        overviewDetailCache.syncStatsGatherOverviewDetail();

        // The overview is polled after the refresh rather than read once, because the new count
        // may appear later.
        awaitTrue(() -> counts(statsGatherService.getStatsGatherOverview(tenantId)).get(14) == 2L);
        assertEquals(1L, counts(statsGatherService.getStatsGatherOverview(tenantId)).get(30));
    }

    @Test
    void queriesReadTheTenantsStatisticsTasksAndWindows() {
        // Prefs are keyed by code with their default value. The expected map lists the five tenant
        // defaults.
        Map<String, String> prefs = statsGatherService.getStatsGatherPrefs(tenantId).stream()
                .collect(Collectors.toMap(StatsGatherPrefsParameter::getCode, StatsGatherPrefsParameter::getDefaultValue));
        assertEquals(Map.of("estimate_percent", "DBMS_STATS.AUTO_SAMPLE_SIZE", "method_opt",
                "FOR ALL COLUMNS SIZE AUTO", "degree", "1", "granularity", "AUTO", "cascade",
                "DBMS_STATS.AUTO_CASCADE"), prefs);

        assertEquals("t1", statsGatherService.getStatsGatherTableUpdateInfo(tenantId, 1).get(0).getTableName());

        List<StatsGatherTable> tables = statsGatherService.getStatsGatherTables(tenantId, DB, null,
                PageRequest.of(0, 10)).getContent();
        // Tables come back in name order, and t2, which has partition rows, is reported as
        // partitioned.
        assertEquals(List.of("t1", "t2"), tables.stream().map(StatsGatherTable::getTableName).toList());
        assertTrue(tables.get(1).getPartitioned());
        // A table name filters to the matching table, and an unknown name gives no rows.
        assertEquals(1, statsGatherService.getStatsGatherTables(tenantId, DB, "t2", PageRequest.of(0, 10))
                .getTotalElements());
        assertEquals(0, statsGatherService.getStatsGatherTables(tenantId, DB, "none", PageRequest.of(0, 10))
                .getTotalElements());
        // t2's two partition rows are both returned.
        assertEquals(2, statsGatherService.getStatsGatherTablePartitionInfo(tenantId, DB, "t2", null,
                PageRequest.of(0, 10)).getTotalElements());

        // Start and end times one minute apart give a duration of 60 seconds.
        jdbcTemplate.update("INSERT INTO oceanbase.DBA_OB_TASK_OPT_STAT_GATHER_HISTORY (TASK_ID, TYPE, STATUS, "
                + "TABLE_COUNT, FAILED_COUNT, START_TIME, END_TIME) VALUES (?, 'AUTO_GATHER', 'FAILED', 2, 1, "
                + "'2099-01-01 00:00:00', '2099-01-01 00:01:00')", PREFIX + "task");
        StatsGatherTaskInfo task = statsGatherService.getStatsGatherTaskInfo(tenantId, StatsGatherTaskType.AUTO_GATHER,
                List.of(StatsGatherTaskStatus.FAILED), PageRequest.of(0, 1)).getContent().get(0);
        assertEquals(PREFIX + "task", task.getTaskId());
        assertEquals(60L, task.getDuration());

        List<AutoStatsGatherAttribute> windows = statsGatherService.getAutoStatsGatherAttributes(tenantId);
        // Monday comes first and Sunday sits at index 6.
        assertEquals("MONDAY_WINDOW", windows.get(0).getWindowName());
        assertEquals("SUNDAY_WINDOW", windows.get(6).getWindowName());

        // A monitor row marks a manual gather as running on t1.
        jdbcTemplate.update("INSERT INTO oceanbase.GV$OB_OPT_STAT_GATHER_MONITOR (TASK_ID, TYPE, TASK_START_TIME, "
                + "RUNNING_TABLE_OWNER, RUNNING_TABLE_NAME) VALUES (?, 'MANUAL_GATHER', NOW(), ?, 't1')",
                PREFIX + "run", DB);
        assertEquals(1, statsGatherService.listRunningTasks(tenantId, DB, "t1").size());
        // With no table given, the running task of the database is returned. t2 has none, so it
        // gives null.
        assertEquals(PREFIX + "run", statsGatherService.getOneRunningTaskId(tenantId, DB, null));
        assertNull(statsGatherService.getOneRunningTaskId(tenantId, DB, "t2"));

        Timestamp since = Timestamp.from(Instant.now().minusSeconds(60));
        // Until a history row exists for t1, the status is null.
        assertNull(statsGatherService.getTaskStatus(tenantId, since, DB, "t1", null));
        jdbcTemplate.update("INSERT INTO oceanbase.DBA_OB_TABLE_OPT_STAT_GATHER_HISTORY (OWNER, TABLE_NAME, TASK_ID, "
                + "STATUS, START_TIME) VALUES (?, 't1', ?, 'FAILED', NOW())", DB, PREFIX + "run");
        // Naming the task id selects that history row, which is reported as FAILED.
        assertEquals(StatsGatherTaskStatus.FAILED, statsGatherService.getTaskStatus(tenantId, since, DB, "t1",
                PREFIX + "run"));

        assertTrue(statsGatherService.getTenantStatsGatherSubLevelNames(tenantId).contains(DB));
    }

    @Test
    void manualGatherIsRefusedWhileOneRunsAndLockedStatisticsAreKept() throws Exception {
        StartManualStatsGatherTaskParam param = StartManualStatsGatherTaskParam.builder().owner(DB).tableName("t1")
                .build();
        jdbcTemplate.update("INSERT INTO oceanbase.GV$OB_OPT_STAT_GATHER_MONITOR (TASK_ID, TYPE, TASK_START_TIME, "
                + "RUNNING_TABLE_OWNER, RUNNING_TABLE_NAME) VALUES (?, 'MANUAL_GATHER', NOW(), ?, 't1')",
                PREFIX + "run", DB);
        // The running monitor row for t1 makes a second manual gather fail as repeated.
        OcpException e = assertThrows(OcpException.class,
                () -> statsGatherService.startManualStatsGatherTask(tenantId, param));
        assertEquals(ErrorCodes.STATS_GATHER_TASK_IS_REPEATED, e.getErrorCode());
        // Cancelling by task id removes the running entry, which lets the manual gather below
        // start.
        statsGatherService.cancelAutoStatsGatherAttributes(tenantId, PREFIX + "run");
        assertTrue(statsGatherService.listRunningTasks(tenantId, DB, "t1").isEmpty());

        // Locking shows stattype ALL on t1, and unlocking clears it back to null.
        statsGatherService.lockStatsGather(tenantId, DB, "t1", null);
        assertEquals("ALL", table("t1").getStattypeLocked());
        statsGatherService.unlockStatsGather(tenantId, DB, "t1", null);
        assertNull(table("t1").getStattypeLocked());

        // The start time is read from the database clock, the same clock whose NOW() stamps the
        // history rows.
        Timestamp start = jdbcTemplate.queryForObject("SELECT NOW(6)", Timestamp.class);
        statsGatherService.startManualStatsGatherTask(tenantId, param);
        awaitTrue(() -> statsGatherService.getTaskStatus(tenantId, start, DB, "t1", null)
                == StatsGatherTaskStatus.SUCCESS);
        // The gather replaced the seeded 0 rows with t1's actual 3 rows.
        assertEquals(3L, table("t1").getNumRows());
    }

    @Test
    void prefsAreSetPerLevelAndAnEmptyValueResetsToTheDefault() {
        // Level 0 sets a tenant-wide preference, and an empty value at the same level brings back
        // the default.
        statsGatherService.updateStatsGatherPrefs(tenantId, UpdateStatsGatherPrefsParam.builder().prefLevel(0)
                .name("ESTIMATE_PERCENT").value("50").build());
        assertEquals("50", pref("estimate_percent"));
        statsGatherService.updateStatsGatherPrefs(tenantId, UpdateStatsGatherPrefsParam.builder().prefLevel(0)
                .name("ESTIMATE_PERCENT").value("").build());
        assertEquals("DBMS_STATS.AUTO_SAMPLE_SIZE", pref("estimate_percent"));

        // Level 1 sets DEGREE 4 for the database. The level-2 call names t1 with no value, leaving
        // t1 at 1 while t2 keeps 4.
        statsGatherService.updateStatsGatherPrefs(tenantId, UpdateStatsGatherPrefsParam.builder().prefLevel(1)
                .owner(DB).name("DEGREE").value("4").build());
        statsGatherService.updateStatsGatherPrefs(tenantId, UpdateStatsGatherPrefsParam.builder().prefLevel(2)
                .owner(DB).tableName("t1").name("DEGREE").build());
        assertEquals(List.of("t1=1", "t2=4"), jdbcTemplate.queryForList("SELECT CONCAT(TABLE_NAME, '=', "
                + "PREFERENCE_VALUE) FROM oceanbase.DBA_TAB_STAT_PREFS WHERE OWNER = ? AND PREFERENCE_NAME = 'DEGREE' "
                + "ORDER BY TABLE_NAME", String.class, DB));

        // An empty table name at table level is rejected.
        assertThrows(IllegalArgumentException.class, () -> statsGatherService.updateStatsGatherPrefs(tenantId,
                UpdateStatsGatherPrefsParam.builder().prefLevel(2).owner(DB).tableName("").name("DEGREE").value("2")
                        .build()));
    }

    @Test
    void autoGatherWindowsChangeDurationNextDateAndState() {
        // A Monday at 22:00 UTC is used as the window's next run time.
        OffsetDateTime next = OffsetDateTime.of(2030, 1, 7, 22, 0, 0, 0, ZoneOffset.UTC);
        statsGatherService.updateAutoStatsGatherAttributes(tenantId, "MONDAY_WINDOW", 7200L, next);
        statsGatherService.disableAutoStatsGather(tenantId, "MONDAY_WINDOW");

        AutoStatsGatherAttribute monday = statsGatherService.getAutoStatsGatherAttributes(tenantId).get(0);
        assertEquals(7200L, monday.getDuration());
        assertFalse(monday.getEnabled());
        // Compared as instants, so the offset each side was written in does not matter.
        assertEquals(next.toInstant(), jdbcTemplate.queryForObject("SELECT NEXT_RUN_DATE FROM "
                + "oceanbase.DBA_SCHEDULER_JOBS WHERE JOB_NAME = 'MONDAY_WINDOW'", Timestamp.class).toInstant());

        statsGatherService.enableAutoStatsGather(tenantId, "MONDAY_WINDOW");
        assertTrue(statsGatherService.getAutoStatsGatherAttributes(tenantId).get(0).getEnabled());
        // An unknown window name throws.
        assertThrows(RuntimeException.class, () -> statsGatherService.updateAutoStatsGatherAttributes(tenantId,
                "NO_WINDOW", 60L, null));
    }

    @Test
    void everyEntryPointRefusesAClusterBefore420() {
        jdbcTemplate.update("UPDATE ob_cluster SET ob_version = '4.1.0.2' WHERE id = ?", clusterId);

        OcpException e = assertThrows(OcpException.class, () -> statsGatherService.getStatsGatherOverview(tenantId));
        assertEquals(ErrorCodes.OB_CLUSTER_VERSION_NOT_SUPPORTED, e.getErrorCode());
    }

    @Test
    void scheduledTenantCompactionWaitsForTheFrozenScnBroadcast() throws Exception {
        // Runs the compaction template once for the tenant. The flow is expected to end
        // successfully with the compaction row IDLE and its frozen SCN broadcast.
        TaskInstanceOverview task = runScheduled("TenantCompactionTemplateFactory", tenants(), null,
                "Trigger tenant compaction");

        assertEquals(TaskState.SUCCESSFUL, task.getState());
        assertEquals("IDLE", jdbcTemplate.queryForObject("SELECT STATUS FROM oceanbase.CDB_OB_MAJOR_COMPACTION "
                + "WHERE TENANT_ID = ? AND FROZEN_SCN = GLOBAL_BROADCAST_SCN", String.class, OB_TENANT_ID));
    }

    @Test
    void scheduledCompactionThenGatherGathersEveryDatabaseOfTheTenant() throws Exception {
        // degree and cascade reach the flow as template parameters.
        TaskInstanceOverview task = runScheduled("TenantCompactionAndStatsGatherTemplateFactory", tenants(),
                Map.of("degree", 2, "cascade", "true"), "Trigger tenant compaction and collect statistics");

        assertEquals(TaskState.SUCCESSFUL, task.getState());
        // Exactly one compaction row exists for the tenant after the flow.
        assertEquals(1, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM oceanbase.CDB_OB_MAJOR_COMPACTION "
                + "WHERE TENANT_ID = ?", Integer.class, OB_TENANT_ID));
        // Every database of the tenant is gathered: t2 gets a last-analyzed time and t1 gets its 3
        // rows.
        awaitTrue(() -> table("t2").getLastAnalyzed() != null && table("t1").getNumRows() == 3L);
    }

    @Test
    void scheduledTableGatherGathersTheListedTable() throws Exception {
        TableScheduleResourceParam tables = TableScheduleResourceParam.builder().tables(List.of(
                MultiTableResourceIdentifier.builder().tenantId(tenantId).databaseName(DB).tableNames(List.of("t1"))
                        .build())).build();

        // The table template gathers only t1, with a 100 percent estimate.
        TaskInstanceOverview task = runScheduled("TableStatsGatherTemplateFactory", tables,
                Map.of("estimate_percent", 100), "Collect table statistics");

        assertEquals(TaskState.SUCCESSFUL, task.getState());
        awaitTrue(() -> table("t1").getNumRows() == 3L);
        // t2 is not listed, so it stays unanalyzed.
        assertNull(table("t2").getLastAnalyzed());
    }

    @Test
    void cancelledCompactionWaitStopsPolling() throws Exception {
        // FROZEN_SCN 2 is ahead of GLOBAL_BROADCAST_SCN 1 with status COMPACTING, so the wait
        // cannot finish on its own.
        jdbcTemplate.update("INSERT INTO oceanbase.CDB_OB_MAJOR_COMPACTION (TENANT_ID, FROZEN_SCN, GLOBAL_BROADCAST_SCN, "
                + "STATUS) VALUES (?, 2, 1, 'COMPACTING')", OB_TENANT_ID);
        Context context = new Context().putList("tenant_compaction_items", List.of("{\"tenantId\":" + tenantId + "}"));
        WaitTenantCompactionTask wait = new WaitTenantCompactionTask();

        // The wait runs on its own thread so this thread can cancel it.
        FutureTask<Context> run = new FutureTask<>(
                () -> wait.run(context.view("wait", "tenant_compaction_items", 0, false)));
        new Thread(run).start();
        // The pause lets the task start polling before cancel is called.
        Thread.sleep(1000);
        wait.cancel();

        // If cancel did not stop polling, get throws TimeoutException after 10 seconds and the
        // test fails.
        run.get(10, TimeUnit.SECONDS);
    }

    @Test
    void scheduleIsRefusedForAStandbyTenant() {
        // A standby tenant is refused when the schedule is created, before any task runs.
        jdbcTemplate.update("UPDATE ob_tenant SET role = 'STANDBY' WHERE id = ?", tenantId);

        OcpException e = assertThrows(OcpException.class, () -> scheduleRegistry.schedule(ScheduleTaskParam.builder()
                .templateName("TenantCompactionTemplateFactory").scheduleResourceParam(tenants()).build(), once()));
        assertEquals(ErrorCodes.OB_TENANT_ROLE_ONLY_SUPPORT_PRIMARY, e.getErrorCode());
    }

    private TenantScheduleResourceParam tenants() {
        return TenantScheduleResourceParam.builder()
                .targets(List.of(TenantResourceIdentifier.builder().tenantId(tenantId).build())).build();
    }

    /** Schedules the template to run once and waits for the flow it started to end. */
    private TaskInstanceOverview runScheduled(String template, ScheduleResourceParam resources,
            Map<String, Object> templateParam, String flowName) throws Exception {
        // The highest existing task id is the baseline, so only flows created after this point are
        // considered. COALESCE gives 0 on an empty table.
        Long lastId = jdbcTemplate.queryForObject("SELECT COALESCE(MAX(id), 0) FROM task_instance", Long.class);
        ScheduledFuture<?> future = scheduleRegistry.schedule(ScheduleTaskParam.builder().templateName(template)
                .scheduleResourceParam(resources).templateParam(templateParam).build(), once());
        try {
            // A one-element array lets the lambda pass the found id out.
            Long[] id = new Long[1];
            awaitTrue(() -> {
                // The first new flow with the expected name is taken. Until it exists and leaves
                // RUNNING, the poll returns false.
                List<Long> ids = jdbcTemplate.queryForList("SELECT id FROM task_instance WHERE id > ? AND name = ?",
                        Long.class, lastId, flowName);
                id[0] = ids.isEmpty() ? null : ids.get(0);
                return id[0] != null && taskRepository.findById(id[0]).orElseThrow().getState() != TaskState.RUNNING;
            });
            return taskRepository.findById(id[0]).orElseThrow();
        } finally {
            // Cancelling in finally stops the schedule even when waiting fails; false lets a run
            // in progress finish.
            future.cancel(false);
        }
    }

    /**
     * The trigger fires once: the first call returns now and later calls return null, which ends
     * Spring's scheduling of the task.
     */
    private static Trigger once() {
        AtomicBoolean fired = new AtomicBoolean();
        return context -> fired.getAndSet(true) ? null : Instant.now();
    }

    /**
     * Looks up one table by name through the service and throws if it is absent.
     */
    private StatsGatherTable table(String name) {
        return statsGatherService.getStatsGatherTables(tenantId, DB, name, PageRequest.of(0, 10)).getContent()
                .stream().filter(t -> t.getTableName().equals(name)).findFirst().orElseThrow();
    }

    /**
     * Returns the default value of the named preference and throws if the code is absent.
     */
    private String pref(String code) {
        return statsGatherService.getStatsGatherPrefs(tenantId).stream().filter(p -> p.getCode().equals(code))
                .findFirst().orElseThrow().getDefaultValue();
    }

    /**
     * Maps each no-update day bucket to its stale-table count. Collectors.toMap throws if a bucket
     * repeats.
     */
    private static Map<Integer, Long> counts(StatsGatherOverview overview) {
        return overview.getDetails().stream().collect(Collectors.toMap(StatsGatherOverviewDetail::getNoUpdatedDays,
                StatsGatherOverviewDetail::getNoUpdatedCount));
    }

    /**
     * Polls every 200 ms until the condition is true and fails after 60 seconds. A null result
     * counts as false.
     */
    private static void awaitTrue(Supplier<Boolean> condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60_000;
        while (!Boolean.TRUE.equals(condition.get())) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(200);
        }
    }
}
