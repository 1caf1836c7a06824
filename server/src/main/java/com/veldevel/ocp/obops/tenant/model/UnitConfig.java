/*
 * Named resource specification for units: CPU as a min/max pair of doubles, memory and log disk
 * sizes, and an IOPS min/max pair.
 */
package com.veldevel.ocp.obops.tenant.model;


import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UnitConfig {

    private String name;
    private Double maxCpu;
    private Double minCpu;
    private Long memorySize;
    private Long logDiskSize;
    private Long maxIops;
    private Long minIops;
}
