package com.veldevel.ocp.perf.sql.diag;

import com.veldevel.ocp.perf.sql.model.SqlInfo;

public interface SqlTuningService {

    /**
     * Flushes the plan cache of one SQL on its tenant as the cluster's sys user.
     *
     * @return true when the flush statement ran
     */
    boolean flushPlanCacheBySystem(Long clusterId, String tenantName, SqlInfo sqlInfo);
}
