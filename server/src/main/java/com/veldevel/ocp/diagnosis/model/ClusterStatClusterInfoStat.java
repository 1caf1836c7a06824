package com.veldevel.ocp.diagnosis.model;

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
public class ClusterStatClusterInfoStat {
    private Long clusterId;
    private Long obClusterId;
    private String obVersion;
    private String clusterName;
    private OffsetDateTime queryStartTime;
}
