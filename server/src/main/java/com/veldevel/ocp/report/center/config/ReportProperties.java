package com.veldevel.ocp.report.center.config;

import lombok.Data;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Each default below applies only when its property is absent. Tasks read these values through
 * getters each time they need them.
 */
@Data
@Component
public class ReportProperties {
    /**
     * Timeout of create cluster report
     */
    @Value("${ocp.report.center.create.cluster.report.timeout:300}")
    private Integer createClusterReportTimeout;

    /**
     * Timeout of create host report
     */
    @Value("${ocp.report.center.create.host.report.timeout:600}")
    private Integer createHostReportTimeout;

    /**
     * Timeout of create tenant report
     */
    @Value("${ocp.report.center.create.tenant.report.timeout:1800}")
    private Integer createTenantReportTimeout;

    /**
     * Timeout of create obproxy report
     */
    @Value("${ocp.report.center.create.obproxy.report.timeout:300}")
    private Integer createObproxyReportTimeout;

    /**
     * Timeout of create binlog report
     */
    @Value("${ocp.report.center.create.binlog.report.timeout:300}")
    private Integer createBinlogrReportTimeout;

    /**
     * Timeout of create arbitration report
     */
    @Value("${ocp.report.center.create.arbitration.report.timeout:300}")
    private Integer createArbitrationReportTimeout;

    /**
     * Page size in generating report
     */
    @Value("${ocp.report.center.create.report.pagesize:100}")
    private Integer pageSize;
}
