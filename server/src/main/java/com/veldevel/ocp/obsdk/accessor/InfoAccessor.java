/*
 * Runs single queries against the tenant through a JdbcTemplate supplied by the caller.
 */
package com.veldevel.ocp.obsdk.accessor;

import java.sql.Timestamp;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Facts of the tenant's session.
 */
public class InfoAccessor {

    private final JdbcTemplate jdbcTemplate;

    public InfoAccessor(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * The database's current time.
     */
    public Timestamp now() {
        // NOW(6) asks for microsecond precision, which the Timestamp result can hold.
        return jdbcTemplate.queryForObject("SELECT NOW(6)", Timestamp.class);
    }
}
