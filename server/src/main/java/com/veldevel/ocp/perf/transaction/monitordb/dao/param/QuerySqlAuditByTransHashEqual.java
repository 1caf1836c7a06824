package com.veldevel.ocp.perf.transaction.monitordb.dao.param;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * SQL samples of a tenant for one transaction hash, in [startTimeUs, endTimeUs].
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class QuerySqlAuditByTransHashEqual {
    private Long obClusterId;
    private String clusterName;
    private Long obTenantId;
    private Long transHash;
    private Long startTimeUs;
    private Long endTimeUs;
}
