package com.veldevel.ocp.perf.sql.param;


import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Top SQLs of a tenant.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class QueryTopSqlParam {
    public Long clusterId;
    public Long tenantId;
    public Long serverId;
    public Long limit;
    /** Whether SQL the cluster runs internally is included. */
    public Boolean inner;
    public java.time.OffsetDateTime startTime;
    public java.time.OffsetDateTime endTime;
}
