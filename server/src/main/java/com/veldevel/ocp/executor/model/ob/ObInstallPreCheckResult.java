/*
 * Collects precheck items and derives two summaries from their passed flags, allPassed and
 * failCount.
 */
package com.veldevel.ocp.executor.model.ob;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ObInstallPreCheckResult {

    private List<ObInstallPreCheckResultItem> checkResults;

    /**
     * Throws NullPointerException if checkResults is null, and returns true for an empty list
     * because allMatch has nothing to fail.
     */
    public boolean allPassed() {
        return checkResults.stream().allMatch(ObInstallPreCheckResultItem::isPassed);
    }

    /**
     * Counts items whose isPassed is false and narrows the long to int; three items with one
     * failure give 1.
     */
    public int failCount() {
        return (int) checkResults.stream()
                .filter(item -> !item.isPassed())
                .count();
    }
}
