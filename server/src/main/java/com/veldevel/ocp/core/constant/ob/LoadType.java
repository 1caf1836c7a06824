package com.veldevel.ocp.core.constant.ob;

import java.util.Locale;

/**
 * Wire values are the constant names.
 */
public enum LoadType {

    EXPRESS_OLTP, COMPLEX_OLTP, OLAP, HTAP, KV;

    public String getValue() {
        return name();
    }

    /** The constant named by the value (case-insensitive); throws IllegalArgumentException on an unknown one. */
    public static LoadType fromValue(String value) {
        if (value != null) {
            String v = value.trim().toUpperCase(Locale.ROOT);
            for (LoadType e : values()) {
                if (e.name().equals(v)) {
                    return e;
                }
            }
        }
        throw new IllegalArgumentException("unknown LoadType: " + value);
    }

}
