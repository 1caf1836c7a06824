/*
 * Holds the outcome of a check run: overall counts, product types as one string, and a set of
 * per-item results with value, risk flag and repair details.
 */
package com.veldevel.ocp.compute.checker.internal.model;

import java.util.Objects;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class CheckResult {
    private int totalCheckedCount;
    private int riskyCount;
    private String productTypes;
    /**
     * Because item equality ignores every field but id and name, adding a second result with the
     * same pair leaves the first one in the set.
     */
    private Set<ItemCheckResult> itemCheckResults;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    public static class ItemCheckResult {
        private Long checkItemId;
        private String checkItem;
        private String description;
        private String value;
        private Boolean isRisky;
        private Boolean repairable;
        private String repairDescription;

        // Identity is defined by the check item id and name only.
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof ItemCheckResult)) {
                return false;
            }
            ItemCheckResult result = (ItemCheckResult) o;
            // Objects.equals lets two null ids match, so items lacking an id compare by name
            // alone.
            return Objects.equals(this.checkItemId, result.getCheckItemId())
                    && Objects.equals(this.checkItem, result.getCheckItem());
        }

        @Override
        public int hashCode() {
            return Objects.hash(this.checkItemId, this.checkItem);
        }
    }
}
