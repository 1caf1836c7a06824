/*
 * Counts of clusters, tenants and servers, with total and assigned CPU and memory, as a Lombok
 * data holder.
 */
package com.veldevel.ocp.obops.resource.model;


import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OverviewClusterStatistic {

    private Long clusterCount;
    private Long tenantCount;
    private Long serverCount;
    private Double cpuTotal;
    private Double cpuAssigned;
    private Long memoryTotalByte;
    private Long memoryAssignedByte;
}
