package com.veldevel.ocp.perf.sql.diag.internal.diagnoser;

import com.veldevel.ocp.common.lang.Pair;
import com.veldevel.ocp.common.time.Interval;
import com.veldevel.ocp.common.time.TimeUtils;
import com.veldevel.ocp.obops.tenant.model.Tenant;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObServer;
import com.veldevel.ocp.perf.data.access.sql.PlanAccess;
import com.veldevel.ocp.perf.sql.entity.PlanEntity;
import com.veldevel.ocp.perf.sql.entity.SqlAuditRawStatEntity;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlAuditRawStatList;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Diagnose index generation SQL, to generate diagnosis result.
 */
@Slf4j
abstract class AbstractSqlIndexDiagnoser extends AbstractDiagnoser {


    @Autowired
    protected PlanAccess planDao;

    /**
     * @param entity sql audit raw stat
     * @return all plans of the sql stat
     */
    protected List<PlanEntity> getSqlPlan(SqlAuditRawStatEntity entity, long startTimeUs) {
        // Plans are looked up from the UTC start of that day. For example, a start time of 15:30
        // UTC becomes 00:00 UTC of the same day, which also covers plans recorded earlier that
        // day.
        startTimeUs = TimeUtils.toUs(TimeUtils.atUtcStartOfDay(TimeUtils.usToInstant(startTimeUs)));
        return planDao.queryBySqlAudit(startTimeUs, entity.getObClusterId(), entity.getClusterName(),
                entity.getObTenantId(), entity.getObDbId(), entity.getSqlId(), diagnoseProperties.getQueryTimeout());
    }

    /**
     * Create SQL Audit query parameter.
     *
     * @param target       database and server
     * @param diagInterval diag interval
     * @return query param
     */
    abstract QuerySqlAuditRawStatList getSqlAuditQueryParam(Pair<Tenant, ObServer> target, Interval diagInterval);

    /**
     * Find SQLs that need diagnose.
     *
     * @param target       database and server
     * @param diagInterval diag interval
     * @return SQL audits to be diagnose
     */
    @Override
    public List<SqlAuditRawStatEntity> getDiagnoseTargets(Pair<Tenant, ObServer> target, Interval diagInterval) {
        // Uses the index-detection query with subclass-built parameters. Only a non-empty result
        // is logged.
        List<SqlAuditRawStatEntity> entities = rawStatDao.queryForIndexDetection(getSqlAuditQueryParam(target, diagInterval));
        if (entities.size() > 0) {
            log.info("{}, Found out {} targets of {}, between :{},{}", getDiagType(), entities.size(), target,
                    diagInterval, getSqlAuditQueryParam(target, diagInterval));
        }
        return entities;
    }
}
