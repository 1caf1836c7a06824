/*
 * Answers existence questions with a bound COUNT(*) against information_schema and turns the count
 * into a boolean.
 */
package com.veldevel.ocp.obsdk.accessor;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Whether schema objects exist in the tenant.
 */
public class ObjectAccessor {

    private static final String DATABASE_EXISTS = "SELECT COUNT(*) FROM information_schema.SCHEMATA "
            + "WHERE SCHEMA_NAME = ?";

    private static final String TABLE_EXISTS = "SELECT COUNT(*) FROM information_schema.TABLES "
            + "WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?";

    private final JdbcTemplate jdbcTemplate;

    public ObjectAccessor(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    public boolean isDatabaseExist(String databaseName) {
        Long count = jdbcTemplate.queryForObject(DATABASE_EXISTS, Long.class, databaseName);
        // A null count reads as not found. Any count above zero reads as found, so duplicate rows
        // still give true.
        return count != null && count > 0;
    }

    public boolean isTableExist(String databaseName, String tableName) {
        // Both names are bound and must match together, so a table of that name in another schema
        // is not counted.
        Long count = jdbcTemplate.queryForObject(TABLE_EXISTS, Long.class, databaseName, tableName);
        return count != null && count > 0;
    }
}
