package com.veldevel.ocp.perf.awr.enums;

/**
 * Whether a workload report covers a whole OB cluster or one tenant.
 */
public enum ReportScope {
    /**
     * ob集群级
     */
    CLUSTER,
    /**
     * ob 租户级
     */
    TENANT;

}
