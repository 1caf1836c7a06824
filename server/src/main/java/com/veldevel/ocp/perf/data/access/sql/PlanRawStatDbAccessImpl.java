/*
 * Reads per-plan stat rows for one tenant and a begin_interval_time window through the monitor
 * JdbcTemplate. Each public method picks a filter for a SQL, a plan or a plan union hash and
 * builds the matching arguments with args. It then passes both to query, which adds the sort and,
 * for latest lookups, a one-row limit. The base SELECT already holds five placeholders, so every
 * argument list starts with cluster, name, tenant, start and end, in that order, followed by the
 * filter's values.
 */
package com.veldevel.ocp.perf.data.access.sql;

import com.veldevel.ocp.perf.sql.entity.PlanRawStatEntity;
import com.veldevel.ocp.perf.sql.monitordb.param.QueryPlanRawStatByPlan;
import com.veldevel.ocp.perf.sql.monitordb.param.QueryPlanRawStatByPlanUnionHash;
import com.veldevel.ocp.perf.sql.monitordb.param.QueryPlanRawStatBySql;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Per-plan stats of each collection window in the monitordb table ob_hist_plan_cache_stat_0, oldest
 * window first; the latest* queries return the newest window in range, or null.
 */
@ConditionalOnExpression("!'${ocp.env}'.equalsIgnoreCase('oas')")
@Service
public class PlanRawStatDbAccessImpl implements PlanRawStatAccess {

    /**
     * The aliases give MAPPER the property names start_time_us, end_time_us, cpu_time_us and
     * elapsed_time_us. The window is half-open: [0, 60000000) keeps a row starting at 0 and drops
     * one starting at 60000000.
     */
    private static final String SELECT = "SELECT ob_cluster_id, cluster_name, ob_tenant_id, ob_server_id, ob_db_id, "
            + "sql_id, plan_id, first_load_time, plan_hash, plan_union_hash, begin_interval_time AS start_time_us, "
            + "end_interval_time AS end_time_us, executions, cpu_time AS cpu_time_us, elapsed_time AS elapsed_time_us "
            + "FROM ob_hist_plan_cache_stat_0 WHERE ob_cluster_id = ? AND cluster_name = ? AND ob_tenant_id = ? "
            + "AND begin_interval_time >= ? AND begin_interval_time < ?";

    private static final BeanPropertyRowMapper<PlanRawStatEntity> MAPPER =
            new BeanPropertyRowMapper<>(PlanRawStatEntity.class);

    @Autowired
    @Qualifier("monitorJdbcTemplate")
    private JdbcTemplate monitorJdbcTemplate;

    /**
     * latest flips the order to descending and caps the result at one row, so the caller gets the
     * newest window. Otherwise every matching row comes back oldest first.
     */
    private List<PlanRawStatEntity> query(String filter, boolean latest, List<Object> args) {
        String sql = SELECT + filter + (latest ? " ORDER BY begin_interval_time DESC LIMIT 1" : " ORDER BY begin_interval_time");
        return monitorJdbcTemplate.query(sql, MAPPER, args.toArray());
    }

    /**
     * List.of rejects nulls, so the five leading values and every extra value must be non-null.
     */
    private static List<Object> args(Long obClusterId, String clusterName, Long obTenantId, Long startTimeUs,
            Long endTimeUs, Object... more) {
        List<Object> args = new ArrayList<>(List.of(obClusterId, clusterName, obTenantId, startTimeUs, endTimeUs));
        args.addAll(List.of(more));
        return args;
    }

    @Override
    public List<PlanRawStatEntity> queryListBySql(QueryPlanRawStatBySql q) {
        List<Object> args = args(q.getObClusterId(), q.getClusterName(), q.getObTenantId(), q.getStartTimeUs(),
                q.getEndTimeUs(), q.getSqlId());
        // sql_id is required. Server and database are appended only when given, each with its
        // value, keeping placeholders and arguments aligned.
        StringBuilder filter = new StringBuilder(" AND sql_id = ?");
        if (q.getObServerId() != null) {
            filter.append(" AND ob_server_id = ?");
            args.add(q.getObServerId());
        }
        if (q.getObDbId() != null) {
            filter.append(" AND ob_db_id = ?");
            args.add(q.getObDbId());
        }
        return query(filter.toString(), false, args);
    }

    @Override
    public List<PlanRawStatEntity> queryListByPlan(QueryPlanRawStatByPlan q) {
        // A plan is keyed by server, plan id and first load time. The three values follow the five
        // leading arguments in that order.
        return query(" AND ob_server_id = ? AND plan_id = ? AND first_load_time = ?", false, args(q.getObClusterId(),
                q.getClusterName(), q.getObTenantId(), q.getStartTimeUs(), q.getEndTimeUs(), q.getObServerId(),
                q.getPlanId(), q.getFirstLoadTime()));
    }

    @Override
    public List<PlanRawStatEntity> queryListByPlanUnionHash(QueryPlanRawStatByPlanUnionHash q) {
        // The union-hash key is server, database, SQL id and hash, bound in that order.
        return query(" AND ob_server_id = ? AND ob_db_id = ? AND sql_id = ? AND plan_union_hash = ?", false,
                args(q.getObClusterId(), q.getClusterName(), q.getObTenantId(), q.getStartTimeUs(), q.getEndTimeUs(),
                        q.getObServerId(), q.getObDbId(), q.getSqlId(), q.getPlanUnionHash()));
    }

    @Override
    public PlanRawStatEntity queryLatestByPlan(QueryPlanRawStatByPlan q) {
        List<PlanRawStatEntity> rows = query(" AND ob_server_id = ? AND plan_id = ? AND first_load_time = ?", true,
                args(q.getObClusterId(), q.getClusterName(), q.getObTenantId(), q.getStartTimeUs(), q.getEndTimeUs(),
                        q.getObServerId(), q.getPlanId(), q.getFirstLoadTime()));
        // null when the plan has no stats in the window.
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Override
    public PlanRawStatEntity queryLatestByPlanUnionHash(QueryPlanRawStatByPlanUnionHash q) {
        List<PlanRawStatEntity> rows = query(" AND ob_server_id = ? AND ob_db_id = ? AND sql_id = ? "
                + "AND plan_union_hash = ?", true, args(q.getObClusterId(), q.getClusterName(), q.getObTenantId(),
                q.getStartTimeUs(), q.getEndTimeUs(), q.getObServerId(), q.getObDbId(), q.getSqlId(),
                q.getPlanUnionHash()));
        // null when no window in range holds this union hash.
        return rows.isEmpty() ? null : rows.get(0);
    }
}
