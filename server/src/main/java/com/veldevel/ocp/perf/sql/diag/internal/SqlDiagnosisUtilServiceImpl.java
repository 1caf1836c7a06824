/*
 * Finds which execution plans of one SQL statement already have diagnosis records in a time
 * window. Those plans are returned as a set of plan uid strings.
 */
package com.veldevel.ocp.perf.sql.diag.internal;

import com.veldevel.ocp.common.time.TimeUtils;
import com.veldevel.ocp.perf.sql.SqlDiagnosisUtilService;
import com.veldevel.ocp.perf.sql.SqlStatDataContext;
import com.veldevel.ocp.perf.data.access.diag.SqlDiagnosisAccess;
import com.veldevel.ocp.perf.sql.diag.entity.SqlDiagnosisEntity;
import com.veldevel.ocp.perf.sql.diag.param.DiagnosisQueryParam;
import com.veldevel.ocp.perf.sql.model.PlanUid;
import com.veldevel.ocp.perf.sql.param.QueryTopPlanParam;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;

@Slf4j
public class SqlDiagnosisUtilServiceImpl implements SqlDiagnosisUtilService {

    @Autowired
    private SqlDiagnosisAccess diagnosisDao;

    @Override
    public Set<String> getDiagnosedPlanUid(SqlStatDataContext context, QueryTopPlanParam param) {
        // The query is scoped by the context's cluster id, cluster name and tenant, plus the SQL
        // id. The window bounds are converted to microseconds.
        DiagnosisQueryParam diagnosisQueryParam = DiagnosisQueryParam.builder()
            .obClusterId(context.getObClusterId())
            .clusterName(context.getClusterName())
            .obTenantId(context.getObTenantId())
            .sqlId(param.getSqlId())
            .startTime(TimeUtils.toUs(param.getInterval().start))
            .endTime(TimeUtils.toUs(param.getInterval().end))
            .build();
        List<SqlDiagnosisEntity> sqlDiagnosisEntities = diagnosisDao.listDiagnosis(diagnosisQueryParam);

        // Each record becomes a plan uid built from server id, plan id and first load time. The
        // set collapses several records of one plan into a single entry.
        return sqlDiagnosisEntities.stream()
            .map(entity -> PlanUid.of(entity.getObServerId(), entity.getPlanId(), entity.getFirstLoadTime())
                .toString())
            .collect(Collectors.toSet());
    }
}
