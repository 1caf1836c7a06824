package com.veldevel.ocp.core.mc.operation.model;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An OB cluster as the multi-cluster tables know it (mc_ob_cluster): which OCP cluster manages it
 * and its id there.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class McObCluster {
    private Long id;
    private Long ocpClusterId;
    private Long ocpObClusterId;
    private String obClusterName;
    private Long obClusterId;
    private ObClusterType type;
    private String rootserverJson;
}
