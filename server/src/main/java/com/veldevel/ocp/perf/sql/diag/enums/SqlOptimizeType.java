package com.veldevel.ocp.perf.sql.diag.enums;

/**
 * Scope of a plan cache flush: one SQL or a whole tenant.
 */
public enum SqlOptimizeType {

    /**
     * Clear plan based sql
     */
    FLUSH_PLAN_CACHE_BY_SQL,

    /**
     * Clear plan base on tenant
     */
    FLUSH_PLAN_CACHE_BY_TENANT

}
