/*
 * Lombok data row pairing a cluster, tenant and server with a collect time; accessors, equals and
 * hashCode are generated.
 */
package com.veldevel.ocp.perf.sql.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class StatServerProgressEntity {
    private Long obClusterId;
    private String clusterName;
    private Long obTenantId;
    private Long obServerId;
    private Long collectTime;
}
