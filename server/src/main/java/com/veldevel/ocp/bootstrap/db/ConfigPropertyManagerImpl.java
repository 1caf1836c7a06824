/*
 * Runs plain SQL through SqlAccessor, one connection per call, and turns each SQLException into an
 * IllegalStateException naming the property.
 */
package com.veldevel.ocp.bootstrap.db;

import com.veldevel.ocp.bootstrap.core.db.SqlAccessor;
import com.veldevel.ocp.bootstrap.core.def.Row;

import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

/**
 * Works on the meta database's config_properties table, the one Spring's PropertyService reads.
 */
public class ConfigPropertyManagerImpl implements ConfigPropertyManager {

    private final SqlAccessor sqlAccessor;

    public ConfigPropertyManagerImpl(DataSource metaDataSource) {
        this.sqlAccessor = new SqlAccessor(metaDataSource);
    }

    @Override
    public String getProperty(String key) {
        try {
            List<Row> rows = sqlAccessor.query("SELECT value, default_value FROM config_properties WHERE name = ?",
                key);
            if (rows.isEmpty()) {
                return null;
            }
            // Labels are matched case-insensitively by Row; a stored null value falls back to
            // default_value, so a property with both null reads as null, just like a missing one.
            Object value = rows.get(0).get("value");
            return (String) (value != null ? value : rows.get(0).get("default_value"));
        } catch (SQLException e) {
            throw new IllegalStateException("read config property " + key + " failed", e);
        }
    }

    /**
     * Sets the value, adding the property when the table does not hold it yet.
     */
    @Override
    public void updateProperty(String key, String value) {
        try {
            // Upsert in MySQL syntax, relying on a unique key that includes name; a new row gets
            // only name and value, leaving other columns to the table defaults.
            sqlAccessor.execute("INSERT INTO config_properties (name, value) VALUES (?, ?) "
                + "ON DUPLICATE KEY UPDATE value = VALUES(value)", key, value);
        } catch (SQLException e) {
            throw new IllegalStateException("update config property " + key + " failed", e);
        }
    }
}
