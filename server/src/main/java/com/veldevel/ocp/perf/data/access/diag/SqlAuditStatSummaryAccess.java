/*
 * Returns one summary entity of SQL audit statistics, either for a tenant over a time window or
 * for a SQL id. The tenant form comes in two versions: one takes an explicit timeout and minimum
 * freeze time, and a default method fills those two with fixed values and delegates to it.
 */
package com.veldevel.ocp.perf.data.access.diag;

import com.veldevel.ocp.perf.sql.diag.entity.SqlAuditStatSummaryEntity;
import com.veldevel.ocp.perf.sql.diag.param.SqlAuditSqlSummeryQueryParam;

public interface SqlAuditStatSummaryAccess {

    SqlAuditStatSummaryEntity queryByTenant(Integer timeoutUs, Integer minFreezeTime,
                                            Long obClusterId, String clusterName, Long obTenantId,
                                            Long startTimeUs, Long endTimeUs);

    default SqlAuditStatSummaryEntity queryByTenant(Long obClusterId, String clusterName, Long obTenantId,
                                                    Long startTimeUs, Long endTimeUs) {
        // 30 * 1000 * 1000 gives 30,000,000 and is passed as timeoutUs. In microseconds that is 30
        // seconds. It fits easily within the int limit of about 2.1 billion.
        int defaultTimeout = 30 * 1000 * 1000;
        int defaultFreezeTime = 0;
        // The two defaults go first because the full overload puts timeoutUs and minFreezeTime
        // before the cluster, tenant and time arguments.
        return this.queryByTenant(defaultTimeout, defaultFreezeTime,
                obClusterId, clusterName, obTenantId, startTimeUs, endTimeUs);
    }

    SqlAuditStatSummaryEntity queryBySqlId(SqlAuditSqlSummeryQueryParam queryParam);

}
