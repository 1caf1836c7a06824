/*
 * Pairs a repair plan with the checked item's name and its current configuration text, exposed
 * through Lombok-generated accessors and builder.
 */
package com.veldevel.ocp.compute.checker.internal.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ItemRepairInstance {
    private ItemRepairPlan repairPlan;
    private String checkItem;
    private String currentConfig;
}
