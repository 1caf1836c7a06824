/*
 * Lombok data row for one sampled execution of a SQL on a server, tied to its trace id, with
 * elapsed time, affected rows and request time.
 */
package com.veldevel.ocp.perf.sql.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SqlAuditSample {
    private Long obClusterId;
    private String clusterName;
    private Long obTenantId;
    private Long obServerId;
    private String traceId;
    private String sqlId;
    private Long elapsedTimeUs;
    private Long affectedRows;
    private Long requestTimeUs;
}
