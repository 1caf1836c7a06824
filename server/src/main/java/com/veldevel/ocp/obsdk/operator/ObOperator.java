/*
 * Turns connection settings into a single JdbcTemplate and hands that template to per-topic
 * operators. Each accessor builds a new operator over the same template, so every operator uses
 * the same connection setup. The operators hold nothing but the template, so callers can create
 * them per use or keep them.
 */
package com.veldevel.ocp.obsdk.operator;

import com.veldevel.ocp.obsdk.connector.ConnectProperties;
import com.veldevel.ocp.obsdk.connector.ObConnectors;
import com.veldevel.ocp.obsdk.operator.monitor.ObMonitorOperator;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Operations on a cluster as its sys tenant (or another tenant's administrator), grouped by topic.
 */
public class ObOperator {

    private final ConnectProperties connectProperties;

    private final JdbcTemplate jdbcTemplate;

    public ObOperator(ConnectProperties connectProperties) {
        this.connectProperties = connectProperties;
        // The template is built once, here, and every operator returned below is given this same
        // instance.
        this.jdbcTemplate = ObConnectors.jdbcTemplate(connectProperties);
    }

    public ConnectProperties getConnectProperties() {
        return connectProperties;
    }

    public JdbcTemplate getJdbcTemplate() {
        return jdbcTemplate;
    }

    /**
     * Runs a trivial query, so a cluster that can't be reached fails here.
     */
    public void checkConnection() {
        // queryForObject throws if the statement fails, so a cluster that can't be reached or
        // logged into surfaces as an exception from this call.
        jdbcTemplate.queryForObject("SELECT 1", Integer.class);
    }

    /**
     * Each call returns a new operator, and the only state it holds is the shared template.
     */
    public ClusterOperator cluster() {
        return new ClusterOperator(jdbcTemplate);
    }

    public CompactionOperator compaction() {
        return new CompactionOperator(jdbcTemplate);
    }

    public ParameterOperator parameter() {
        return new ParameterOperator(jdbcTemplate);
    }

    public ResourceOperator resource() {
        return new ResourceOperator(jdbcTemplate);
    }

    public StatsOperator stats() {
        return new StatsOperator(jdbcTemplate);
    }

    public TenantOperator tenant() {
        return new TenantOperator(jdbcTemplate);
    }

    public StatsGatherOperator statsGather() {
        return new StatsGatherOperator(jdbcTemplate);
    }

    public ObMonitorOperator monitor() {
        return new ObMonitorOperator(jdbcTemplate);
    }
}
