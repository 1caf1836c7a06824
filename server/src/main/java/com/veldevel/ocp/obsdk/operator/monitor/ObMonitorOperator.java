/*
 * Reads latch, wait-event and memory-context counters from GV$ views and sums each one across
 * servers, so callers get one row per tenant and key. The three methods are independent: each runs
 * a fixed aggregate query and maps its rows to a model through a builder.
 */
package com.veldevel.ocp.obsdk.operator.monitor;

import com.veldevel.ocp.obsdk.operator.monitor.model.ObLatch;
import com.veldevel.ocp.obsdk.operator.monitor.model.ObSystemEvent;
import com.veldevel.ocp.obsdk.operator.monitor.model.ObTenantContextMemory;
import com.veldevel.ocp.obsdk.util.ResultSets;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Cumulative counters of the cluster (sys tenant), summed over its servers per tenant.
 */
public class ObMonitorOperator {

    /**
     * Grouped by CON_ID and NAME, so a latch seen on three servers becomes one row whose GETS is
     * the sum of the three servers' values.
     */
    private static final String LATCHES = "SELECT CON_ID, NAME, SUM(GETS) AS GETS, SUM(MISSES) AS MISSES, "
            + "SUM(SLEEPS) AS SLEEPS, SUM(IMMEDIATE_GETS) AS IMMEDIATE_GETS, SUM(IMMEDIATE_MISSES) AS IMMEDIATE_MISSES, "
            + "SUM(SPIN_GETS) AS SPIN_GETS, SUM(WAIT_TIME) AS WAIT_TIME FROM oceanbase.GV$LATCH GROUP BY CON_ID, NAME";

    /**
     * EVENT and WAIT_CLASS are grouped along with EVENT_ID so they can be selected.
     * TIME_WAITED_MICRO stays in microseconds and becomes timeWaitedUs.
     */
    private static final String SYSTEM_EVENTS = "SELECT CON_ID, EVENT_ID, EVENT, WAIT_CLASS, "
            + "SUM(TOTAL_WAITS) AS TOTAL_WAITS, SUM(TOTAL_TIMEOUTS) AS TOTAL_TIMEOUTS, "
            + "SUM(TIME_WAITED_MICRO) AS TIME_WAITED_MICRO FROM oceanbase.GV$SYSTEM_EVENT "
            + "GROUP BY CON_ID, EVENT_ID, EVENT, WAIT_CLASS";

    /**
     * Groups by TENANT_ID rather than CON_ID, and the summed COUNT column is aliased to CNT.
     */
    private static final String CONTEXT_MEMORY = "SELECT TENANT_ID, CTX_NAME, SUM(HOLD) AS HOLD, SUM(USED) AS USED, "
            + "SUM(COUNT) AS CNT FROM oceanbase.GV$OB_MEMORY GROUP BY TENANT_ID, CTX_NAME";

    private final JdbcTemplate jdbcTemplate;

    public ObMonitorOperator(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * One ObLatch per tenant and latch name, with obTenantId taken from CON_ID.
     */
    public List<ObLatch> listObLatches() {
        return jdbcTemplate.query(LATCHES, (rs, i) -> ObLatch.builder()
                .obTenantId(ResultSets.getLong(rs, "CON_ID"))
                .name(rs.getString("NAME"))
                .gets(ResultSets.getLong(rs, "GETS"))
                .misses(ResultSets.getLong(rs, "MISSES"))
                .sleeps(ResultSets.getLong(rs, "SLEEPS"))
                .immediateGets(ResultSets.getLong(rs, "IMMEDIATE_GETS"))
                .immediateMisses(ResultSets.getLong(rs, "IMMEDIATE_MISSES"))
                .spinGets(ResultSets.getLong(rs, "SPIN_GETS"))
                .waitTime(ResultSets.getLong(rs, "WAIT_TIME"))
                .build());
    }

    /**
     * One ObSystemEvent per tenant and event, with obTenantId taken from CON_ID.
     */
    public List<ObSystemEvent> listObSystemEvents() {
        return jdbcTemplate.query(SYSTEM_EVENTS, (rs, i) -> ObSystemEvent.builder()
                .obTenantId(ResultSets.getLong(rs, "CON_ID"))
                .eventId(ResultSets.getLong(rs, "EVENT_ID"))
                .eventName(rs.getString("EVENT"))
                .waitClass(rs.getString("WAIT_CLASS"))
                .totalWaits(ResultSets.getLong(rs, "TOTAL_WAITS"))
                .totalTimeouts(ResultSets.getLong(rs, "TOTAL_TIMEOUTS"))
                .timeWaitedUs(ResultSets.getLong(rs, "TIME_WAITED_MICRO"))
                .build());
    }

    /**
     * CNT carries the summed COUNT column into the count field.
     */
    public List<ObTenantContextMemory> listObTenantContextMemory() {
        return jdbcTemplate.query(CONTEXT_MEMORY, (rs, i) -> ObTenantContextMemory.builder()
                .obTenantId(ResultSets.getLong(rs, "TENANT_ID"))
                .context(rs.getString("CTX_NAME"))
                .hold(ResultSets.getLong(rs, "HOLD"))
                .used(ResultSets.getLong(rs, "USED"))
                .count(ResultSets.getLong(rs, "CNT"))
                .build());
    }
}
