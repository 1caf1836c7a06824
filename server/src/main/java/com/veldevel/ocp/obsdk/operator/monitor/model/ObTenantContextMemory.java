/*
 * Data holder for one memory context's totals for one tenant; Lombok generates its accessors and
 * builder.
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
public class ObTenantContextMemory {

    private Long obTenantId;
    private String context;
    private Long hold;
    private Long used;
    /**
     * Sum of the view's COUNT column.
     */
    private Long count;
}
