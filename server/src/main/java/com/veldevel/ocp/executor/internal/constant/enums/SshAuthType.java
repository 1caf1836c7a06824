/*
 * Enumerates two SSH authentication kinds, each with a display string that fromValue maps back to
 * its constant.
 */
package com.veldevel.ocp.executor.internal.constant.enums;

import com.fasterxml.jackson.annotation.JsonCreator;

public enum SshAuthType {

    PASSWORD("password"),
    PRIVATE_KEY("private key");

    private final String value;

    SshAuthType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }

    /**
     * Jackson calls this when deserializing; matching is exact, so "private key" gives
     * PRIVATE_KEY, while null or unmatched text gives null.
     */
    @JsonCreator public static SshAuthType fromValue(String text) {
        for (SshAuthType b : SshAuthType.values()) {
            if (String.valueOf(b.value).equals(text)) {
                return b;
            }
        }
        return null;
    }

    public String getValue() {
        return value;
    }
}
