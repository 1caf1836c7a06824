/*
 * Plain data holder pairing a cluster identifier with the agents listed for it; Lombok generates
 * accessors, equals/hashCode and both constructors.
 */
package com.veldevel.ocp.compute.vpc.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class VpcAgentInfo {
    private String clusterId;
    private List<AgentInfo> agents;

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class AgentInfo {
        private String agentIp;
        private String serverIp;
        private String agentVersion;
    }
}
