/*
 * Records and checks which definitions were applied to each data source, in one table of the meta
 * database. createTable must run before the other methods, since all of them read or write that
 * table. A definition counts as applied only when its data source, type, name and checksum all
 * match a row, so a definition whose checksum changed reads as not applied. definitionApplied
 * upserts the row for the definition. beginAction and endAction only log.
 */
package com.veldevel.ocp.bootstrap.progress;

import com.veldevel.ocp.bootstrap.core.Action;
import com.veldevel.ocp.bootstrap.core.config.DataConfig;
import com.veldevel.ocp.bootstrap.core.db.SqlAccessor;

import java.sql.SQLException;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

/**
 * Keeps in the meta database which definitions were applied to which data source, with their checksums, and
 * as ProgressHandler records each definition DbInitializer applies.
 */
@Slf4j
public class DefinitionHistory implements ProgressHandler {

    /**
     * The primary key leaves out the checksum, so each data source keeps one row per type and
     * name, and a new checksum replaces the old one; IF NOT EXISTS lets createTable run on every
     * start.
     */
    private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS bootstrap_definition_history ("
        + "data_source_name VARCHAR(128) NOT NULL, type VARCHAR(64) NOT NULL, name VARCHAR(255) NOT NULL, "
        + "checksum VARCHAR(64) NOT NULL, applied_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP, "
        + "PRIMARY KEY (data_source_name, type, name))";

    private final SqlAccessor sqlAccessor;

    public DefinitionHistory(DataSource metaDataSource) {
        this.sqlAccessor = new SqlAccessor(metaDataSource);
    }

    public void createTable() throws SQLException {
        sqlAccessor.execute(CREATE_TABLE);
    }

    /**
     * True when the data source has no row at all, for example on its first initialization.
     */
    public boolean isEmpty(String dataSourceName) throws SQLException {
        return sqlAccessor.query("SELECT 1 FROM bootstrap_definition_history WHERE data_source_name = ? LIMIT 1",
            dataSourceName).isEmpty();
    }

    public boolean applied(String dataSourceName, DataConfig.Definition definition) throws SQLException {
        return !sqlAccessor.query("SELECT 1 FROM bootstrap_definition_history "
                + "WHERE data_source_name = ? AND type = ? AND name = ? AND checksum = ?",
            dataSourceName, definition.getType(), definition.getName(), definition.getChecksum()).isEmpty();
    }

    @Override
    public void beginAction(String dataSourceName, Action action) {
        log.info("{}: {} begins", dataSourceName, action);
    }

    @Override
    public void definitionApplied(String dataSourceName, DataConfig.Definition definition) {
        try {
            // On a repeated key the row's checksum and applied_time are overwritten instead of the
            // insert failing on the primary key.
            sqlAccessor.execute("INSERT INTO bootstrap_definition_history (data_source_name, type, name, checksum) "
                    + "VALUES (?, ?, ?, ?) ON DUPLICATE KEY UPDATE checksum = VALUES(checksum), "
                    + "applied_time = CURRENT_TIMESTAMP",
                dataSourceName, definition.getType(), definition.getName(), definition.getChecksum());
        } catch (SQLException e) {
            // The interface method cannot throw SQLException, so the failure is wrapped and still
            // reaches the caller.
            throw new IllegalStateException("record " + definition.getName() + " of " + dataSourceName + " failed", e);
        }
    }

    @Override
    public void endAction(String dataSourceName, Action action, Throwable e) {
        // A null e means the action succeeded.
        if (e == null) {
            log.info("{}: {} done", dataSourceName, action);
        } else {
            log.error("{}: {} failed", dataSourceName, action, e);
        }
    }
}
