package com.veldevel.ocp.perf.sql;

import com.veldevel.ocp.common.time.TimeUtils;
import com.veldevel.ocp.perf.sql.entity.PlanPhysicalExplainEntity;
import com.veldevel.ocp.perf.sql.param.QueryObPlanExplainParam;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Physical plan explains collected into the monitordb (ob_hist_plan_explain), in operator order.
 */
@Service
public class PlanExplainService {

    private static final BeanPropertyRowMapper<PlanPhysicalExplainEntity> MAPPER =
            new BeanPropertyRowMapper<>(PlanPhysicalExplainEntity.class);

    @Autowired
    @Qualifier("monitorJdbcTemplate")
    private JdbcTemplate monitorJdbcTemplate;

    public List<PlanPhysicalExplainEntity> getObExplainEntity(QueryObPlanExplainParam param) {
        StringBuilder sql = new StringBuilder("SELECT id, parent_id, depth, operator, object_owner, object_name, "
                + "object_alias, rows_count AS `rows`, cost, property FROM ob_hist_plan_explain "
                + "WHERE ob_cluster_id = ? AND cluster_name = ? AND ob_tenant_id = ? AND uid = ?");
        List<Object> args = new ArrayList<>(List.of(param.getObClusterId(), param.getClusterName(),
                param.getObTenantId(), param.getUid()));
        if (param.getStartTime() != null) {
            sql.append(" AND collect_time >= ?");
            args.add(TimeUtils.toUs(param.getStartTime()));
        }
        if (param.getEndTime() != null) {
            sql.append(" AND collect_time < ?");
            args.add(TimeUtils.toUs(param.getEndTime()));
        }
        sql.append(" ORDER BY id");
        return monitorJdbcTemplate.query(sql.toString(), MAPPER, args.toArray());
    }
}
