package com.veldevel.ocp.core.constant.credential;

import java.util.Locale;

/**
 * Wire values are the constant names.
 */
public enum AccessTargetType {

    OB, OBPROXY, HOST, BINLOG, LOG_SERVICE, OBJECT_STORAGE;

    public String getValue() {
        return name();
    }

    /** The constant named by the value (case-insensitive); throws IllegalArgumentException on an unknown one. */
    public static AccessTargetType fromValue(String value) {
        if (value != null) {
            String v = value.trim().toUpperCase(Locale.ROOT);
            for (AccessTargetType e : values()) {
                if (e.name().equals(v)) {
                    return e;
                }
            }
        }
        throw new IllegalArgumentException("unknown AccessTargetType: " + value);
    }

}
