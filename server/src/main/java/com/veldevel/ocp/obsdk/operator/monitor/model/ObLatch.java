/*
 * Data holder for one latch's counters summed for one tenant; Lombok generates accessors, a
 * builder and constructors.
 */
package com.veldevel.ocp.obsdk.operator.monitor.model;


import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObLatch {

    /**
     * Filled from CON_ID.
     */
    private Long obTenantId;
    private String name;
    private Long gets;
    private Long misses;
    private Long sleeps;
    private Long immediateGets;
    private Long immediateMisses;
    private Long spinGets;
    private Long waitTime;
}
