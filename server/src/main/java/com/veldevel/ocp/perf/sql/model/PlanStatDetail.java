/*
 * Lombok data holder with public fields, so callers read and write them directly as well as
 * through generated accessors; avgCpuTime and avgElapsedTime average over the plan's executions
 * within a window.
 */
package com.veldevel.ocp.perf.sql.model;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One plan of a SQL with its average cost over a window and its operators.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PlanStatDetail {
    public String uid;
    public String sqlId;
    public Long obServerId;
    public Long obDbId;
    public Long planId;
    public Long planHash;
    public String planUnionHash;
    public OffsetDateTime firstLoadTime;
    public Long executions;
    public Double avgCpuTime;
    public Double avgElapsedTime;
    public PlanExplain planExplain;

    /**
     * Wraps the list of plan operators; built with the builder and no list set, the list stays
     * null.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class PlanExplain {
        private List<PlanOperationSummery> planOperationSummery;
    }
}
