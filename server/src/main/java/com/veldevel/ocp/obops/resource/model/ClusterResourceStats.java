/*
 * Cluster totals of CPU, memory, data disk and log disk, each as assigned or used against
 * capacity. clusterStats fills every field with a sum over the servers, so none is null there.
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
public class ClusterResourceStats {

    private Double cpuAssigned;
    private Double cpuTotal;
    private Long memoryAssignedByte;
    private Long memoryTotalByte;
    private Long dataDiskUsedByte;
    private Long dataDiskTotalByte;
    private Long logDiskUsedByte;
    private Long logDiskTotalByte;
}
