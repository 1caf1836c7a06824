package com.veldevel.ocp.perf.oas.model;

import java.time.OffsetDateTime;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * The cluster part of a dashboard slice; every other slice adds its own figures to it.
 */
@Data
@SuperBuilder
@NoArgsConstructor
public class OasClusterStatClusterInfoStat {
    private Long clusterId;
    private Long obClusterId;
    private String obVersion;
    private String clusterName;
    private OffsetDateTime queryStartTime;
}
