package com.veldevel.ocp.perf.sql;

import com.veldevel.ocp.perf.sql.param.QueryTopPlanParam;

import java.util.Set;

public interface SqlDiagnosisUtilService {

    /**
     * Uids (PlanUid form) of the plans of one SQL that already have a diagnosis in the query window.
     */
    Set<String> getDiagnosedPlanUid(SqlStatDataContext context, QueryTopPlanParam param);
}
