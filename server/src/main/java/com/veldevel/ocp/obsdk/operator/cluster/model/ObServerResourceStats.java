/*
 * Data holder for one server's CPU, memory and disk capacity against what is assigned or in use;
 * Lombok supplies accessors, a builder and constructors.
 */
package com.veldevel.ocp.obsdk.operator.cluster.model;


import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObServerResourceStats {

    private String svrIp;
    private Integer svrPort;
    private String zone;
    private Double cpuCapacity;
    private Double cpuAssigned;
    private Long memCapacity;
    private Long memAssigned;
    private Long dataDiskCapacity;
    /**
     * Disks report space in use, whereas CPU and memory report what is assigned.
     */
    private Long dataDiskInUse;
    private Long logDiskCapacity;
    private Long logDiskInUse;
}
