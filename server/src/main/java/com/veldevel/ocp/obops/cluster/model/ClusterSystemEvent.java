/*
 * One event reported by a cluster's server: cluster id, server address and port, module, event
 * name, value and creation time, as a Lombok data holder.
 */
package com.veldevel.ocp.obops.cluster.model;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ClusterSystemEvent {

    private Long clusterId;
    private String svrIp;
    private Integer svrPort;
    private String module;
    private String event;
    private String value;
    private OffsetDateTime gmtCreate;
}
