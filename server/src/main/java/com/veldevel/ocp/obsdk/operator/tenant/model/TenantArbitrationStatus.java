/*
 * Arbitration state of a tenant, including the two in-between states.
 */
package com.veldevel.ocp.obsdk.operator.tenant.model;


public enum TenantArbitrationStatus {
    ENABLED, DISABLED, ENABLING, DISABLING;
}
