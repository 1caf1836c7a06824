package com.veldevel.ocp.core.constant.operation;

import java.util.Locale;

/**
 * Wire values are the constant names.
 */
public enum OperateStatus {

    NORMAL, OPERATING, FAILED;

    public String getValue() {
        return name();
    }

    /** The constant named by the value (case-insensitive); throws IllegalArgumentException on an unknown one. */
    public static OperateStatus fromValue(String value) {
        if (value != null) {
            String v = value.trim().toUpperCase(Locale.ROOT);
            for (OperateStatus e : values()) {
                if (e.name().equals(v)) {
                    return e;
                }
            }
        }
        throw new IllegalArgumentException("unknown OperateStatus: " + value);
    }

}
