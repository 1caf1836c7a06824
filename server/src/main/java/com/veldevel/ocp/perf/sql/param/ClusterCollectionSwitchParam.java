package com.veldevel.ocp.perf.sql.param;


import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Switching a cluster's SQL stat collection on or off.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ClusterCollectionSwitchParam {
    private Long clusterId;
    private String kind;
    private Boolean enabled;
}
