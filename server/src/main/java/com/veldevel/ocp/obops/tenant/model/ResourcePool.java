/*
 * Resource pool of a tenant zone: how many units it holds and the unit configuration that applies
 * to them.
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
public class ResourcePool {

    private Long id;
    private String name;
    private Integer unitCount;
    private UnitConfig unitConfig;
}
