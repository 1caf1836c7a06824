/*
 * Carries a cluster id, a tenant id and an offset-aware start and end time; Lombok generates
 * accessors, equality, a builder and both constructors.
 */
package com.veldevel.ocp.perf.sql.diag.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AshReportRequest {
    private Long clusterId;
    private Long tenantId;
    private java.time.OffsetDateTime startTime;
    private java.time.OffsetDateTime endTime;
}
