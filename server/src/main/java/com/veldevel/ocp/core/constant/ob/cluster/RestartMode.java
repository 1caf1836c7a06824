package com.veldevel.ocp.core.constant.ob.cluster;

import java.util.Locale;

/**
 * Wire values are the constant names.
 */
public enum RestartMode {

    ROLLING, DIRECT;

    public String getValue() {
        return name();
    }

    /** The constant named by the value (case-insensitive); throws IllegalArgumentException on an unknown one. */
    public static RestartMode fromValue(String value) {
        if (value != null) {
            String v = value.trim().toUpperCase(Locale.ROOT);
            for (RestartMode e : values()) {
                if (e.name().equals(v)) {
                    return e;
                }
            }
        }
        throw new IllegalArgumentException("unknown RestartMode: " + value);
    }

}
