package com.veldevel.ocp.core.common;

import com.veldevel.ocp.core.mc.management.model.OcpCluster;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The few facts about an OCP cluster shown beside the resources it manages in multi-cluster mode.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OcpClusterView {
    private Long id;
    private String name;
    private String role;

    /**
     * Null for a null cluster.
     */
    public static OcpClusterView of(OcpCluster ocpCluster) {
        if (ocpCluster == null) {
            return null;
        }
        return OcpClusterView.builder()
                .id(ocpCluster.getId())
                .name(ocpCluster.getName())
                .role(ocpCluster.getRole())
                .build();
    }
}
