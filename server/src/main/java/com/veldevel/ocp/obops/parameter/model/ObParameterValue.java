/*
 * One observed value of a parameter, with the server address, zone and tenant id the value belongs
 * to.
 */
package com.veldevel.ocp.obops.parameter.model;


import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObParameterValue {

    private String name;
    private String value;
    private String svrIp;
    private Integer svrPort;
    private String zone;
    private Long obTenantId;
}
