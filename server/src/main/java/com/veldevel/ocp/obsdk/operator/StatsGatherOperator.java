/*
 * Counts tables that have optimizer statistics, lists global statistics preferences, and counts
 * tables with stale statistics per tenant, all from CDB views. The two counts differ only by a
 * filter that drops schemas owned by the system. The stale-table query formats a timeout hint into
 * its text and binds the day threshold as a parameter.
 */
package com.veldevel.ocp.obsdk.operator;

import com.veldevel.ocp.obsdk.operator.statsgather.model.NoUpdatedStatsGatherStatistics;
import com.veldevel.ocp.obsdk.operator.statsgather.model.TenantPrefs;
import com.veldevel.ocp.obsdk.util.ResultSets;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Optimizer statistics of every tenant (sys tenant): table counts, stale tables and preferences.
 */
public class StatsGatherOperator {

    private static final String TOTAL_WITH_INNER = "SELECT COUNT(*) FROM oceanbase.CDB_TAB_STATISTICS "
            + "WHERE CON_ID = ? AND OBJECT_TYPE = 'TABLE'";

    /**
     * Appends the owner filter to TOTAL_WITH_INNER, so both counts share the tenant and
     * object-type conditions.
     */
    private static final String TOTAL_WITHOUT_INNER = TOTAL_WITH_INNER
            + " AND OWNER NOT IN ('oceanbase', 'mysql', 'information_schema', '__recyclebin', 'SYS', 'LBACSYS', "
            + "'ORAAUDITOR', '__public')";

    private static final String TENANT_PREFS = "SELECT PNAME, PVALUE FROM oceanbase.CDB_OB_GLOBAL_PREFS "
            + "WHERE CON_ID = ?";

    /** Tables not analyzed for the given number of days (or never), per tenant. */
    private static final String NO_UPDATED = "SELECT /*+ QUERY_TIMEOUT(%d) */ CON_ID, COUNT(*) AS CNT "
            + "FROM oceanbase.CDB_TAB_STATISTICS WHERE OBJECT_TYPE = 'TABLE' "
            + "AND (LAST_ANALYZED IS NULL OR LAST_ANALYZED < NOW() - INTERVAL ? DAY) GROUP BY CON_ID";

    private final JdbcTemplate jdbcTemplate;

    public StatsGatherOperator(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * COUNT(*) always returns one row, so a tenant with no tables gives 0, not an empty result.
     */
    public Long getStatsGatherTotalCountWithInnerTable(Long obTenantId) {
        return jdbcTemplate.queryForObject(TOTAL_WITH_INNER, Long.class, obTenantId);
    }

    public Long getStatsGatherTotalCountWithoutInnerTable(Long obTenantId) {
        return jdbcTemplate.queryForObject(TOTAL_WITHOUT_INNER, Long.class, obTenantId);
    }

    public List<TenantPrefs> getTenantPrefs(Long obTenantId) {
        return jdbcTemplate.query(TENANT_PREFS, (rs, i) -> TenantPrefs.builder()
                .name(rs.getString("PNAME"))
                .value(rs.getString("PVALUE"))
                .build(), obTenantId);
    }

    /**
     * Only tenants with at least one stale table appear in the list, because the query groups
     * existing rows by CON_ID.
     */
    public List<NoUpdatedStatsGatherStatistics> getNoUpdatedStatsGatherStatistics(Integer noUpdatedDays,
            long timeoutSeconds) {
        // The hint takes microseconds, so 30 seconds becomes 30,000,000. Timeouts above about 9.2
        // trillion seconds would overflow the long.
        long timeoutUs = timeoutSeconds * 1_000_000L;
        // The timeout is formatted into the SQL text as a number, while noUpdatedDays is bound to
        // the INTERVAL placeholder.
        return jdbcTemplate.query(String.format(NO_UPDATED, timeoutUs),
                (rs, i) -> NoUpdatedStatsGatherStatistics.builder()
                        .tenantId(ResultSets.getLong(rs, "CON_ID"))
                        .noUpdatedCount(ResultSets.getLong(rs, "CNT"))
                        .build(), noUpdatedDays);
    }
}
