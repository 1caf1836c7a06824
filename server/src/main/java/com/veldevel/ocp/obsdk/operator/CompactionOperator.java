/*
 * Reads one tenant's major compaction state and starts a major freeze for a tenant by name. The
 * read binds the tenant id, maps the matching row of CDB_OB_MAJOR_COMPACTION into a model, turns
 * YES/NO flags into booleans and turns the status text into an enum. The freeze builds its
 * statement from the tenant name, which must first pass a character check.
 */
package com.veldevel.ocp.obsdk.operator;

import com.veldevel.ocp.obsdk.accessor.compaction.model.ObTenantCompaction;
import com.veldevel.ocp.obsdk.accessor.compaction.model.ObTenantCompactionStatus;
import com.veldevel.ocp.obsdk.util.ResultSets;

import java.util.List;
import java.util.Optional;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Major compaction of tenants (sys tenant).
 */
public class CompactionOperator {

    private static final String GET_TENANT_COMPACTION = "SELECT TENANT_ID, FROZEN_SCN, FROZEN_TIME, "
            + "GLOBAL_BROADCAST_SCN, LAST_SCN, LAST_FINISH_TIME, START_TIME, STATUS, IS_ERROR, IS_SUSPENDED "
            + "FROM oceanbase.CDB_OB_MAJOR_COMPACTION WHERE TENANT_ID = ?";

    private final JdbcTemplate jdbcTemplate;

    public CompactionOperator(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    public Optional<ObTenantCompaction> getObTenantCompaction(Long obTenantId) {
        // STATUS goes through ObTenantCompactionStatus.fromValue; IS_ERROR and IS_SUSPENDED are
        // true only for YES in any letter case.
        List<ObTenantCompaction> list = jdbcTemplate.query(GET_TENANT_COMPACTION, (rs, i) -> ObTenantCompaction.builder()
                .obTenantId(ResultSets.getLong(rs, "TENANT_ID"))
                .frozenScn(ResultSets.getLong(rs, "FROZEN_SCN"))
                .frozenTime(ResultSets.getOffsetDateTime(rs, "FROZEN_TIME"))
                .broadcastScn(ResultSets.getLong(rs, "GLOBAL_BROADCAST_SCN"))
                .lastScn(ResultSets.getLong(rs, "LAST_SCN"))
                .lastFinishTime(ResultSets.getOffsetDateTime(rs, "LAST_FINISH_TIME"))
                .startTime(ResultSets.getOffsetDateTime(rs, "START_TIME"))
                .status(ObTenantCompactionStatus.fromValue(rs.getString("STATUS")))
                .isError("YES".equalsIgnoreCase(rs.getString("IS_ERROR")))
                .isSuspended("YES".equalsIgnoreCase(rs.getString("IS_SUSPENDED")))
                .build(), obTenantId);
        // Empty when no row matches the id; if several rows came back, only the first is returned.
        return list.stream().findFirst();
    }

    /**
     * Starts a major compaction of one tenant (ALTER SYSTEM MAJOR FREEZE TENANT = name).
     */
    public void tenantMajorFreeze(String tenantName) {
        // The name is spliced into the statement text rather than bound as a parameter, which is
        // why it is checked first.
        jdbcTemplate.execute("ALTER SYSTEM MAJOR FREEZE TENANT = " + requireValidTenantName(tenantName));
    }

    private static String requireValidTenantName(String name) {
        // Accepts only letters, digits, underscore and dollar, at least one of them: tenant_1
        // passes, while "a b" or an empty string throws IllegalArgumentException. A null name
        // throws NullPointerException when matches is called.
        if (!name.matches("[A-Za-z0-9_$]+")) {
            throw new IllegalArgumentException("invalid tenant name: " + name);
        }
        return name;
    }
}
