/*
 * Declares how SQL tuning advice is fetched for a time window, either across a whole cluster or
 * for one tenant, with a default method choosing which of the two abstract lookups to call.
 */
package com.veldevel.ocp.diagnosis;

import com.veldevel.ocp.diagnosis.model.SqlTuningAdvice;

import java.time.OffsetDateTime;
import java.util.List;

public interface DiagSqlTuningService {
    default List<SqlTuningAdvice> getSqlTuningAdvices(Long obClusterId, Long obTenantId,
            OffsetDateTime startTimeExclude, OffsetDateTime endTimeInclude, Integer limit) {
        // A null tenant id selects the cluster-wide lookup; any non-null id goes to the tenant
        // lookup, passing the same window and limit.
        if (obTenantId != null) {
            return getSqlTuningAdvicesForTenant(obClusterId, obTenantId,
                    startTimeExclude, endTimeInclude, limit);
        } else {
            return getSqlTuningAdvicesForCluster(obClusterId, startTimeExclude, endTimeInclude, limit);
        }
    }

    List<SqlTuningAdvice> getSqlTuningAdvicesForCluster(Long obClusterId, OffsetDateTime startTimeExclude,
            OffsetDateTime endTimeInclude, Integer limit);

    List<SqlTuningAdvice> getSqlTuningAdvicesForTenant(Long obClusterId, Long obTenantId, OffsetDateTime startTimeExclude,
            OffsetDateTime endTimeInclude, Integer limit);
}
