package com.veldevel.ocp.core.constant.ob.tenant;

import java.util.Locale;

/**
 * Wire values are the constant names.
 */
public enum ZoneDeployMode {

    ALL_ZONE, PRIMARY_ZONE;

    public String getValue() {
        return name();
    }

    /** The constant named by the value (case-insensitive); throws IllegalArgumentException on an unknown one. */
    public static ZoneDeployMode fromValue(String value) {
        if (value != null) {
            String v = value.trim().toUpperCase(Locale.ROOT);
            for (ZoneDeployMode e : values()) {
                if (e.name().equals(v)) {
                    return e;
                }
            }
        }
        throw new IllegalArgumentException("unknown ZoneDeployMode: " + value);
    }

}
