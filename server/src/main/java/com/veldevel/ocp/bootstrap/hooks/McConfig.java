/*
 * Holds parsed multi-cluster options; cluster fields are null when disabled, and Lombok generates
 * getters.
 */
package com.veldevel.ocp.bootstrap.hooks;

import lombok.Getter;

@Getter
public class McConfig {

    public McConfig(boolean enabled, Long clusterId, String clusterName, String clusterRole) {
        this.enabled = enabled;
        this.clusterId = clusterId;
        this.clusterName = clusterName;
        this.clusterRole = clusterRole;
    }

    boolean enabled;

    Long clusterId;

    String clusterName;

    String clusterRole;

}
