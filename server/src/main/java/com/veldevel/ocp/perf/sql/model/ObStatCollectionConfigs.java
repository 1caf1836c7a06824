/*
 * Lombok data holder of three switches per cluster; they are Boolean rather than boolean, so each
 * can be null when unset.
 */
package com.veldevel.ocp.perf.sql.model;


import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * SQL stat collection settings of a cluster.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObStatCollectionConfigs {
    private Long clusterId;
    private String clusterNameVersion;
    private Boolean sqlAuditEnabled;
    private Boolean planEnabled;
    private Boolean sampleEnabled;
}
