package com.veldevel.ocp.executor.internal.util;

import org.apache.commons.lang3.StringUtils;

public final class ValidateUtils {

    private ValidateUtils() {}

    /**
     * Throws IllegalArgumentException naming the field when the value is null, empty or blank.
     */
    public static void requireNotBlank(String value, String fieldName) {
        if (StringUtils.isBlank(value)) {
            throw new IllegalArgumentException(fieldName + " must not be blank");
        }
    }
}
