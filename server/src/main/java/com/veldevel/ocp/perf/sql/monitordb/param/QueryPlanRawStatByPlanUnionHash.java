package com.veldevel.ocp.perf.sql.monitordb.param;


import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Stats of one plan (server, database, SQL, plan union hash) over [startTimeUs, endTimeUs).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class QueryPlanRawStatByPlanUnionHash {
    public Integer level;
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
