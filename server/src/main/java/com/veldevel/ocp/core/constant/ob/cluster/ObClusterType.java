package com.veldevel.ocp.core.constant.ob.cluster;

import java.util.Locale;

/**
 * Wire values are the constant names.
 */
public enum ObClusterType {

    PRIMARY, STANDBY;

    public String getValue() {
        return name();
    }

    /** The constant named by the value (case-insensitive); throws IllegalArgumentException on an unknown one. */
    public static ObClusterType fromValue(String value) {
        if (value != null) {
            String v = value.trim().toUpperCase(Locale.ROOT);
            for (ObClusterType e : values()) {
                if (e.name().equals(v)) {
                    return e;
                }
            }
        }
        throw new IllegalArgumentException("unknown ObClusterType: " + value);
    }

    public boolean isPrimary() {
        return this == PRIMARY;
    }

    @Override
    public String toString() {
        return getValue();
    }
}
