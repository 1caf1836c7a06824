/*
 * fromValue trims the text and matches it case-insensitively. Null stays null, and any unmatched
 * text becomes UNKNOWN rather than failing, so " compacting " gives COMPACTING.
 */
package com.veldevel.ocp.obsdk.accessor.compaction.model;

/**
 * STATUS column of the tenant's major compaction view.
 */
public enum ObTenantCompactionStatus {
    IDLE, COMPACTING, CHECKSUM, VERIFYING, UNKNOWN;

    public static ObTenantCompactionStatus fromValue(String value) {
        if (value == null) {
            return null;
        }
        for (ObTenantCompactionStatus s : values()) {
            if (s.name().equalsIgnoreCase(value.trim())) {
                return s;
            }
        }
        return UNKNOWN;
    }
}
