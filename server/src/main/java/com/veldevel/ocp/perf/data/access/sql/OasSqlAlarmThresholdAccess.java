/*
 * Declares one batch lookup of thresholds for a tenant and station across a list of metric ids.
 */
package com.veldevel.ocp.perf.data.access.sql;

import com.veldevel.ocp.perf.sql.entity.OasSqlAlarmThresholdEntity;

import java.util.List;

public interface OasSqlAlarmThresholdAccess {

    List<OasSqlAlarmThresholdEntity> batchQuery(Long tenantId, String station, List<Long> metricIds);
}
