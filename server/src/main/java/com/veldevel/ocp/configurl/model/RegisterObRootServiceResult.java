/*
 * Result pairing a cluster name with its id, written to JSON under the keys ObCluster and
 * ObClusterId.
 */
package com.veldevel.ocp.configurl.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
public class RegisterObRootServiceResult {

    @JsonProperty("ObCluster")
    private String clusterName;

    @JsonProperty("ObClusterId")
    private Long clusterId;

    /**
     * Fills both fields as given; a null id is stored unchanged.
     */
    public static RegisterObRootServiceResult create(String clusterName, Long clusterId) {
        RegisterObRootServiceResult result = new RegisterObRootServiceResult();
        result.setClusterName(clusterName);
        result.setClusterId(clusterId);
        return result;
    }

}
