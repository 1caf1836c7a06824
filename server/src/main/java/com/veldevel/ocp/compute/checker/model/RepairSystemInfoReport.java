/*
 * Repair report carrying a risky item count alongside the risky items list, with Lombok-generated
 * accessors, constructors and builder.
 */
package com.veldevel.ocp.compute.checker.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class RepairSystemInfoReport {
    // Number of risky items
    private int riskyCount;

    private List<RiskyItem> riskyItems;
}
