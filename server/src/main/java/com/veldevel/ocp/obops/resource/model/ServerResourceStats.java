/*
 * Resource figures of one server, identified by ip, port and zone. It carries two field sets:
 * cpuCore*, memoryInBytes* and diskInBytes* with data and log disks combined, and cpu*,
 * memory*Byte, dataDisk* and logDisk* kept apart.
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
public class ServerResourceStats {

    private String ip;
    private Integer port;
    private String zone;
    private Double cpuCoreAssigned;
    private Double cpuCoreTotal;
    private Long memoryInBytesAssigned;
    private Long memoryInBytesTotal;
    /**
     * Data plus log disk use; null only when both are null.
     */
    private Long diskInBytesUsed;
    private Long diskInBytesTotal;
    private Double cpuAssigned;
    private Double cpuTotal;
    private Long memoryAssignedByte;
    private Long memoryTotalByte;
    private Long dataDiskUsedByte;
    private Long dataDiskTotalByte;
    private Long logDiskUsedByte;
    private Long logDiskTotalByte;
}
