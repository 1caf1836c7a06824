/*
 * Resource figures for one unit: which tenant and server (IP, port, zone) it sits on, its CPU
 * bounds, memory and log disk sizes, and how much data and log disk it uses. Boxed types let a
 * missing value stay null rather than zero.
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
public class ObUnitStats {

    private Long unitId;
    private Long tenantId;
    private String svrIp;
    private Integer svrPort;
    private String zone;
    private Double maxCpu;
    private Double minCpu;
    private Long memorySize;
    private Long logDiskSize;
    private Long dataDiskInUse;
    private Long logDiskInUse;
}
