/*
 * Lombok holder with private fields, so callers go through getSqlId and getInterval or the builder
 * rather than direct access.
 */
package com.veldevel.ocp.perf.sql.param;

import com.veldevel.ocp.common.time.Interval;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Plans of one SQL over an interval.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class QueryTopPlanParam {
    private String sqlId;
    private Interval interval;
}
