/*
 * Space and replica figures for one tenant on one server, identified by IP and port: the size
 * required there, and how many replicas it holds in total and as leader.
 */
package com.veldevel.ocp.obsdk.operator.stats.model;


import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObUnitPartitionStats {

    private Long obTenantId;
    private String serverIp;
    private Integer serverPort;
    private Long requiredSize;
    private Long leaderReplicaCount;
    private Long totalReplicaCount;
}
