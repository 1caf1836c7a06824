package com.veldevel.ocp.core.constant.ob.tenant;

import java.util.Locale;

/**
 * Wire values are the constant names.
 */
public enum TenantMode {

    MYSQL, ORACLE;

    public String getValue() {
        return name();
    }

    /** The constant named by the value (case-insensitive); throws IllegalArgumentException on an unknown one. */
    public static TenantMode fromValue(String value) {
        if (value != null) {
            String v = value.trim().toUpperCase(Locale.ROOT);
            for (TenantMode e : values()) {
                if (e.name().equals(v)) {
                    return e;
                }
            }
        }
        throw new IllegalArgumentException("unknown TenantMode: " + value);
    }

}
