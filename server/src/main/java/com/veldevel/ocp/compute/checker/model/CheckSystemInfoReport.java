package com.veldevel.ocp.compute.checker.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Result of a check run. Counts are plain fields, not computed from riskyItems.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class CheckSystemInfoReport {

    // Total number of check items
    private int totalCheckedCount;

    // Number of risky check items
    private int riskyCount;

    /**
     * May be null when not set.
     */
    private List<RiskyItem> riskyItems;
}
