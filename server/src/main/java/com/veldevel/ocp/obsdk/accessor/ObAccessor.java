/*
 * Builds one JdbcTemplate from the connection settings at construction. Each topic method then
 * returns a new accessor around that template, so every accessor made from one ObAccessor uses the
 * same login and tenant.
 */
package com.veldevel.ocp.obsdk.accessor;

import com.veldevel.ocp.obsdk.connector.ConnectProperties;
import com.veldevel.ocp.obsdk.connector.ObConnectors;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Access to one tenant of a cluster as one of its users, grouped by topic.
 */
public class ObAccessor {

    private final ConnectProperties connectProperties;

    private final JdbcTemplate jdbcTemplate;

    public ObAccessor(ConnectProperties connectProperties) {
        this.connectProperties = connectProperties;
        // The template is made once and shared. ObConnectors' data source opens a connection only
        // when a statement runs, so constructing this object does not reach the server.
        this.jdbcTemplate = ObConnectors.jdbcTemplate(connectProperties);
    }

    public ConnectProperties getConnectProperties() {
        return connectProperties;
    }

    public JdbcTemplate getJdbcTemplate() {
        return jdbcTemplate;
    }

    /**
     * Topic accessors hold only the template, so a new one per call carries no state over from the
     * last.
     */
    public InfoAccessor info() {
        return new InfoAccessor(jdbcTemplate);
    }

    public ObjectAccessor object() {
        return new ObjectAccessor(jdbcTemplate);
    }

    public DatabaseAccessor database() {
        return new DatabaseAccessor(jdbcTemplate);
    }

    public UserAccessor user() {
        return new UserAccessor(jdbcTemplate);
    }

    public StatsGatherAccessor statsGather() {
        return new StatsGatherAccessor(jdbcTemplate);
    }

    public BinlogMetadbAccessor binlogMetadb() {
        return new BinlogMetadbAccessor(jdbcTemplate);
    }
}
