package com.veldevel.ocp.perf.sql.monitordb.param;


import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Explain of one plan by server, database, SQL and plan union hash.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class QueryExplainByPlanUnionHash {
    public Long obClusterId;
    public String clusterName;
    public Long obTenantId;
    public Long obServerId;
    public Long obDbId;
    public String sqlId;
    public String planUnionHash;
    public Long startTimeUs;
    public Long endTimeUs;
    public Integer timeout;
}
