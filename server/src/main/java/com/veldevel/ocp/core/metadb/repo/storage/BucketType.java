package com.veldevel.ocp.core.metadb.repo.storage;

import java.util.Locale;

/**
 * Where the objects of a bucket are kept. The stored value is the constant's name.
 */
public enum BucketType {
    /** Files in the local directory ocp.file.local.dir. */
    LOCAL;

    public String getValue() {
        return name();
    }

    /** The type named by the value (case-insensitive); throws IllegalArgumentException on an unknown one. */
    public static BucketType fromValue(String value) {
        if (value != null) {
            String v = value.trim().toUpperCase(Locale.ROOT);
            for (BucketType e : values()) {
                if (e.name().equals(v)) {
                    return e;
                }
            }
        }
        throw new IllegalArgumentException("unknown BucketType: " + value);
    }
}
