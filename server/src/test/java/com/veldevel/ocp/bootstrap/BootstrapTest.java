/*
 * Runs the bootstrap phase that precedes Spring against freshly created meta and monitor
 * databases, then checks what it writes into config tables and what a Spring context started
 * afterwards sees. One-time setup drops and recreates both databases, points the JDBC_* system
 * properties at the meta database, runs an install-mode Bootstrap and rewrites the monitor
 * settings, so every test starts from an installed meta database. Tests share the static meta,
 * metaSql and cluster accessors and run Bootstrap again with arguments through restart; the system
 * properties are cleared once all tests finish.
 */
package com.veldevel.ocp.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.druid.filter.config.ConfigTools;
import com.veldevel.ocp.bootstrap.core.Action;
import com.veldevel.ocp.bootstrap.core.db.SqlAccessor;
import com.veldevel.ocp.bootstrap.db.DataSourceManager;
import com.veldevel.ocp.bootstrap.hooks.MazPropertyManager;
import com.veldevel.ocp.bootstrap.util.SQLUtils;
import com.veldevel.ocp.core.OcpApplication;
import com.veldevel.ocp.core.config.OcpClusterProperty;
import com.veldevel.ocp.core.property.PropertyService;
import com.veldevel.ocp.logservice.LogServiceClusterService;
import com.veldevel.ocp.logservice.model.LogServiceParameterInfo;
import com.veldevel.ocp.perf.sql.diag.internal.diagnoser.DmlWithUnnecessaryPartitionDiagnoser;

import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The start before Spring, on a database of its own (ocp_bootstrap_test, monitor ocp_bootstrap_test_mon) of the
 * local MariaDB, reached through the jdbc:oceanbase driver stand-in.
 */
class BootstrapTest {

    static final String META_DB = "ocp_bootstrap_test";
    static final String MONITOR_DB = "ocp_bootstrap_test_mon";
    /**
     * Host and port only; each caller adds its own scheme and database path.
     */
    static final String SERVER = "127.0.0.1:3306";

    static DataSource meta;
    static SqlAccessor metaSql;
    static SqlAccessor cluster;

    @BeforeAll
    static void freshDatabases() throws Exception {
        // Connects without a database so that both schemas can be dropped and recreated.
        SqlAccessor root = new SqlAccessor(SQLUtils.buildDataSource("jdbc:mariadb://" + SERVER + "/", "ocp", "ocp"));
        for (String db : List.of(META_DB, MONITOR_DB)) {
            root.execute("DROP DATABASE IF EXISTS " + db);
            root.execute("CREATE DATABASE " + db);
        }
        // Bootstrap and DataSourceManager read their connection from these system properties, so
        // they must be set before the first start.
        System.setProperty("JDBC_URL", "jdbc:oceanbase://" + SERVER + "/" + META_DB);
        System.setProperty("JDBC_USERNAME", "ocp@sys#obcluster");
        System.setProperty("JDBC_PASSWORD", "ocp");
        meta = SQLUtils.buildDataSource("jdbc:mariadb://" + SERVER + "/" + META_DB, "ocp", "ocp");
        metaSql = new SqlAccessor(meta);
        // This buildDataSource overload takes server, database, user and password separately; the
        // resulting accessor is later used for ALTER SYSTEM and SHOW PARAMETERS.
        cluster = SQLUtils.toSqlAccessor(SQLUtils.buildDataSource(SERVER, MONITOR_DB, "ocp@sys#obcluster", "ocp"));

        // On empty databases the first start must choose INSTALL, and it is closed before the
        // config rows it created are edited.
        Bootstrap first = Bootstrap.start(new String[0]);
        assertEquals(Action.INSTALL, first.getAction());
        first.close();
        // the monitor database of these tests, password stored encrypted
        String[] keys = ConfigTools.genKeyPair(512);
        setConfig("ocp.monitordb.database", MONITOR_DB);
        setConfig("ocp.monitordb.password", ConfigTools.encrypt(keys[0], "ocp"));
        setConfig("ocp.monitordb.public-key", keys[1]);
    }

    @AfterAll
    static void clearEnvironment() {
        List.of("JDBC_URL", "JDBC_USERNAME", "JDBC_PASSWORD", "spring.datasource.url", "spring.datasource.username",
            "spring.datasource.password", "spring.datasource.driver-class-name", "spring.sql.init.mode")
            .forEach(System::clearProperty);
    }

    /**
     * Only updates an existing row; a missing name changes nothing, which is why the multi-cluster
     * test inserts its new property instead.
     */
    static void setConfig(String name, String value) throws SQLException {
        metaSql.execute("UPDATE config_properties SET value = ? WHERE name = ?", value, name);
    }

    /**
     * Returns the first column of the first row as a String and fails when the query returns no
     * rows.
     */
    static String value(String sql, Object... args) throws SQLException {
        return (String) metaSql.query(sql, args).get(0).getFirstField();
    }

    /**
     * Closes the given data source in finally, so each DataSourceManager result is used for one
     * SELECT DATABASE() and then discarded.
     */
    static String currentDatabase(DataSource dataSource) throws SQLException {
        try {
            return (String) SQLUtils.queryRows(dataSource, "SELECT DATABASE()").get(0).getFirstField();
        } finally {
            SQLUtils.closeDataSource(dataSource);
        }
    }

    /**
     * Runs a full Bootstrap.start and closes it at once, returning the closed instance so callers
     * can still read getAction and getRestArgs.
     */
    static Bootstrap restart(String... args) {
        Bootstrap bootstrap = Bootstrap.start(args);
        bootstrap.close();
        return bootstrap;
    }

    @Test
    void dataSourcesFromEnvironment() throws Exception {
        // A jdbc:mysql URL must make the constructor throw; the finally restores the oceanbase URL
        // for the next line and for later tests.
        System.setProperty("JDBC_URL", "jdbc:mysql://" + SERVER + "/" + META_DB);
        try {
            assertThrows(IllegalArgumentException.class, DataSourceManager::new);
        } finally {
            System.setProperty("JDBC_URL", "jdbc:oceanbase://" + SERVER + "/" + META_DB);
        }
        DataSourceManager manager = new DataSourceManager();
        assertEquals(META_DB, currentDatabase(manager.createMetaDataSource()));
        // The MySQL data source is expected to land in the server's mysql schema rather than the
        // meta database.
        assertEquals("mysql", currentDatabase(manager.createMetaMysqlDataSource()));
        // Resolves to MONITOR_DB only because setup wrote ocp.monitordb.database into the meta
        // database.
        assertEquals(MONITOR_DB, currentDatabase(manager.createMonitorDataSource(meta)));
    }

    @Test
    void multiAzoneEnableStoresZonesAndDisableRemovesThem() throws Exception {
        String[] keys = ConfigTools.genKeyPair(512);
        // Only the six ocp.monitordb.* keys are expected to be stored below, so both the empty
        // ocp.site.url and not.a.zone.key must be left out.
        String settings = "{\"az1\": {\"ocp.monitordb.host\": \"127.0.0.1\", \"ocp.monitordb.port\": \"3306\", "
            + "\"ocp.monitordb.username\": \"ocp\", \"ocp.monitordb.password\": \"" + ConfigTools.encrypt(keys[0], "ocp")
            + "\", \"ocp.monitordb.public-key\": \"" + keys[1] + "\", \"ocp.monitordb.database\": \"" + MONITOR_DB
            + "\", \"ocp.site.url\": \"\", \"not.a.zone.key\": \"x\"}}";

        // --maz-settings-json takes its value from the next argument; Bootstrap consumes every maz
        // option and passes only --server.port=0 on.
        Bootstrap bootstrap = restart("--maz-enabled=true", "--maz-settings-json", settings, "--server.port=0");

        assertEquals(List.of("--server.port=0"), List.of(bootstrap.getRestArgs()));
        assertEquals("true", value("SELECT value FROM config_properties WHERE name = 'ocp.multi-az.enabled'"));
        List<String> stored = metaSql.query("SELECT c.`key` FROM maz_azone z JOIN maz_azone_config c "
                + "ON c.azone_id = z.id WHERE z.name = 'az1' ORDER BY c.`key`").stream()
            .map(r -> (String) r.getFirstField()).collect(Collectors.toList());
        assertEquals(List.of("ocp.monitordb.database", "ocp.monitordb.host", "ocp.monitordb.password",
            "ocp.monitordb.port", "ocp.monitordb.public-key", "ocp.monitordb.username"), stored);
        // Reads a zone property back through MazPropertyManager to confirm the stored rows are
        // usable, not merely present.
        assertEquals(MONITOR_DB, new MazPropertyManager(meta).getProperty("az1", "ocp.monitordb.database"));

        // Disabling must clear the flag and delete both zone tables' rows, leaving nothing behind
        // for other tests.
        restart("--maz-enabled=false");

        assertEquals("false", value("SELECT value FROM config_properties WHERE name = 'ocp.multi-az.enabled'"));
        assertTrue(metaSql.query("SELECT id FROM maz_azone").isEmpty());
        assertTrue(metaSql.query("SELECT id FROM maz_azone_config").isEmpty());
    }

    /**
     * The program started as OcpApplication.main starts it: the multi-cluster settings reach it, and so do
     * config_properties changed while it runs.
     */
    @Test
    void multiClusterStartAndLaterConfigChangesReachTheProgram() throws Exception {
        // prepareSpring runs the bootstrap and returns the arguments to hand to Spring; the
        // lower-case role is stored as STANDBY.
        String[] args = Bootstrap.prepareSpring(new String[] {"--mc-enabled=true", "--mc-cluster-id=7",
            "--mc-cluster-name", "c1", "--mc-cluster-role=standby", "--server.port=0"});

        String sql = "SELECT current_value FROM mc_ocp_cluster_config WHERE name = ?";
        assertEquals("true", value(sql, "ocp.multi-cluster.enabled"));
        assertEquals("7", value(sql, "ocp.cluster.id"));
        assertEquals("c1", value(sql, "ocp.cluster.name"));
        assertEquals("STANDBY", value(sql, "ocp.cluster.role"));

        String hidden = "logservice.cluster.parameter.hidden.names";
        String dml = "ocp.perf.sql-diag.dml-with-unnecessary-partition-config";
        // Try-with-resources closes the context even when an assertion fails, so the finally
        // cleanup runs against a stopped program.
        try (ConfigurableApplicationContext program = SpringApplication.run(OcpApplication.class, args)) {
            assertTrue(program.getBean(OcpClusterProperty.class).isMultiClusterModeEnabled());
            assertEquals("STANDBY", program.getEnvironment().getProperty("ocp.cluster.role"));
            LogServiceClusterService logService = program.getBean(LogServiceClusterService.class);
            DmlWithUnnecessaryPartitionDiagnoser diagnoser = program.getBean(DmlWithUnnecessaryPartitionDiagnoser.class);
            assertTrue(diagnoser.isEnable());

            // The hidden names row already exists and is updated, whereas the diagnoser key is
            // inserted; refreshAndPublish then pushes both changes to the running beans without a
            // restart.
            setConfig(hidden, "cluster_id");
            metaSql.execute("INSERT INTO config_properties (name, value) VALUES (?, ?)", dml, "{\"enabled\":false}");
            program.getBean(PropertyService.class).refreshAndPublish();

            List<String> shown = logService.listParameterMeta(null).stream().map(LogServiceParameterInfo::getName)
                .collect(Collectors.toList());
            // param_version must still be listed while cluster_id is now hidden; the list is
            // printed when the check fails.
            assertTrue(shown.contains("param_version") && !shown.contains("cluster_id"), shown.toString());
            assertFalse(diagnoser.isEnable());
        } finally {
            // Restores the hidden names and removes the inserted row so other tests see the
            // defaults.
            setConfig(hidden, null);
            metaSql.execute("DELETE FROM config_properties WHERE name = ?", dml);
        }
    }

    @Test
    void aiPropertiesFollowMonitorVersion() throws Exception {
        // Raising memstore_limit_percentage to 60 sets up the cap on vector memory checked below.
        cluster.execute("ALTER SYSTEM SET memstore_limit_percentage = 60");
        try {
            // The meta database is already installed, so a plain restart must SKIP installation
            // yet still write the AI properties.
            assertEquals(Action.SKIP, restart().getAction());

            String sql = "SELECT %s FROM AI_CONFIG_PROPERTIES WHERE NAME = ?";
            String version = (String) cluster.query("SELECT ob_version()").get(0).getFirstField();
            // The stored assistant version must equal the monitor cluster's ob_version().
            assertEquals(version, value(String.format(sql, "VALUE"), "ocp.ai.assistant.ob.version"));
            assertEquals("true", value(String.format(sql, "DEFAULT_VALUE"), "ocp.ai.enabled"));
            // configured 30, capped at 84 - 60
            assertEquals("24", cluster.query("SHOW PARAMETERS LIKE 'ob_vector_memory_limit_percentage'")
                .get(0).get("value"));
        } finally {
            // Resets both parameters so that later runs start without the raised memstore limit or
            // the capped vector value.
            cluster.execute("ALTER SYSTEM SET memstore_limit_percentage = 50, ob_vector_memory_limit_percentage = 0");
        }
    }
}
