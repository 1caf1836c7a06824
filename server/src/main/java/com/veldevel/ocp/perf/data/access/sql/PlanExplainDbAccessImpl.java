/*
 * Looks up the explain rows of one physical plan through the monitor JdbcTemplate. The public
 * lookups turn their key fields into a uid string and hand it to the private query. That method
 * adds the optional collect_time bounds and maps each row onto PlanPhysicalExplainEntity by
 * property name.
 */
package com.veldevel.ocp.perf.data.access.sql;

import com.veldevel.ocp.perf.sql.entity.PlanPhysicalExplainEntity;
import com.veldevel.ocp.perf.sql.model.PlanUid;
import com.veldevel.ocp.perf.sql.model.PlanUnionHashUid;
import com.veldevel.ocp.perf.sql.monitordb.param.QueryExplainByPlan;
import com.veldevel.ocp.perf.sql.monitordb.param.QueryExplainByPlanUnionHash;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Physical plan explains in the monitordb table ob_hist_plan_explain, keyed by the plan's uid (PlanUid or
 * PlanUnionHashUid form), in operator order. The optional window bounds collect_time (µs).
 */
@ConditionalOnExpression("!'${ocp.env}'.equalsIgnoreCase('oas')")
@Service
public class PlanExplainDbAccessImpl implements PlanExplainAccess<PlanPhysicalExplainEntity> {

    /**
     * Shared by every lookup here. The `rows` alias in the query is backquoted so the server reads
     * it as an identifier rather than a keyword.
     */
    private static final BeanPropertyRowMapper<PlanPhysicalExplainEntity> MAPPER =
            new BeanPropertyRowMapper<>(PlanPhysicalExplainEntity.class);

    @Autowired
    @Qualifier("monitorJdbcTemplate")
    private JdbcTemplate monitorJdbcTemplate;

    @Override
    public List<PlanPhysicalExplainEntity> queryByPlan(QueryExplainByPlan query) {
        // The uid text comes from PlanUid.toString() over server, plan id and first load time. It
        // must equal the stored uid column exactly.
        return query(query.obClusterId, query.clusterName, query.obTenantId,
                PlanUid.of(query.obServerId, query.planId, query.firstLoadTimeUs).toString(), query.startTimeUs,
                query.endTimeUs);
    }

    @Override
    public List<PlanPhysicalExplainEntity> queryByPlanUnionHash(QueryExplainByPlanUnionHash query) {
        // This key uses server, database, SQL id and plan union hash. Plan id and load time play
        // no part in it.
        return query(query.obClusterId, query.clusterName, query.obTenantId,
                PlanUnionHashUid.of(query.obServerId, query.obDbId, query.sqlId, query.planUnionHash).toString(),
                query.startTimeUs, query.endTimeUs);
    }

    @Override
    public List<PlanPhysicalExplainEntity> queryByPlanUnionHashAndSqlId(QueryExplainByPlanUnionHash query) {
        // Runs the same lookup, because the union-hash uid already carries the SQL id.
        return queryByPlanUnionHash(query);
    }

    /**
     * cluster, name, tenant and uid go through List.of, so none of them may be null. A null window
     * bound leaves that side open.
     */
    private List<PlanPhysicalExplainEntity> query(Long obClusterId, String clusterName, Long obTenantId, String uid,
            Long startTimeUs, Long endTimeUs) {
        StringBuilder sql = new StringBuilder("SELECT id, parent_id, depth, operator, object_owner, object_name, "
                + "object_alias, rows_count AS `rows`, cost, property FROM ob_hist_plan_explain "
                + "WHERE ob_cluster_id = ? AND cluster_name = ? AND ob_tenant_id = ? AND uid = ?");
        List<Object> args = new ArrayList<>(List.of(obClusterId, clusterName, obTenantId, uid));
        // With startTimeUs 1000 and endTimeUs null, only rows collected at or after 1000 match.
        // Each bound appends its placeholder and value together, keeping them aligned.
        if (startTimeUs != null) {
            sql.append(" AND collect_time >= ?");
            args.add(startTimeUs);
        }
        if (endTimeUs != null) {
            sql.append(" AND collect_time < ?");
            args.add(endTimeUs);
        }
        sql.append(" ORDER BY id");
        return monitorJdbcTemplate.query(sql.toString(), MAPPER, args.toArray());
    }
}
