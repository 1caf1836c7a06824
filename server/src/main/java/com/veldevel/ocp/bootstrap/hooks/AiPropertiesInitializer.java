/*
 * Runs before the monitor data source is initialized and stores facts about the monitor OceanBase
 * version in the meta database. It reads the monitor version, writes it into AI_CONFIG_PROPERTIES,
 * and sets the default of the AI-enabled flag to whether that version is at least 4.3.5.2. For
 * those versions it also sets the monitor tenant's vector memory limit from meta config, clamped
 * against the tenant's memstore percentage. Each write catches and logs its own failure, so one
 * failing step does not stop the later ones.
 */
package com.veldevel.ocp.bootstrap.hooks;

import com.veldevel.ocp.bootstrap.Bootstrap;
import com.veldevel.ocp.bootstrap.core.Action;
import com.veldevel.ocp.bootstrap.core.config.env.Version;
import com.veldevel.ocp.bootstrap.core.db.SqlAccessor;
import com.veldevel.ocp.bootstrap.core.def.Row;
import com.veldevel.ocp.bootstrap.db.DataSourceName;
import com.veldevel.ocp.bootstrap.spi.BeforeMonitorDataSourceInitializationHook;
import com.veldevel.ocp.bootstrap.util.SQLUtils;

import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class AiPropertiesInitializer implements BeforeMonitorDataSourceInitializationHook {

    private static final String SUPPORT_AI_VERSION = "4.3.5.2";
    private static final String UPDATE_AI_DB_OB_VERSION =
            "UPDATE AI_CONFIG_PROPERTIES SET VALUE = ? WHERE NAME = 'ocp.ai.assistant.ob.version'";
    private static final String UPDATE_AI_ENABLED_DEFAULT_VALUE =
            "UPDATE AI_CONFIG_PROPERTIES SET DEFAULT_VALUE = ? WHERE NAME = 'ocp.ai.enabled'";
    private static final String ALTER_VECTOR_INDEX_MEMORY_PERCENT =
            "ALTER SYSTEM SET ob_vector_memory_limit_percentage = ?";
    private static final String SELECT_MEMSTORE_MEMORY_PERCENT =
            "SHOW PARAMETERS LIKE 'memstore_limit_percentage'";
    private static final String SELECT_VECTOR_INDEX_MEMORY_PERCENT_CONFIG =
            "SELECT default_value, value FROM AI_CONFIG_PROPERTIES "
            + "WHERE name = 'ocp.ai.assistant.vector.index.memory.percentage'";

    @Override
    public void beforeInitialized(Action action, String dataSourceName) {
        // The hook is called for every data source; only the monitor one is handled, and other
        // names return at once.
        if (!DataSourceName.MONITOR.dataSourceName().equals(dataSourceName)) {
            return;
        }
        Bootstrap bootstrap = Bootstrap.getInstance();
        DataSource monitorDataSource = bootstrap.getDataSourceProvider().getDataSource(DataSourceName.MONITOR);
        Version aiDbVersion = SQLUtils.getObVersion(monitorDataSource);
        // Without a version nothing is written to the meta database, not even the version row.
        if (aiDbVersion == null) {
            log.warn("Failed to get ai db version");
            return;
        }
        DataSource metaDataSource = bootstrap.getDataSourceProvider().getDataSource(DataSourceName.META);
        SqlAccessor metaSqlAccessor = SQLUtils.toSqlAccessor(metaDataSource);

        // These two updates run for any readable version; only the vector memory change below is
        // gated by version.
        updateAIDbVersion(metaSqlAccessor, aiDbVersion);
        updateAiEnabledDefaultValue(metaSqlAccessor, aiDbVersion);

        if (aiDbVersion.afterOrEqual(Version.fromString(SUPPORT_AI_VERSION))) {
            SqlAccessor monitorSqlAccessor = SQLUtils.toSqlAccessor(monitorDataSource);
            alterVectorIndexMemoryPercentage(metaSqlAccessor, monitorSqlAccessor);
        }
    }

    /**
     * Any exception, including a number-format failure or an empty query result, is logged and not
     * rethrown, so startup continues with the tenant setting unchanged.
     */
    private void alterVectorIndexMemoryPercentage(SqlAccessor metaSqlAccessor, SqlAccessor monitorSqlAccessor) {
        try {
            Integer percentage = getVectorIndexMemoryPercentage(metaSqlAccessor);
            Integer memstorePercentage = getMemstoreMemoryPercentage(monitorSqlAccessor);
            // ob_vector_memory_percentage <= 84 - ob_memstore_percentage, min is 1
            percentage = Math.max(1, Math.min(percentage, 84 - memstorePercentage));
            log.info("Set tenant ob_vector_memory_limit_percentage to {}", percentage);
            monitorSqlAccessor.execute((ALTER_VECTOR_INDEX_MEMORY_PERCENT), percentage);
        } catch (Exception ex) {
            log.warn("Alter vector index memory percentage failed", ex);
        }
    }

    private Integer getMemstoreMemoryPercentage(SqlAccessor sqlAccessor) throws SQLException {
        List<Row> result = sqlAccessor.query(SELECT_MEMSTORE_MEMORY_PERCENT);
        // Takes the "value" column of the first row as a String; an empty result throws
        // IndexOutOfBoundsException, which the caller catches.
        return Integer.parseInt((String) result.get(0).get("value"));
    }

    private Integer getVectorIndexMemoryPercentage(SqlAccessor sqlAccessor) throws SQLException {
        List<Row> rows = sqlAccessor.query(SELECT_VECTOR_INDEX_MEMORY_PERCENT_CONFIG);
        // A set "value" takes precedence over "default_value"; the query must return at least one
        // row or get(0) throws.
        Object value = rows.get(0).get("value");
        if (value == null) {
            value = rows.get(0).get("default_value");
        }
        // 默认OB租户内存分配 30%
        return value == null ? 30 : Integer.parseInt((String) value);
    }

    private void updateAIDbVersion(SqlAccessor sqlAccessor, Version version) {
        try {
            // Stores the version as its string form, so the config row always reflects the version
            // last read at startup.
            sqlAccessor.execute(UPDATE_AI_DB_OB_VERSION, version.getVersionString());
        } catch (Exception ex) {
            log.warn("Update ai db ob version failed, ob version:{}", version, ex);
        }
    }

    private void updateAiEnabledDefaultValue(SqlAccessor sqlAccessor, Version version) {
        try {
            // The flag is written as the string "true" or "false", matching the same version
            // threshold that gates the vector memory change.
            boolean enabled = version.afterOrEqual(Version.fromString(SUPPORT_AI_VERSION));
            sqlAccessor.execute(UPDATE_AI_ENABLED_DEFAULT_VALUE, Boolean.toString(enabled));
        } catch (Exception ex) {
            log.warn("Update ai enabled default value failed, ob version:{}", version, ex);
        }
    }

}
