package com.veldevel.ocp.perf.sql;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * SQL performance settings that may differ per cluster and tenant. The arguments name the scope; the
 * settings hold one value for all scopes.
 */
@Slf4j
@Component
public class SqlPerfConfigProperties {

    /**
     * JSON of OasSqlCuringService.Config; empty means its defaults.
     */
    @Value("${ocp.perf.oas.sql-curing.config:{}}")
    private String oasSqlCuringConfig = "{}";

    /**
     * A SQL whose share of the server's CPU time exceeds this percentage is taken as a cause of the anomaly.
     */
    @Value("${ocp.perf.oas.anomaly-event-analyzer.sql-cpu-percent-limit:10}")
    private double sqlCpuPercentLimitOfAnomalyEventAnalyzer = 10;

    public String oasSqlCuringConfig(Long clusterId, Long tenantId) {
        return oasSqlCuringConfig;
    }

    public double sqlCpuPercentLimitOfAnomalyEventAnalyzer(Long clusterId, Long tenantId) {
        return sqlCpuPercentLimitOfAnomalyEventAnalyzer;
    }
}
