package com.veldevel.ocp.core.constant.iam;

import java.util.Locale;

/**
 * Wire values are the constant names.
 */
public enum ResourceType {

    CLUSTER, TENANT, HOST, OBPROXY, BINLOG, LOG_SERVICE;

    public String getValue() {
        return name();
    }

    /** The constant named by the value (case-insensitive); throws IllegalArgumentException on an unknown one. */
    public static ResourceType fromValue(String value) {
        if (value != null) {
            String v = value.trim().toUpperCase(Locale.ROOT);
            for (ResourceType e : values()) {
                if (e.name().equals(v)) {
                    return e;
                }
            }
        }
        throw new IllegalArgumentException("unknown ResourceType: " + value);
    }

}
