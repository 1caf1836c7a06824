package com.veldevel.ocp.core.mc.operation.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Identifies an obproxy cluster across OCP clusters: the managing OCP cluster and its id there.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class McObproxyClusterKey {
    private Long ocpClusterId;
    private Long obproxyClusterId;
}
