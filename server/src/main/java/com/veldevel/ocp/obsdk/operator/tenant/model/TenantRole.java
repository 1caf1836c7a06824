/*
 * Maps a tenant role column value to an enum constant; the lookup ignores case and surrounding
 * spaces.
 */
package com.veldevel.ocp.obsdk.operator.tenant.model;

/**
 * Tenant role in a primary/standby relation (TENANT_ROLE column).
 */
public enum TenantRole {
    PRIMARY, STANDBY, RESTORE;

    /**
     * Null gives null; otherwise the value is trimmed and compared to each name ignoring case, so
     * " standby " gives STANDBY. Any other text, including an empty string, throws
     * IllegalArgumentException.
     */
    public static TenantRole fromValue(String value) {
        if (value == null) {
            return null;
        }
        for (TenantRole r : values()) {
            if (r.name().equalsIgnoreCase(value.trim())) {
                return r;
            }
        }
        throw new IllegalArgumentException("unknown tenant role: " + value);
    }
}
