package com.veldevel.ocp.core.constant.ob.tenant;

import java.util.Locale;

/**
 * Wire values are the constant names.
 */
public enum TenantParameterType {

    PARAMETER, VARIABLE;

    public String getValue() {
        return name();
    }

    /** The constant named by the value (case-insensitive); throws IllegalArgumentException on an unknown one. */
    public static TenantParameterType fromValue(String value) {
        if (value != null) {
            String v = value.trim().toUpperCase(Locale.ROOT);
            for (TenantParameterType e : values()) {
                if (e.name().equals(v)) {
                    return e;
                }
            }
        }
        throw new IllegalArgumentException("unknown TenantParameterType: " + value);
    }

}
