/*
 * Lombok data row of a SQL's id, short text, execution count and average elapsed and CPU times.
 */
package com.veldevel.ocp.perf.sql.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SqlExecutionStatisticalInfo {
    private String sqlId;
    private String sqlTextShort;
    private Long executions;
    private Double avgElapsedTime;
    private Double avgCpuTime;
}
