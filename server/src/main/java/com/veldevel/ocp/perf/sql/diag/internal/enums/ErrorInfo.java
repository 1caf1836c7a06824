/*
 * Lists error kinds that Jackson serializes as their string value and parses back through
 * fromValue. Matching is exact, and any text that matches no constant, null included, throws
 * IllegalArgumentException.
 */
package com.veldevel.ocp.perf.sql.diag.internal.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum ErrorInfo {

    TIME_ERROR("TIME_ERROR"),
    SYS_STAT_DATA_LOSS("SYS_STAT_DATA_LOSS"),
    SERVER_RESTART("SERVER_RESTART");

    private String value;

    ErrorInfo(String value) {
        this.value = value;
    }

    @JsonValue
    public String toString() {
        return String.valueOf(value);
    }

    @JsonCreator
    public static ErrorInfo fromValue(String text) {
        for (ErrorInfo b : ErrorInfo.values()) {
            if (String.valueOf(b.value).equals(text)) {
                return b;
            }
        }
        throw new IllegalArgumentException("wrong error type: " + text);
    }

}
