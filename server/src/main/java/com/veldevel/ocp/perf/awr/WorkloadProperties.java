/*
 * Holds workload report tuning values bound from ocp.perf.workload properties and exposed through
 * Lombok getters. As a refresh-scoped Spring bean it is rebuilt when configuration is refreshed,
 * so callers should read values through the getters rather than keep copies.
 */
package com.veldevel.ocp.perf.awr;

import lombok.Getter;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Service;

@Getter
@Service
@RefreshScope
public class WorkloadProperties {

    @Value("${ocp.perf.workload.report.tenant-top-sql-limit:10}")
    private Integer reportTenantTopSqlLimit = 10;

    /**
     * Its key uses report-tenant-top-sql-text-query-limit, a different prefix from the
     * report.tenant-top-sql-limit key above, so the two are set separately.
     */
    @Value("${ocp.perf.workload.report-tenant-top-sql-text-query-limit:500}")
    private Integer reportTenantTopSqlTextQueryLimit = 500;

    @Value("${ocp.perf.workload.report-tenant-sql-text-length:}")
    private Integer reportTenantSqlTextLength;

    @Value("${ocp.perf.workload.report-retention-days:90}")
    private Integer reportRetentionDays;

    /**
     * Defaults to 0 when the property is not set.
     */
    @Value("${ocp.perf.workload.memory.topN:0}")
    private Integer topNMemory;

    @Value("${ocp.perf.workload.memory.used.threshold.byte:0}")
    private Long memoryUsedThresholdByte;

    /**
     * In seconds, so the default of 600 is ten minutes.
     */
    @Value("${ocp.perf.workload.generate-report-task-timeout-sec:600}")
    private Integer generateReportTaskTimeoutSec;

    /**
     * Defaults to 5 when the property is not set.
     */
    @Value("${ocp.perf.workload.generate-report-thread-count:5}")
    private Integer generateReportThreadCount;
}
