/*
 * Lombok data row for one plan line of a traced execution on a server: the operation, its output
 * rows, and start and end times named in microseconds.
 */
package com.veldevel.ocp.perf.sql.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SqlPlanMonitorEntity {
    private Long obClusterId;
    private String clusterName;
    private Long obTenantId;
    private Long obServerId;
    private String traceId;
    private Long planLineId;
    private String planOperation;
    private Long outputRows;
    private Long startTimeUs;
    private Long endTimeUs;
}
