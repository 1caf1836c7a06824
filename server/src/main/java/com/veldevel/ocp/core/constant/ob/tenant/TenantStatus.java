package com.veldevel.ocp.core.constant.ob.tenant;

import java.util.Locale;

/**
 * Wire values are the constant names.
 */
public enum TenantStatus {

    NORMAL, CREATING, MODIFYING, DELETING, RESTORING, LOCKED, FAILED;

    public String getValue() {
        return name();
    }

    /** The constant named by the value (case-insensitive); throws IllegalArgumentException on an unknown one. */
    public static TenantStatus fromValue(String value) {
        if (value != null) {
            String v = value.trim().toUpperCase(Locale.ROOT);
            for (TenantStatus e : values()) {
                if (e.name().equals(v)) {
                    return e;
                }
            }
        }
        throw new IllegalArgumentException("unknown TenantStatus: " + value);
    }

}
