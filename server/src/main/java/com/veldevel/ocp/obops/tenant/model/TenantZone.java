/*
 * A tenant's presence in one zone: the replica type kept there, the resource pool it uses and the
 * units placed in it.
 */
package com.veldevel.ocp.obops.tenant.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TenantZone {

    private String name;
    private String replicaType;
    private ResourcePool resourcePool;
    private List<Unit> units;
}
