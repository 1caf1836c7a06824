package com.veldevel.ocp.obsdk.operator;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Cluster parameters (sys tenant).
 */
public class ParameterOperator {

    private final JdbcTemplate jdbcTemplate;

    public ParameterOperator(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * ALTER SYSTEM SET name = 'value' for the whole cluster. The name must be a plain identifier; the value is
     * sent as a quoted string.
     */
    public void setClusterParameter(String name, String value) {
        if (name == null || !name.matches("[A-Za-z_][A-Za-z0-9_]*")) {
            throw new IllegalArgumentException("invalid parameter name: " + name);
        }
        jdbcTemplate.execute("ALTER SYSTEM SET " + name + " = '" + escape(value) + "'");
    }

    private static String escape(String value) {
        return value == null ? "" : value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * The value of a cluster parameter (SHOW PARAMETERS LIKE 'name'), or null when the cluster has none.
     */
    public String getClusterParameterValue(String name) {
        if (name == null || !name.matches("[A-Za-z_][A-Za-z0-9_]*")) {
            throw new IllegalArgumentException("invalid parameter name: " + name);
        }
        List<String> values = jdbcTemplate.query("SHOW PARAMETERS LIKE '" + name + "'",
                (rs, i) -> rs.getString("value"));
        return values.isEmpty() ? null : values.get(0);
    }
}
