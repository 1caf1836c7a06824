/*
 * Reads and writes the G_GLOBAL rows of config_template through a JdbcTemplate the caller
 * supplies. Listing returns key/value pairs sorted by key, and a change is an update that falls
 * back to an insert.
 */
package com.veldevel.ocp.obsdk.accessor;

import com.veldevel.ocp.obsdk.accessor.binlog.model.BinlogConfig;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The binlog service's configuration kept in its metadb database (table config_template, one row per key at
 * global granularity).
 */
public class BinlogMetadbAccessor {

    /**
     * Only global rows are listed, ordered by key so callers get a stable order.
     */
    private static final String LIST = "SELECT key_name, value FROM config_template WHERE granularity = 'G_GLOBAL' "
            + "ORDER BY key_name";

    private static final String UPDATE = "UPDATE config_template SET value = ? WHERE key_name = ? "
            + "AND granularity = 'G_GLOBAL'";

    private static final String INSERT = "INSERT INTO config_template (key_name, value, granularity, scope) "
            + "VALUES (?, ?, 'G_GLOBAL', '')";

    private final JdbcTemplate jdbcTemplate;

    public BinlogMetadbAccessor(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    public List<BinlogConfig> listBinlogConfigs() {
        return jdbcTemplate.query(LIST, (rs, i) -> BinlogConfig.builder()
                .name(rs.getString("key_name"))
                .value(rs.getString("value"))
                .build());
    }

    public void modifyBinlogConfig(String name, String value) {
        // Upsert in two statements: when the update touched no global row for that key, a new
        // global row is inserted with an empty scope. Without the insert, a key not yet present
        // would never be stored.
        if (jdbcTemplate.update(UPDATE, value, name) == 0) {
            jdbcTemplate.update(INSERT, name, value);
        }
    }
}
