/*
 * Declares lookups of SQL tuning advice over a time window, scoped to a whole cluster or to one
 * tenant, with a default method that picks the scope.
 */
package com.veldevel.ocp.perf.oas;

import com.veldevel.ocp.perf.oas.model.SqlTuningAdvice;

import java.time.OffsetDateTime;
import java.util.List;

public interface OasSqlTuningService {

    default List<SqlTuningAdvice> getSqlTuningAdvices(
            Long clusterId, Long tenantId, OffsetDateTime startTime, OffsetDateTime endTime, Integer limit) {
        // A null tenant ID selects the cluster-wide lookup and any non-null ID selects the tenant
        // lookup, with the other arguments passed unchanged.
        if (tenantId != null) {
            return getSqlTuningAdvicesForTenant(clusterId, tenantId, startTime, endTime, limit);
        } else {
            return getSqlTuningAdvicesForCluster(clusterId, startTime, endTime, limit);
        }
    }

    List<SqlTuningAdvice> getSqlTuningAdvicesForCluster(
            Long clusterId, OffsetDateTime startTime, OffsetDateTime endTime, Integer limit);

    List<SqlTuningAdvice> getSqlTuningAdvicesForTenant(
            Long clusterId, Long tenantId, OffsetDateTime startTime, OffsetDateTime endTime, Integer limit);

}
