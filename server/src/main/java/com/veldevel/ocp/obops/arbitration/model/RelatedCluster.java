/*
 * Lombok holder of a cluster related to an arbitration service: its id, name and obClusterId.
 */
package com.veldevel.ocp.obops.arbitration.model;


import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RelatedCluster {

    private Long id;
    private String name;
    private Long obClusterId;
}
