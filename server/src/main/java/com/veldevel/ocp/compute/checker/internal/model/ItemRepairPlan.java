/*
 * Describes how to repair one check item and undo it: a repair method with parameters, plus a
 * rollback method, parameters and a field name.
 */
package com.veldevel.ocp.compute.checker.internal.model;

import com.veldevel.ocp.compute.checker.internal.facade.RepairMethod;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ItemRepairPlan {
    private Long checkItemId;
    /**
     * Boxed, so null is possible besides true and false.
     */
    private Boolean repairable;
    private String repairHint;
    private String description;
    private RepairMethod repairMethod;
    private String parameters;
    private RepairMethod rollbackRepairMethod;
    private String rollbackParameters;
    private String rollbackReplaceField;
}
