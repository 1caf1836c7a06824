package com.veldevel.ocp.odpsdk.model;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Row of "show proxycluster": a cluster the proxy knows and how it reaches its root servers.
 */
@Data
@NoArgsConstructor
public class OdpObCluster {
    private String clusterName;
    private String obClusterId;
    private String rsUrl;
    private String rsAddress;
    private String role;
    private String replicaType;
}
