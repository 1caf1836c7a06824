package com.veldevel.ocp.core.model.odp;

import lombok.Data;

/**
 * A row of the obproxy metadb's proxy_config table.
 */
@Data
public class OdpParameter {
    private String name;
    private String value;
    private String configLevel;
    private String clusterName;
    private String tenantName;
}
