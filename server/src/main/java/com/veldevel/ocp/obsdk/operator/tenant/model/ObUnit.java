/*
 * One unit as reported with its resource pool and unit config: the server and zone it sits on, its
 * status, the pool's id, name, unit count and replica type, and the config's CPU, memory, log disk
 * and IOPS bounds. All fields are boxed or reference types, so columns that were absent stay null.
 */
package com.veldevel.ocp.obsdk.operator.tenant.model;


import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObUnit {

    private Long unitId;
    private String zone;
    private String svrIp;
    private Integer svrPort;
    private String status;
    private Long resourcePoolId;
    private String resourcePoolName;
    private Integer unitCount;
    private String replicaType;
    private String unitConfigName;
    private Double maxCpu;
    private Double minCpu;
    private Long memorySize;
    private Long logDiskSize;
    private Long maxIops;
    private Long minIops;
}
