/*
 * Maps each log field constant to its key string, and maps a key string back to its constant.
 */
package com.aliyun.itgov.sdk.common.log.util;

import org.apache.commons.lang.StringUtils;

public enum SlsLogField {

    LEVEL("level"),
    LOG("log"),
    LOG_TYPE("logType"),
    LOCATION("location"),
    THREAD("thread"),
    THROWABLE("throwable"),
    SDK_VERSION("sdkVersion"),
    TIME("time"),
    MESSAGE("message");

    final String value;

    SlsLogField(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Linear scan with a case-sensitive match, so "logType" resolves to LOG_TYPE but "logtype"
     * does not; unknown or null input returns null.
     */
    public static SlsLogField parseOf(String field) {
        SlsLogField[] values = values();
        for (SlsLogField slsLogField : values) {
            if (StringUtils.equals(slsLogField.value, field)) {
                return slsLogField;
            }
        }
        return null;
    }
}
