package com.veldevel.ocp.core.mc.management.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An OCP cluster taking part in multi-cluster management (mc_ocp_cluster).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OcpCluster {
    private Long id;
    private String name;
    private String role;
    private String address;
}
