/*
 * Module and event names for one cluster, as a Lombok data holder with a builder.
 */
package com.veldevel.ocp.obops.cluster.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ClusterSystemEventMeta {

    private Long clusterId;
    private List<String> modules;
    private List<String> events;
}
