/*
 * Reads per-unit resource figures for every tenant and, for clusters before 4.0, per-server
 * replica totals. The first method maps each row of GV$OB_UNITS to an ObUnitStats. The second
 * aggregates the partition meta table by tenant and server and maps each group to an
 * ObUnitPartitionStats. Neither method takes arguments or keeps state between calls.
 */
package com.veldevel.ocp.obsdk.operator;

import com.veldevel.ocp.obsdk.operator.stats.model.ObUnitPartitionStats;
import com.veldevel.ocp.obsdk.operator.stats.model.ObUnitStats;
import com.veldevel.ocp.obsdk.util.ResultSets;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Resource use of the units of every tenant (sys tenant).
 */
public class StatsOperator {

    /**
     * Sorting by tenant, zone and IP keeps each tenant's units together in the result.
     */
    private static final String ALL_UNIT_STATS = "SELECT UNIT_ID, TENANT_ID, SVR_IP, SVR_PORT, ZONE, MAX_CPU, MIN_CPU, "
            + "MEMORY_SIZE, LOG_DISK_SIZE, DATA_DISK_IN_USE, LOG_DISK_IN_USE FROM oceanbase.GV$OB_UNITS "
            + "ORDER BY TENANT_ID, ZONE, SVR_IP";

    /** Before 4.0: partition replicas per tenant and server from the meta table (role 1 is the leader). */
    private static final String ALL_UNIT_PARTITION_STATS = "SELECT tenant_id, svr_ip, svr_port, "
            + "SUM(required_size) AS required_size, SUM(CASE WHEN role = 1 THEN 1 ELSE 0 END) AS leader_count, "
            + "COUNT(*) AS replica_count FROM oceanbase.__all_virtual_meta_table "
            + "GROUP BY tenant_id, svr_ip, svr_port";

    private final JdbcTemplate jdbcTemplate;

    public StatsOperator(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * Returns one entry per unit row, or an empty list when the view is empty.
     */
    public List<ObUnitStats> allUnitStats() {
        return jdbcTemplate.query(ALL_UNIT_STATS, (rs, i) -> ObUnitStats.builder()
                .unitId(ResultSets.getLong(rs, "UNIT_ID"))
                .tenantId(ResultSets.getLong(rs, "TENANT_ID"))
                .svrIp(rs.getString("SVR_IP"))
                .svrPort(ResultSets.getInt(rs, "SVR_PORT"))
                .zone(rs.getString("ZONE"))
                .maxCpu(ResultSets.getDouble(rs, "MAX_CPU"))
                .minCpu(ResultSets.getDouble(rs, "MIN_CPU"))
                .memorySize(ResultSets.getLong(rs, "MEMORY_SIZE"))
                .logDiskSize(ResultSets.getLong(rs, "LOG_DISK_SIZE"))
                .dataDiskInUse(ResultSets.getLong(rs, "DATA_DISK_IN_USE"))
                .logDiskInUse(ResultSets.getLong(rs, "LOG_DISK_IN_USE"))
                .build());
    }

    /**
     * Each row is one (tenant, server) group. Required sizes are summed, leader_count counts rows
     * with role 1, and replica_count counts all rows. For example, three replicas on one server,
     * one of them a leader, give a leader count of 1 and a total of 3.
     */
    public List<ObUnitPartitionStats> allUnitPartitionStats() {
        // The lowercase labels match the aliases and columns in ALL_UNIT_PARTITION_STATS.
        return jdbcTemplate.query(ALL_UNIT_PARTITION_STATS, (rs, i) -> ObUnitPartitionStats.builder()
                .obTenantId(ResultSets.getLong(rs, "tenant_id"))
                .serverIp(rs.getString("svr_ip"))
                .serverPort(ResultSets.getInt(rs, "svr_port"))
                .requiredSize(ResultSets.getLong(rs, "required_size"))
                .leaderReplicaCount(ResultSets.getLong(rs, "leader_count"))
                .totalReplicaCount(ResultSets.getLong(rs, "replica_count"))
                .build());
    }
}
