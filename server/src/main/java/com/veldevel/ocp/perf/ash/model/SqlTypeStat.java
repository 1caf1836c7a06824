/*
 * Holds one load-profile row per SQL type, built in LoadProfile.of.
 */
package com.veldevel.ocp.perf.ash.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class SqlTypeStat {

    private String sqlType;

    private Long distinctSqlIds;

    /**
     * This is a percentage of total elapsed time and the descending sort key.
     */
    private Double activityRatio;

    private Double avgActiveSession;

}
