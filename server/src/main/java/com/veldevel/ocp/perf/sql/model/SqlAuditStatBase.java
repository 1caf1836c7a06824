package com.veldevel.ocp.perf.sql.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * Stats of a SQL over a window as shown to users: sums and averages in milliseconds, rates per
 * second, shares in percent.
 */
@Data
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
public class SqlAuditStatBase {
    public Long executions;
    public Double execPs;
    public Double avgCpuTime;
    public Double sumCpuTimeMs;
    public Double avgElapsedTime;
    public Double sumElapsedTime;
    public Double sumWaitTime;
    public Double cpuPercentage;
    public Long startTimeUs;
    public Long endTimeUs;
}
