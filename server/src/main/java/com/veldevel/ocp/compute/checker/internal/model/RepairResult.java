/*
 * Lombok-generated data holder for a repair run: a risky count plus per-item outcomes, each
 * pairing the repaired item instance with a success flag and an error message.
 */
package com.veldevel.ocp.compute.checker.internal.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class RepairResult {

    private int riskyCount;

    private List<ItemRepairResult> itemRepairResults;

    @Data
    @Builder
    @AllArgsConstructor
    @NoArgsConstructor
    public static class ItemRepairResult {

        private ItemRepairInstance itemRepairInstance;

        private boolean repaired;

        private String errorMessage;
    }
}
