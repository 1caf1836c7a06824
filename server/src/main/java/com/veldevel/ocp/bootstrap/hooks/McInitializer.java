/*
 * Runs after the spring data source is initialized and writes the startup "mc" options into rows
 * of mc_ocp_cluster_config. Enabling writes the given cluster id, name and role, then sets the
 * enabled flag to true; disabling writes only the flag as false. It also offers isEnabled and an
 * unregister step that marks the local cluster unregistered and empties the mc tables.
 */
package com.veldevel.ocp.bootstrap.hooks;

import com.veldevel.ocp.bootstrap.Bootstrap;
import com.veldevel.ocp.bootstrap.core.Action;
import com.veldevel.ocp.bootstrap.core.db.SqlAccessor;
import com.veldevel.ocp.bootstrap.core.def.Row;
import com.veldevel.ocp.bootstrap.db.DataSourceName;
import com.veldevel.ocp.bootstrap.spi.AfterDataInitializationHook;
import com.veldevel.ocp.bootstrap.util.SQLUtils;

import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

/**
 * Multi Cluster Initializer
 */
@Slf4j
public class McInitializer implements AfterDataInitializationHook {

    public static final String PARAM_NAME = "mc";

    /**
     * Names of rows in mc_ocp_cluster_config whose current_value is updated.
     */
    public static final String MC_ENABLED = "ocp.multi-cluster.enabled";

    public static final String CLUSTER_ID = "ocp.cluster.id";

    public static final String CLUSTER_NAME = "ocp.cluster.name";

    public static final String CLUSTER_ROLE = "ocp.cluster.role";

    public McInitializer() {
        log.info("McInitializer created");
    }

    @Override
    public void initialized(Action action, String dataSourceName) {
        DataSourceName spring = DataSourceName.SPRING;
        // Only the spring data source holds the cluster config table.
        if (!spring.dataSourceName().equals(dataSourceName)) {
            return;
        }
        Bootstrap bootstrap = Bootstrap.getInstance();
        DataSource dataSource = bootstrap.getDataSourceProvider().getDataSource(spring);
        // Null when "mc-enabled" was not passed, which autoInit treats as no change.
        McConfig config = (McConfig) bootstrap.getExtraParams(PARAM_NAME);
        // The helpers below work through a SqlAccessor rather than the raw data source.
        SqlAccessor sqlAccessor = SQLUtils.toSqlAccessor(dataSource);
        autoInit(sqlAccessor, config);
    }

    @Override
    public boolean runOnSkip() {
        // Runs on SKIP too, so the stored settings follow the startup options on every start.
        return true;
    }

    public void autoInit(SqlAccessor sqlAccessor, Object mcConfig) {
        if (mcConfig == null) {
            return;
        }
        McConfig config = (McConfig) mcConfig;
        if (config.enabled) {
            enable(sqlAccessor, config);
        } else {
            disable(sqlAccessor);
        }
    }

    public void enable(SqlAccessor sqlAccessor, McConfig mcConfig) {
        log.info("enable mc");
        try {
            // Null fields are not written, so earlier stored values stay.
            if (mcConfig.getClusterId() != null) {
                updateMcConfig(sqlAccessor, CLUSTER_ID, mcConfig.getClusterId().toString());
            }
            if (mcConfig.getClusterName() != null) {
                updateMcConfig(sqlAccessor, CLUSTER_NAME, mcConfig.getClusterName());
            }
            if (mcConfig.getClusterRole() != null) {
                // Example: role "primary" is stored as "PRIMARY"; toUpperCase uses the default
                // locale.
                updateMcConfig(sqlAccessor, CLUSTER_ROLE, mcConfig.getClusterRole().toUpperCase());
            }
            // Written last, so the flag turns true only after the cluster fields were written.
            updateMcConfig(sqlAccessor, MC_ENABLED, "true");
        } catch (Exception e) {
            throw new IllegalStateException("enable MC mode failed", e);
        }
    }

    public void disable(SqlAccessor sqlAccessor) {
        log.info("disable mc");
        try {
            // Id, name and role rows keep their current values.
            updateMcConfig(sqlAccessor, MC_ENABLED, "false");
        } catch (Exception e) {
            throw new IllegalStateException("disable MC mode failed", e);
        }
    }

    void updateMcConfig(SqlAccessor sqlAccessor, String name, String value) throws SQLException {
        // UPDATE only: if no row with that name exists, nothing is written and no error is raised.
        sqlAccessor.execute("UPDATE mc_ocp_cluster_config SET current_value=? WHERE name=?",
                new Object[]{value, name});
    }

    String getMcConfig(SqlAccessor sqlAccessor, String name) throws SQLException {
        List<Row> rows = sqlAccessor.query("SELECT current_value FROM mc_ocp_cluster_config WHERE name=?",
                new Object[]{name});
        // Null for a missing row, which isEnabled reads as false.
        if (rows.isEmpty()) {
            return null;
        }
        return (String) rows.get(0).getFirstField();
    }

    public boolean isEnabled(SqlAccessor sqlAccessor) throws SQLException {
        String enabled = getMcConfig(sqlAccessor, MC_ENABLED);
        if (enabled == null) {
            return false;
        }
        // Only "true" in any case counts as enabled.
        return Boolean.parseBoolean(enabled);
    }

    public void unregister(SqlAccessor sqlAccessor) {
        log.info("unregister mc");
        try {
            // Every status row is marked UNREGISTERED, then each WHERE 1 = 1 delete empties its
            // whole mc table, one statement at a time.
            sqlAccessor.execute("UPDATE mc_local_ocp_cluster_status SET register_status='UNREGISTERED'", new Object[0]);
            sqlAccessor.execute("DELETE FROM mc_ob_tenant WHERE 1 = 1", new Object[0]);
            sqlAccessor.execute("DELETE FROM mc_ob_cluster_obproxy WHERE 1 = 1", new Object[0]);
            sqlAccessor.execute("DELETE FROM mc_obproxy_cluster WHERE 1 = 1", new Object[0]);
            sqlAccessor.execute("DELETE FROM mc_ob_cluster WHERE 1 = 1", new Object[0]);
            sqlAccessor.execute("DELETE FROM mc_ocp_cluster WHERE 1 = 1", new Object[0]);
            sqlAccessor.execute("DELETE FROM mc_replication_task_instance WHERE 1 = 1", new Object[0]);
            sqlAccessor.execute("DELETE FROM mc_replication_task_definition WHERE 1 = 1", new Object[0]);
            sqlAccessor.execute("DELETE FROM mc_distributed_lock WHERE 1 = 1", new Object[0]);
        } catch (Exception e) {
            throw new IllegalStateException("unregister MC failed", e);
        }
    }

}
