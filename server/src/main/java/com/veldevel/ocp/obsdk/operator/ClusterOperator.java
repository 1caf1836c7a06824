/*
 * Runs two fixed queries over sys tenant views, one for each server's identity and state and one
 * for its capacity and assignment, and maps every row through a builder into a model object. Both
 * queries sort by zone, then IP, then port, so the two lists come back ordered by the same keys.
 * The class keeps no state besides the template it is given.
 */
package com.veldevel.ocp.obsdk.operator;

import com.veldevel.ocp.obsdk.operator.cluster.model.ObServer;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObServerResourceStats;
import com.veldevel.ocp.obsdk.util.ResultSets;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The cluster's servers, as the sys tenant sees them.
 */
public class ClusterOperator {

    /**
     * WITH_ROOTSERVER comes back as text and is turned into a boolean in listServers.
     */
    private static final String LIST_SERVERS = "SELECT ID, SVR_IP, SVR_PORT, SQL_PORT, ZONE, STATUS, WITH_ROOTSERVER, "
            + "BUILD_VERSION, START_SERVICE_TIME, STOP_TIME FROM oceanbase.DBA_OB_SERVERS ORDER BY ZONE, SVR_IP, SVR_PORT";

    /**
     * Uses the same sort keys as LIST_SERVERS, so the two result lists are ordered alike.
     */
    private static final String SERVER_RESOURCES = "SELECT SVR_IP, SVR_PORT, ZONE, CPU_CAPACITY, CPU_ASSIGNED, "
            + "MEM_CAPACITY, MEM_ASSIGNED, DATA_DISK_CAPACITY, DATA_DISK_IN_USE, LOG_DISK_CAPACITY, LOG_DISK_IN_USE "
            + "FROM oceanbase.GV$OB_SERVERS ORDER BY ZONE, SVR_IP, SVR_PORT";

    /**
     * The template belongs to the ObOperator that creates this object, and every operator it hands
     * out shares it.
     */
    private final JdbcTemplate jdbcTemplate;

    public ClusterOperator(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * Returns one ObServer per row of DBA_OB_SERVERS, or an empty list when the view has no rows.
     * Numbers and times are read through ResultSets helpers and strings are read directly.
     * withRootserver is true only for the text YES in any letter case; NO, any other text or null
     * gives false.
     */
    public List<ObServer> listServers() {
        return jdbcTemplate.query(LIST_SERVERS, (rs, i) -> ObServer.builder()
                .id(ResultSets.getLong(rs, "ID"))
                .ip(rs.getString("SVR_IP"))
                .port(ResultSets.getInt(rs, "SVR_PORT"))
                .sqlPort(ResultSets.getInt(rs, "SQL_PORT"))
                .zone(rs.getString("ZONE"))
                .status(rs.getString("STATUS"))
                .withRootserver("YES".equalsIgnoreCase(rs.getString("WITH_ROOTSERVER")))
                .buildVersion(rs.getString("BUILD_VERSION"))
                .startServiceTime(ResultSets.getOffsetDateTime(rs, "START_SERVICE_TIME"))
                .stopTime(ResultSets.getOffsetDateTime(rs, "STOP_TIME"))
                .build());
    }

    /**
     * Capacity and assignment of CPU, memory and disks per server.
     */
    public List<ObServerResourceStats> listServerResources() {
        // Each row becomes one ObServerResourceStats: CPU capacity and assignment are read as
        // doubles, and memory and disk figures as longs.
        return jdbcTemplate.query(SERVER_RESOURCES, (rs, i) -> ObServerResourceStats.builder()
                .svrIp(rs.getString("SVR_IP"))
                .svrPort(ResultSets.getInt(rs, "SVR_PORT"))
                .zone(rs.getString("ZONE"))
                .cpuCapacity(ResultSets.getDouble(rs, "CPU_CAPACITY"))
                .cpuAssigned(ResultSets.getDouble(rs, "CPU_ASSIGNED"))
                .memCapacity(ResultSets.getLong(rs, "MEM_CAPACITY"))
                .memAssigned(ResultSets.getLong(rs, "MEM_ASSIGNED"))
                .dataDiskCapacity(ResultSets.getLong(rs, "DATA_DISK_CAPACITY"))
                .dataDiskInUse(ResultSets.getLong(rs, "DATA_DISK_IN_USE"))
                .logDiskCapacity(ResultSets.getLong(rs, "LOG_DISK_CAPACITY"))
                .logDiskInUse(ResultSets.getLong(rs, "LOG_DISK_IN_USE"))
                .build());
    }
}
