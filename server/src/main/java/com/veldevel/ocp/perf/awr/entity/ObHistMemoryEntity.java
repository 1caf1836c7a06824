package com.veldevel.ocp.perf.awr.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One row of ob_hist_memory (JdbcTemplate, ObHistMemoryRepository): a tenant memory context at a
 * snapshot.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObHistMemoryEntity {
    private Long obClusterId;
    private String clusterName;
    private Long snapshotId;
    private Long obTenantId;
    private String ip;
    private Long endIntervalTime;
    private String context;
    private Long itemCount;
    private Long holdByte;
    private Long usedByte;
}
