package com.veldevel.ocp.core.configurl.dao;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An ob_cluster row reduced to what the config server needs.
 */
@Data
@NoArgsConstructor
public class ObClusterRootserver {
    private Long id;
    private String name;
    private Long obClusterId;
    private String type;
    private String status;
    private String rootserverJson;
}
