/*
 * Fetches a cluster's outline operations from the metadb in one query. The cluster's tenants are
 * indexed by metadb id, and their ids become the IN list of the query. Each row is mapped back to
 * an Outline that carries the tenant's name and ob tenant id. The window is half-open and rows
 * come oldest first.
 */
package com.veldevel.ocp.perf.sql.diag.internal;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.perf.sql.diag.OutlineService;
import com.veldevel.ocp.perf.sql.diag.model.Outline;

import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Reads the outline history the platform keeps in the metadb table ob_outline_history.
 */
@Service
public class OutlineServiceImpl implements OutlineService {

    @Autowired
    @Qualifier("metaJdbcTemplate")
    private JdbcTemplate metaJdbcTemplate;

    @Override
    public List<Outline> getOutlineHistory(ObClusterEntity cluster, OffsetDateTime startTime, OffsetDateTime endTime,
            boolean includeDropped) {
        // Tenant ids must be distinct, since toMap throws IllegalStateException on a repeated key.
        Map<Long, ObTenantEntity> tenants = cluster.getTenants().stream()
                .collect(Collectors.toMap(ObTenantEntity::getId, t -> t));
        // A cluster without tenants would produce an empty IN list, so it returns before querying.
        if (tenants.isEmpty()) {
            return Collections.emptyList();
        }
        // Argument order follows the placeholders: every tenant id first, then the start and end
        // of the window.
        List<Object> args = new ArrayList<>(tenants.keySet());
        args.add(Timestamp.from(startTime.toInstant()));
        args.add(Timestamp.from(endTime.toInstant()));
        // For three tenants the list reads IN (?,?,?); without includeDropped only CREATE
        // operations remain.
        String sql = "SELECT tenant_id, ob_db_id, outline_id, database_name, outline_name, sql_id, sql_text, "
                + "concurrent_num, plan_uid, plan_collect_time_us, operator_name, outline_type, operation_type, "
                + "create_time FROM ob_outline_history WHERE tenant_id IN ("
                + String.join(",", Collections.nCopies(tenants.size(), "?"))
                + ") AND create_time >= ? AND create_time < ?"
                + (includeDropped ? "" : " AND operation_type = 'CREATE'") + " ORDER BY create_time";
        return metaJdbcTemplate.query(sql, (rs, i) -> {
            // Rows are keyed by the metadb tenant id, so this map supplies the tenant's name and
            // ob tenant id.
            ObTenantEntity tenant = tenants.get(rs.getLong("tenant_id"));
            Outline o = new Outline();
            o.setTenantName(tenant.getName());
            o.setObTenantId(tenant.getObTenantId());
            // getObject keeps a NULL column as null rather than turning it into 0.
            o.setObDbId(rs.getObject("ob_db_id", Long.class));
            o.setOutlineId(rs.getObject("outline_id", Long.class));
            o.setDbName(rs.getString("database_name"));
            o.setOutlineName(rs.getString("outline_name"));
            o.setSqlId(rs.getString("sql_id"));
            o.setSqlText(rs.getString("sql_text"));
            o.setConcurrentNum(rs.getObject("concurrent_num", Long.class));
            o.setPlanUid(rs.getString("plan_uid"));
            o.setPlanCollectTimeUs(rs.getObject("plan_collect_time_us", Long.class));
            o.setOperatorName(rs.getString("operator_name"));
            o.setType(rs.getString("outline_type"));
            o.setStatus(rs.getString("operation_type"));
            // create_time is returned as its instant at the UTC offset.
            o.setCreateTime(rs.getTimestamp("create_time").toInstant().atOffset(ZoneOffset.UTC));
            return o;
        }, args.toArray());
    }
}
