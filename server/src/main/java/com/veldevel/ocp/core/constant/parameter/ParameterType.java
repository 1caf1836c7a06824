package com.veldevel.ocp.core.constant.parameter;

import java.util.Locale;

/**
 * Wire values are the constant names.
 */
public enum ParameterType {

    OB_CLUSTER_PARAMETER, OB_TENANT_PARAMETER, OBPROXY_PARAMETER, SQL_AUDIT, SQL_PLAN;

    public String getValue() {
        return name();
    }

    /** The constant named by the value (case-insensitive); throws IllegalArgumentException on an unknown one. */
    public static ParameterType fromValue(String value) {
        if (value != null) {
            String v = value.trim().toUpperCase(Locale.ROOT);
            for (ParameterType e : values()) {
                if (e.name().equals(v)) {
                    return e;
                }
            }
        }
        throw new IllegalArgumentException("unknown ParameterType: " + value);
    }

}
