/*
 * Reads plan-cache rows through the monitor JdbcTemplate and maps each row onto PlanEntity by
 * property name. Every query starts from the shared SELECT text, appends its own WHERE, ORDER BY
 * and LIMIT, and binds values by position, so placeholders and arguments must stay in the same
 * order. The four neighbour lookups share one private builder that differs only in the hash column
 * compared and the direction searched. Single-plan lookups return the first row or null.
 */
package com.veldevel.ocp.perf.data.access.sql;

import com.veldevel.ocp.perf.sql.entity.PlanEntity;
import com.veldevel.ocp.perf.sql.monitordb.param.QueryPlan;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.NotImplementedException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Plans in the monitordb table ob_hist_plan_cache_plan.
 *
 * <p>Times are microseconds.
 */
@ConditionalOnExpression("!'${ocp.env}'.equalsIgnoreCase('oas')")
@Service
public class PlanDbAccessImpl implements PlanAccess {

    /**
     * The aliases give MAPPER the names it matches against PlanEntity properties, with underscored
     * names mapping to camelCase. The trailing space lets each query append WHERE directly.
     */
    private static final String SELECT = "SELECT seq, ob_cluster_id, cluster_name, ob_tenant_id, ob_server_id, ob_db_id, "
            + "sql_id, plan_id, plan_hash, plan_union_hash, plan_type AS type, first_load_time, executions, "
            + "cpu_time AS cpu_time_us, elapsed_time AS elapsed_time_us, collect_time FROM ob_hist_plan_cache_plan ";

    /**
     * Shared by every query in this class. Columns with no matching property are skipped.
     */
    private static final BeanPropertyRowMapper<PlanEntity> MAPPER = new BeanPropertyRowMapper<>(PlanEntity.class);

    @Autowired
    @Qualifier("monitorJdbcTemplate")
    private JdbcTemplate monitorJdbcTemplate;

    /**
     * Plans of a tenant first loaded in [startTimeUs, endTimeUs) and collected since collectTimeUs,
     * ordered per server and SQL by first load; at most limit rows. Arguments by position:
     * (collectTimeUs, obClusterId, clusterName, obTenantId, startTimeUs, endTimeUs, limit, timeoutUs).
     */
    @Override
    public List<PlanEntity> queryIncrementByTenant(Long collectTimeUs, Long obClusterId, String clusterName,
            Long obTenantId, Long startTimeUs, Long endTimeUs, Long limit, Integer timeoutUs) {
        // Placeholders run cluster, name, tenant, collect_time, start, end, limit, so the
        // arguments are bound in that order rather than in the method's. A null limit binds
        // Long.MAX_VALUE, which in effect removes the cap. With startTimeUs 1000 and endTimeUs
        // 2000, first_load_time 1000 through 1999 match.
        return monitorJdbcTemplate.query(SELECT + "WHERE ob_cluster_id = ? AND cluster_name = ? AND ob_tenant_id = ? "
                + "AND collect_time >= ? AND first_load_time >= ? AND first_load_time < ? "
                + "ORDER BY ob_server_id, ob_db_id, sql_id, first_load_time LIMIT ?", MAPPER,
                obClusterId, clusterName, obTenantId, collectTimeUs, startTimeUs, endTimeUs,
                limit == null ? Long.MAX_VALUE : limit);
    }

    /**
     * Plans of one SQL collected since collectTimeUs, newest first. Arguments by position:
     * (collectTimeUs, obClusterId, clusterName, obTenantId, obDbId, sqlId, timeoutUs).
     */
    @Override
    public List<PlanEntity> queryBySqlAudit(Long collectTimeUs, Long obClusterId, String clusterName, Long obTenantId,
            Long obDbId, String sqlId, Integer timeoutUs) {
        // collectTimeUs is bound last to match the placeholder order. There is no LIMIT, so every
        // matching plan comes back.
        return monitorJdbcTemplate.query(SELECT + "WHERE ob_cluster_id = ? AND cluster_name = ? AND ob_tenant_id = ? "
                + "AND ob_db_id = ? AND sql_id = ? AND collect_time >= ? ORDER BY first_load_time DESC", MAPPER,
                obClusterId, clusterName, obTenantId, obDbId, sqlId, collectTimeUs);
    }

    /**
     * The latest plan of the same SQL on the same server, database and plan type first loaded in
     * [startTimeUs, endTimeUs) with another plan hash. Arguments by position: (collectTimeUs,
     * obClusterId, clusterName, obTenantId, obDbId, obServerId, sqlId, type, startTimeUs, endTimeUs,
     * timeoutUs, planHash).
     */
    @Override
    public PlanEntity queryLast(Long collectTimeUs, Long obClusterId, String clusterName, Long obTenantId,
            Long obDbId, Long obServerId, String sqlId, Integer type, Long startTimeUs, Long endTimeUs,
            Integer timeoutUs, Long planHash) {
        // false selects the backward search: the latest differing plan at or after startTimeUs and
        // before endTimeUs.
        return neighbour("plan_hash", planHash, obClusterId, clusterName, obTenantId, obDbId, obServerId, sqlId,
                type, startTimeUs, endTimeUs, false);
    }

    /**
     * As queryLast, with another plan union hash.
     */
    @Override
    public PlanEntity queryLastByPlanUnionHash(Long collectTimeUs, Long obClusterId, String clusterName,
            Long obTenantId, Long obDbId, Long obServerId, String sqlId, Integer type, Long startTimeUs,
            Long endTimeUs, Integer timeoutUs, String planUnionHash) {
        // Same search as queryLast, but it compares plan_union_hash. The String hash binds through
        // the same Object parameter of neighbour.
        return neighbour("plan_union_hash", planUnionHash, obClusterId, clusterName, obTenantId, obDbId, obServerId,
                sqlId, type, startTimeUs, endTimeUs, false);
    }

    /**
     * The earliest plan of the same SQL on the same server, database and plan type first loaded in
     * (startTimeUs, endTimeUs) with another plan hash. Arguments by position as queryLast.
     */
    @Override
    public PlanEntity queryNext(Long collectTimeUs, Long obClusterId, String clusterName, Long obTenantId,
            Long obDbId, Long obServerId, String sqlId, Integer type, Long startTimeUs, Long endTimeUs,
            Integer timeoutUs, Long planHash) {
        // true selects the forward search, which excludes a plan loaded exactly at startTimeUs.
        return neighbour("plan_hash", planHash, obClusterId, clusterName, obTenantId, obDbId, obServerId, sqlId,
                type, startTimeUs, endTimeUs, true);
    }

    /**
     * Forward counterpart of queryLastByPlanUnionHash: returns the earliest plan in (startTimeUs,
     * endTimeUs) whose plan_union_hash differs.
     */
    @Override
    public PlanEntity queryNextByPlanUnionHash(Long collectTimeUs, Long obClusterId, String clusterName,
            Long obTenantId, Long obDbId, Long obServerId, String sqlId, Integer type, Long startTimeUs,
            Long endTimeUs, Integer timeoutUs, String planUnionHash) {
        return neighbour("plan_union_hash", planUnionHash, obClusterId, clusterName, obTenantId, obDbId, obServerId,
                sqlId, type, startTimeUs, endTimeUs, true);
    }

    /**
     * Builds one lookup for a plan next to a given hash: same SQL, server, database and plan type,
     * a different value in hashColumn, and a first_load_time window whose lower bound and sort
     * direction depend on next. hashColumn is spliced into the SQL text, while every value is
     * bound. The query asks for at most one row, so the list holds zero or one element.
     */
    private PlanEntity neighbour(String hashColumn, Object hash, Long obClusterId, String clusterName,
            Long obTenantId, Long obDbId, Long obServerId, String sqlId, Integer type, Long startTimeUs,
            Long endTimeUs, boolean next) {
        // List.of rejects null elements, so all six identifiers must be non-null. type and hash
        // are added afterwards with add, which accepts null.
        List<Object> args = new ArrayList<>(List.of(obClusterId, clusterName, obTenantId, obDbId, obServerId, sqlId));
        // <=> is MySQL's null-safe equality. A null type matches rows whose plan_type is null. NOT
        // (col <=> ?) counts a stored null hash as different from a non-null argument, keeping the
        // row where plain != would drop it.
        StringBuilder sql = new StringBuilder(SELECT).append("WHERE ob_cluster_id = ? AND cluster_name = ? "
                + "AND ob_tenant_id = ? AND ob_db_id = ? AND ob_server_id = ? AND sql_id = ? AND plan_type <=> ? "
                + "AND NOT (").append(hashColumn).append(" <=> ?)");
        // type and then hash follow the six identifiers, matching the placeholder order above.
        args.add(type);
        args.add(hash);
        if (next) {
            // Strict lower bound: with startTimeUs 100, a plan loaded at 100 is skipped and one at
            // 101 can be returned. Ascending order makes the result the earliest plan.
            sql.append(" AND first_load_time > ? AND first_load_time < ? ORDER BY first_load_time LIMIT 1");
        } else {
            // Inclusive lower bound with descending order returns the latest plan. In [100, 200),
            // a plan at 100 qualifies and one at 200 does not.
            sql.append(" AND first_load_time >= ? AND first_load_time < ? ORDER BY first_load_time DESC LIMIT 1");
        }
        args.add(startTimeUs);
        args.add(endTimeUs);
        List<PlanEntity> plans = monitorJdbcTemplate.query(sql.toString(), MAPPER, args.toArray());
        // null when no other plan exists in the window.
        return plans.isEmpty() ? null : plans.get(0);
    }

    @Override
    public List<PlanEntity> queryGroup(Long collectTimeUs, Long obClusterId, String clusterName, Long obTenantId,
            Timestamp fromTimeIncluded, Integer timeoutUs) {
        throw new NotImplementedException("queryGroup");
    }

    @Override
    public List<PlanEntity> queryIncrementBySql(QueryPlan query) {
        // List.of fails on a null element, so cluster, name, tenant, SQL id and both times are
        // required. The optional filters below are added only when set.
        List<Object> args = new ArrayList<>(List.of(query.getObClusterId(), query.getClusterName(),
                query.getObTenantId(), query.getSqlId(), query.getStartTimeUs(), query.getEndTimeUs()));
        StringBuilder sql = new StringBuilder(SELECT).append("WHERE ob_cluster_id = ? AND cluster_name = ? "
                + "AND ob_tenant_id = ? AND sql_id = ? AND first_load_time >= ? AND first_load_time < ?");
        // Each optional condition appends its placeholder and its value together, keeping SQL and
        // arguments in step.
        if (query.getObServerId() != null) {
            sql.append(" AND ob_server_id = ?");
            args.add(query.getObServerId());
        }
        if (query.getObDbId() != null) {
            sql.append(" AND ob_db_id = ?");
            args.add(query.getObDbId());
        }
        // ORDER BY must precede LIMIT. Without a limit, every matching plan is returned, oldest
        // first.
        sql.append(" ORDER BY first_load_time");
        if (query.getLimit() != null) {
            sql.append(" LIMIT ?");
            args.add(query.getLimit());
        }
        return monitorJdbcTemplate.query(sql.toString(), MAPPER, args.toArray());
    }

    @Override
    public List<PlanEntity> queryIncrement(Long collectTimeUs, Long startTimeUs, Long endTimeUs, Long limit,
            Integer timeoutUs) {
        throw new NotImplementedException("queryIncrement");
    }

    @Override
    public PlanEntity querySingle(Long collectTimeUs, Long obClusterId, String clusterName, Long obTenantId,
            Long obServerId, Long obDbId, Long planId, Long firstLoadTime) {
        throw new NotImplementedException("querySingle");
    }

    @Override
    public PlanEntity querySingleByPlanUnionHash(Long collectTimeUs, Long obClusterId, String clusterName,
            Long obTenantId, Long obServerId, Long obDbId, String sqlId, String planUnionHash) {
        throw new NotImplementedException("querySingleByPlanUnionHash");
    }
}
