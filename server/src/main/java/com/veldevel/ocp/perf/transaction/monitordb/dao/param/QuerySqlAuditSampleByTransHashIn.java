package com.veldevel.ocp.perf.transaction.monitordb.dao.param;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * SQL samples of a tenant whose transaction hash is one of transHashes, in [startTimeUs, endTimeUs].
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class QuerySqlAuditSampleByTransHashIn {
    private Long obClusterId;
    private String clusterName;
    private Long obTenantId;
    private List<Long> transHashes;
    private Long startTimeUs;
    private Long endTimeUs;
}
