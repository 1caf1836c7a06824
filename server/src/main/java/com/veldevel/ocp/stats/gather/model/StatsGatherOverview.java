/*
 * Holds a total count, which the builder defaults to 0L, and per-day-threshold details with a
 * not-updated count and percent.
 */
package com.veldevel.ocp.stats.gather.model;

import java.util.Arrays;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Builder
@Data
public class StatsGatherOverview {

    @AllArgsConstructor
    @NoArgsConstructor
    @Builder
    @Data
    public static final class StatsGatherOverviewDetail {
        private Integer noUpdatedDays;
        private Long noUpdatedCount;
        private Double noUpdatedPercent;

        /**
         * Starts count and percent at zero so a threshold with no matches reports 0 rather than
         * null.
         */
        public StatsGatherOverviewDetail(Integer noUpdatedDays) {
            this.noUpdatedDays = noUpdatedDays;
            this.noUpdatedCount = 0L;
            this.noUpdatedPercent = 0.0;
        }
    }

    @Builder.Default
    private Long totalCount = 0L;

    private List<StatsGatherOverviewDetail> details;

    /**
     * Arrays.asList yields a fixed-size list, so add or remove throws.
     */
    public static final List<Integer> STATISTIC_DAYS = Arrays.asList(1, 7, 14, 30);
}
