package com.veldevel.ocp.perf.sql;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The platform cluster/tenant of a SQL stat query together with their ids in the monitordb (ob
 * cluster id, cluster name, ob tenant id) and the query window.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SqlStatDataContext {
    public Long clusterId;
    public String clusterName;
    public Long obClusterId;
    public Long tenantId;
    public String tenantName;
    public Long obTenantId;
    public String obVersion;
    public OffsetDateTime startTime;
    public OffsetDateTime endTime;
}
